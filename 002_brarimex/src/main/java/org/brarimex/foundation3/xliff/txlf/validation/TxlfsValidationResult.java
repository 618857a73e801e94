package org.brarimex.foundation3.xliff.txlf.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of one validation run, split into valid and invalid ones.
 */
public class TxlfsValidationResult {

    private final List<TxlfValidationData> _validTxlfs = new ArrayList<>();

    private final List<TxlfValidationData> _invalidTxlfs = new ArrayList<>();

    public List<TxlfValidationData> getValidTxlfs() {
        return _validTxlfs;
    }

    public List<TxlfValidationData> getInvalidTxlfs() {
        return _invalidTxlfs;
    }
}
