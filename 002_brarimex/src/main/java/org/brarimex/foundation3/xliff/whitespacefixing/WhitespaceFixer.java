package org.brarimex.foundation3.xliff.whitespacefixing;

public class WhitespaceFixer { }
