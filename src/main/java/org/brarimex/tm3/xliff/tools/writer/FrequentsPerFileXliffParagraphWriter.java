/*
 * Writes the repeated segments found while analysing each document into one txlf file per
 * document, named by joining a prefix and the input file name with a hyphen. initialize closes the
 * previous output, when a paragraph was written to it, before opening the next, and write turns
 * each repetition into a one-segment paragraph numbered from 1 within that file. endSession must
 * be called after the last document so its file gets closed.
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

public class FrequentsPerFileXliffParagraphWriter extends
        AbstractXliffParagraphWriter {

    /**
     * Paragraphs written to the current output file, doubling as the id of the latest one; reset
     * to 0 by initialize.
     */
    private int _currentParagraph = 0;

    /**
     * Prefix of every output file name; it is joined to the input file name with a hyphen rather
     * than used as a parent folder.
     */
    private String _dirPath;

    public FrequentsPerFileXliffParagraphWriter(String dirPath) {
        _dirPath = dirPath;
    }

    protected String getDatatype(final AnalysisDocument document) {
        return "frequents";
    }

    @Override
    public void close() {
        // Forwards only when a builder exists and at least one paragraph went to the current
        // output; this also covers the call at the start of initialize for the first document,
        // when no builder exists yet.
        if (getXliffBuilder() != null && getCurrentParagraph() > 0) {
            super.close();
        }
    }

    /**
     * Goes through the guarded close, so a final document with no frequents does not reach the
     * superclass close.
     */
    public void endSession() {
        close();
    }

    @Override
    public void initialize(AnalysisDocument document,
            AnalyzerConfiguration config) {
        // The previous output is closed first, while its target is still set; the counter is reset
        // only at the end because close tests it.
        close();
        // With a prefix of /out/freq and an input file a.txlf the output is /out/freq-a.txlf;
        // inputs sharing a file name map to the same output path.
        super.setTargetFile(createNewTargetFile(document.getFile()));
        super.initialize(document, config);
        getXliffBuilder().setCanMerge(false);
        getXliffBuilder().setCanEditSource(false);
        getXliffBuilder().setCanSplitMerge(false);
        setCurrentParagraph(0);
    }

    @Override
    public void write(final XliffParagraphHolder paragraphHolder) {
        Set<XliffSegment> frequents = paragraphHolder.getRepetitions();
        // Each repetition yields its own paragraph, numbered 1, 2, 3 in order across all holders
        // written for the same document.
        for (XliffSegment segment : frequents) {
            incrementCurrentParagraph();
            XliffParagraph paragraph = createParagraphFromSegment(segment);
            paragraph.setId(String.valueOf(getCurrentParagraph()));
            XliffParagraphHolder temp = new XliffParagraphHolder(paragraph);
            super.write(temp);
        }
    }

    private File createNewTargetFile(File file) {
        String fileName = file.getName();
        String targetFileName = getDirPath() + "-" + fileName;
        return new File(targetFileName);
    }

    /**
     * Both builders receive each source text or placeable, so the single segment spans the whole
     * paragraph; the target, when present, is copied into a fresh builder and set on that segment.
     */
    private XliffParagraph createParagraphFromSegment(
            XliffSegment frequentSegment) {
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

    private int getCurrentParagraph() {
        return _currentParagraph;
    }

    private void incrementCurrentParagraph() {
        _currentParagraph++;
    }

    private void setCurrentParagraph(int currentParagraph) {
        _currentParagraph = currentParagraph;
    }

    public String getDirPath() {
        return _dirPath;
    }

    /**
     * Only affects output files named by later initialize calls.
     */
    public void setDirPath(String dirPath) {
        _dirPath = dirPath;
    }
}
