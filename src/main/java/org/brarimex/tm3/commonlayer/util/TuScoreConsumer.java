/*
 * Computes a comparation score for a TM segment from the compare configuration and the query, then
 * stores it on the segment. XliffTmSegmentComparator's TU score step reads that value. The score
 * is one point per satisfied attribute, user or date rule, and it is 0 when there is no
 * configuration. Because the segment is changed in place, this must run before segments are
 * sorted.
 */
package org.brarimex.tm3.commonlayer.util;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.leverage.compare.TuAttributeCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuDateCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuUserCompareConfiguration;

public class TuScoreConsumer implements BiConsumer<XliffTmSegment, TmQuery> {

	/**
	 * The single point each satisfied rule adds.
	 */
	private static final int SCORE = 1;

	private TuCompareConfiguration _configuration;

	public TuScoreConsumer(TuCompareConfiguration configuration) {
		_configuration = configuration;
	}

	@Override
	public void accept(XliffTmSegment tmSegment, TmQuery query) {
		// The score always starts at 0 and is always written, so any earlier score is overwritten
		// even when no rule applies.
		int comparationScore = 0;
		if (_configuration != null) {
			if (_configuration.getAttributesConfiguration() != null
					&& !_configuration.getAttributesConfiguration().isEmpty()) {
				comparationScore += computeAttributeScore(tmSegment, _configuration.getAttributesConfiguration(),
						query);
			}
			if (_configuration.getUsersConfiguration() != null && !_configuration.getUsersConfiguration().isEmpty()) {
				comparationScore += computeUserScore(tmSegment, _configuration.getUsersConfiguration());
			}
			if (_configuration.getDatesConfiguration() != null && !_configuration.getDatesConfiguration().isEmpty()) {
				comparationScore += computeDatesScore(tmSegment, _configuration.getDatesConfiguration());
			}
		}
		tmSegment.setComparationScore(comparationScore);
	}

	/**
	 * Only rules with a fuzzy threshold of 0 count here; rules with a positive threshold are
	 * weighed by AttributeComparator instead. A rule can add 2 points: one when the segment's
	 * value is among the rule's values, and one when the query's client prioritization attributes
	 * hold that same value. Example: rule "client" with values [A], segment client=A and query
	 * client=A gives 2.
	 */
	private int computeAttributeScore(XliffTmSegment tmSegment,
			List<TuAttributeCompareConfiguration> attributesConfiguration, TmQuery query) {
		int score = 0;
		Map<String, String> tmAttributes = tmSegment.getAttributeMap();
		if (MapUtils.isNotEmpty(tmAttributes)) {
			for (TuAttributeCompareConfiguration conf : attributesConfiguration) {
				if (conf.getFuzzyThreshold() == 0) {
					String attributeName = conf.getAttributeName();
					if (tmAttributes.containsKey(attributeName)) {
						String value = tmAttributes.get(attributeName);
						if (CollectionUtils.isNotEmpty(conf.getAttributeValues())
								&& conf.getAttributeValues().contains(value)) {
							score += SCORE;
						}
						if (MapUtils.isNotEmpty(query.getClientPrioritizationAttributes())
								&& query.getClientPrioritizationAttributes().containsKey(attributeName)
								&& query.getClientPrioritizationAttributes().get(attributeName).equals(value)) {
							score += SCORE;
						}
					}
				}
			}
		}
		return score;
	}

	/**
	 * Each date rule tests the creation date when flagged as a creation rule, otherwise the
	 * modification date. A missing date scores nothing.
	 */
	private int computeDatesScore(XliffTmSegment tmSegment, List<TuDateCompareConfiguration> datesConfiguration) {
		int score = 0;

		for (TuDateCompareConfiguration conf : datesConfiguration) {
			if (conf.isCreationDate()) {
				if (isDateInRange(tmSegment.getCreationDate(), conf)) {
					score += SCORE;
				}
			} else {
				if (isDateInRange(tmSegment.getModificationDate(), conf)) {
					score += SCORE;
				}
			}
		}

		return score;
	}

	/**
	 * Each user rule checks the creation or the modification user against the rule's names. A null
	 * or empty user never scores, and getUserNames must be non-null.
	 */
	private int computeUserScore(XliffTmSegment tmSegment, List<TuUserCompareConfiguration> usersConfiguration) {

		int score = 0;

		for (TuUserCompareConfiguration conf : usersConfiguration) {
			if (conf.isCreationUser()) {
				String userName = tmSegment.getCreationUser();
				if (StringUtils.isNotEmpty(userName) && conf.getUserNames().contains(userName)) {
					score += SCORE;
				}
			} else {
				String userName = tmSegment.getModificationUser();
				if (StringUtils.isNotEmpty(userName) && conf.getUserNames().contains(userName)) {
					score += SCORE;
				}
			}
		}

		return score;
	}

	/**
	 * Bounds are epoch milliseconds compared with Date.getTime(), and each bound is inclusive or
	 * exclusive by its own flag. Example: start 1000 exclusive and end 2000 inclusive rejects 1000
	 * but accepts 1001 and 2000. Both bounds are always checked.
	 */
	private boolean isDateInRange(Date date, TuDateCompareConfiguration conf) {
		if (date != null) {
			boolean startLimit = false;
			boolean endLimit = false;
			if (!conf.isIncludeStartDate() && conf.getStartDate() < date.getTime()) {
				startLimit = true;
			}
			if (!startLimit && conf.isIncludeStartDate() && conf.getStartDate() <= date.getTime()) {
				startLimit = true;
			}
			if (!conf.isIncludeEndDate() && conf.getEndDate() > date.getTime()) {
				endLimit = true;
			}
			if (!endLimit && conf.isIncludeEndDate() && conf.getEndDate() >= date.getTime()) {
				endLimit = true;
			}
			return startLimit && endLimit;
		} else {
			return false;
		}

	}
}
