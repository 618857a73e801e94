package org.brarimex.foundation3.xliff;

public class TemporaryDataException extends RuntimeException { }
