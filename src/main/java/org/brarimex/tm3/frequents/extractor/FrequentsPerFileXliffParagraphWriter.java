/*
 * Writes each paragraph holder's collected repetitions to a file beside the source document, named
 * by appending "-frequents.txlf" to its path. Each repeated segment becomes its own single-segment
 * paragraph, with ids counting 1, 2, 3 within the document. initialize first closes the previous
 * document's output, then sets the new target file, calls the base initialize, and turns off
 * merging, source editing and split-merge on the builder. write copies source content and, when
 * present, target content into new paragraphs before handing them to the base writer. close
 * delegates only when at least one paragraph was written.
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

public class FrequentsPerFileXliffParagraphWriter extends AbstractXliffParagraphWriter {

	/**
	 * Paragraphs written for the current document; used as the id source and by close, and reset
	 * in initialize.
	 */
	private int _currentParagraph = 0;

	@Override
	public void close() {
		// Skips the base close when no builder exists or nothing was written for the document.
		if (this.getXliffBuilder() != null && getCurrentParagraph() > 0) {
			super.close();
		}
	}

	public void endSession() {
		close();
	}

	@Override
	public void initialize(AnalysisDocument document, AnalyzerConfiguration config) {
		// Finishes the previous document's output before the target file is switched.
		close();
		super.setTargetFile(createNewTargetFile(document.getFile()));
		super.initialize(document, config);

		// The builder is used only after the base initialize has run.
		getXliffBuilder().setCanMerge(false);
		getXliffBuilder().setCanEditSource(false);
		getXliffBuilder().setCanSplitMerge(false);
		_currentParagraph = 0;
	}

	@Override
	public void write(XliffParagraphHolder paragraphHolder) {
		Set<XliffSegment> frequents = paragraphHolder.getRepetitions();
		for (XliffSegment segment : frequents) {
			// Incremented before the id is set, so the first paragraph gets id "1".
			incrementCurrentParagraph();
			XliffParagraph paragraph = createParagraphFromSegment(segment);
			paragraph.setId(String.valueOf(getCurrentParagraph()));
			XliffParagraphHolder temp = new XliffParagraphHolder(paragraph);
			super.write(temp);
		}
	}

	private File createNewTargetFile(File file) {
		String filename = file.getAbsolutePath();
		// For example, /docs/a.xlf becomes /docs/a.xlf-frequents.txlf.
		String targetFileName = filename + "-frequents.txlf";
		return new File(targetFileName);
	}

	private XliffParagraph createParagraphFromSegment(XliffSegment frequentSegment) {
		// The source is built first, because updateTarget reads the paragraph's first segment,
		// which only exists once the source segmentation is set.
		XliffParagraph paragraph = createSourceFromSegment(frequentSegment);
		updateTarget(paragraph, frequentSegment);
		copyAttributes(paragraph, frequentSegment);
		paragraph.setCanMerge(false);
		paragraph.update();
		return paragraph;
	}

	/**
	 * Creates a XliffParagraph with only the content & segment information from
	 * the frequentSegment.
	 * 
	 * @param frequentSegment
	 * @return XliffParagraph containing content of the segment
	 */
	private XliffParagraph createSourceFromSegment(XliffSegment frequentSegment) {
		// Both builders receive the same text holders, one for the paragraph content and one for
		// its only segment, so both hold identical content. Isolated placeables stay isolated.
		XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT);
		XliffTranslatableContentBuilder segmentContentBuilder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT);
		AbstractXliffContent.TextHolderIterator sourceTextHolderIterator = frequentSegment.getSource()
				.getTextHolderIterator();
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

		XliffParagraph paragraph = new XliffParagraph(contentBuilder.getTranslatableContent());
		paragraph.updateSegmentation(
				new TranslatableContentBuilder.TranslatableContent[] { segmentContentBuilder.getTranslatableContent() });
		return paragraph;
	}

	private int getCurrentParagraph() {
		return _currentParagraph;
	}

	private void incrementCurrentParagraph() {
		_currentParagraph++;
	}

	/**
	 * Updates target for first segment of given paragraph with target content
	 * present in frequentSegment
	 * 
	 * @param paragraph
	 * @param frequentSegment
	 */
	private void updateTarget(XliffParagraph paragraph, XliffSegment frequentSegment) {

		XliffParagraph.XliffSegmentIterator paragraphSegmentIterator = paragraph.getSegmentsIterator();
		XliffTranslatableContentBuilder segmentContentBuilder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT);

		XliffTarget target = frequentSegment.getTarget();
		// Safe to call next once, because createSourceFromSegment always sets exactly one segment.
		// A null target leaves that segment with no target content.
		XliffSegment paragraphSegment = paragraphSegmentIterator.next();

		if (target != null) {
			AbstractXliffContent.TextHolderIterator targetTextHolderIterator = target.getTextHolderIterator();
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
	}

	/**
	 * Returns "frequents" for every document.
	 */
	protected String getDatatype(AnalysisDocument document) {
		return "frequents";
	}
}
