package org.brarimex.foundation3.xliff.txlf.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of one validation run that are invalid.
 */
public class TxlfsValidationResult {

    private final List<TxlfValidationData> _invalidTxlfs = new ArrayList<>();

    public List<TxlfValidationData> getInvalidTxlfs() {
        return _invalidTxlfs;
    }
}
