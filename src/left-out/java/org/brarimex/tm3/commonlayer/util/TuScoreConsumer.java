/*
 * Scores a TM segment by the number of configured comparison rules it satisfies and stores that
 * count on the segment as its comparison score. The attribute, user and date rule lists each add
 * one point per satisfied rule. A null configuration or null or empty lists add nothing, which
 * leaves the score at 0. As a Consumer, one instance can be applied to many segments with the same
 * configuration.
 */
package org.brarimex.tm3.commonlayer.util;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.leverage.compare.TuAttributeCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuDateCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuUserCompareConfiguration;

public class TuScoreConsumer implements Consumer<XliffTmSegment> {

  /**
   * Points added for each satisfied attribute rule.
   */
  private static final int SCORE = 1;

  private TuCompareConfiguration _configuration;

  public TuScoreConsumer(TuCompareConfiguration configuration) {
    _configuration = configuration;
  }

  @Override
  public void accept(XliffTmSegment tmSegment) {
    // The score is always written, even when it is 0, so any earlier value on the segment is
    // replaced.
    int comparationScore = 0;
    if (_configuration != null) {
      if (_configuration.getAttributesConfiguration() != null &&
          !_configuration.getAttributesConfiguration().isEmpty()) {
        comparationScore += computeAttributeScore(tmSegment, _configuration.getAttributesConfiguration());
      }
      if (_configuration.getUsersConfiguration() != null &&
          !_configuration.getUsersConfiguration().isEmpty()) {
        comparationScore += computeUserScore(tmSegment, _configuration.getUsersConfiguration());
      }
      if (_configuration.getDatesConfiguration() != null &&
          !_configuration.getDatesConfiguration().isEmpty()) {
        comparationScore += computeDatesScore(tmSegment, _configuration.getDatesConfiguration());
      }
    }
    tmSegment.setComparationScore(comparationScore);
  }

  private int computeAttributeScore(XliffTmSegment tmSegment,
                                    List<TuAttributeCompareConfiguration> attributesConfiguration) {
    int score = 0;
    Map<String, String> tmAttributes = tmSegment.getAttributeMap();
    if (MapUtils.isNotEmpty(tmAttributes)) {
      for (TuAttributeCompareConfiguration conf : attributesConfiguration) {
        // Only rules with a fuzzy threshold of 0 are scored, as exact value membership. A rule
        // naming an attribute the segment lacks scores nothing. Example: attributes {domain=legal}
        // with a rule for domain listing [legal, finance] add 1.
        if (conf.getFuzzyThreshold() == 0 &&
            tmAttributes.containsKey(conf.getAttributeName())) {
          String value = tmAttributes.get(conf.getAttributeName());
          score += conf.getAttributeValues().contains(value) ? SCORE : 0;
        }
      }
    }
    return score;
  }

  private int computeDatesScore(XliffTmSegment tmSegment, List<TuDateCompareConfiguration> datesConfiguration) {
    int score = 0;
    // Each rule tests either the creation date or the modification date, never both. A segment can
    // earn one point per rule, so three matching rules give 3.
    for (TuDateCompareConfiguration conf : datesConfiguration) {
      if (conf.isCreationDate()) {
        if (isDateInRange(tmSegment.getCreationDate(), conf)) {
          score++;
        }
      } else {
        if (isDateInRange(tmSegment.getModificationDate(), conf)) {
          score++;
        }
      }
    }
    return score;
  }

  private int computeUserScore(XliffTmSegment tmSegment, List<TuUserCompareConfiguration> usersConfiguration) {
    int score = 0;
    for (TuUserCompareConfiguration conf : usersConfiguration) {
      // Each rule checks the creation user or the modification user against its name list. A null
      // or empty user name never scores.
      if (conf.isCreationUser()) {
        String userName = tmSegment.getCreationUser();
        if (StringUtils.isNotEmpty(userName) &&
            conf.getUserNames().contains(userName)) {
          score++;
        }
      } else {
        String userName = tmSegment.getModificationUser();
        if (StringUtils.isNotEmpty(userName) &&
            conf.getUserNames().contains(userName)) {
          score++;
        }
      }
    }
    return score;
  }

  /**
   * Dates are compared as epoch milliseconds from Date.getTime, and both the start bound and the
   * end bound must hold. Example: with start 100 and end 200 both exclusive, a time of 100 fails
   * and 150 passes. Making the start inclusive lets 100 pass. A null date always fails.
   */
  private boolean isDateInRange(Date date, TuDateCompareConfiguration conf) {
    if (date != null) {
      boolean startLimit = false;
      boolean endLimit = false;
      if (!conf.isIncludeStartDate() && conf.getStartDate() < date.getTime()) {
        startLimit = true;
      }
      // This inclusive check runs only when the exclusive check did not apply. The two start flags
      // are mutually exclusive, so exactly one comparison decides the start bound.
      if (startLimit == false && conf.isIncludeStartDate() &&
          conf.getStartDate() <= date.getTime()) {
        startLimit = true;
      }
      if (!conf.isIncludeEndDate() && conf.getEndDate() > date.getTime()) {
        endLimit = true;
      }
      if (endLimit == false && conf.isIncludeEndDate() && conf.getEndDate() >= date.getTime()) {
        endLimit = true;
      }
      return startLimit && endLimit;
    }
    return false;
  }
}
