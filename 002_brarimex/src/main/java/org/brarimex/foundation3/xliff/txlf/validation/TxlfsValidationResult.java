package org.brarimex.foundation3.xliff.txlf.validation;

public class TxlfsValidationResult { }
