package org.brarimex.foundation3.xliff.txlf.validation;

import java.io.File;

/**
 * A TXLF file to validate and, after validation, why it is invalid (empty when it is valid).
 */
public class TxlfValidationData {

    private final File _file;

    private final String _fileName;

    private String _validationError;

    public TxlfValidationData(File file, String fileName, String validationError) {
        _file = file;
        _fileName = fileName;
        _validationError = validationError;
    }

    public File getFile() {
        return _file;
    }

    public String getFileName() {
        return _fileName;
    }

    public String getValidationError() {
        return _validationError;
    }

    public void setValidationError(String validationError) {
        _validationError = validationError;
    }
}
