/*
 * Chooses a CorrectionRule by comparing the query's tags with those of the matched source and
 * target: how many tags each has, whether each is paired, and its position (0, 1 or -1). A chain
 * of query-shape checks runs first. Fallback stages then run in a fixed order, each only while the
 * result is still NOT_FOUND: same count, different count, one standalone tag at -1, and all tags
 * standalone at 0 or 1. The class keeps no state, and every helper only counts or inspects the
 * lists it is given.
 */
package org.brarimex.tm3.penalizer2.tag.correction.finder.impl;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.penalizer2.parser.model.Tag;
import org.brarimex.tm3.penalizer2.tag.correction.finder.CorrectionRule;
import org.brarimex.tm3.penalizer2.tag.correction.finder.ICorrectionRuleFinder;

public class CorrectionRuleFinderImpl implements ICorrectionRuleFinder {

    @Override
    public CorrectionRule findCorrectionRule(
        List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags,
        boolean correctWhenSameNumberOfTags, boolean correctWhenDifferentNumberOfTags
    ) {

        // These counts are used only in the last stage, to test whether every source and target
        // tag is unpaired.
        int standAloneSourceTags = findNumberOfStandAloneTags(matchSourceTags);
        int standAloneTargetTags = findNumberOfStandAloneTags(matchTargetTags);
        // NOT_FOUND (value -1) means no rule has been chosen yet; each later stage checks for a
        // negative value before it runs.
        CorrectionRule result = CorrectionRule.NOT_FOUND;

        // Remove rule, query has no tags
        if (queryTags.size() == 0 && (matchSourceTags.size() > 0 || matchTargetTags.size() > 0)) {
            return CorrectionRule.REMOVE_ALL;

            //One standalone tag in query case
        } else if (queryTags.size() == 1 && !queryTags.get(0).isPaired()) {
            result = checkStandaloneQueryTag(standAloneSourceTags, standAloneTargetTags,
                queryTags, matchSourceTags, matchTargetTags);

            //Two standalone tag in query case
        } else if (queryTags.size() == 2 && !queryTags.get(0).isPaired() && !queryTags.get(1).isPaired()) {
            result = checksTwoStandaloneQueryTags(queryTags);

            //Two tags in query, first paired, begin at 0 and end at 1
        } else if (queryTags.size() == 2 && queryTags.get(0).isPaired() && queryTags.get(0).getPosition() == 0
            && queryTags.get(1).getPosition() == 1) {
            result = CorrectionRule.REPLACE_SURROUNDING;
        } else if (queryTags.size() > 0) {
            boolean canCopy = true;
            for (Tag t : queryTags) {
                if (t.getPosition() < 0) {
                    canCopy = false;
                    break;
                }
            }
            canCopy &= canCopyTargetTags(queryTags, matchTargetTags);
            if (canCopy) {
                result = CorrectionRule.COPY_ALL_SURROUNDING;
            }
        }

        // This stage returns directly, so even a NOT_FOUND from checkSameNumberOfTags skips every
        // later stage.
        if (result.getValue() < 0 && correctWhenSameNumberOfTags && queryTags.size() ==
            matchSourceTags.size() && matchSourceTags.size() == matchTargetTags.size()) {
            return checkSameNumberOfTags(queryTags, matchSourceTags, matchTargetTags);
        }
        // queryTags.get(0) runs only with a non-empty query here. An empty query either returned
        // REMOVE_ALL or has the same size as the source, so the size test fails first. The callee
        // relies on these checks: the query starts at 0, ends at 1, and source and target have
        // equal sizes.
        if (result.getValue() < 0 && correctWhenDifferentNumberOfTags && queryTags.size() != matchSourceTags.size() && matchSourceTags.size() == matchTargetTags.size() &&
            queryTags.get(0).getPosition() == 0 && queryTags.get(queryTags.size() - 1).getPosition() == 1) {
            result = checkWhenDifferentNumberOfTags(queryTags, matchSourceTags, matchTargetTags);
        }
        // Picks REPLACE_STANDALONE_IN_TEXT_ADD_SURROUNDING when query, source and target each hold
        // exactly one unpaired tag at -1.
        if (result.getValue() < 0) {
            result = checkMoreTags(queryTags, matchSourceTags, matchTargetTags);
        }
        // Last resort: applies only when every source and target tag is unpaired.
        if (result.getValue() < 0 && standAloneSourceTags == matchSourceTags.size() &&
            standAloneTargetTags == matchTargetTags.size()) {
            //query, source and target tags are all standalone surrounding tags
            boolean areAllQueryStandaloneSurrounding = areAllStandAloneSurrounding(queryTags);
            boolean areAllMatchSourceStandaloneSurrounding = areAllStandAloneSurrounding(matchSourceTags);
            boolean areAllMatchTargetStandaloneSurrounding = areAllStandAloneSurrounding(matchTargetTags);
            if (areAllMatchTargetStandaloneSurrounding && areAllMatchSourceStandaloneSurrounding && areAllQueryStandaloneSurrounding) {
                return CorrectionRule.COPY_ALL_SURROUNDING;
            }
        }
        return result;
    }

    /**
     * True for an empty list, since noneMatch and allMatch both hold when there is nothing to
     * check.
     */
    private boolean areAllStandAloneSurrounding(List<Tag> tags) {
        return areAllStandalone(tags) &&
            tags.stream().allMatch(t -> t.getPosition() == 0 || t.getPosition() == 1);
    }

    private boolean areAllStandalone(List<Tag> tags) {
        return tags.stream().noneMatch(Tag::isPaired);
    }

    /**
     * Equal counts allow copying whatever the positions. Otherwise no target tag may have position
     * exactly -1; other negative values pass.
     */
    private boolean canCopyTargetTags(List<Tag> queryTags, List<Tag> matchTargetTags) {
        if (queryTags.size() == matchTargetTags.size()) {
            return true;
        }
        for (Tag tag : matchTargetTags) {
            if (tag.getPosition() == -1) {
                return false;
            }
        }
        return true;
    }

    private CorrectionRule checkMoreTags(List<Tag> queryTags, List<Tag> matchSourceTags,
                                         List<Tag> matchTargetTags) {

        int queryStandAlone = getNumberOfStandaloneTagInText(queryTags);
        int matchSource = getNumberOfStandaloneTagInText(matchSourceTags);
        int matchTarget = getNumberOfStandaloneTagInText(matchTargetTags);
        // getNumberOfStandaloneTagInText returns -1 when a paired tag sits at -1, so such a list
        // can never make any of these counts equal 1.
        if (queryStandAlone == 1 && queryStandAlone == matchSource &&
            matchSource == matchTarget) {
            return CorrectionRule.REPLACE_STANDALONE_IN_TEXT_ADD_SURROUNDING;
        }

        return CorrectionRule.NOT_FOUND;
    }

    /**
     * True when no tag has a non-empty rid; StringUtils.isNotEmpty treats null and "" alike. An
     * empty list gives true.
     */
    private boolean checkPhX(List<Tag> tags) {
        for (Tag t : tags) {
            if (StringUtils.isNotEmpty(t.getRid())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two unpaired tags match without looking at rid. Two paired tags match when their rids are
     * equal ignoring case. A mixed pair never matches.
     */
    private boolean checkRidOfSurroundingTags(Tag beginTag, Tag endTag) {
        if (!beginTag.isPaired() && !endTag.isPaired()) {
            return true;
        } else if (beginTag.isPaired() && endTag.isPaired()) {

            return beginTag.getRid().equalsIgnoreCase(endTag.getRid());
        }
        return false;
    }

    private CorrectionRule checkSameNumberOfTags(List<Tag> queryTags, List<Tag> matchSourceTags,
                                                 List<Tag> matchTargetTags) {
        // Fewer than 10 query tags are accepted at once; only 10 or more reach the begin and end
        // comparison below.
        if (queryTags.size() < 10) {
            return CorrectionRule.SN_REPLACE_IN_TEXT;
        }
        int qBt = numberOfTagsAtBegin(queryTags);
        int sBt = numberOfTagsAtBegin(matchSourceTags);
        int qEt = numberOfTagsAtEnd(queryTags);
        int sEt = numberOfTagsAtEnd(matchSourceTags);
        // Accepted when no list has tags at 0 or 1 and no list has any tag with a rid.
        if ((qBt == 0 && sBt == 0 && qEt == 0 && sEt == 0) && (checkPhX(queryTags) && checkPhX(matchSourceTags) &&
            checkPhX(matchTargetTags))) {
            return CorrectionRule.SN_REPLACE_IN_TEXT;
        }
        // Example: 12 tags, with query and source each having 2 tags at 0 and 1 at 1, give
        // SN_REPLACE_IN_TEXT. If the query has 1 tag at 0 and the source has 2, the result is
        // NOT_FOUND.
        if (qBt == sBt && qEt == sEt && (qBt > 0 || qEt > 0)) {
            return CorrectionRule.SN_REPLACE_IN_TEXT;
        }
        return CorrectionRule.NOT_FOUND;
    }

    private CorrectionRule checkStandaloneQueryTag(int standAloneSourceTags,
                                                   int standAloneTargetTags,
                                                   List<Tag> queryTags,
                                                   List<Tag> matchSource,
                                                   List<Tag> matchTarget) {
        // A query tag at -1 is replaced only when source and target each hold exactly one unpaired
        // tag at -1. Otherwise the position tests below don't match -1, so the result is
        // NOT_FOUND.
        if (queryTags.get(0).getPosition() == -1) {
            int countS = 0;
            for (Tag t : matchSource) {
                if (!t.isPaired() && t.getPosition() == -1) {
                    countS++;
                }
            }
            int countT = 0;
            for (Tag t : matchTarget) {
                if (!t.isPaired() && t.getPosition() == -1) {
                    countT++;
                }
            }
            if (countS == 1 && countT == 1) {
                return CorrectionRule.REPLACE_STANDALONE_IN_TEXT;
            }
        }
        if (queryTags.get(0).getPosition() == 0) {
            return CorrectionRule.ADD_STANDALONE_AT_BEGIN;
        } else if (queryTags.get(0).getPosition() == 1) {
            return CorrectionRule.ADD_STANDALONE_AT_END;
        }
        return CorrectionRule.NOT_FOUND;
    }

    private CorrectionRule checkWhenDifferentNumberOfTags(List<Tag> queryTags,
                                                          List<Tag> matchSourceTags,
                                                          List<Tag> matchTargetTags) {

        Tag beginQueryTag = queryTags.get(0);
        Tag endQueryTag = queryTags.get(queryTags.size() - 1);

        // The query has two more tags than the source. The surrounding pair is added unless the
        // source already starts at 0, ends at 1, and has both end tags equal to the query's (by
        // Tag.equals). If the checks fail, control reaches the test near the end of the method.
        if (queryTags.size() - matchSourceTags.size() == 2) {
            if (checkRidOfSurroundingTags(beginQueryTag, endQueryTag)) {
                if (matchSourceTags.get(0).getPosition() != 0 ||
                    matchSourceTags.get(matchSourceTags.size() - 1).getPosition() != 1) {
                    return CorrectionRule.DN_ADD_SURROUNDING;
                } else if (!((beginQueryTag.equals(matchSourceTags.get(0))) &&
                    (endQueryTag.equals(matchSourceTags.get(matchSourceTags.size() - 1))))) {
                    return CorrectionRule.DN_ADD_SURROUNDING;
                }
            }
        } else if (matchSourceTags.size() > 0 && queryTags.size() - matchSourceTags.size() == 1) {

            // Reading matchTargetTags at 0 and at its last index depends on the caller's check
            // that target and source have the same size.
            Tag beginSourceTag = matchSourceTags.get(0);
            Tag endSourceTag = matchSourceTags.get(matchSourceTags.size() - 1);
            Tag beginTargetTag = matchTargetTags.get(0);
            Tag endTargetTag = matchTargetTags.get(matchTargetTags.size() - 1);


            // Both query ends are paired, so the rule depends on which end of the match holds an
            // unpaired tag that the paired one replaces. If the source and target begin away from
            // 0 but end with an unpaired tag at 1, the begin tag is added and the end tag
            // replaced.
            if (beginQueryTag.isPaired() && endQueryTag.isPaired()) {
                if (!checkRidOfSurroundingTags(beginQueryTag, endQueryTag)) {
                    return CorrectionRule.NOT_FOUND;
                }
                if (beginSourceTag.getPosition() != 0 &&
                    beginTargetTag.getPosition() != 0 &&
                    !endSourceTag.isPaired() &&
                    !endTargetTag.isPaired() &&
                    endSourceTag.getPosition() == 1 &&
                    endTargetTag.getPosition() == 1
                    ) {
                    return CorrectionRule.DN_ADD_AT_BEGIN_REPLACE_AT_END;
                } else if (endSourceTag.getPosition() != 0 && endTargetTag.getPosition() != 0
                    && !beginSourceTag.isPaired() && !beginTargetTag.isPaired() &&
                    beginSourceTag.getPosition() == 0 && beginTargetTag.getPosition() == 0) {
                    return CorrectionRule.DN_ADD_AT_END_REPLACE_AT_BEGIN;
                } else if (beginSourceTag.getPosition() == 0 && beginTargetTag.getPosition() == 0 &&
                    endSourceTag.getPosition() == 1 && endTargetTag.getPosition() == 1) {

                    // Both match sides start at 0 and end at 1. The unpaired side is replaced, and
                    // the begin side is checked first.
                    if (!beginSourceTag.isPaired() && !beginTargetTag.isPaired()) {
                        return CorrectionRule.DN_ADD_AT_END_REPLACE_AT_BEGIN;
                    } else if (!endSourceTag.isPaired() && !endTargetTag.isPaired()) {
                        return CorrectionRule.DN_ADD_AT_BEGIN_REPLACE_AT_END;
                    }
                }
            } else if (!beginQueryTag.isPaired() && endQueryTag.isPaired()) {
                return CorrectionRule.DN_ADD_STANDALONE_AT_BEGIN;
            } else if (beginQueryTag.isPaired() && !endQueryTag.isPaired()) {
                return CorrectionRule.DN_ADD_STANDALONE_AT_END;
            } else {
                // Both query ends are unpaired, so the leading tags at 0 are compared. Example:
                // query positions 0,0,1 give 2 and source 0,1 gives 1, so the result is
                // DN_ADD_STANDALONE_AT_BEGIN. Equal counts return NOT_FOUND without reaching the
                // test below.
                int qAtB = numberOfTagsAtBegin(queryTags);
                int mAtB = numberOfTagsAtBegin(matchSourceTags);
                if (qAtB > mAtB) {
                    return CorrectionRule.DN_ADD_STANDALONE_AT_BEGIN;
                } else if (mAtB > qAtB) {
                    return CorrectionRule.DN_ADD_STANDALONE_AT_END;
                }
                return CorrectionRule.NOT_FOUND;
            }
        }

        // Reached when the size difference is neither +1 nor +2, or when the +2 case or the paired
        // +1 case found nothing. The match-has-more check also needs the source to start at 0 and
        // end at 1.
        if (matchSourceTags.size() > 0 && matchTargetTags.size() > 0 && matchSourceTags.get(0).getPosition() == 0
            && matchSourceTags.get(matchSourceTags.size() - 1).getPosition() == 1) {
            return checkWhenDifferentNumberOfTagsAndMatchHaveMoreTags(queryTags, matchSourceTags, matchTargetTags);
        }
        return CorrectionRule.NOT_FOUND;
    }

    private CorrectionRule checkWhenDifferentNumberOfTagsAndMatchHaveMoreTags(List<Tag> queryTags,
                                                                              List<Tag> matchSourceTags,
                                                                              List<Tag> matchTargetTags) {
        // A match with two more tags is removed only if both source and target have end tags that
        // agree by checkRidOfSurroundingTags.
        if (queryTags.size() - matchSourceTags.size() == -2) {
            if (checkRidOfSurroundingTags(matchSourceTags.get(0), matchSourceTags
                .get(matchSourceTags.size() - 1)) &&
                checkRidOfSurroundingTags(matchTargetTags.get(0), matchTargetTags
                    .get(matchSourceTags.size() - 1))) {
                return CorrectionRule.DN_REMOVE_TAGS;
            }
        } else if (queryTags.size() - matchSourceTags.size() == -1) {
            // The only caller passes a query that starts at 0 and ends at 1, so the choice turns
            // on whether the source's first tag is unpaired, and then its last.
            if (queryTags.get(0).getPosition() != 0 ||
                !matchSourceTags.get(0).isPaired()) {
                return CorrectionRule.DN_REMOVE_AT_BEGIN;
            } else if (queryTags.get(queryTags.size() - 1).getPosition() != 1 ||
                !matchSourceTags.get(matchSourceTags.size() - 1).isPaired()) {
                return CorrectionRule.DN_REMOVE_AT_END;
            }
        }

        return CorrectionRule.NOT_FOUND;
    }

    private CorrectionRule checksTwoStandaloneQueryTags(List<Tag> queryTags) {
        // The only caller passes two unpaired tags, so only their positions are checked here.
        if (queryTags.get(0).getPosition() == 0 && queryTags.get(1).getPosition() == 1) {
            return CorrectionRule.REPLACE_SURROUNDING;
        }
        return CorrectionRule.NOT_FOUND;
    }

    private int findNumberOfStandAloneTags(List<Tag> tags) {
        int count = 0;
        for (Tag t : tags) {
            if (!t.isPaired()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns -1 as soon as a paired tag at -1 is found, even after counting unpaired ones.
     * Example: an unpaired tag at -1 followed by a paired tag at -1 gives -1, not 1.
     */
    private int getNumberOfStandaloneTagInText(List<Tag> tags) {
        int count = 0;
        for (Tag t : tags) {
            if (t.getPosition() == -1 && !t.isPaired()) {
                count++;
            }
            if (t.getPosition() == -1 && t.isPaired()) {
                return -1;
            }
        }
        return count;
    }

    /**
     * Counts tags at 0 until the first tag at -1; tags at 1 don't stop the count. Example:
     * positions 0,0,-1,0 give 2.
     */
    private int numberOfTagsAtBegin(List<Tag> tags) {
        int count = 0;
        for (Tag t : tags) {
            if (t.getPosition() == 0) {
                count++;
            }
            if (t.getPosition() == -1) {
                break;
            }
        }
        return count;
    }

    /**
     * Counts every tag at 1 anywhere in the list, without stopping at tags at -1.
     */
    private int numberOfTagsAtEnd(List<Tag> tags) {
        int count = 0;
        for (Tag t : tags) {
            if (t.getPosition() == 1) {
                count++;
            }
        }
        return count;
    }
}
