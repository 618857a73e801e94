package org.brarimex.foundation3.xliff.filters;

public interface XliffParagraphReader { }
