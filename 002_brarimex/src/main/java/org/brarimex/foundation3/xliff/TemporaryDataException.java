package org.brarimex.foundation3.xliff;

import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * Failure while reading or writing the temporary (differential) data of an XliffDocument. It is
 * unchecked, and carries the cause type, the file found corrupted and the document in error.
 */
public class TemporaryDataException extends RuntimeException {

    private static final long serialVersionUID = 4630458307823715071L;

    public enum CauseTypeEnum {
        IO, FILE_NOT_FOUND, EOF
    }

    private final CauseTypeEnum _causeType;

    private String _corruptedFilePath;

    private transient XliffDocument _xliffDocumentInError;

    public TemporaryDataException(Throwable cause, CauseTypeEnum causeType) {
        super(cause);
        _causeType = causeType;
    }

    public CauseTypeEnum getCauseType() {
        return _causeType;
    }

    public String getCorruptedFilePath() {
        return _corruptedFilePath;
    }

    public void setCorruptedFilePath(String corruptedFilePath) {
        _corruptedFilePath = corruptedFilePath;
    }

    public XliffDocument getXliffDocumentInError() {
        return _xliffDocumentInError;
    }

    public void setXliffDocumentInError(XliffDocument xliffDocumentInError) {
        _xliffDocumentInError = xliffDocumentInError;
    }
}
