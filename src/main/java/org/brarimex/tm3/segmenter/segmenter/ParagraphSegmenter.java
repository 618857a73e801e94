package org.brarimex.tm3.segmenter.segmenter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.segmenter.SegmentSimplifierStrategy;
import org.brarimex.tm3.segmenter.SegmentationUtils;
import org.brarimex.tm3.segmenter.Segmenter;
import org.brarimex.tm3.segmenter.SegmenterStrategy;
import org.brarimex.tm3.segmenter.util.NormalizeWSUtil;
import org.brarimex.tm3.util.XliffHelper;

/**
 * Implementation for paragraph segmenter. <br>
 * The segmentation method, of this implementation, results in exactly one
 * segment.
 */
public class ParagraphSegmenter implements Segmenter {

	private SegmentSimplifierStrategy simplifier;

	/**
	 * Only setConfiguration sets this; it is false until then.
	 */
	private boolean _normalizeWS;

	private String[] normalizeWsExceptions = null;

	/**
	 * Propagates maxlen attr from the top paragraph element to all it's
	 * segmented sub-elements, only in case the paragraph datatype is "x-srt".
	 * 
	 * @param para
	 *            the parent XliffParagraph element
	 */
	public static void propagateMaxlenToSegments(XliffParagraph para) {
		// Only applicable for x-srt datatypes
		String datatype = null;
		XliffDocument doc = para.getDocument();
		if (doc != null) {
			datatype = doc.getDatatype();
		}

		if (!"x-srt".equals(datatype))
			return;

		// Unlike the BR segmenter, there is no check for maxlen <= 0 and no division. Every
		// segment gets the paragraph's maxlen as is, including 0.
		int maxlen = para.getMaxlen();
		List<XliffSegment> segments = XliffHelper.getSegmentsAsList(para);
		for (int i = 0, max = segments.size(); i < max; i++) {
			segments.get(i).setMaxlen(maxlen);
		}
	}

	/**
	 * Segments the paragraph in question.
	 * 
	 * @param holder
	 *            The declaring object which exposes the xliff paragraph being
	 *            operated on.
	 * @return The number of segments
	 */
	@Override
	public int segment(XliffParagraphHolder holder) {
		XliffParagraph paragraph = holder.getParagraph();
		List<TextHolder> content = SegmentationUtils
				.getContentAsList(paragraph);

		// The result always has 3 entries, so the count below is (3-1)/2 = 1.
		List<List<TextHolder>> segments = segment(content,
				paragraph.getDatatype());
		// the list alternates between gaps and segments: gap, segment, gap
		int segmentCount = (segments.size() - 1) / 2;

		SegmentationUtils.setParagraphSegments(paragraph, segments);
		SegmentationUtils.recordSimplifier(paragraph, simplifier);

		// This reads the segments back from the paragraph, so it has to come after
		// setParagraphSegments.
		propagateMaxlenToSegments(paragraph);
		return segmentCount;
	}

	// Not used in paragraph segmentation; always returns null
	@Override
	public List<String> segment(String segmentXml) {
		return null;
	}

	@Override
	public void setConfiguration(Configuration config) {
		// Defaults to false when the key is absent.
		_normalizeWS = config.getBoolean("segmenter.normalizewhitespace", false);
		normalizeWsExceptions = config.getStringArray("segmenter.normalizewhitespace.exceptions");
	}

	public void setSegmentSimplifier(SegmentSimplifierStrategy simplifier) {
		this.simplifier = simplifier;
	}

	// This strategy is not used by this segmenter.
	public void setSentenceBreakStreategy(SegmenterStrategy strategy) {
	}

	/**
	 * Segment the received content.
	 * 
	 * Optionally normalizes whitespace, then simplifies the content.
	 * 
	 * @param content
	 *            The content on which the segmentation and simplification tasks
	 *            are performed.
	 * @param dataType
	 *            The datatype of the paragraph, checked against the
	 *            whitespace normalization exceptions.
	 * 
	 * @return A list of segments containing 3 elements: - list containing the
	 *         content which has been shifted to the start of the segment. -
	 *         actual segment text - a list containing the content which has
	 *         been shifted to the end of the segment.
	 */
	private List<List<TextHolder>> segment(List<TextHolder> content,
			String dataType) {

		// Normalizing happens before simplifying, so the simplifier sees the normalized
		// whitespace.
		if (_normalizeWS && NormalizeWSUtil.canNormalizeWhitespace(normalizeWsExceptions, dataType)) {
			content = XliffHelper.normalizeWhitespace(content);
		}

		List<List<TextHolder>> result = new ArrayList<List<TextHolder>>();

		// The content is copied, so the simplifier never changes the list passed in.
		List<TextHolder> segment = new ArrayList<TextHolder>(content);
		List<TextHolder> before = new ArrayList<TextHolder>();
		List<TextHolder> after = new ArrayList<TextHolder>();

		simplifySegment(segment, before, after);

		result.add(before);
		result.add(segment);
		result.add(after);

		return result;
	}

	private void simplifySegment(List<TextHolder> segment,
			List<TextHolder> before, List<TextHolder> after) {
		// use the configured segment simplifier
		List<List<TextHolder>> temp = new ArrayList<List<TextHolder>>();
		temp.add(new ArrayList<TextHolder>(segment));

		simplifier.simplifySegments(temp);
		before.addAll(temp.get(0)); // just one segment passed in
		segment.clear();
		segment.addAll(temp.get(1)); // simplified!
		// after starts empty here, so inserting at 0 is the same as appending.
		after.addAll(0, temp.get(2));
	}
}
