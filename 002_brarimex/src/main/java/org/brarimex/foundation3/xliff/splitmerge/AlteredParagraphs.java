package org.brarimex.foundation3.xliff.splitmerge;

public class AlteredParagraphs { }
