/*
 * Contract for choosing a CorrectionRule from the tags of a query and of a matched source and
 * target segment.
 */
package org.brarimex.tm3.penalizer2.tag.correction.finder;

import java.util.List;

import org.brarimex.tm3.penalizer2.parser.model.Tag;

public interface ICorrectionRuleFinder {

    CorrectionRule findCorrectionRule(List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags,
                                      boolean correctWhenSameNumberOfTags, boolean correctWhenDifferentNumberOfTags);
}
