package org.brarimex.tm3.segmenter.segmenter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.segmenter.SegmentSimplifierStrategy;
import org.brarimex.tm3.segmenter.SegmentationUtils;
import org.brarimex.tm3.segmenter.Segmenter;
import org.brarimex.tm3.segmenter.SegmenterStrategy;
import org.brarimex.tm3.util.XliffHelper;

/**
 * Splits a paragraph at break placeables. Each run of breaks becomes a gap, and the content
 * between two gaps becomes a segment.
 */
public class BrSegmenter implements Segmenter {
	/**
	 * Compared with the placeable's type string by exact, case-sensitive match.
	 */
	public static final String[] DEFAULT_BREAKTYPES = { "lb", "x-br",
			"x-break" };

	private static final char LINUX_NEW_LINE = '\n';
	private static final char MAC_NEW_LINE = '\r';

	private SegmentSimplifierStrategy simplifier;

	@Override
	public void setConfiguration(Configuration config) {
		// Nothing to configure
	}

	public void setSentenceBreakStreategy(SegmenterStrategy strategy) {
		// Not used for BR segmenter
	}

	public void setSegmentSimplifier(SegmentSimplifierStrategy simplifier) {
		this.simplifier = simplifier;
	}

	@Override
	public int segment(XliffParagraphHolder holder) {
		XliffParagraph paragraph = holder.getParagraph();
		List<TextHolder> content = SegmentationUtils
				.getContentAsList(paragraph);

		List<List<TextHolder>> segments = segment(content);
		// This must run before the count below, because each merged blank segment removes two
		// entries. For example, 5 entries with one blank segment become 3, and (3-1)/2 gives 1.
		removeTagOnlySegments(segments);
		// the list alternates between the content around breaks and the
		// segments themselves: gap, segment, gap, ..., gap
		int segmentCount = (segments.size() - 1) / 2;

		SegmentationUtils.setParagraphSegments(paragraph, segments);
		SegmentationUtils.recordSimplifier(paragraph, simplifier);

		// This reads the segments back from the paragraph, so it has to come after
		// setParagraphSegments.
		propagateMaxlenToSegments(paragraph);
		return segmentCount;
	}

	/**
	 * The result always has odd length: gap, segment, gap, and so on. Empty content gives a single
	 * empty gap.
	 */
	private List<List<TextHolder>> segment(List<TextHolder> content) {
		List<List<TextHolder>> result = new ArrayList<List<TextHolder>>();

		// buffers for the segment and the content before and after it
		List<TextHolder> segment = new ArrayList<TextHolder>();
		List<TextHolder> before = new ArrayList<TextHolder>();
		List<TextHolder> after = new ArrayList<TextHolder>();

		final int IN_BR = 0;
		final int IN_SEGMENT = 1;
		int state = IN_BR;

		for (int i = 0, max = content.size(); i < max; i++) {
			TextHolder textHolder = content.get(i);

			// only placeable tags can be breaks
			if (textHolder instanceof TypedPlaceable) {
				// if tag is br
				if (isBR((TypedPlaceable) textHolder)) {
					switch (state) {

					case IN_BR:
						// Leading or consecutive breaks all collect in the same gap.
						before.add(textHolder);
						break;

					case IN_SEGMENT:
						// The first break after content closes the segment and opens the next gap.
						after.add(textHolder);

						// this throws exceptions if the simplifier can't
						// parse the data
						try {
							// The simplifier moves surrounding pieces out of the segment, adding
							// them to the end of before and to the front of after.
							simplifySegment(segment, before, after);
						} catch (Throwable ignored) {
						}

						result.add(before);
						result.add(segment);

						// start up a new chunk of space and new segment
						before = after;
						after = new ArrayList<TextHolder>();
						// These are new lists rather than cleared ones, because result now holds
						// the old lists.
						segment = new ArrayList<TextHolder>();

						// state change
						state = IN_BR;

						break;

					default:
						// impossible
						break;
					}
				} else {
					// any other tag
					segment.add(textHolder);
					// state change
					state = IN_SEGMENT;
				}
			} else {
				// any other text
				segment.add(textHolder);
				// state change
				state = IN_SEGMENT;
			}
		}

		switch (state) {
		case IN_BR:
			// The content ended on breaks, or was empty, so before already holds the trailing
			// breaks and closes the list.
			result.add(before);
			break;

		case IN_SEGMENT:
			// this throws exceptions if the simplifier can't parse the data
			try {
				simplifySegment(segment, before, after);
			} catch (Throwable ignored) {
			}

			result.add(before);
			result.add(segment);
			// No break followed, so after holds only what the simplifier moved out.
			result.add(after);
			break;

		default:
			// impossible
			break;
		}

		return result;
	}

	/**
	 * The simplifier returns [before, segment, after] for the one segment given. This code relies
	 * on that three-entry shape.
	 */
	private void simplifySegment(List<TextHolder> segment,
			List<TextHolder> before, List<TextHolder> after) {
		// use the configured segment simplifier
		List<List<TextHolder>> temp = new ArrayList<List<TextHolder>>();
		temp.add(new ArrayList<TextHolder>(segment));

		simplifier.simplifySegments(temp);
		before.addAll(temp.get(0)); // just one segment passed in
		segment.clear();
		segment.addAll(temp.get(1)); // simplified!
		// Inserting at 0 keeps the pieces the simplifier moved ahead of any break already in
		// after.
		after.addAll(0, temp.get(2)); // also after some br's may need to be
										// prepended to after
	}

	/**
	 * We may have <br> <br> <seg>foo bar</seg> <br> <br> And they in turn will
	 * look like blank segments if a simplifier doesn't remove the spaces. So, we
	 * need to remove them and those <br> tags from the segment array.
	 * 
	 * @param segments
	 */
	private void removeTagOnlySegments(List<List<TextHolder>> segments) {
		// nothing to merge without at least one gap, segment, gap triple
		if (segments.size() < 3)
			return;

		// i advances only past kept segments. After a merge the same i is tested again: [g0, s1,
		// g2, s3, g4] with s1 blank becomes [g0+s1+g2, s3, g4], and i stays 0.
		for (int i = 0; i <= segments.size() - 3;) {
			List<TextHolder> before = segments.get(i);
			List<TextHolder> segment = segments.get(i + 1);
			List<TextHolder> after = segments.get(i + 2);

			// if the segment passed in is blank or just tags
			if (isBlankOrTagOnly(segment)) {
				// append to zone before the content that was removed
				before.addAll(segment);

				// appending all the after segments
				before.addAll(after);

				// remove original 2 (3-1 as we count ourself) after segments
				segments.remove(i + 2);
				segments.remove(i + 1);
			} else {
				i += 2;
			}
		}
	}

	private boolean isBlankOrTagOnly(List<TextHolder> list) {
		boolean result = true;
		for (int i = 0, max = list.size(); i < max; i++) {
			TextHolder holder = list.get(i);
			if (!(holder instanceof TypedPlaceable)) {
				// Placeables never make a segment non-blank; only text counts. An empty list is
				// treated as blank.
				result &= StringUtils.isBlank(holder.getText());
			}
		}
		return result;

	}

	@Override
	public List<String> segment(String segmentXml) {
		List<String> result = new ArrayList<String>();
		if (segmentXml != null) {
			char[] chars = segmentXml.toCharArray();
			StringBuilder builder = new StringBuilder();

			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == LINUX_NEW_LINE) {
					result.add(builder.toString());
					builder.setLength(0);
				} else if (chars[i] == MAC_NEW_LINE) {
					result.add(builder.toString());
					builder.setLength(0);
					// A \r followed by \n is one break, not two.
					if (((i + 1) < chars.length) && (chars[i + 1] == LINUX_NEW_LINE)) {
						++i;
					}
				} else {
					builder.append(chars[i]);
				}
			}

			// No empty last entry is added when the text ends in a newline.
			if (builder.length() > 0) {
				result.add(builder.toString());
			}
		}

		return result;
	}

	private boolean isBR(TypedPlaceable tag) {
		String type = tag.getType().getType();
		return ArrayUtils.contains(DEFAULT_BREAKTYPES, type);

	}

	/**
	 * Propagates maxlen attr from the top paragraph element to all it's
	 * segmented sub-elements, only in case the paragraph contains maxlen > 0
	 * AND it's datatype is "x-srt".
	 * 
	 * @param para
	 *            the parent XliffParagraph element
	 */
	private void propagateMaxlenToSegments(XliffParagraph para) {
		// Only applicable for x-srt datatypes
		String datatype = null;
		XliffDocument doc = para.getDocument();
		if (doc != null) {
			datatype = doc.getDatatype();
		}

		if (!"x-srt".equals(datatype))
			return;

		// If maxlen was 0, nothing to propagate
		int maxlen = para.getMaxlen();
		if (maxlen <= 0)
			return;

		int segmentCount = para.getSegmentCount();
		List<XliffSegment> segments = XliffHelper.getSegmentsAsList(para);
		for (int i = 0, max = segments.size(); i < max; i++) {
			// This is integer division: a maxlen of 80 over 3 segments gives 26 each.
			segments.get(i).setMaxlen(maxlen / segmentCount);
		}
	}

}
