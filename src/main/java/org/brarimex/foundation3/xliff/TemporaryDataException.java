/*
 * Unchecked exception that wraps a failure of reading or writing temporary data, tagged with a
 * cause category; the path of the affected file and the document can be attached afterwards
 * through setters.
 */
package org.brarimex.foundation3.xliff;

import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * Failure while reading or writing the temporary data of an XliffDocument.
 */
public class TemporaryDataException extends RuntimeException {

    private static final long serialVersionUID = 4630458307823715071L;

    public enum CauseTypeEnum {
        IO, FILE_NOT_FOUND, EOF
    }

    private final CauseTypeEnum _causeType;

    private String _corruptedFilePath;

    /**
     * Transient, so the document is left out when the exception is serialized.
     */
    private transient XliffDocument _xliffDocumentInError;

    public TemporaryDataException(Throwable cause, CauseTypeEnum causeType) {
        super(cause);
        _causeType = causeType;
    }

    public void setCorruptedFilePath(String corruptedFilePath) {
        _corruptedFilePath = corruptedFilePath;
    }

    public void setXliffDocumentInError(XliffDocument xliffDocumentInError) {
        _xliffDocumentInError = xliffDocumentInError;
    }
}
