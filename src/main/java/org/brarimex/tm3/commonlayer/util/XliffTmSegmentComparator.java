/*
 * Sorts TM match candidates, where an Item pairs a segment with its query, through a chain of
 * comparators built once in the constructor from the compare configuration. compare returns the
 * first nonzero result, and a negative result puts seg1 first. The chain prefers non-MT matches,
 * attribute matches, priority, higher score, context or golden TUs, the private setting, CRC
 * match, the comparation score set by TuScoreConsumer, no auto-correction, a non-"replacer" user,
 * and then date. Boolean flags are copied at construction, while the attribute rule list is kept
 * as the same reference.
 */
package org.brarimex.tm3.commonlayer.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.leverage.compare.TuAttributeCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuCompareConfiguration;

public class XliffTmSegmentComparator implements Comparator<XliffTmSegmentComparator.Item> {

	/**
	 * Segments with any auto-correction types sort after those with none.
	 */
	private static final Comparator<Item> AUTO_CORRECTED_COMPARATOR = (seg1, seg2) -> {
		boolean autoCorrected = CollectionUtils.isNotEmpty(seg1._segment.getAutoCorrectionTypes());
		boolean autoCorrected1 = CollectionUtils.isNotEmpty(seg2._segment.getAutoCorrectionTypes());

		if (autoCorrected && !autoCorrected1) {
			return 1;
		} else if (!autoCorrected && autoCorrected1) {
			return -1;
		} else {
			return 0;
		}
	};

	/**
	 * Context matches come first. Only when context flags tie are evaluations read, and golden TUs
	 * come first, so getEvaluation must be non-null in that case.
	 */
	private static final Comparator<Item> CONTEXT_COMPARATOR = (seg1, seg2) -> {
		if (seg1._segment.isContextMatch() && !seg2._segment.isContextMatch()) {
			return -1;
		} else if (!seg1._segment.isContextMatch() && seg2._segment.isContextMatch()) {
			return 1;
		} else if (seg1._segment.getEvaluation().isGoldenTu() && !seg2._segment.getEvaluation().isGoldenTu()) {
			return -1;
		} else if (!seg1._segment.getEvaluation().isGoldenTu() && seg2._segment.getEvaluation().isGoldenTu()) {
			return 1;
		} else {
			return 0;
		}
	};

	/**
	 * A "replacer" user, in any letter case, sorts after another user. This applies only when both
	 * users are non-empty; otherwise the segments tie.
	 */
	private static final Comparator<XliffTmSegmentComparator.Item> MODIFICATION_USER_COMPARATOR = (seg1, seg2) -> {
		String modification1User = seg1._segment.getModificationUser();
		String modification2User = seg2._segment.getModificationUser();

		if (StringUtils.isNotEmpty(modification1User) && StringUtils.isNotEmpty(modification2User)) {
			if (modification1User.equalsIgnoreCase("replacer") && !modification2User.equalsIgnoreCase("replacer")) {
				return 1;
			} else if (!modification1User.equalsIgnoreCase("replacer")
					&& modification2User.equalsIgnoreCase("replacer")) {
				return -1;
			}
		}

		return 0;
	};

	/**
	 * Non-MT segments sort before MT ones.
	 */
	private static final Comparator<Item> MT_COMPARATOR = (seg1, seg2) -> {
		if (!seg1._segment.isMt() && seg2._segment.isMt()) {
			return -1;
		} else if (seg1._segment.isMt() && !seg2._segment.isMt()) {
			return 1;
		} else {
			return 0;
		}
	};

	/**
	 * Non-secondary segments sort before secondary ones.
	 */
	private static final Comparator<Item> PRIORITY_COMPARATOR = (seg1, seg2) -> {
		if (!seg1._segment.isSecondary() && seg2._segment.isSecondary()) {
			return -1;
		} else if (seg1._segment.isSecondary() && !seg2._segment.isSecondary()) {
			return 1;
		} else {
			return 0;
		}
	};

	/**
	 * A higher target score sorts first; the target and its score must be non-null.
	 */
	private static final Comparator<Item> SCORE_COMPARATOR = (seg1, seg2) -> {
		if (seg1._segment.getTarget().getScore().getValue() < seg2._segment.getTarget().getScore().getValue()) {
			return 1;
		} else if (seg1._segment.getTarget().getScore().getValue() > seg2._segment.getTarget().getScore().getValue()) {
			return -1;
		} else {
			return 0;
		}
	};

	/**
	 * A higher comparation score sorts first. The value stays at its default unless
	 * TuScoreConsumer set it beforehand.
	 */
	private static final Comparator<Item> TU_SCORE_COMPARATOR = (seg1, seg2) -> {
		if (seg1._segment.getComparationScore() < seg2._segment.getComparationScore()) {
			return 1;
		} else if (seg1._segment.getComparationScore() > seg2._segment.getComparationScore()) {
			return -1;
		} else {
			return 0;
		}
	};

	/**
	 * The list order is the precedence: an earlier comparator decides before any later one.
	 */
	private List<Comparator<Item>> _comparators;
	private boolean _compareByPriorityFirst;
	private boolean _newerMatchesFirst;
	private boolean _preferByCrc;
	private boolean _privateMatchesFirst;

	private List<TuAttributeCompareConfiguration> _tuAttributeCompareConfigurations;

	/**
	 * compareConfiguration must be non-null, since it is read without a check.
	 */
	public XliffTmSegmentComparator(TuCompareConfiguration compareConfiguration) {
		_privateMatchesFirst = compareConfiguration.isPrivateMatchesFirst();
		_newerMatchesFirst = compareConfiguration.isNewerMatchesFirst();
		_compareByPriorityFirst = compareConfiguration.isCompareByPriorityFirst();
		_preferByCrc = compareConfiguration.isPreferCrc();
		_tuAttributeCompareConfigurations = compareConfiguration.getAttributesConfiguration();
		initializeComparators();
	}

	@Override
	public int compare(Item seg1, Item seg2) {
		for (Comparator<Item> comparator : getComparators()) {
			int result = comparator.compare(seg1, seg2);
			if (result != 0) {
				return result;
			}
		}

		return 0;
	}

	private List<Comparator<Item>> getComparators() {
		return _comparators;
	}

	private List<TuAttributeCompareConfiguration> getTuAttributeCompareConfigurations() {
		return _tuAttributeCompareConfigurations;
	}

	/**
	 * MT is always first. The attribute comparator is added only when rules exist. PRIORITY goes
	 * either before SCORE or after CONTEXT, never both. Example: with compareByPriorityFirst false
	 * and no attribute rules, the order is MT, score, context, priority, private, CRC, TU score,
	 * auto-corrected, user, date.
	 */
	private void initializeComparators() {
		_comparators = new ArrayList<>();

		_comparators.add(MT_COMPARATOR);
		if (CollectionUtils.isNotEmpty(getTuAttributeCompareConfigurations())) {
			_comparators.add(new AttributeComparator());
		}

		if (isCompareByPriorityFirst()) {
			_comparators.add(PRIORITY_COMPARATOR);
		}

		_comparators.add(SCORE_COMPARATOR);

		_comparators.add(CONTEXT_COMPARATOR);
		if (!isCompareByPriorityFirst()) {
			_comparators.add(PRIORITY_COMPARATOR);
		}

		_comparators.add(new PrivateComparator());
		_comparators.add(new PreferByCrcComparator());
		_comparators.add(TU_SCORE_COMPARATOR);
		_comparators.add(AUTO_CORRECTED_COMPARATOR);
		_comparators.add(MODIFICATION_USER_COMPARATOR);
		_comparators.add(new ModificationDateComparator());
	}

	private boolean isCompareByPriorityFirst() {
		return _compareByPriorityFirst;
	}

	private boolean isNewerMatchesFirst() {
		return _newerMatchesFirst;
	}

	private boolean isPreferByCrc() {
		return _preferByCrc;
	}

	private boolean isPrivateMatchesFirst() {
		return _privateMatchesFirst;
	}

	/**
	 * Carries the query alongside the segment so AttributeComparator can read its client
	 * prioritization attributes.
	 */
	public static class Item {

		private TmQuery _query;
		private XliffTmSegment _segment;

		public Item(XliffTmSegment segment, TmQuery query) {
			_segment = segment;
			_query = query;
		}

		public XliffTmSegment getSegment() {
			return _segment;
		}
	}

	/**
	 * Private comparator
	 *
	 * Sorts private matches before public ones or the opposite according to the
	 * "privateMatchesFirst" setting
	 */
	private class PrivateComparator implements Comparator<Item> {
		@Override
		public int compare(Item seg1, Item seg2) {
			// When privateMatchesFirst is true, private segments sort first; otherwise public ones
			// do.
			if (!seg1._segment.isPrivate() && seg2._segment.isPrivate()) {
				return isPrivateMatchesFirst() ? 1 : -1;
			} else if (seg1._segment.isPrivate() && !seg2._segment.isPrivate()) {
				return isPrivateMatchesFirst() ? -1 : 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * PreferByCrc comparator
	 *
	 * When CRC is preferred, sorts entries with a higher CRC match first
	 */
	private class PreferByCrcComparator implements Comparator<Item> {
		@Override
		public int compare(Item seg1, Item seg2) {
			// Always 0 when preferCrc is off; when it is on, a higher CRC match sorts first.
			if (isPreferByCrc() && seg1._segment.getCrcMatch() < seg2._segment.getCrcMatch()) {
				return 1;
			} else if (isPreferByCrc() && seg1._segment.getCrcMatch() > seg2._segment.getCrcMatch()) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * ModificationDate comparator
	 *
	 * Sorts by modification date (falling back to creation date) according to
	 * the "newerMatchesFirst" setting
	 */
	private class ModificationDateComparator implements Comparator<Item> {
		@Override
		public int compare(Item seg1, Item seg2) {
			// Falls back to the creation date when there is no modification date. Dated segments
			// sort before undated ones, and newerMatchesFirst negates compareTo so later dates
			// come first.
			Date seg1Date = seg1._segment.getModificationDate();
			if (seg1Date == null) {
				seg1Date = seg1._segment.getCreationDate();
			}

			Date seg2Date = seg2._segment.getModificationDate();
			if (seg2Date == null) {
				seg2Date = seg2._segment.getCreationDate();
			}

			if (seg1Date != null) {
				if (seg2Date != null) {
					int compare = seg1Date.compareTo(seg2Date);
					return isNewerMatchesFirst() ? -compare : compare;
				} else {
					return -1;
				}
			} else if (seg2Date != null) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Attribute comparator
	 *
	 * Sorts matches according to the priority of their attributes.
	 */
	private class AttributeComparator implements Comparator<Item> {
		@Override
		public int compare(Item seg1, Item seg2) {
			// Works only when some rule has a positive fuzzy threshold. Ties on match count then
			// fall back to target score, descending.
			if (shouldCompare()) {
				int seg1MatchCount = getMatchCount(seg1);
				int seg2MatchCount = getMatchCount(seg2);
				if (seg1MatchCount < seg2MatchCount) {
					return 1;
				} else if (seg1MatchCount > seg2MatchCount) {
					return -1;
				}

				if (seg1._segment.getTarget().getScore().getValue() < seg2._segment.getTarget().getScore().getValue()) {
					return 1;
				} else if (seg1._segment.getTarget().getScore().getValue() > seg2._segment.getTarget().getScore()
						.getValue()) {
					return -1;
				}
			}

			return 0;
		}

		/**
		 * A rule counts only if its threshold is positive and the segment's target score reaches
		 * it, and it adds at most one point. Example: threshold 80, score 85, values [X], segment
		 * value X gives 1; a score of 75 gives 0. A null target or score gives 0.
		 */
		private int getMatchCount(Item item) {
			int matchCount = 0;
			if (Objects.nonNull(item._segment.getTarget()) && Objects.nonNull(item._segment.getTarget().getScore())) {
				int score = item._segment.getTarget().getScore().getValue();
				Map<String, String> attributes = item._segment.getAttributeMap();
				if (MapUtils.isNotEmpty(attributes)) {
					for (TuAttributeCompareConfiguration configuration : getTuAttributeCompareConfigurations()) {

						if (configuration.getFuzzyThreshold() > 0) {
							if (score >= configuration.getFuzzyThreshold()) {
								String attributeName = configuration.getAttributeName();
								if (attributes.containsKey(attributeName)) {
									String tuValue = attributes.get(attributeName);
									// A null prioritization map is treated as empty, but the query
									// itself must be non-null.
									Map<String, String> queryAttributes = Optional
											.ofNullable(item._query.getClientPrioritizationAttributes())
											.orElse(Collections.emptyMap());
									if (configuration.getAttributeValues() != null
											&& configuration.getAttributeValues().contains(tuValue)) {
										matchCount++;
									} else if (queryAttributes.containsKey(attributeName)
											&& queryAttributes.get(attributeName).equals(tuValue)) {
										matchCount++;
									}
								}
							}
						}
					}
				}
			}
			return matchCount;
		}

		private boolean shouldCompare() {
			if (CollectionUtils.isNotEmpty(getTuAttributeCompareConfigurations())) {
				for (TuAttributeCompareConfiguration configuration : getTuAttributeCompareConfigurations()) {
					if (configuration.getFuzzyThreshold() > 0) {
						return true;
					}
				}
			}

			return false;
		}
	}
}
