/*
 * Ranks translation-memory segments for leverage by chaining tie-breaking comparators. The
 * constructor copies flags and attribute settings from a TuCompareConfiguration and then builds an
 * ordered comparator list once. compare walks that list and returns the first nonzero result, so
 * earlier entries outrank later ones. When used to sort, a negative result places seg1 earlier.
 * The inner classes read the copied flags of the enclosing instance, so their behaviour is fixed
 * once the object is built.
 */
package org.brarimex.tm3.commonlayer.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.leverage.compare.TuAttributeCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuCompareConfiguration;

public class XliffTmSegmentComparator implements Comparator<XliffTmSegment>
{
	/**
	 * Segments carrying any auto-correction types sort after uncorrected ones. Both corrected or
	 * both uncorrected is a tie.
	 */
	private static final Comparator<XliffTmSegment> AUTO_CORRECTED_COMPARATOR		= (seg1, seg2) -> {
		boolean autoCorrected1 = CollectionUtils.isNotEmpty(seg1.getAutoCorrectionTypes());
		boolean autoCorrected2 = CollectionUtils.isNotEmpty(seg2.getAutoCorrectionTypes());
		if (autoCorrected1	&& !autoCorrected2)
		{
			return 1;
		}
		else if(!autoCorrected1	&& autoCorrected2)
		{
			return -1;
		}
		else
		{
			return 0;
		}
	};
	/**
	 * Context matches always come first. Golden TU status is only consulted when both segments are
	 * context matches or neither is.
	 */
	private static final Comparator<XliffTmSegment> CONTEXT_COMPARATOR				= (seg1, seg2) -> {
		if (seg1.isContextMatch() && !seg2.isContextMatch())
		{
			return -1;
		}
		else if (!seg1.isContextMatch() && seg2.isContextMatch())
		{
			return 1;
		}
		else if (seg1.getEvaluation().isGoldenTu() && !seg2.getEvaluation().isGoldenTu())
		{
			return -1;
		}
		else if (!seg1.getEvaluation().isGoldenTu() && seg2.getEvaluation().isGoldenTu())
		{
			return 1;
		}
		return 0;
	};
	/**
	 * Decides only when both users are non-empty. The segment last modified by "replacer"
	 * (compared case-insensitively) sorts after the other. If either user is empty, or both or
	 * neither are "replacer", the result is a tie.
	 */
	private static final Comparator<XliffTmSegment> MODIFICATION_USER_COMPARATOR	= (seg1, seg2) -> {
		String modification1User = seg1.getModificationUser();
		String modification2User = seg2.getModificationUser();

		if (StringUtils.isNotEmpty(modification1User)
				&& StringUtils.isNotEmpty(modification2User))
		{
			if (modification1User.equalsIgnoreCase("replacer")
					&& !modification2User.equalsIgnoreCase("replacer"))
			{
				return 1;
			}
			else if (!modification1User.equalsIgnoreCase("replacer")
					&& modification2User.equalsIgnoreCase("replacer"))
			{
				return -1;
			}
		}
		return 0;
	};
	/**
	 * Non-MT segments sort before MT segments.
	 */
	private static final Comparator<XliffTmSegment> MT_COMPARATOR					= (seg1, seg2) -> {
		if (!seg1.isMt() && seg2.isMt())
		{
			return -1;
		}
		else if (seg1.isMt() && !seg2.isMt())
		{
			return 1;
		}
		else
		{
			return 0;
		}
	};
	/**
	 * Non-secondary segments sort before secondary ones.
	 */
	private static final Comparator<XliffTmSegment> PRIORITY_COMPARATOR				= (seg1, seg2) -> {
		if (!seg1.isSecondary() && seg2.isSecondary())
		{
			return -1;
		}
		else if (seg1.isSecondary() && !seg2.isSecondary())
		{
			return 1;
		}
		else
		{
			return 0;
		}
	};
	/**
	 * Sorts by target score in descending order. For scores 95 and 80 this returns -1, so the 95
	 * segment comes first.
	 */
	private static final Comparator<XliffTmSegment> SCORE_COMPARATOR				= (seg1, seg2) -> {
		if (seg1.getTarget().getScore().getValue() < seg2.getTarget().getScore().getValue())
		{
			return 1;
		}
		else if (seg1.getTarget().getScore().getValue() > seg2.getTarget().getScore().getValue())
		{
			return -1;
		}
		else
		{
			return 0;
		}
	};
	/**
	 * Sorts by comparation score in descending order, in the same way as the target score.
	 */
	private static final Comparator<XliffTmSegment> TU_SCORE_COMPARATOR				= (seg1, seg2) -> {
		if (seg1.getComparationScore() < seg2.getComparationScore())
		{
			return 1;
		}
		else if (seg1.getComparationScore() > seg2.getComparationScore())
		{
			return -1;
		}
		else
		{
			return 0;
		}
	};

	/**
	 * Built once by initializeComparators. List order is the precedence order that compare uses.
	 */
	private List<Comparator<XliffTmSegment>>		_comparators;
	private boolean									_compareByPriorityFirst;
	private boolean									_newerMatchesFirst;
	private boolean									_preferByCrc;
	private boolean									_privateMatchesFirst;
	private List<TuAttributeCompareConfiguration>	_tuAttributeCompareConfigurations;

	/**
	 * Every flag must be set before initializeComparators runs, because it reads the priority flag
	 * and the attribute list.
	 */
	public XliffTmSegmentComparator(TuCompareConfiguration compareConfiguration)
	{
		_privateMatchesFirst = compareConfiguration.isPrivateMatchesFirst();
		_newerMatchesFirst = compareConfiguration.isNewerMatchesFirst();
		_compareByPriorityFirst = compareConfiguration.isCompareByPriorityFirst();
		_preferByCrc = compareConfiguration.isPreferCrc();
		_tuAttributeCompareConfigurations = compareConfiguration.getAttributesConfiguration();

		initializeComparators();
	}

	@Override
	public int compare(XliffTmSegment seg1, XliffTmSegment seg2)
	{
		// Short-circuits on the first decisive comparator. For example, if exactly one segment is
		// MT, no score or date is ever read. The method returns 0 only when every comparator ties.
		for (Comparator<XliffTmSegment> comparator : getComparators())
		{
			int result = comparator.compare(seg1, seg2);
			if (result != 0)
			{
				return result;
			}
		}

		return 0;
	}

	private List<Comparator<XliffTmSegment>> getComparators()
	{
		return _comparators;
	}

	private List<TuAttributeCompareConfiguration> getTuAttributeCompareConfigurations()
	{
		return _tuAttributeCompareConfigurations;
	}

	private void initializeComparators()
	{
		// Starts a fresh list, so the chain holds exactly the entries added below.
		_comparators = new ArrayList<>();

		_comparators.add(MT_COMPARATOR);

		// The attribute comparator is added only when attribute configurations exist. Even then it
		// ties unless some threshold is positive.
		if (CollectionUtils.isNotEmpty(getTuAttributeCompareConfigurations()))
		{
			_comparators.add(new AttributeComparator());
		}

		// PRIORITY_COMPARATOR is added exactly once: here, ahead of score, when the flag is set,
		// or after the context check when it is not.
		if (isCompareByPriorityFirst())
		{
			_comparators.add(PRIORITY_COMPARATOR);
		}

		_comparators.add(SCORE_COMPARATOR);
		_comparators.add(CONTEXT_COMPARATOR);

		if (!isCompareByPriorityFirst())
		{
			_comparators.add(PRIORITY_COMPARATOR);
		}

		// These two are always added. Their flags are read on every comparison, and the CRC
		// comparator ties when its flag is off.
		_comparators.add(new PrivateComparator());
		_comparators.add(new PreferByCrcComparator());
		_comparators.add(TU_SCORE_COMPARATOR);

		_comparators.add(AUTO_CORRECTED_COMPARATOR);
		_comparators.add(MODIFICATION_USER_COMPARATOR);
		_comparators.add(new ModificationDateComparator());
	}

	private boolean isCompareByPriorityFirst()
	{
		return _compareByPriorityFirst;
	}

	private boolean isNewerMatchesFirst()
	{
		return _newerMatchesFirst;
	}

	private boolean isPreferByCrc()
	{
		return _preferByCrc;
	}

	private boolean isPrivateMatchesFirst()
	{
		return _privateMatchesFirst;
	}

	/**
	 * Moves private segments to the front when privateMatchesFirst is set and to the back
	 * otherwise. Segments that are both private or both non-private tie.
	 */
	private class PrivateComparator implements Comparator<XliffTmSegment>
	{
		@Override
		public int compare(XliffTmSegment seg1, XliffTmSegment seg2)
		{
			if (!seg1.isPrivate() && seg2.isPrivate())
			{
				return isPrivateMatchesFirst() ? 1 : -1;
			}
			else if (seg1.isPrivate() && !seg2.isPrivate())
			{
				return isPrivateMatchesFirst() ? -1 : 1;
			}

			return 0;
		}
	}

	private class PreferByCrcComparator implements Comparator<XliffTmSegment>
	{
		@Override
		public int compare(XliffTmSegment seg1, XliffTmSegment seg2)
		{
			// With the flag on, a higher CRC match sorts first. With it off, the result is always
			// 0.
			if (isPreferByCrc() && seg1.getCrcMatch() < seg2.getCrcMatch())
			{
				return 1;
			}
			else if (isPreferByCrc() && seg1.getCrcMatch() > seg2.getCrcMatch())
			{
				return -1;
			}
			else
			{
				return 0;
			}
		}
	}

	/**
	 * Last resort in the chain. A missing modification date falls back to the creation date. A
	 * segment with a date always precedes one without, whatever the newer-first flag says.
	 */
	private class ModificationDateComparator implements Comparator<XliffTmSegment>
	{
		@Override
		public int compare(XliffTmSegment seg1, XliffTmSegment seg2)
		{
			Date seg1Date = seg1.getModificationDate();
			if (seg1Date == null)
			{
				seg1Date = seg1.getCreationDate();
			}

			Date seg2Date = seg2.getModificationDate();
			if (seg2Date == null)
			{
				seg2Date = seg2.getCreationDate();
			}

			if (seg1Date != null)
			{
				if (seg2Date != null)
				{
					int compare = seg1Date.compareTo(seg2Date);
					// Negation flips to newest first. For example, if seg1 is later, compareTo is
					// positive, and with the flag set the result becomes negative, so seg1 leads.
					return isNewerMatchesFirst() ? -compare : compare;
				}
				return -1;
			}
			else if (seg2Date != null)
			{
				return 1;
			}

			return 0;
		}
	}

	/**
	 * Segments matching more configured attributes come first. Equal counts fall back to target
	 * score in descending order.
	 */
	private class AttributeComparator implements Comparator<XliffTmSegment>
	{
		@Override
		public int compare(XliffTmSegment seg1, XliffTmSegment seg2)
		{
			if (shouldCompare())
			{
				int seg1MatchCount = getMatchCount(seg1);
				int seg2MatchCount = getMatchCount(seg2);

				if (seg1MatchCount < seg2MatchCount)
				{
					return 1;
				}
				else if (seg1MatchCount > seg2MatchCount)
				{
					return -1;
				}
				else
				{
					if (seg1.getTarget().getScore().getValue() < seg2.getTarget().getScore().getValue())
					{
						return 1;
					}
					else if (seg1.getTarget().getScore().getValue() > seg2.getTarget().getScore().getValue())
					{
						return -1;
					}
					else
					{
						return 0;
					}
				}
			}

			return 0;
		}

		/**
		 * Counts the configurations that the segment satisfies. A configuration counts when its
		 * threshold is positive, the segment's score is at or above it, and the attribute's value
		 * is among the allowed values. For example, threshold 75 with score 80 counts, but with
		 * score 70 it does not. A missing target or score yields 0.
		 */
		private int getMatchCount(XliffTmSegment segment)
		{
			int matchCount = 0;

			if (Objects.nonNull(segment.getTarget()) && Objects.nonNull(segment.getTarget().getScore()))
			{
				int score = segment.getTarget().getScore().getValue();
				Map<String, String> attributes = segment.getAttributeMap();

				if (MapUtils.isNotEmpty(attributes))
				{
					for (TuAttributeCompareConfiguration configuration : getTuAttributeCompareConfigurations())
					{
						if (configuration.getFuzzyThreshold() > 0
								&& score >= configuration.getFuzzyThreshold()
								&& attributes.containsKey(configuration.getAttributeName())
								&& configuration.getAttributeValues().contains(attributes.get(configuration.getAttributeName())))
						{
							matchCount++;
						}
					}
				}
			}

			return matchCount;
		}

		/**
		 * Returns true if any configuration has a positive fuzzy threshold. Otherwise no
		 * configuration could ever count, so every pair ties.
		 */
		private boolean shouldCompare()
		{
			if (CollectionUtils.isNotEmpty(getTuAttributeCompareConfigurations()))
			{
				for (TuAttributeCompareConfiguration configuration : getTuAttributeCompareConfigurations())
				{
					if (configuration.getFuzzyThreshold() > 0)
					{
						return true;
					}
				}
			}

			return false;
		}
	}
}
