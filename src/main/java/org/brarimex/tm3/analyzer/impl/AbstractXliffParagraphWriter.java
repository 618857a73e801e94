/*
 * Shared base for writers that collect paragraphs in an XLIFF builder and save it to a target
 * file. initialize creates a fresh DefaultXliffBuilder from the configuration's locales, the
 * document name and a datatype. write appends each holder's paragraph, and close saves the builder
 * to the target file a subclass has set. Subclasses must therefore call setTargetFile before
 * close, and any current XliffDocument must be set before initialize for its datatype to be used.
 */
package org.brarimex.tm3.analyzer.impl;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.XliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.analyzer.XliffParagraphWriter;

public abstract class AbstractXliffParagraphWriter implements XliffParagraphWriter {

    protected static final String EXTENSION_DELIMITER = ".";

    /**
     * Subclasses compare against this extension and append it, giving names such as 'a.docx.txlf'.
     */
    protected static final String XLIFF_EXTENSION = "txlf";

    private AnalysisDocument _analysisDocument;

    private AnalyzerConfiguration _analyzerConfiguration;

    private List<String> _contextAttributes;

    private XliffDocument _currentXliffDocument;

    /**
     * Only subclasses set this, through setTargetFile; close reads it.
     */
    private File _targetFile;

    private XliffBuilder _xliffBuilder;

    protected AbstractXliffParagraphWriter() {
    }

    @Override
    public void close() {
        // Parent folders are created first so that saving into a new output folder works; a bare
        // file name with no parent skips this step.
        File out = getTargetFile();
        File parent = out.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        getXliffBuilder().save(out);
    }

    /**
     * Copies onto the given paragraph only the user attributes named in contextAttributes, taken
     * from the frequent segment's paragraph. With context attributes [a, b] and source attributes
     * {a=1, c=3}, only a=1 is added. Nothing happens if either the list or the map is null or
     * empty.
     */
    public void copyAttributes(XliffParagraph paragraph, XliffSegment frequentSegment) {
        Map<String, String> userAttributes = frequentSegment.getParagraph().getUserAttributes();
        if (CollectionUtils.isNotEmpty(getContextAttributes()) && MapUtils.isNotEmpty(userAttributes)) {
            for (String contextAttribute : getContextAttributes()) {
                if (userAttributes.containsKey(contextAttribute)) {
                    paragraph.addUserAttribute(contextAttribute, userAttributes.get(contextAttribute));
                }
            }
        }
    }

    public AnalysisDocument getAnalysisDocument() {
        return _analysisDocument;
    }

    public AnalyzerConfiguration getAnalyzerConfiguration() {
        return _analyzerConfiguration;
    }

    public List<String> getContextAttributes() {
        return _contextAttributes;
    }

    @Override
    public void handleException() {
    }

    @Override
    public void initialize(AnalysisDocument doc, AnalyzerConfiguration config) {
        setAnalysisDocument(doc);
        setAnalyzerConfiguration(config);

        // This replaces the previous builder, so anything not yet saved with close stays with the
        // old builder.
        XliffBuilder xliffBuilder = new DefaultXliffBuilder(config.getSourceLocale(), doc.getName(), getDatatype(doc));
        xliffBuilder.setTargetLocale(config.getTargetLocale());

        setXliffBuilder(xliffBuilder);
    }

    public void setContextAttributes(List<String> contextAttributes) {
        this._contextAttributes = contextAttributes;

    }

    @Override
    public void setCurrentXliffDocument(XliffDocument document) {
        this._currentXliffDocument = document;

    }

    @Override
    public void write(XliffParagraphHolder paragraphHolder) {
        getXliffBuilder().addParagraph(paragraphHolder.getParagraph());
    }

    private File getTargetFile() {
        return _targetFile;
    }

    private void setXliffBuilder(XliffBuilder xliffBuilder) {
        this._xliffBuilder = xliffBuilder;
    }

    protected XliffDocument getCurrentXliffDocument() {
        return _currentXliffDocument;
    }

    /**
     * Prefers the datatype of the current XLIFF document and falls back to the analysis document's
     * type when none is set.
     */
    protected String getDatatype(AnalysisDocument doc) {
        if (_currentXliffDocument != null) {
            return _currentXliffDocument.getDatatype();
        }

        return doc.getType();
    }

    protected XliffBuilder getXliffBuilder() {
        return _xliffBuilder;
    }

    protected void setAnalysisDocument(AnalysisDocument analysisDocument) {
        this._analysisDocument = analysisDocument;
    }

    protected void setAnalyzerConfiguration(AnalyzerConfiguration analyzerConfiguration) {
        this._analyzerConfiguration = analyzerConfiguration;
    }

    protected void setTargetFile(File targetFile) {
        this._targetFile = targetFile;
    }
}
