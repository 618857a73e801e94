/*
 * Analysis document built from the path of an XLIFF file, which it parses at construction to read
 * the original file name and datatype. A parsing failure is stored as the document's throwable
 * instead of being thrown, so callers check getThrowable after construction. The TXLF file name
 * and the cleanup leverage path are plain values set by the caller.
 */
package org.brarimex.tm3.analyzer;

import java.io.File;

import org.brarimex.foundation3.xliff.model.XliffDocument;

public class FileAnalysisDocumentWithOriginalFilename implements AnalysisDocument {

    private String _cleanupLeveragePathToTxlfFile;

    private String _datatype;

    private File _file;

    private String _filePath;

    private String _originalFileName;

    private Throwable _throwable;

    private String _txlFilename;

    public FileAnalysisDocumentWithOriginalFilename(String aPathToFile) {
        this._file = new File(aPathToFile);
        this._filePath = aPathToFile;
        setOriginalFileName();
    }

    @Override
    public String getCleanupLeveragePathToTxlfFile() {
        return _cleanupLeveragePathToTxlfFile;
    }

    @Override
    public File getFile() {
        return _file;
    }

    @Override
    public String getName() {
        // Returns the path exactly as passed to the constructor.
        return _filePath;
    }

    @Override
    public String getOriginalFileName() {
        return _originalFileName;
    }

    @Override
    public Throwable getThrowable() {
        return _throwable;
    }

    @Override
    public String getTxlfFileName() {
        return _txlFilename;
    }

    @Override
    public String getType() {
        // Datatype read from the parsed document, unlike AbstractAnalysisDocument, which uses the
        // name's extension; it stays null if parsing failed before it was read.
        return _datatype;
    }

    public void setCleanupLeveragePathToTxlfFile(String cleanupLeveragePathToTxlfFile) {
        this._cleanupLeveragePathToTxlfFile = cleanupLeveragePathToTxlfFile;
    }

    @Override
    public void setThrowable(Throwable throwable) {
        this._throwable = throwable;
    }

    public void setTxlFilename(String txlFilename) {
        this._txlFilename = txlFilename;
    }

    /**
     * Catches every Throwable so the constructor never fails on a bad file. Fields assigned before
     * the failure keep their values and the rest stay null. dispose runs whenever the document
     * object was created.
     */
    private void setOriginalFileName() {
        XliffDocument doc = null;

        try {
            doc = new XliffDocument(getFile());
            this._originalFileName = doc.getOriginalFile();
            this._datatype = doc.getDatatype();
        }
        catch (Throwable ex) {
            setThrowable(ex);
        }
        finally {
            if (doc != null) {
                doc.dispose();
            }
        }

    }

}
