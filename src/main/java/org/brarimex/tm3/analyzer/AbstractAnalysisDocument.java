/*
 * Base analysis document that keeps a name, an original file name and a recorded error, and leaves
 * getFile to subclasses. The original file name equals the name until setOriginalFileName changes
 * it, and the type comes from the name's extension.
 */
package org.brarimex.tm3.analyzer;

import org.apache.commons.io.FilenameUtils;

public abstract class AbstractAnalysisDocument implements AnalysisDocument {

    private String _name;

    private String _originalFileName;

    /**
     * Stays null until setThrowable records a failure for this document.
     */
    private Throwable _throwable;

    public AbstractAnalysisDocument(String name) {
        this._name = name;
        this._originalFileName = name;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public Throwable getThrowable() {
        return _throwable;
    }

    @Override
    public String getOriginalFileName() {
        return _originalFileName;
    }

    // ===============================================================================================
    // Public methods
    // ===============================================================================================

    public void setOriginalFileName(String originalFileName) {
        this._originalFileName = originalFileName;
    }

    @Override
    public String getType() {
        // A name of 'report.docx' gives 'docx', and a name without a dot gives an empty string.
        return FilenameUtils.getExtension(getName());
    }

    @Override
    public void setThrowable(Throwable throwable) {
        this._throwable = throwable;
    }

}
