package org.brarimex.foundation3.xliff;

public interface XliffBuilder { }
