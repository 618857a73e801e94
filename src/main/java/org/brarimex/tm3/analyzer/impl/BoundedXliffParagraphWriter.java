/*
 * Writer that packs paragraphs from all documents into a series of output files, each holding at
 * most a set number of paragraphs. write counts paragraphs, and when the limit is passed it saves
 * the current builder, switches to a numbered file and starts a new builder. Paragraph ids restart
 * at 1 in each file. The builder carries over across documents, and endSession saves the last
 * file.
 */
package org.brarimex.tm3.analyzer.impl;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;

public class BoundedXliffParagraphWriter extends AbstractXliffParagraphWriter {

    private int _currentParagraph;

    private int _paragraphsPerDocument;

    private int _targetCounter;

    /**
     * The base path is kept here because the parent's copy is private and is overwritten on each
     * switch; numbered names are always built from this original path.
     */
    private File _targetFile;

    public BoundedXliffParagraphWriter(File targetFile, int paragraphsPerDocument) {
        super.setTargetFile(targetFile);

        this._targetFile = targetFile;
        this._targetCounter = 0;
        this._currentParagraph = 0;
        this._paragraphsPerDocument = paragraphsPerDocument;
    }

    @Override
    public void close() {
        int currentParagraph = getCurrentParagraph();

        // With a positive limit, write keeps the count at or below the limit, so this saves
        // nothing and the file stays open for the next document.
        if (currentParagraph > getParagraphsPerDocument()) {
            super.close();
        }
    }

    @Override
    public void endSession() {
        super.close();
    }

    @Override
    public void initialize(AnalysisDocument doc, AnalyzerConfiguration config) {
        int currentParagraph = getCurrentParagraph();

        // A builder is created only at the very start or after an overflow; otherwise the next
        // document's paragraphs keep filling the current file.
        if (currentParagraph > getParagraphsPerDocument()) {
            super.initialize(doc, config);
        }
        else if (currentParagraph == 0) {// Initialize the first Document
            super.initialize(doc, config);
        }
    }

    @Override
    public void write(XliffParagraphHolder paragraphHolder) {
        incrementCurrentParagraph();

        // With a limit of 2, the third write reaches count 3, saves the first file, switches files
        // and restarts at 1, so ids run 1, 2, 1, 2 and so on.
        if (getCurrentParagraph() > getParagraphsPerDocument()) {
            File targetFile = createNewTargetFile();
            // The save must come before setTargetFile so that the old content goes to the old
            // file.
            super.close();
            super.setTargetFile(targetFile);
            super.initialize(getAnalysisDocument(), getAnalyzerConfiguration());

            setCurrentParagraph(1);
        }

        paragraphHolder.getParagraph().setId(String.valueOf(getCurrentParagraph()));

        super.write(paragraphHolder);
    }

    private File createNewTargetFile() {
        incrementTargetCounter();
        int targetCounter = getTargetCounter();
        String targetFileAbsolutePath = getTargetFile().getAbsolutePath();
        int dotPosition = FilenameUtils.indexOfExtension(targetFileAbsolutePath);
        // With base '/out/result.txlf', counter 1 gives '/out/result1.txlf': the extension is
        // dropped and '.txlf' is added after the number.
        String targetFileName = targetFileAbsolutePath.substring(0, dotPosition) + targetCounter + EXTENSION_DELIMITER
                + XLIFF_EXTENSION;
        return new File(targetFileName);
    }

    private int getCurrentParagraph() {
        return _currentParagraph;
    }

    private int getParagraphsPerDocument() {
        return _paragraphsPerDocument;
    }

    private int getTargetCounter() {
        return _targetCounter;
    }

    private void incrementCurrentParagraph() {
        _currentParagraph++;
    }

    private void incrementTargetCounter() {
        _targetCounter++;
    }

    private void setCurrentParagraph(int currentParagraph) {
        this._currentParagraph = currentParagraph;
    }

    private File getTargetFile() {
        return _targetFile;
    }
}
