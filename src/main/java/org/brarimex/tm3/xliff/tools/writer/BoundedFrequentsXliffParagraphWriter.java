/*
 * Writes the repeated segments found by an analysis into a series of txlf files, each capped at a
 * fixed number of paragraphs, so one output file can span several analysed documents. For every
 * repetition, write builds a new one-segment paragraph numbered by its position in the current
 * file, and rolls over to the next file, named from the base name and a running counter, once the
 * count passes the cap. initialize acts only before anything is written or after the cap is
 * passed, and close only in the latter case, so endSession must be called to close the last file.
 */
package org.brarimex.tm3.xliff.tools.writer;

import java.io.File;
import java.util.Set;

import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.analyzer.impl.AbstractXliffParagraphWriter;

public class BoundedFrequentsXliffParagraphWriter extends
        AbstractXliffParagraphWriter {

    /**
     * Number of paragraphs in the current target file, which is also the id of the last one
     * written; 0 until the first write and reset to 1 on each rollover.
     */
    private int _currentParagraph;
    private int _paragraphsPerDocument;
    /**
     * Suffix of the current target file; it is incremented before each name is built, so the first
     * file ends in -1.
     */
    private int _targetCounter;
    private String _basename;

    /**
     * Sets the first target, basename-1.txlf, at once, before any document is initialized.
     */
    public BoundedFrequentsXliffParagraphWriter(String basename,
            int paragraphsPerDocument) {
        _basename = basename;
        _targetCounter = 0;
        _currentParagraph = 0;
        _paragraphsPerDocument = paragraphsPerDocument;
        super.setTargetFile(createNewTargetFile());
    }

    protected String getDatatype(final AnalysisDocument document) {
        return "frequents";
    }

    @Override
    public void close() {
        // Skips the superclass close while the current file still has room, so paragraphs from the
        // next analysed document keep going into the same file; a full file is closed by write
        // itself when it rolls over.
        int currentParagraph = getCurrentParagraph();
        if (currentParagraph > getParagraphsPerDocument()) {
            super.close();
        }
    }

    /**
     * Closes the current file unconditionally, which the guarded close above would not do for a
     * partly filled last file.
     */
    public void endSession() {
        super.close();
    }

    @Override
    public void initialize(AnalysisDocument document,
            AnalyzerConfiguration config) {
        // Initializes the superclass only for the first document (count 0) or after the cap is
        // passed; otherwise the builder for the partly filled file is reused. In both cases
        // merging, split-merging and source editing are turned off.
        int currentParagraph = getCurrentParagraph();
        if (currentParagraph > getParagraphsPerDocument()) {
            super.initialize(document, config);
            getXliffBuilder().setCanMerge(false);
            getXliffBuilder().setCanSplitMerge(false);
            getXliffBuilder().setCanEditSource(false);
        }
        else if (currentParagraph == 0) {
            super.initialize(document, config);
            getXliffBuilder().setCanMerge(false);
            getXliffBuilder().setCanSplitMerge(false);
            getXliffBuilder().setCanEditSource(false);
        }
    }

    @Override
    public void write(final XliffParagraphHolder paragraphHolder) {
        // Each repeated segment becomes a paragraph of its own, so one holder can add several
        // paragraphs and may cross a file boundary partway through.
        Set<XliffSegment> frequents = paragraphHolder.getRepetitions();
        for (XliffSegment segment : frequents) {
            incrementCurrentParagraph();
            // With a cap of 2 and three frequents, ids 1 and 2 go to basename-1.txlf, then the
            // count reaches 3, basename-2.txlf is opened and the third paragraph is written there
            // with id 1. The current file is closed before the target is switched, and the stored
            // document and configuration initialize the new one.
            if (getCurrentParagraph() > getParagraphsPerDocument()) {
                File targetFile = createNewTargetFile();
                super.close();
                super.setTargetFile(targetFile);
                super.initialize(getAnalysisDocument(),
                        getAnalyzerConfiguration());
                getXliffBuilder().setCanMerge(false);
                getXliffBuilder().setCanEditSource(false);
                getXliffBuilder().setCanSplitMerge(false);
                setCurrentParagraph(1);
            }
            XliffParagraph paragraph = createParagraphFromSegment(segment);
            // Ids restart with each file, so they are unique only within one output file.
            paragraph.setId(String.valueOf(getCurrentParagraph()));
            XliffParagraphHolder temp = new XliffParagraphHolder(paragraph);
            super.write(temp);
        }
    }

    private File createNewTargetFile() {
        incrementTargetCounter();
        String base = getBasename();
        // For a base name of out/freq the second call gives out/freq-2.txlf; a relative base name
        // resolves against the working directory.
        String targetFileName = base + "-"
                + String.valueOf(getTargetCounter()) + ".txlf";
        return new File(targetFileName);
    }

    private XliffParagraph createParagraphFromSegment(
            XliffSegment frequentSegment) {
        // Each source text or placeable goes into two builders, one for the whole paragraph and
        // one for its only segment, with isolated and paired placeables kept apart, so the single
        // segment spans exactly the paragraph text.
        XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(
                TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        TranslatableContentBuilder.TranslatableContent[] segments = new TranslatableContentBuilder.TranslatableContent[1];

        XliffTranslatableContentBuilder segmentContentBuilder = new XliffTranslatableContentBuilder(
                TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        AbstractXliffContent.TextHolderIterator sourceTextHolderIterator = frequentSegment
                .getSource().getTextHolderIterator();
        while (sourceTextHolderIterator.hasNext()) {
            TextHolder textHolder = sourceTextHolderIterator.next();
            if (textHolder instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) textHolder;
                if (tag.isIsolated()) {
                    segmentContentBuilder.addIsolatedPlaceable(tag);
                    contentBuilder.addIsolatedPlaceable(tag);
                }
                else {
                    segmentContentBuilder.addPlaceable(tag);
                    contentBuilder.addPlaceable(tag);
                }
            }
            else {
                segmentContentBuilder.addText(textHolder.getText());
                contentBuilder.addText(textHolder.getText());
            }
        }

        segments[0] = segmentContentBuilder.getTranslatableContent();

        // create new paragraph with content
        XliffParagraph paragraph = new XliffParagraph(
                contentBuilder.getTranslatableContent());

        // now push the segmentation
        paragraph.updateSegmentation(segments);

        // clear the builder and recopy the target information
        XliffParagraph.XliffSegmentIterator paragraphSegmentIterator = paragraph
                .getSegmentsIterator();
        // A fresh builder is needed because the first one already holds the source; the target is
        // copied only when the original segment has one, otherwise the new segment gets no target
        // text.
        segmentContentBuilder = new XliffTranslatableContentBuilder(
                TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        XliffTarget target = frequentSegment.getTarget();
        XliffSegment paragraphSegment = paragraphSegmentIterator.next();
        if (target != null) {
            AbstractXliffContent.TextHolderIterator targetTextHolderIterator = target
                    .getTextHolderIterator();
            while (targetTextHolderIterator.hasNext()) {
                TextHolder textHolder = targetTextHolderIterator.next();
                if (textHolder instanceof TypedPlaceable) {
                    TypedPlaceable tag = (TypedPlaceable) textHolder;
                    if (tag.isIsolated()) {
                        segmentContentBuilder.addIsolatedPlaceable(tag);
                    }
                    else {
                        segmentContentBuilder.addPlaceable(tag);
                    }
                }
                else {
                    segmentContentBuilder.addText(textHolder.getText());
                }
            }
            paragraphSegment.updateTarget(segmentContentBuilder
                    .getTranslatableContent());
        }
        paragraph.update();
        return paragraph;
    }

    private String getBasename() {
        return _basename;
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
        _currentParagraph = currentParagraph;
    }
}
