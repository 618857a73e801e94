package org.brarimex.foundation3.xliff.handler;

public class XliffSegmentIdsHandler { }
