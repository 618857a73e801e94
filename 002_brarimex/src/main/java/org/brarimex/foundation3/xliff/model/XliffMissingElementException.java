package org.brarimex.foundation3.xliff.model;

public class XliffMissingElementException extends RuntimeException { }
