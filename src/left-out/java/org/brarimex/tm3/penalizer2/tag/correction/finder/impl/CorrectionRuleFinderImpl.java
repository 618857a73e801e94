/*
 * Picks a tag correction rule by comparing the tags of a query segment with the tags of a matched
 * source segment and its target. Each tag is judged by whether it is paired and by its position: 0
 * at the begin, 1 at the end, -1 inside the text. findCorrectionRule tries shape checks first,
 * then the equal-count or different-count checks that its two flags enable, and finally the single
 * in-text standalone check. No state is kept between calls, and the lists are only read.
 */
package org.brarimex.tm3.penalizer2.tag.correction.finder.impl;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.penalizer2.parser.model.Tag;
import org.brarimex.tm3.penalizer2.tag.correction.finder.CorrectionRule;
import org.brarimex.tm3.penalizer2.tag.correction.finder.ICorrectionRuleFinder;

public class CorrectionRuleFinderImpl implements ICorrectionRuleFinder {

    /**
     * Tries the checks in a fixed order, and each later stage runs only while the result's value
     * is still negative. Any rule found earlier therefore wins over the count-based checks.
     */
    @Override
    public CorrectionRule findCorrectionRule(List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags,
                            boolean correctWhenSameNumberOfTags, boolean correctWhenDifferentNumberOfTags) {
        int standAloneSourceTags = findNumberOfStandAloneTags(matchSourceTags);
        int standAloneTargetTags = findNumberOfStandAloneTags(matchTargetTags);
        CorrectionRule result = CorrectionRule.NOT_FOUND;
        // An empty query with an empty match does not return here. With
        // correctWhenSameNumberOfTags set, the sizes 0, 0 and 0 are equal, so it ends in
        // checkSameNumberOfTags, which returns SN_REPLACE_IN_TEXT because 0 is less than 7.
        if (queryTags.size() == 0 && (matchSourceTags.size() > 0 || matchTargetTags.size() > 0)) {
            return CorrectionRule.REMOVE_ALL;
        } 
        // The two standalone counts passed in are not read by checkStandaloneQueryTag; only the
        // tag lists decide the rule.
        if (queryTags.size() == 1 && !queryTags.get(0).isPaired()) {
            result = checkStandaloneQueryTag(standAloneSourceTags, standAloneTargetTags, queryTags, matchSourceTags,
                            matchTargetTags);
        } else if (queryTags.size() == 2 && !queryTags.get(0).isPaired() && !queryTags.get(1).isPaired()) {
            result = checksTwoStandaloneQueryTags(queryTags);
        } else if (queryTags.size() == 2 && queryTags.get(0).isPaired() && queryTags.get(0).getPosition() == 0
                        && queryTags.get(1).getPosition() == 1) {
            // Only the first tag's pairing is tested here; the second tag just has to sit at
            // position 1.
            result = CorrectionRule.REPLACE_SURROUNDING;
        } else if (queryTags.size() > 0) {
            // Copying needs every query tag at an edge, so any position below zero vetoes it, and
            // then the target tags must pass canCopyTargetTags too.
            boolean canCopy = true;
            for (Tag t : queryTags) {
                if (t.getPosition() < 0) {
                    canCopy =  false;
                    break;
                }
            }
            canCopy &= canCopyTargetTags(queryTags, matchTargetTags);
            if (canCopy) {
                result = CorrectionRule.COPY_ALL_SURROUNDING;
            }
        }
        // The same-number rule needs all three lists to have equal length, and its result is
        // returned directly, skipping checkMoreTags.
        if (result.getValue() < 0 && correctWhenSameNumberOfTags && queryTags.size() == matchSourceTags.size()
                        && matchSourceTags.size() == matchTargetTags.size()) {
            return checkSameNumberOfTags(queryTags, matchSourceTags, matchTargetTags);
        } else if (result.getValue() < 0 && correctWhenDifferentNumberOfTags && queryTags.size() != matchSourceTags.size()
                        && matchSourceTags.size() == matchTargetTags.size() && queryTags.get(0).getPosition() == 0
                        && queryTags.get(queryTags.size() - 1).getPosition() == 1) {
            // The query is non-empty here. An empty query with a non-empty match returned
            // REMOVE_ALL, and an empty query with an empty match fails the size inequality, so the
            // get(0) calls in the condition stay in range. The callee can rely on the query
            // starting at 0, ending at 1, and on source and target having equal size.
            result = checkWhenDifferentNumberOfTags(queryTags, matchSourceTags, matchTargetTags);
        }
        if (result.getValue() < 0) {
            // Last resort when every earlier stage left a negative value.
            result = checkMoreTags(queryTags, matchSourceTags, matchTargetTags);
        }
        return result;
    }

    
    /**
     * Equal sizes allow the copy outright. Otherwise a single target tag inside the text blocks
     * it, and an empty target list allows it.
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


    /**
     * This method checks queryTags, matchSourceTags and matchTargetTags for rule REPLACE_STANDALONE_IN_TEXT_ADD_SURROUNDING:
     * 1. every list contains exactly one standalone tag positioned in the text.
     * 2. no list contains a paired tag positioned in the text.
     */
    private CorrectionRule checkMoreTags(List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags) {
        // A paired tag inside the text makes the count -1, so that list can never equal 1 and the
        // rule is rejected.
        int queryStandAlone = getNumberOfStandaloneTagInText(queryTags);
        int matchSource = getNumberOfStandaloneTagInText(matchSourceTags);
        int matchTarget = getNumberOfStandaloneTagInText(matchTargetTags);
        if ((queryStandAlone == 1) && (queryStandAlone == matchSource) && (matchSource == matchTarget)) {
            return  CorrectionRule.REPLACE_STANDALONE_IN_TEXT_ADD_SURROUNDING;
        }
        return CorrectionRule.NOT_FOUND;
    }


    /**
     * True when no tag has a non-empty rid; null and "" both count as empty, and an empty list
     * passes.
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
     * Two standalone tags always qualify as a surrounding pair. Two paired tags qualify only when
     * their rids match ignoring case, and a mixed pair never does.
     */
    private boolean checkRidOfSurroundingTags(Tag beginTag, Tag endTag) {
        if (!beginTag.isPaired() && !endTag.isPaired()) {
            return true;
        } else {
            if (beginTag.isPaired() && endTag.isPaired()) {
                return beginTag.getRid().equalsIgnoreCase(endTag.getRid());
            } else {
                return false;
            }
        }
    }

    private CorrectionRule checkSameNumberOfTags(List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags) {
        // Fewer than 7 tags are accepted without any structural check; larger lists must satisfy
        // one of the two edge conditions below.
        if (queryTags.size() < 7) {
            return CorrectionRule.SN_REPLACE_IN_TEXT;
        } else {
            int qBt = numberOfTagsAtBegin(queryTags);
            int sBt = numberOfTagsAtBegin(matchSourceTags);
            int qEt = numberOfTagsAtEnd(queryTags);
            int sEt = numberOfTagsAtEnd(matchSourceTags);
            // Example: 8 tags in each list, all inside the text and none with a rid, gives counts
            // 0, 0, 0, 0 and is accepted. The next branch instead accepts a query and source that
            // both have 2 tags at the begin and 1 at the end.
            if (qBt == 0 && sBt == 0 && qEt == 0 && sEt == 0 && checkPhX(queryTags) && checkPhX(matchSourceTags)
                            && checkPhX(matchTargetTags)) {
                return CorrectionRule.SN_REPLACE_IN_TEXT;
            } else if (qBt == sBt && qEt == sEt && (qBt > 0 || qEt > 0)) {
                return CorrectionRule.SN_REPLACE_IN_TEXT;
            } else {
                return CorrectionRule.NOT_FOUND;
            }
        }
    }

    private CorrectionRule checkStandaloneQueryTag(int standAloneSourceTags, int standAloneTargetTags, List<Tag> queryTags,
                    List<Tag> matchSource, List<Tag> matchTarget) {
        // An in-text query tag is replaced only when source and target each hold exactly one
        // standalone in-text tag. Otherwise it falls through, and since -1 is neither 0 nor 1,
        // NOT_FOUND is returned.
        if (queryTags.get(0).getPosition() == -1) {
            int countS = 0, countT = 0;
            for (Tag t : matchSource) {
                if (!t.isPaired() && t.getPosition() == -1) {
                    countS++;
                }
            }
            for (Tag t : matchTarget) {
                if (!t.isPaired() && t.getPosition() == -1) {
                    countT++;
                }
            }
            if (countS == 1 && countT == 1) {
                return CorrectionRule.REPLACE_STANDALONE_IN_TEXT;
            }
        }
        
        // A query tag at an edge is added at that edge, whatever the match contains.
        if (queryTags.get(0).getPosition() == 0) {
            return CorrectionRule.ADD_STANDALONE_AT_BEGIN;
        } else if (queryTags.get(0).getPosition() == 1) {
            return CorrectionRule.ADD_STANDALONE_AT_END;
        }
        return CorrectionRule.NOT_FOUND;
    }

    private CorrectionRule checkWhenDifferentNumberOfTags(List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags) {
        Tag beginQueryTag = queryTags.get(0);
        Tag endQueryTag = queryTags.get(queryTags.size() - 1);
        // The query has two more tags than the source. Surrounding tags are added when they form a
        // valid pair and the source is either not wrapped at both edges or wrapped by tags that
        // differ from the query's.
        if (queryTags.size() - matchSourceTags.size() == 2) {
            if (checkRidOfSurroundingTags(beginQueryTag, endQueryTag)) {
                if (matchSourceTags.get(0).getPosition() != 0 || matchSourceTags.get(matchSourceTags.size() - 1).getPosition() != 1) {
                    return CorrectionRule.DN_ADD_SURROUNDING;
                } else {
                    if (!beginQueryTag.equals(matchSourceTags.get(0))
                                    || !endQueryTag.equals(matchSourceTags.get(matchSourceTags.size() - 1))) {
                        return CorrectionRule.DN_ADD_SURROUNDING;
                    }
                }
            }
        } else if (matchSourceTags.size() > 0 && queryTags.size() - matchSourceTags.size() == 1) {
            // Source and target have equal size, as the caller guarantees, so the target edge
            // lookups cannot go out of range.
            Tag beginSourceTag = matchSourceTags.get(0);
            Tag endSourceTag = matchSourceTags.get(matchSourceTags.size() - 1);
            Tag beginTargetTag = matchTargetTags.get(0);
            Tag endTargetTag = matchTargetTags.get(matchTargetTags.size() - 1);
            /*
             * Case 1 Check if q_t[0].isPaired && q_t.last.isPaired. 
             * case 2 Both standalone tags
             * case 3 if queryBeginTag && queryEndTag 0,1 - situation.
             */
            
            if (beginQueryTag.isPaired() && endQueryTag.isPaired()) {
                // Surrounding paired tags with mismatched rids end the search at once. If no inner
                // case matches, control falls through to the check at the bottom of the method.
                if (checkRidOfSurroundingTags(beginQueryTag, endQueryTag)) {
                    // q == t for both sides and s in the middle
                    if (beginSourceTag.getPosition() != 0 && beginTargetTag.getPosition() != 0 
                            && !endSourceTag.isPaired() && !endTargetTag.isPaired()
                            && endSourceTag.getPosition() == 1 && endTargetTag.getPosition() == 1) { 
                        // Here the source and target already end with a standalone tag at position
                        // 1 but start inside the text, so the begin tag is added and the end tag
                        // replaced.
                        return CorrectionRule.DN_ADD_AT_BEGIN_REPLACE_AT_END;
                    }  else if (endSourceTag.getPosition() != 0 && endTargetTag.getPosition() != 0 
                            && !beginSourceTag.isPaired() && !beginTargetTag.isPaired()
                            && beginSourceTag.getPosition() == 0 && beginTargetTag.getPosition() == 0) {
                        return CorrectionRule.DN_ADD_AT_END_REPLACE_AT_BEGIN;
                    } else if (beginSourceTag.getPosition() == 0 && beginTargetTag.getPosition() == 0
                            && endSourceTag.getPosition() == 1 && endTargetTag.getPosition() == 1) {
                        // When both edges are occupied, a standalone begin tag is checked before a
                        // standalone end tag, so it takes precedence.
                        if (!beginSourceTag.isPaired() && !beginTargetTag.isPaired()) {
                            return CorrectionRule.DN_ADD_AT_END_REPLACE_AT_BEGIN;
                        } else if (!endSourceTag.isPaired() && !endTargetTag.isPaired()) {
                            return CorrectionRule.DN_ADD_AT_BEGIN_REPLACE_AT_END;
                        }
                    }
                } else {
                    return CorrectionRule.NOT_FOUND;
                }
            } else if (!beginQueryTag.isPaired() && endQueryTag.isPaired()) {
                // Mixed query edges put the standalone tag on the side where it must be added.
                return CorrectionRule.DN_ADD_STANDALONE_AT_BEGIN;
            } else if (beginQueryTag.isPaired() && !endQueryTag.isPaired()) {
                return CorrectionRule.DN_ADD_STANDALONE_AT_END;
            } else {
                // With both query edges standalone, the side is chosen by begin counts. Example:
                // the query has 2 tags at position 0 and the source has 1, which gives
                // DN_ADD_STANDALONE_AT_BEGIN.
                int qAtB = numberOfTagsAtBegin(queryTags);
                int mAtB = numberOfTagsAtBegin(matchSourceTags);
                if (qAtB > mAtB) {
                    return CorrectionRule.DN_ADD_STANDALONE_AT_BEGIN;
                } else if (mAtB > qAtB) {
                    return CorrectionRule.DN_ADD_STANDALONE_AT_END;
                } else {
                    return CorrectionRule.NOT_FOUND;
                }
            }
        }
        // Reached when the query has fewer tags or no case above returned. The delegate acts only
        // on differences of -2 and -1, so a positive difference ends as NOT_FOUND.
        if (matchSourceTags.size() > 0 && matchTargetTags.size() > 0 && matchSourceTags.get(0).getPosition() == 0
                        && matchSourceTags.get(matchSourceTags.size() - 1).getPosition() == 1) {
            return checkWhenDifferentNumberOfTagsAndMatchHaveMoreTags(queryTags, matchSourceTags, matchTargetTags);
        }
        return CorrectionRule.NOT_FOUND;
    }

    private CorrectionRule checkWhenDifferentNumberOfTagsAndMatchHaveMoreTags(List<Tag> queryTags, List<Tag> matchSourceTags,
                    List<Tag> matchTargetTags) {
        // Two fewer query tags means both match edges are removed, provided source and target each
        // form a valid surrounding pair. The target's last index is taken from the source size,
        // which holds because both lists have equal size.
        if (queryTags.size() - matchSourceTags.size() == -2) {
            if (checkRidOfSurroundingTags(matchSourceTags.get(0), matchSourceTags.get(matchSourceTags.size() - 1))
                            && checkRidOfSurroundingTags(matchTargetTags.get(0), matchTargetTags.get(matchSourceTags.size() - 1))) {
                return CorrectionRule.DN_REMOVE_TAGS;
            } else {
                return CorrectionRule.NOT_FOUND;
            }
        } else if (queryTags.size() - matchSourceTags.size() == -1) {
            // One fewer query tag: removal at the begin is checked first. It is chosen when the
            // query does not start at position 0 or the source's first tag is standalone.
            if (queryTags.get(0).getPosition() != 0 || !matchSourceTags.get(0).isPaired()) {
                return CorrectionRule.DN_REMOVE_AT_BEGIN;
            }
            // Removal at the end is chosen only when the begin case did not apply; otherwise
            // NOT_FOUND is returned below.
            if (queryTags.get(queryTags.size() - 1).getPosition() != 1
                            || !matchSourceTags.get(matchSourceTags.size() - 1).isPaired()) {
                return CorrectionRule.DN_REMOVE_AT_END;
            }
        }
        return CorrectionRule.NOT_FOUND;
    }

    /**
     * Both standalone tags must sit at the edges in order, first at position 0 and second at
     * position 1.
     */
    private CorrectionRule checksTwoStandaloneQueryTags(List<Tag> queryTags) {
        if (queryTags.get(0).getPosition() == 0 && queryTags.get(1).getPosition() == 1) {
            return CorrectionRule.REPLACE_SURROUNDING;
        }
        return CorrectionRule.NOT_FOUND;
    }

    /**
     * Counts unpaired tags regardless of position.
     */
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
     * Returns -1 at the first paired tag inside the text, even if standalone tags were already
     * counted.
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
     * Counts tags at position 0 only up to the first in-text tag, and tags at position 1 do not
     * stop the scan. Example: positions 0, 0, -1, 0 give 2.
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
     * Counts every tag at position 1 anywhere in the list, without stopping at in-text tags.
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
