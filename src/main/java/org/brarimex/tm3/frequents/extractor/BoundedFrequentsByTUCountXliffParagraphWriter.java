/*
 * Writes the repeated segments of each analysed paragraph as separate XLIFF paragraphs, spreading
 * them over numbered .txlf files with at most a fixed number of paragraphs each. The constructor
 * chooses the first file name. Each call to write takes the holder's repetitions, counts them into
 * the open file and, once the count passes the limit, closes that file and opens the next one.
 * Each new file is initialized with the analysis document and configuration the superclass kept
 * from the last initialize. The override of close only passes through while the count is over the
 * limit, so endSession is the call that always closes the current file.
 */
package org.brarimex.tm3.frequents.extractor;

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

public class BoundedFrequentsByTUCountXliffParagraphWriter extends AbstractXliffParagraphWriter {

    private String _basename;

    /**
     * Paragraphs in the open file: 0 before the first write, reset to 1 on a rollover, so after
     * any write it lies between 1 and the limit.
     */
    private int _currentParagraph;

    private int _paragraphsPerDocument;

    /**
     * Suffix of the newest file name; it starts at 0 and is incremented before use, so the first
     * file is basename-1.txlf.
     */
    private int _targetCounter;

    public BoundedFrequentsByTUCountXliffParagraphWriter(String basename, int paragraphsPerDocument) {
        _basename = basename;
        _targetCounter = 0;
        _currentParagraph = 0;

        // The check comes before any target file is chosen, so a zero or negative limit fails
        // before the writer has a file.
        if (paragraphsPerDocument <= 0) {
            throw new IllegalArgumentException("Number of paragraphs per document must be greater than 0.");
        }
        _paragraphsPerDocument = paragraphsPerDocument;
        super.setTargetFile(createNewTargetFile());
    }

    @Override
    public void close() {
        int currentParagraph = getCurrentParagraph();
        // Closing here is guarded by the counter, so a close between documents leaves the open
        // file accepting further paragraphs.
        if (currentParagraph > getParagraphsPerDocument()) {
            super.close();
        }
    }

    /**
     * Closes the current file whatever the counter holds, which finishes the last, usually partly
     * filled, file.
     */
    public void endSession() {
        super.close();
    }

    @Override
    public void initialize(AnalysisDocument document, AnalyzerConfiguration config) {
        int currentParagraph = getCurrentParagraph();
        // Set-up reaches the superclass only before the first paragraph or while the count is over
        // the limit; otherwise the call is ignored so further documents append to the open file.
        if (currentParagraph > getParagraphsPerDocument() || currentParagraph == 0) {
            super.initialize(document, config);
            getXliffBuilder().setCanMerge(false);
            getXliffBuilder().setCanEditSource(false);
            getXliffBuilder().setCanSplitMerge(false);
        }
    }

    @Override
    public void write(XliffParagraphHolder paragraphHolder) {
        // Only the holder's repetitions are written; each repeated segment becomes its own
        // one-segment paragraph.
        Set<XliffSegment> frequents = paragraphHolder.getRepetitions();

        for (XliffSegment segment : frequents) {
            incrementCurrentParagraph();
            // With a limit of 2, three segments give counts 1 and 2 in basename-1.txlf, then 3
            // exceeds 2, so the third goes to basename-2.txlf as paragraph 1.
            if (getCurrentParagraph() > getParagraphsPerDocument()) {
                // The next name is built before closing, then the old file is closed before the
                // new target is set and initialized, so the old file's output is finished first.
                File targetFile = createNewTargetFile();
                super.close();
                super.setTargetFile(targetFile);
                super.initialize(getAnalysisDocument(), getAnalyzerConfiguration());
                // The flags are applied again after this initialize, in the same way initialize()
                // applies them, so every file gets the same settings.
                getXliffBuilder().setCanMerge(false);
                getXliffBuilder().setCanEditSource(false);
                getXliffBuilder().setCanSplitMerge(false);
                _currentParagraph = 1;
            }

            XliffParagraph paragraph = createParagraphFromSegment(segment);
            // Ids restart at 1 in each file, so they are unique only within one file.
            paragraph.setId(String.valueOf(getCurrentParagraph()));

            XliffParagraphHolder temp = new XliffParagraphHolder(paragraph);

            super.write(temp);
        }
    }

    /**
     * Increments the counter first, then appends -N.txlf to the basename; the basename may carry a
     * directory part.
     */
    private File createNewTargetFile() {
        incrementTargetCounter();
        String base = getBasename();
        String targetFileName = base + "-" + getTargetCounter() + ".txlf";
        return new File(targetFileName);
    }

    /**
     * Rebuilds the segment as a paragraph with exactly one segment, copying the source into both
     * the paragraph text and that segment and then copying the target into the segment.
     */
    private XliffParagraph createParagraphFromSegment(XliffSegment frequentSegment) {
        XliffTranslatableContentBuilder contentBuilder =
                        new XliffTranslatableContentBuilder(
                                                            TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        XliffTranslatableContentBuilder segmentContentBuilder =
                        new XliffTranslatableContentBuilder(
                                                            TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        AbstractXliffContent.TextHolderIterator sourceTextHolderIterator =
                        frequentSegment.getSource().getTextHolderIterator();

        // Both builders get the same text and placeables in order, so the single segment spans the
        // whole paragraph text; isolated placeables are kept apart from paired ones.
        while (sourceTextHolderIterator.hasNext()) {
            TextHolder textHolder = sourceTextHolderIterator.next();
            if (textHolder instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) textHolder;
                if (tag.isIsolated()) {
                    segmentContentBuilder.addIsolatedPlaceable(tag);
                    contentBuilder.addIsolatedPlaceable(tag);
                } else {
                    segmentContentBuilder.addPlaceable(tag);
                    contentBuilder.addPlaceable(tag);
                }
            } else {
                segmentContentBuilder.addText(textHolder.getText());
                contentBuilder.addText(textHolder.getText());
            }
        }

        // A one-element segmentation makes the paragraph hold the entire source as one segment, so
        // the iterator below has exactly one segment to return.
        TranslatableContentBuilder.TranslatableContent[] segments = new TranslatableContentBuilder.TranslatableContent[1];
        segments[0] = segmentContentBuilder.getTranslatableContent();

        XliffParagraph paragraph = new XliffParagraph(contentBuilder.getTranslatableContent());
        paragraph.updateSegmentation(segments);

        XliffParagraph.XliffSegmentIterator paragraphSegmentIterator = paragraph.getSegmentsIterator();
        // A fresh builder is used for the target because the previous one has already produced the
        // source segment content.
        segmentContentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        XliffTarget target = frequentSegment.getTarget();

        XliffSegment paragraphSegment = paragraphSegmentIterator.next();

        // Without a target the segment keeps only its source.
        if (target != null) {
            AbstractXliffContent.TextHolderIterator targetTextHolderIterator =
                            target.getTextHolderIterator();
            while (targetTextHolderIterator.hasNext()) {
                TextHolder textHolder = targetTextHolderIterator.next();
                if (textHolder instanceof TypedPlaceable) {
                    TypedPlaceable tag = (TypedPlaceable) textHolder;
                    if (tag.isIsolated()) {
                        segmentContentBuilder.addIsolatedPlaceable(tag);
                    } else {
                        segmentContentBuilder.addPlaceable(tag);
                    }
                } else {
                    segmentContentBuilder.addText(textHolder.getText());
                }
            }

            paragraphSegment.updateTarget(segmentContentBuilder.getTranslatableContent());
        }

        // Attributes are copied from the original segment, and merging is disabled before update
        // so the paragraph stays a single unit.
        copyAttributes(paragraph, frequentSegment);
        paragraph.setCanMerge(false);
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

    /**
     * Every file written by this class carries the datatype frequents, whatever the document.
     */
    protected String getDatatype(AnalysisDocument document) {
        return "frequents";
    }
}
