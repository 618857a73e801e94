/*
 * Finds inconsistent translations among a list of segments. checkSourceConsistency groups segments
 * whose normalized targets match and keeps the groups whose sources differ. checkTargetConsistency
 * does the reverse: it groups by normalized source and keeps the groups with differing targets.
 * Both first drop unedited exact, golden or in-context matches when the config asks for it, and
 * both run text through the same normalize method with their own set of config flags. createReport
 * then passes the two resulting maps to a report writer, and writes nothing when both are empty.
 */
package org.brarimex.tm3.transcheck.consistency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.transcheck.generic.Constants;
import org.brarimex.tm3.transcheck.reports.TransCheckReportData;
import org.brarimex.tm3.transcheck.reports.TransCheckReportWriter;

public class ConsistencyChecker {

	/**
	 * Matches a run of digits. Under replaceAll the lazy group takes no separator groups, so each
	 * digit run is replaced on its own and the separators stay: "12.5" becomes "0.0", and so does
	 * "7.25".
	 */
	private static final Pattern NUMBERS_PATTERN = Pattern
			.compile("\\d+([-,.\u2013]\\d+)*?");

	/**
	 * Orders by source length, shortest first. Lengths are never negative, so the subtraction
	 * cannot overflow.
	 */
	private static final Comparator<SegmentBean> s_sourceSegmentByLengthComparator = new Comparator<SegmentBean>() {

		@Override
		public int compare(SegmentBean o1, SegmentBean o2) {
			return o1.getSrcSegment().length() - o2.getSrcSegment().length();
		}
	};

	/**
	 * Orders by target length, shortest first, in the same way as the source comparator.
	 */
	private static final Comparator<SegmentBean> s_targetSegmentByLengthComparator = new Comparator<SegmentBean>() {

		@Override
		public int compare(SegmentBean o1, SegmentBean o2) {
			return o1.getTgtSegment().length() - o2.getTgtSegment().length();
		}
	};

	/**
	 * Matches a colon, semicolon, hyphen or en dash with a word character on both sides, as in
	 * "pre-set". This lets normalize turn such a mark into a space before the remaining marks are
	 * deleted.
	 */
	private static final Pattern PUNCTUATION_BETWEEN_WORDS_PATTERN = Pattern
			.compile("\\b[:;\\-\u2013]\\b");

	private static final Pattern PUNCTUATION_MARKS_PATTERN = Pattern
			.compile("[:;\\-\u2013]");
	private final TransCheckConfig _transcheckConfig;

	/**
	 * Placeable patterns from Constants. normalize applies the nbsp pattern first, so those
	 * placeables become a space instead of vanishing with the rest.
	 */
	private Pattern placeablePattern = Constants.placeablePattern;
	private Pattern nbspPlacablePattern = Constants.nbspPlaceablePattern;

	public ConsistencyChecker(TransCheckConfig transCheckConfig) {
		_transcheckConfig = transCheckConfig;
	}

	/**
	 * Returns groups of segments that share one normalized target but have different sources,
	 * keyed by that target key in the order the first duplicate is found. Each group list holds
	 * every segment with that key, not only the ones that differ.
	 */
	public Map<String, List<SegmentBean>> checkSourceConsistency(
			List<SegmentBean> segments) {
		Map<String, List<SegmentBean>> result = new LinkedHashMap<String, List<SegmentBean>>();
		// Holds the first segment seen for each key. A group in result is created only when a
		// second segment with the same key arrives, and the group starts with that first segment.
		Map<String, SegmentBean> uniqueSegments = new HashMap<String, SegmentBean>();

		boolean skipUneditedExacts = getTranscheckConfig()
				.isDoSourceConsistencyCheckExcludeExactMatches();
		boolean skipUneditedContexts = getTranscheckConfig()
				.isDoSourceConsistencyCheckExcludeContextMatches();

		// When neither exclusion is on, filtering is skipped and the caller's list is used as is.
		if (skipUneditedExacts || skipUneditedContexts) {
			segments = segments
					.stream()
					.filter(segmentBean -> canCheckSegment(segmentBean,
							skipUneditedExacts, skipUneditedContexts))
					.collect(Collectors.toList());
		}

		for (int j = 0; j < segments.size(); j++) {
			SegmentBean segment = segments.get(j);
			// The key is built with forceWhitespace true, so targets that differ only in outer or
			// repeated whitespace always fall into one group; for example "Save  file " and "Save
			// file" share the key "Save file".
			String trgKey = normalize(
					segment.getTgtSegment(),
					true,
					getTranscheckConfig()
							.isDoSourceConsistencyCheckIgnoreNumbers(),
					getTranscheckConfig().isDoSourceConsistencyCheckIgnoreTags(),
					getTranscheckConfig()
							.isDoSourceConsistencyCheckIgnoreWhitespace(),
					getTranscheckConfig()
							.isDoSourceConsistencyCheckCaseSensitive(),
					getTranscheckConfig()
							.isDoSourceConsistencyCheckIgnorePunctuation());
			// Only the source check can drop empty keys. With this flag on, a target that is empty
			// after normalization joins no group.
			if (getTranscheckConfig().isDoConsistencyCheckSkipEmptyTargets()
					&& StringUtils.isEmpty(trgKey)) {
				continue;
			}
			SegmentBean uniqueSeg = uniqueSegments.get(trgKey);
			if (uniqueSeg == null) {
				uniqueSegments.put(trgKey, segment);
			} else if (result.containsKey(trgKey)) {
				List<SegmentBean> sourceSegs = result.get(trgKey);
				sourceSegs.add(segment);
			} else {
				List<SegmentBean> sourceSegs = new ArrayList<SegmentBean>();
				sourceSegs.add(uniqueSeg);
				sourceSegs.add(segment);
				result.put(trgKey, sourceSegs);
			}
		}

		// Removes the groups whose sources are all equal after normalization, so only real
		// inconsistencies are returned.
		filterSameSource(result);
		return result;
	}

	/**
	 * Mirrors checkSourceConsistency: it groups by normalized source and keeps the groups whose
	 * targets differ. Unlike the source check, it has no step that skips empty keys.
	 */
	public Map<String, List<SegmentBean>> checkTargetConsistency(
			List<SegmentBean> segments) {
		Map<String, List<SegmentBean>> result = new LinkedHashMap<String, List<SegmentBean>>();
		Map<String, SegmentBean> uniqueSegments = new HashMap<String, SegmentBean>();

		boolean skipUneditedExacts = getTranscheckConfig()
				.isDoTargetConsistencyCheckExcludeExactMatches();
		boolean skipUneditedContexts = getTranscheckConfig()
				.isDoTargetConsistencyCheckExcludeContextMatches();

		if (skipUneditedExacts || skipUneditedContexts) {
			segments = segments
					.stream()
					.filter(segmentBean -> canCheckSegment(segmentBean,
							skipUneditedExacts, skipUneditedContexts))
					.collect(Collectors.toList());
		}

		for (int j = 0; j < segments.size(); j++) {
			SegmentBean segment = segments.get(j);
			String srcKey = normalize(
					segment.getSrcSegment(),
					true,
					getTranscheckConfig()
							.isDoTargetConsistencyCheckIgnoreNumbers(),
					getTranscheckConfig().isDoTargetConsistencyCheckIgnoreTags(),
					getTranscheckConfig()
							.isDoTargetConsistencyCheckIgnoreWhitespace(),
					getTranscheckConfig()
							.isDoTargetConsistencyCheckCaseSensitive(),
					getTranscheckConfig()
							.isDoTargetConsistencyCheckIgnorePunctuation());
			SegmentBean uniqueSeg = uniqueSegments.get(srcKey);
			if (uniqueSeg == null) {
				uniqueSegments.put(srcKey, segment);
			} else if (result.containsKey(srcKey)) {
				List<SegmentBean> targetSegs = result.get(srcKey);
				targetSegs.add(segment);
			} else {
				List<SegmentBean> targetSegs = new ArrayList<SegmentBean>();
				targetSegs.add(uniqueSeg);
				targetSegs.add(segment);
				result.put(srcKey, targetSegs);
			}
		}

		filterSameTarget(result);
		return result;
	}

	/**
	 * Does nothing when both maps are null or empty, so a clean check writes no report. Otherwise
	 * both maps go into one report data object for the writer.
	 */
	public void createReport(TransCheckReportWriter reportWriter,
			Map<String, List<SegmentBean>> targetErrors,
			Map<String, List<SegmentBean>> sourceErrors) {
		if (MapUtils.isEmpty(targetErrors) && MapUtils.isEmpty(sourceErrors)) {
			return;
		}

		TransCheckReportData data = new TransCheckReportData(
				getTranscheckConfig());

		data.setTargetConsistencyErrors(targetErrors);
		data.setSourceConsistencyErrors(sourceErrors);

		reportWriter.generateConsistencyReport(data);
	}

	/**
	 * Returns false for an in-context match, or for an exact or golden match, when its edit status
	 * is not MODIFIED and the matching skip flag is set. A null status counts as not modified.
	 */
	private boolean canCheckSegment(SegmentBean segmentBean,
			boolean skipUneditedExacts, boolean skipUneditedContexts) {
		boolean canCheckSegment = true;
		XliffTargetStateQualifierEnum stateQualifier = segmentBean
				.getStateQualifier();
		XliffSegmentEditStatus status = segmentBean.getEditStatus();
		if (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH
				.equals(stateQualifier)
				&& !XliffSegmentEditStatus.MODIFIED.equals(status)
				&& skipUneditedContexts) {
			canCheckSegment = false;
		}
		if ((XliffTargetStateQualifierEnum.EXACT_MATCH.equals(stateQualifier) || (XliffTargetStateQualifierEnum.GOLDEN_MATCH
				.equals(stateQualifier)))
				&& !XliffSegmentEditStatus.MODIFIED.equals(status)
				&& skipUneditedExacts) {
			canCheckSegment = false;
		}
		return canCheckSegment;
	}

	/**
	 * Compares each group's sources with its shortest source, using forceWhitespace false so
	 * whitespace counts unless the config says to ignore it. The sort and removals work on a copy,
	 * so the lists in result keep all their members. Example: sources "A", "A", "Ab" sort to the
	 * same order; the second "A" is removed, leaving ["A", "Ab"], so the group stays. Sources "A",
	 * "A" would leave one entry, and the group is dropped.
	 */
	private void filterSameSource(Map<String, List<SegmentBean>> result) {
		// Removal goes through the iterator because removing through result during iteration would
		// throw ConcurrentModificationException.
		Iterator<String> trgIt = result.keySet().iterator();
		while (trgIt.hasNext()) {
			String trgSeg = trgIt.next();
			List<SegmentBean> beans = result.get(trgSeg);
			if (beans.size() == 1) {
				trgIt.remove();
				continue;
			}
			List<SegmentBean> beans2 = new ArrayList<SegmentBean>(beans);
			Collections.sort(beans2, s_sourceSegmentByLengthComparator);
			String refSource = normalize(
					beans2.get(0).getSrcSegment(),
					false,
					getTranscheckConfig()
							.isDoSourceConsistencyCheckIgnoreNumbers(),
					getTranscheckConfig().isDoSourceConsistencyCheckIgnoreTags(),
					getTranscheckConfig()
							.isDoSourceConsistencyCheckIgnoreWhitespace(),
					getTranscheckConfig()
							.isDoSourceConsistencyCheckCaseSensitive(),
					getTranscheckConfig()
							.isDoSourceConsistencyCheckIgnorePunctuation());
			// Walks backward so that remove(i) does not shift elements not yet visited. Index 0,
			// the reference, is never compared with itself.
			for (int i = beans2.size() - 1; i >= 1; i--) {
				SegmentBean bean = beans2.get(i);
				if (refSource.equals(normalize(
						bean.getSrcSegment(),
						false,
						getTranscheckConfig()
								.isDoSourceConsistencyCheckIgnoreNumbers(),
						getTranscheckConfig()
								.isDoSourceConsistencyCheckIgnoreTags(),
						getTranscheckConfig()
								.isDoSourceConsistencyCheckIgnoreWhitespace(),
						getTranscheckConfig()
								.isDoSourceConsistencyCheckCaseSensitive(),
						getTranscheckConfig()
								.isDoSourceConsistencyCheckIgnorePunctuation()))) {
					beans2.remove(i);
				}
			}
			if (beans2.size() == 1) {
				trgIt.remove();
			}
		}
	}

	/**
	 * Works like filterSameSource, but on target text and with the target-check flags.
	 */
	private void filterSameTarget(Map<String, List<SegmentBean>> result) {
		Iterator<String> srcIt = result.keySet().iterator();
		while (srcIt.hasNext()) {
			String srcSeg = srcIt.next();
			List<SegmentBean> beans = result.get(srcSeg);
			if (beans.size() == 1) {
				srcIt.remove();
				continue;
			}
			List<SegmentBean> beans2 = new ArrayList<SegmentBean>(beans);
			Collections.sort(beans2, s_targetSegmentByLengthComparator);
			String refTarget = normalize(
					beans2.get(0).getTgtSegment(),
					false,
					getTranscheckConfig()
							.isDoTargetConsistencyCheckIgnoreNumbers(),
					getTranscheckConfig().isDoTargetConsistencyCheckIgnoreTags(),
					getTranscheckConfig()
							.isDoTargetConsistencyCheckIgnoreWhitespace(),
					getTranscheckConfig()
							.isDoTargetConsistencyCheckCaseSensitive(),
					getTranscheckConfig()
							.isDoTargetConsistencyCheckIgnorePunctuation());
			for (int i = beans2.size() - 1; i >= 1; i--) {
				SegmentBean bean = beans2.get(i);
				if (refTarget.equals(normalize(
						bean.getTgtSegment(),
						false,
						getTranscheckConfig()
								.isDoTargetConsistencyCheckIgnoreNumbers(),
						getTranscheckConfig()
								.isDoTargetConsistencyCheckIgnoreTags(),
						getTranscheckConfig()
								.isDoTargetConsistencyCheckIgnoreWhitespace(),
						getTranscheckConfig()
								.isDoTargetConsistencyCheckCaseSensitive(),
						getTranscheckConfig()
								.isDoTargetConsistencyCheckIgnorePunctuation()))) {
					beans2.remove(i);
				}
			}
			if (beans2.size() == 1) {
				srcIt.remove();
			}
		}
	}

	private TransCheckConfig getTranscheckConfig() {
		return _transcheckConfig;
	}

	/**
	 * Applies the enabled steps in a fixed order: lower-case, tags, numbers, punctuation,
	 * whitespace. Whitespace runs last so that gaps left by earlier steps are merged; for example,
	 * with punctuation and whitespace both ignored, "a - b" becomes "a  b" and then "a b".
	 */
	private String normalize(String text, boolean forceWhitespace,
			boolean ignoreNumbers, boolean ignoreTags, boolean ignoreWhitespace,
			boolean caseSensitive, boolean ignorePunctuationMarks) {
		if (!caseSensitive) {
			// Locale.US keeps lower-casing independent of the default locale.
			text = text.toLowerCase(Locale.US);
		}

		if (ignoreTags) {
			text = nbspPlacablePattern.matcher(text).replaceAll(" ");
			text = placeablePattern.matcher(text).replaceAll("");
		}

		if (ignoreNumbers) {
			text = NUMBERS_PATTERN.matcher(text).replaceAll("0");
		}

		if (ignorePunctuationMarks) {
			text = PUNCTUATION_BETWEEN_WORDS_PATTERN.matcher(text).replaceAll(
					" ");
			text = PUNCTUATION_MARKS_PATTERN.matcher(text).replaceAll("");
		}

		if (forceWhitespace || ignoreWhitespace) {
			// Trims the text, then collapses each whitespace run to a single space.
			text = text.trim().replaceAll("\\s+", " ");
		}

		return text;
	}
}
