/*
 * Marks terminology hits in a source segment and the matching term translations found in its
 * target, giving each mark a type such as exact, fuzzy, no-match or not highlighted. highlight
 * runs a fixed sequence of phases over one shared HighlightingInternalResult: target matching,
 * source matching, pairing, sorting, elimination, then source and target duplicate merging, and
 * calls the phase logger after each. Pairing works on copies of the source and target hits, so
 * elimination can judge each pair on its own. updateOriginalInstances then folds the copies'
 * outcomes back into the original hits, and those originals are what the result's source and
 * target lists hold. Each call builds fresh state, so the instance keeps only its logger.
 */
package org.brarimex.tm3.commonlayer.util.highlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.glossary.HighlightedTermType;
import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.model.MatchInfo;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;

/**
 * 1. After highlighting sorting both source and target, elements are sorted
 * eliminating invalid source and target
 */
public class TermHighlighter {

	/**
	 * Messages for the IllegalArgumentException thrown when the input cannot be highlighted.
	 */
	protected static final String ERROR_EMPTY_SOURCE = "Empty source";

	protected static final String ERROR_NO_SUGGESTIONS = "Bad content of terminology hits - no suggestions";

	protected static final String ERROR_NO_TARGET_LOCALE = "No target locale definied";

	private static final Log LOG = LogFactory.getLog(TermHighlighter.class);

	/**
	 * Phase names; highlight passes string literals equal to these to the phase logger.
	 */
	protected static final String PHASE_ELIMINATION = "elimination";

	protected static final String PHASE_PAIRING = "pairing matches";

	protected static final String PHASE_SORTING = "sorting matches";

	protected static final String PHASE_SOURCE_MATCHING = "source term matching";

	private static final String PHASE_SOURCE_MERGING = "source merging";

	protected static final String PHASE_TARGET_MATCHING = "target term matching";

	protected static final String PHASE_TARGET_MERGING = "target merging";

	// just for debug purpose
	private HighlightLogger _phaseLogger;

	/**
	 * The default logger writes the source hits, target hits and pairs at debug level after each
	 * phase, and does nothing when debug logging is off.
	 */
	public TermHighlighter() {
		this(new HighlightLogger() {
			@Override
			public void log(HighlightingInternalResult resultHolder, String phaseName) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("PHASE: " + phaseName + ", source highlights: " + resultHolder.getSourceHits().toString());
					LOG.debug("PHASE: " + phaseName + ", target highlights: " + resultHolder.getTargetHits().toString());
					LOG.debug("PHASE: " + phaseName + ", pairs: " + resultHolder.getHighlightPairs());
				}
			}
		});
	}

	/**
	 * The logger is called after every phase of highlight once hits are present, so it must not be
	 * null.
	 */
	public TermHighlighter(final HighlightLogger phaseLogger) {
		setPhaseLogger(phaseLogger);
	}

	/**
	 * Keeps the older signature by passing true for ignoreAcronymMismatch.
	 */
	@Deprecated
	public HighlightingResult highlight(String source, String target, List<SegmentTermHit> terminologyHits,
			boolean doHighlighting, boolean getTargetMatches, boolean markCaseDiffFuzzy, boolean substringEnable,
			boolean terminologyHighlight) throws IllegalArgumentException, TmParseException {
		return highlight(source, target, terminologyHits, doHighlighting, getTargetMatches, markCaseDiffFuzzy,
				substringEnable, terminologyHighlight, true);
	}

	/**
	 * When terminologyHits is null or empty, no phase runs and the result is built from the
	 * untouched holder. Throws IllegalArgumentException for an empty source, or when the first hit
	 * has no suggestions or its first suggestion has no target locale. TmParseException comes from
	 * target matching.
	 */
	public HighlightingResult highlight(String source, String target, List<SegmentTermHit> terminologyHits,
			boolean doHighlighting, boolean getTargetMatches, boolean markCaseDiffFuzzy, boolean substringEnable,
			boolean terminologyHighlight, boolean ignoreAcronymMismatch)
			throws IllegalArgumentException, TmParseException {
		if (StringUtils.isEmpty(source)) {
			throw new IllegalArgumentException(ERROR_EMPTY_SOURCE);
		}

		HighlightingInternalResult internalResultHolder = new HighlightingInternalResult();

		// With getTargetMatches false the map is Collections.emptyMap, which is immutable;
		// populateTargetMatches only writes to it when the flag is true.
		internalResultHolder.setTargetTerms(createTargetTermMap(getTargetMatches));

		if (terminologyHits != null && !terminologyHits.isEmpty()) {
			Locale targetLocale = extractTargetLocale(terminologyHits);

			// Target matching also runs for plain highlighting, because pairing needs the target
			// hits found for each terminology hit.
			if (getTargetMatches || doHighlighting) {
				targetTermMatching(target, targetLocale, terminologyHits, internalResultHolder, markCaseDiffFuzzy,
						substringEnable, terminologyHighlight, ignoreAcronymMismatch);
				getPhaseLogger().log(internalResultHolder, "target term matching");
			}

			// Order matters: pairing reads both maps filled by the matching steps, and elimination
			// relies on the sort putting longer sources first. The merges run after elimination
			// has updated the original hits.
			if (doHighlighting) {
				sourceTermMatching(terminologyHits, internalResultHolder);
				getPhaseLogger().log(internalResultHolder, "source term matching");

				pairHighlights(internalResultHolder);
				getPhaseLogger().log(internalResultHolder, "pairing matches");

				sortHighlights(internalResultHolder);
				getPhaseLogger().log(internalResultHolder, "sorting matches");

				eliminateHighlights(internalResultHolder);
				getPhaseLogger().log(internalResultHolder, "elimination");

				mergeSourceDuplicates(internalResultHolder);
				getPhaseLogger().log(internalResultHolder, "source merging");

				mergeTargetDuplicates(internalResultHolder);
				getPhaseLogger().log(internalResultHolder, "target merging");
			}

			// Reads the term map that target matching filled, so it does not depend on
			// doHighlighting.
			if (getTargetMatches) {
				populateTargetMatches(internalResultHolder);
			}
		}

		return new HighlightingResult(internalResultHolder.getSourceHits(), internalResultHolder.getTargetHits(),
				internalResultHolder.getHighlightPairs(), internalResultHolder.getTargetTerms());
	}

	/**
	 * Copies the hits into a new list typed as HitPosition; null gives null.
	 */
	private List<HitPosition> castHighlightedHitList(List<HighlightedHit> highlightHit) {

		List<HitPosition> hitPosition = null;

		if (highlightHit != null) {
			hitPosition = new ArrayList<>(highlightHit.size());
			hitPosition.addAll(highlightHit);
		}

		return hitPosition;
	}

	private HighlightedTermType convertHighlightType(boolean fuzzy) {

		return fuzzy ? HighlightedTermType.FUZZY : HighlightedTermType.EXACT;
	}

	/**
	 * Builds one MatchInfo per distinct target text across all suggestions, in first-seen order,
	 * and skips hits without suggestions. For example, targets a, b, a give MatchInfo a and b.
	 */
	private List<MatchInfo> convertToMatchInfo(final List<SegmentTermHit> terminologyHits) {
		Set<String> processedTargets = new HashSet<>();
		final List<MatchInfo> matchInfo = new ArrayList<>();

		for (SegmentTermHit segmentTermHit : terminologyHits) {
			if (segmentTermHit.getSuggestions() == null) {
				continue;
			}
			for (Term term : segmentTermHit.getSuggestions()) {
				if (!processedTargets.contains(term.getTarget())) {
					matchInfo.add(new MatchInfo(term.getTarget()));
					processedTargets.add(term.getTarget());
				}
			}
		}

		return matchInfo;
	}

	/**
	 * Downgrades EXACT to EXACT_NO_MATCH and FUZZY to FUZZY_NO_MATCH. Other types, including the
	 * no-match ones and NO_HIGHLIGHT, come back unchanged, so repeated calls are harmless.
	 */
	private HighlightedTermType convertToNoMatch(HighlightedTermType currentMatchType) {
		HighlightedTermType noMatchType;

		if (currentMatchType == HighlightedTermType.EXACT) {
			noMatchType = HighlightedTermType.EXACT_NO_MATCH;
		} else if (currentMatchType == HighlightedTermType.FUZZY) {
			noMatchType = HighlightedTermType.FUZZY_NO_MATCH;
		} else {
			noMatchType = currentMatchType;
		}

		return noMatchType;
	}

	/**
	 * A hit is EXACT when any suggestion has getFuzzy null or false, else FUZZY. For example,
	 * fuzzy flags true, null give EXACT, while null or empty suggestions give FUZZY.
	 */
	private HighlightedTermType createHighligthType(SegmentTermHit hit) {

		final Term[] suggestions = hit.getSuggestions();
		HighlightedTermType type = HighlightedTermType.FUZZY;
		if (suggestions != null) {

			// first fuzzy is overridden by not fuzzy
			for (Term s : suggestions) {
				if (s.getFuzzy() != null && s.getFuzzy()) {
					continue;
				}
				type = HighlightedTermType.EXACT;
				break;
			}
		} else if (LOG.isWarnEnabled()) {
			LOG.warn("No suggestion for: " + hit);
		}

		return type;
	}

	private Map<Term, List<HitPosition>> createTargetTermMap(final boolean getTargetMatches) {
		Map<Term, List<HitPosition>> map;

		if (getTargetMatches) {
			map = new HashMap<>();
		} else {
			map = Collections.emptyMap();
		}
		return map;
	}

	/**
	 * Fills map with TARGET to List<SegmentTermHit>. Should be paired with the outcomes from highlighting.
	 */
	private Map<String, List<SegmentTermHit>> createTargetToSegmentTermHitMap(
			final List<SegmentTermHit> terminologyHits) {

		// Each target text maps to the distinct hits that suggest it, so one matched target text
		// can be linked back to several source terms.
		final Map<String, List<SegmentTermHit>> targetToTermHit = new HashMap<>();

		for (SegmentTermHit hit : terminologyHits) {
			final Term[] suggestions = hit.getSuggestions();
			if (suggestions != null) {
				for (Term term : suggestions) {
					final String targetTerm = term.getTarget();

					List<SegmentTermHit> segmentTermHits = targetToTermHit.get(targetTerm);
					if (segmentTermHits == null) {
						segmentTermHits = new ArrayList<>();
						targetToTermHit.put(targetTerm, segmentTermHits);
					}
					if (!segmentTermHits.contains(hit)) {
						segmentTermHits.add(hit);
					}
				}
			}
		}

		return targetToTermHit;
	}

	/**
	 * Each pair is compared only with the pairs after it in the sorted list: for the pair at
	 * position 0, index becomes 1 and the iterator starts at position 1. Earlier pairs therefore
	 * take precedence over later ones.
	 */
	private void eliminateHighlights(final HighlightingInternalResult resultHolder) {
		int index = 0;

		for (HighlightPair pair : resultHolder.getHighlightPairs()) {
			index++;
			eliminateOverlappingHighlights(pair, resultHolder.getHighlightPairs().listIterator(index));
		}

		// elimination ended - update source and target items
		updateOriginalInstances(resultHolder);
	}

	/**
	 * If any part of the target term overlaps with another target, the shorter of the two is eliminated. If the other
	 * target is of the same length, then the one with the lower-priority phrase type is eliminated. If a target has
	 * been eliminated, then its associated source must be given a type one step lower in the priority list than that
	 * source’s current type.
	 */
	private void eliminateOverlappingHighlights(final HighlightPair pair, final ListIterator<HighlightPair> listIterator) {

		HighlightedHit pairSource = pair.getSource();
		final HighlightedHit pairTarget = pair.getTarget();

		// Taken once before the loop: a pair already knocked out by an earlier pair cannot knock
		// out later ones on that side.
		final boolean sourceAlreadyEliminated = pairSource != null && pairSource.getType() == HighlightedTermType.NO_HIGHLIGHT;
		final boolean targetAlreadyEliminated = pairTarget != null && pairTarget.getType() == HighlightedTermType.NO_HIGHLIGHT;

		while (listIterator.hasNext()) {
			final HighlightPair pair2 = listIterator.next();

			final HighlightedHit pair2Source = pair2.getSource();
			final HighlightedHit pair2target = pair2.getTarget();

			// Hits at the same position and length are not treated as overlapping here; such
			// duplicates are merged later by type priority.
			final boolean identicalSource = pairSource != null && pairSource.isSamePosLen(pair2Source);
			final boolean identicalTarget = pairTarget != null && pairTarget.isSamePosLen(pair2target);

			boolean sourceOverlap = false;
			boolean targetOverlap = false;

			// elimination case 1
			if (!identicalSource && !sourceAlreadyEliminated) {
				sourceOverlap = overlaps(pairSource, pair2.getSource());
			}
			// elimination case 2
			if (!identicalTarget && !targetAlreadyEliminated) {
				targetOverlap = overlaps(pairTarget, pair2target);
			}

			// Source overlap removes the whole later pair, but its target survives when it sits
			// exactly where this pair's target is.
			if (sourceOverlap) {
				pair2Source.setType(HighlightedTermType.NO_HIGHLIGHT);
				if (pair2target != null && !identicalTarget) {
					pair2target.setType(HighlightedTermType.NO_HIGHLIGHT);
				}
			}
			// Target overlap removes the later target and leaves its source shown as a no-match,
			// unless source overlap already removed it. pair2Source is not null here because
			// pairHighlights builds every pair with a source.
			if (targetOverlap) {
				pair2target.setType(HighlightedTermType.NO_HIGHLIGHT);
				if (!identicalSource) {
					if (sourceOverlap) {
						pair2Source.setType(HighlightedTermType.NO_HIGHLIGHT);
					} else {
						pair2Source.setType(convertToNoMatch(pair2Source.getType()));
					}
				}
			}
		} // while
	}

	/**
	 * Reads the locale from the first suggestion of the first hit only; the caller has already
	 * checked that the list is non-empty.
	 */
	private Locale extractTargetLocale(List<SegmentTermHit> terminologyHits) {

		// assumed that all the target locales are the same, that's why only one first suggestion is analyzed
		final SegmentTermHit firstHit = terminologyHits.get(0);

		if (firstHit.getSuggestions() == null || firstHit.getSuggestions().length == 0) {
			throw new IllegalArgumentException(ERROR_NO_SUGGESTIONS);
		}

		final Locale targetLocale = firstHit.getSuggestions()[0].getTargetLocale();

		if (targetLocale == null) {
			throw new IllegalArgumentException(ERROR_NO_TARGET_LOCALE);
		}
		return targetLocale;
	}

	/**
	 * Gets a higher priority between two.
	 */
	private HighlightedTermType getHigherPriorityHighlightType(final HighlightedTermType type1,
			final HighlightedTermType type2) {
		// EXACT always wins, FUZZY gives way only to EXACT, and NO_HIGHLIGHT always yields type2.
		// EXACT_NO_MATCH gives way only to EXACT or FUZZY, while FUZZY_NO_MATCH also gives way to
		// FUZZY_NO_MATCH, so between the two no-match types type1 is kept. Any other type throws
		// IllegalStateException.
		HighlightedTermType result;

		switch (type1) {
		case EXACT:
			result = type1;
			break;
		case FUZZY:
			result = HighlightedTermType.isTypeMatching(type2, HighlightedTermType.EXACT) ? type2 : type1;
			break;
		case EXACT_NO_MATCH:
			result = HighlightedTermType.isTypeMatching(type2, HighlightedTermType.EXACT, HighlightedTermType.FUZZY)
					? type2
					: type1;
			break;
		case FUZZY_NO_MATCH:
			result = HighlightedTermType.isTypeMatching(type2,
					HighlightedTermType.EXACT,
					HighlightedTermType.FUZZY,
					HighlightedTermType.FUZZY_NO_MATCH) ? type2 : type1;
			break;
		case NO_HIGHLIGHT:
			result = type2;

			break;
		default:
			throw new IllegalStateException("Non expected state:" + type1);
		}

		return result;
	}

	private HighlightLogger getPhaseLogger() {
		return _phaseLogger;
	}

	/**
	 * 1. After highlighting sorting both source and target, elements are sorted eliminating invalid source and target
	 */
	private void mergeSourceDuplicates(final HighlightingInternalResult resultHolder) {

		// Sorting by offset, then length, puts hits with the same position and length next to each
		// other. One pass can then fold each run into its first hit, keeping the higher-priority
		// type. For example, (5,3,FUZZY) and (5,3,EXACT) become one (5,3,EXACT). The list is
		// sorted and shrunk in place.
		final List<HighlightedHit> sourceMatches = resultHolder.getSourceHits();

		Collections.sort(sourceMatches, new Comparator<HighlightedHit>() {
			@Override
			public int compare(HighlightedHit o1, HighlightedHit o2) {
				int comp = o1.getOffset() - o2.getOffset();
				if (comp == 0) {
					comp = o1.getLength() - o2.getLength();
				}
				return comp;
			}
		});
		final Iterator<HighlightedHit> iterator = sourceMatches.iterator();

		HighlightedHit lastValid = null;
		while (iterator.hasNext()) {
			final HighlightedHit current = iterator.next();

			if (lastValid == null || !current.isSamePosLen(lastValid)) {
				lastValid = current;
			} else {
				lastValid.setType(getHigherPriorityHighlightType(lastValid.getType(), current.getType()));
				iterator.remove();
			}
		}
	}

	private void mergeTargetDuplicates(final HighlightingInternalResult resultHolder) {

		// Same folding as for the source hits, applied to the target list, so a range matched by
		// several term texts ends up as one hit.
		final List<HighlightedHit> targetMatches = resultHolder.getTargetHits();

		Collections.sort(targetMatches, new Comparator<HighlightedHit>() {
			@Override
			public int compare(HighlightedHit o1, HighlightedHit o2) {
				int comp = o1.getOffset() - o2.getOffset();
				if (comp == 0) {
					comp = o1.getLength() - o2.getLength();
				}
				return comp;
			}
		});
		final Iterator<HighlightedHit> iterator = targetMatches.iterator();

		HighlightedHit lastValid = null;
		while (iterator.hasNext()) {
			final HighlightedHit current = iterator.next();

			if (lastValid == null || !current.isSamePosLen(lastValid)) {
				lastValid = current;
			} else {
				lastValid.setType(getHigherPriorityHighlightType(lastValid.getType(), current.getType()));
				iterator.remove();
			}
		}
	}

	/**
	 * Ends are inclusive: end = offset + length - 1. Example: (0,5) and (4,3) overlap at 4, but
	 * (0,4) and (4,3) do not, because the first ends at 3. The three tests cover hit1 starting
	 * inside hit2, ending inside it, or enclosing it; a null hit never overlaps.
	 */
	private boolean overlaps(HighlightedHit hit1, HighlightedHit hit2) {
		boolean overlaps = false;

		if (hit1 == null || hit2 == null) {
			return overlaps;
		}

		final int start1 = hit1.getOffset();
		final int end1 = start1 + hit1.getLength() - 1;
		final int start2 = hit2.getOffset();
		final int end2 = start2 + hit2.getLength() - 1;

		overlaps =
				(start1 >= start2 && start1 <= end2) || (end1 >= start2 && end1 <= end2) || (start1 <= start2 && end1 >= end2);

		return overlaps;
	}

	/**
	 * Builds one pair per target hit found for a terminology hit, each with its own copies, so
	 * eliminating one pair does not touch another pair of the same source. Every copy is recorded
	 * under its original so updateOriginalInstances can fold the outcome back.
	 */
	private void pairHighlights(final HighlightingInternalResult resultHolder) {
		for (Entry<SegmentTermHit, HighlightedHit> entry : resultHolder.getSegmentTermHitToSourceHighlight()
				.entrySet()) {

			final SegmentTermHit segmentTermHit = entry.getKey();
			final HighlightedHit sourceHighlight = entry.getValue();

			final List<HighlightedHit> targetHighlights = resultHolder.getSegmentTermHitToTargetHighlight()
					.get(segmentTermHit);

			if (targetHighlights != null) {
				for (HighlightedHit singleTargetHighlight : targetHighlights) {
					HighlightedHit copiedSourceHighlight = sourceHighlight.copy();
					HighlightedHit copiedTargetHighlight = singleTargetHighlight.copy();

					resultHolder.addToCopiedHighlightedHits(singleTargetHighlight, copiedTargetHighlight);
					// source highlights are not remapped to target ones
					resultHolder.addToCopiedHighlightedHits(sourceHighlight, copiedSourceHighlight);

					HighlightPair pair = new HighlightPair(copiedSourceHighlight, copiedTargetHighlight);
					resultHolder.getHighlightPairs().add(pair);
				}
			} else {
				// no matching target found
				sourceHighlight.setType(convertToNoMatch(sourceHighlight.getType()));
				// The original is downgraded before copying, so the single source-only pair also
				// starts as a no-match.
				HighlightedHit copiedSourceHighlight = sourceHighlight.copy();
				HighlightPair pair = new HighlightPair(copiedSourceHighlight, null);
				resultHolder.getHighlightPairs().add(pair);

				// source highlights are not remapped to target ones
				resultHolder.addToCopiedHighlightedHits(sourceHighlight, copiedSourceHighlight);
			}
		}
	}

	/*
	 * Fill additional target matches if such requested.
	 */
	private void populateTargetMatches(HighlightingInternalResult resultHolder) {
		// Runs only when getTargetMatches is true, so the map here is the mutable HashMap; each
		// term gets the target hits recorded for it.
		final Map<Term, List<HitPosition>> targetTermMap = resultHolder.getTargetTerms();

		if (targetTermMap != null) {
			final Map<Term, List<HighlightedHit>> termToTargetHit = resultHolder.getTermToTargetHighlight();

			for (Entry<Term, List<HighlightedHit>> entry : termToTargetHit.entrySet()) {
				targetTermMap.put(entry.getKey(), castHighlightedHitList(entry.getValue()));
			}
		}
	}

	private void setPhaseLogger(HighlightLogger phaseLogger) {
		_phaseLogger = phaseLogger;
	}

	/**
	 * 1. After highlighting sorting both source and target, elements are sorted eliminating invalid source and target
	 */
	private void sortHighlights(final HighlightingInternalResult resultHolder) {
		// Order is longer source first, then lower source offset, and pairs with a target come
		// before those without. Between pairs that both have targets, the order is longer target,
		// lower target offset, then source type ordinal, then target type ordinal. For example,
		// source (2,8) sorts ahead of (0,5), which gives eliminateHighlights the longer source
		// first.
		Collections.sort(resultHolder.getHighlightPairs(), new Comparator<HighlightPair>() {

			@Override
			public int compare(HighlightPair h1, HighlightPair h2) {

				int c = 0;

				//Length is the most important property of any source object
				if (h1.getSource().getLength() != h2.getSource().getLength()) {
					c = compareLength(h1.getSource(), h2.getSource());
				} else if (h1.getSource().getOffset() != h2.getSource().getOffset()) {
					c = comparePosition(h1.getSource(), h2.getSource());
				} else if (h1.getTarget() != null) {
					if (h2.getTarget() != null) {
						if (h1.getTarget().getLength() != h2.getTarget().getLength()) {
							c = compareLength(h1.getTarget(), h2.getTarget());
						} else if (h1.getTarget().getOffset() != h2.getTarget().getOffset()) {
							c = comparePosition(h1.getTarget(), h2.getTarget());
						} else if (h1.getSource().getType() != h2.getSource().getType()) {
							c = compareType(h1.getSource().getType(), h2.getSource().getType());
						} else {
							c = compareType(h1.getTarget().getType(), h2.getTarget().getType());
						}
					} else {
						c = -1;
					}
				} else if (h2.getTarget() != null) {
					c = 1;
				} else {
					c = compareType(h1.getSource().getType(), h2.getSource().getType());
				}

				return c;
			}

			private int compareLength(HitPosition p1, HitPosition p2) {

				return p2.getLength() - p1.getLength();
			}

			private int comparePosition(HitPosition p1, HitPosition p2) {

				return p1.getOffset() - p2.getOffset();
			}

			private int compareType(HighlightedTermType type1, HighlightedTermType type2) {

				return type1.ordinal() - type2.ordinal();
			}
		});
	}

	private void sourceTermMatching(final List<SegmentTermHit> terminologyHits,
			final HighlightingInternalResult resultHolder) {
		// Each terminology hit gives one source hit spanning its range, typed by
		// createHighligthType. The hit is also used as a key so pairHighlights can find its target
		// hits.
		final List<HighlightedHit> highlightedSource = resultHolder.getSourceHits();
		final Map<SegmentTermHit, HighlightedHit> segmentTermHitToSourceHighlight = resultHolder
				.getSegmentTermHitToSourceHighlight();

		for (SegmentTermHit hit : terminologyHits) {
			final HighlightedHit highlightedTermHit = new HighlightedHit(hit.getRange().getOffset(),
					hit.getRange().getLength(),
					createHighligthType(hit));

			highlightedSource.add(highlightedTermHit);

			segmentTermHitToSourceHighlight.put(hit, highlightedTermHit);
		}
	}

	private void targetTermMatching(final String target, final Locale targetLocale,
			final List<SegmentTermHit> terminologyHits, final HighlightingInternalResult resultHolder,
			final boolean markCaseDiffFuzzy, final boolean substringEnable, final boolean terminologyHighlight,
			final boolean ignoreAcronymMismatch)
			throws TmParseException {

		// An empty target leaves no target hits, so every source hit later becomes a no-match
		// pair.
		if (StringUtils.isNotEmpty(target)) {

			final Map<String, List<SegmentTermHit>> targetToSegmentTermHit = createTargetToSegmentTermHitMap(
					terminologyHits);

			final List<MatchInfo> sourceBasedSuggestions = convertToMatchInfo(terminologyHits);

			// Fuzzy matching is always requested; whether each match is fuzzy comes back per
			// MatchInfo.
			final boolean fuzzy = true;
			Map<Range, List<MatchInfo>> targetMatchedTerms;

			// Only runtime failures fall back to no target hits; TmParseException still reaches
			// the caller.
			try {
				targetMatchedTerms = SolrAnalyzerHelper.highlightMatchInfo(sourceBasedSuggestions,
						target,
						targetLocale,
						fuzzy,
						markCaseDiffFuzzy,
						substringEnable,
						terminologyHighlight,
						ignoreAcronymMismatch);
			} catch (RuntimeException e) {
				LOG.error(e, e);
				// instead of failing without error fallback to no highlighting
				targetMatchedTerms = new HashMap<>(0);
			}

			// One target hit is made per range and matched text, so two texts matched on the same
			// range give two hits at the same position, which are merged later. Each such hit
			// object is shared by every terminology hit and term that suggests the text.
			for (Entry<Range, List<MatchInfo>> entry : targetMatchedTerms.entrySet()) {
				final Range range = entry.getKey();

				for (MatchInfo matchInfo : entry.getValue()) {
					final String matchedString = matchInfo.getText();

					// highlighted hit collected
					final HighlightedHit highlightedHit = new HighlightedHit(range.getOffset(),
							range.getLength(),
							convertHighlightType(matchInfo.isFuzzy()));

					resultHolder.getTargetHits().add(highlightedHit);

					// Links the shared hit to each terminology hit suggesting this text, and to
					// each of its terms whose target equals it; populateTargetMatches later
					// reports those term links.
					for (SegmentTermHit hit : targetToSegmentTermHit.get(matchedString)) {
						updateHighlightHitMap(hit, highlightedHit, resultHolder.getSegmentTermHitToTargetHighlight());

						// let's also make outcome available to term
						for (Term term : hit.getSuggestions()) {
							if (matchedString.equals(term.getTarget())) {
								updateHighlightHitMap(term, highlightedHit, resultHolder.getTermToTargetHighlight());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Appends to the list for key, creating the list on first use; the same hit can be added more
	 * than once.
	 */
	private <T> void updateHighlightHitMap(T key, HighlightedHit highlightedHit, Map<T, List<HighlightedHit>> map) {

		List<HighlightedHit> mapValue = map.get(key);
		if (mapValue == null) {
			mapValue = new ArrayList<>();
			map.put(key, mapValue);
		}
		mapValue.add(highlightedHit);
	}

	// Let's update original instances with the best chosen one among the copies.
	private void updateOriginalInstances(HighlightingInternalResult resultHolder) {
		// Each original's copies decide its type. If every copy is a no-match type, the original
		// is downgraded with convertToNoMatch; else if every copy is NO_HIGHLIGHT, it becomes
		// NO_HIGHLIGHT; otherwise it keeps its type. For example, copies NO_HIGHLIGHT and EXACT
		// leave it unchanged, and so do EXACT_NO_MATCH and NO_HIGHLIGHT, since neither test holds
		// for both.
		for (Entry<HighlightedHit, List<HighlightedHit>> entry : resultHolder.getCopiedHighlightedHits()
				.entrySet()) {

			List<HighlightedHit> copiedHits = entry.getValue();
			HighlightedHit hit = entry.getKey();

			boolean noHiglight = true;
			boolean noMatch = true;
			for (HighlightedHit h : copiedHits) {

				if (h.getType() != HighlightedTermType.EXACT_NO_MATCH &&
						h.getType() != HighlightedTermType.FUZZY_NO_MATCH) {
					noMatch = false;
				}
				if (h.getType() != HighlightedTermType.NO_HIGHLIGHT) {
					noHiglight = false;
				}
			}
			if (noMatch) {
				hit.setType(convertToNoMatch(hit.getType()));
			} else if (noHiglight) {
				hit.setType(HighlightedTermType.NO_HIGHLIGHT);
			}
		}
	}
}
