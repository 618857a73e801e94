package org.brarimex.foundation3.xliff.randomaccess;

public enum RandomAccessInputStreamType { PARSE, PRE_PARSE; }
