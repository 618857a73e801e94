package org.brarimex.foundation3.xliff.validator;

public interface Validator { }
