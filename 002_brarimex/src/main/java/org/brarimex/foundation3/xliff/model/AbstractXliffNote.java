package org.brarimex.foundation3.xliff.model;

public abstract class AbstractXliffNote { }
