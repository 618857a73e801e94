/*
 * Writes the repeated segments of each analysed paragraph as one-segment XLIFF paragraphs,
 * spreading them over numbered .txlf files that are bounded by a running word count. Each repeated
 * segment is counted with a WordCounter built for the source locale. When adding it would push the
 * open file past the limit, and the file already holds words, write closes that file and starts
 * the next one. New files are initialized with the document and configuration the superclass kept.
 * The override of close only closes while the count is over the limit, and endSession always
 * closes the current file.
 */
package org.brarimex.tm3.frequents.extractor;

import java.io.File;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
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
import org.brarimex.tm3.wordcounter.WordCounter;
import org.brarimex.tm3.wordcounter.WordCounterFactory;

public class BoundedFrequentsByWordCountXliffParagraphWriter extends AbstractXliffParagraphWriter {

    private String _basename;
    private int _currentParagraph;
    /**
     * Words in the open file; after a rollover it restarts at the word count of the segment that
     * caused it.
     */
    private int _currentWords;
    /**
     * Suffix of the newest file name; it is incremented before use, so the first file is
     * basename-1.txlf.
     */
    private int _targetCounter;
    private int _wordsPerDocument;
    private WordCounter wordcounter;

    public BoundedFrequentsByWordCountXliffParagraphWriter(String basename, int wordsPerDocument,
                    Locale sourceLocale, Configuration config) {
        _basename = basename;
        _targetCounter = 0;
        _currentParagraph = 0;
        _currentWords = 0;
        // No range check is made; with a limit of 0, every segment after the first that has words
        // starts a new file.
        _wordsPerDocument = wordsPerDocument;
        // One counter is built per writer and used for every segment, so all files are measured
        // the same way.
        wordcounter = new WordCounterFactory().getWordCounter(null, sourceLocale, config);
        super.setTargetFile(createNewTargetFile());
    }

    @Override
    public void close() {
        int currentWords = getCurrentWords();
        // Passes through only while the running count exceeds the limit; after write, that happens
        // only when the open file holds a single segment larger than the limit.
        if (currentWords > getWordsPerDocument()) {
            super.close();
        }
    }

    /**
     * Closes the current file whatever the counts are, which finishes the last file.
     */
    public void endSession() {
        super.close();
    }

    @Override
    public void initialize(AnalysisDocument document, AnalyzerConfiguration config) {
        // The caller's initialize takes effect only until the first paragraph is written, so a
        // later document does not drop the open file's paragraphs. After a rollover, write()
        // initializes each new file itself.
        if (getCurrentParagraph() == 0) {
            super.initialize(document, config);
            getXliffBuilder().setCanMerge(false);
            getXliffBuilder().setCanEditSource(false);
            getXliffBuilder().setCanSplitMerge(false);
        }
    }

    @Override
    public void write(XliffParagraphHolder paragraphHolder) {
        // Only the holder's repetitions are written; each becomes its own paragraph.
        Set<XliffSegment> frequents = paragraphHolder.getRepetitions();

        for (XliffSegment segment : frequents) {
            int oldWords = getCurrentWords();
            // The segment's words are added before the check, so the test asks whether the open
            // file would pass the limit with this segment included.
            int wordCount = wordcounter.count(segment).getWordCount();
            incrementCurrentWords(wordCount);
            // The oldWords guard keeps an oversized segment in an empty file: with a limit of 100,
            // counts of 60 and then 50 give 110 with 60 already present, so the second segment
            // opens a new file that starts at 50, while a first segment of 150 stays where it is.
            if (getCurrentWords() > getWordsPerDocument() && oldWords > 0) {
                // The next name is built, the old file is closed, and only then is the new target
                // set and initialized, so the old file's output is finished first.
                File targetFile = createNewTargetFile();
                super.close();
                super.setTargetFile(targetFile);
                super.initialize(getAnalysisDocument(), getAnalyzerConfiguration());
                getXliffBuilder().setCanMerge(false);
                getXliffBuilder().setCanEditSource(false);
                getXliffBuilder().setCanSplitMerge(false);
                // Set to 1 here, while the first file's paragraphs start at id 0 because the
                // counter is incremented only after the id is assigned.
                _currentParagraph = 1;
                // The running count restarts from this segment's words alone, since it is the
                // first paragraph of the new file.
                setCurrentWords(wordCount);
            }

            XliffParagraph paragraph = createParagraphFromSegment(segment);
            paragraph.setId(String.valueOf(getCurrentParagraph()));
            _currentParagraph++;

            XliffParagraphHolder temp = new XliffParagraphHolder(paragraph);

            super.write(temp);
        }
    }

    /**
     * Increments the counter, then appends -N.txlf to the basename.
     */
    private File createNewTargetFile() {
        incrementTargetCounter();
        String base = getBasename();
        String targetFileName = base + "-" + getTargetCounter() + ".txlf";
        return new File(targetFileName);
    }

    /**
     * Copies the source into both the paragraph text and a single segment of the same content,
     * then copies the target, if there is one, into that segment.
     */
    private XliffParagraph createParagraphFromSegment(XliffSegment frequentSegment) {
        XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(
                        TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        XliffTranslatableContentBuilder segmentContentBuilder = new XliffTranslatableContentBuilder(
                        TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        AbstractXliffContent.TextHolderIterator sourceTextHolderIterator = frequentSegment
                        .getSource().getTextHolderIterator();

        // Both builders receive the same text and placeables in order, so the only segment covers
        // the whole paragraph; isolated placeables are kept apart from paired ones.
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

        TranslatableContentBuilder.TranslatableContent[] segments = new TranslatableContentBuilder.TranslatableContent[1];
        segments[0] = segmentContentBuilder.getTranslatableContent();

        XliffParagraph paragraph = new XliffParagraph(contentBuilder.getTranslatableContent());
        // A one-element segmentation gives the paragraph exactly one segment, which the iterator
        // below returns.
        paragraph.updateSegmentation(segments);

        XliffParagraph.XliffSegmentIterator paragraphSegmentIterator = paragraph.getSegmentsIterator();
        // A new builder is used because the previous one has already produced the source content.
        segmentContentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        XliffTarget target = frequentSegment.getTarget();

        XliffSegment paragraphSegment = paragraphSegmentIterator.next();

        // A segment without a target is written with its source only.
        if (target != null) {
            AbstractXliffContent.TextHolderIterator targetTextHolderIterator = target
                            .getTextHolderIterator();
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

        // Attributes come from the original segment, and merging is disabled before update so the
        // paragraph stays a single unit.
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

    private int getCurrentWords() {
        return _currentWords;
    }

    private int getTargetCounter() {
        return _targetCounter;
    }

    private int getWordsPerDocument() {
        return _wordsPerDocument;
    }

    private void incrementCurrentWords(int count) {
        this._currentWords += count;
    }

    private void incrementTargetCounter() {
        _targetCounter++;
    }

    private void setCurrentWords(int currentWords) {
        this._currentWords = currentWords;
    }

    /**
     * Every file this writer produces carries the datatype frequents.
     */
    protected String getDatatype(AnalysisDocument document) {
        return "frequents";
    }
}
