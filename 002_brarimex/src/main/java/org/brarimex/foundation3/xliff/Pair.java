package org.brarimex.foundation3.xliff;

public class Pair<T> { }
