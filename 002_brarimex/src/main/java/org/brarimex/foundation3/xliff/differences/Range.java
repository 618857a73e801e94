package org.brarimex.foundation3.xliff.differences;

public class Range { }
