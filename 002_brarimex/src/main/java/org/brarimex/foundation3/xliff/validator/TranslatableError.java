package org.brarimex.foundation3.xliff.validator;

/**
 * A problem a validator found in a document: where (paragraph and segment id) and what.
 */
public class TranslatableError {

    private final String _paragraphId;

    private final String _segmentId;

    private final String _message;

    public TranslatableError(String paragraphId, String segmentId, String message) {
        _paragraphId = paragraphId;
        _segmentId = segmentId;
        _message = message;
    }

    public String getParagraphId() {
        return _paragraphId;
    }

    public String getSegmentId() {
        return _segmentId;
    }

    public String getMessage() {
        return _message;
    }
}
