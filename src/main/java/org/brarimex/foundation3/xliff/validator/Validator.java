package org.brarimex.foundation3.xliff.validator;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * Checks a document (see XliffDocument.validate) and reports what it found.
 */
public interface Validator {

    void visit(XliffDocument document);

    List<TranslatableError> getTranslatableErrors();
}
