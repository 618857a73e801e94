/*
 * Rewrites the match source and target by prefixing the first query tag's markup and swapping the
 * last match tag's markup for the last query tag's. Ids and rids are renumbered when they collide
 * with tags already present. The source and target tag lists are updated in the same way. The
 * result then goes to a SameNumberOfTagsApplier, whose strings and target tags become this
 * applier's output. The begin and end tags are cached on the first addAndReplace call, which
 * handles the source side, and are reused for the target list.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class AddAtBeginReplaceAtEndWhenMatchHaveMoreTagsApplier extends AbstractCorrectionRuleApplier {

  private Tag _beginTag;
  private Tag _endTag;

  @Override
  public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags) {
    // Reset on each apply, because the setters only fill fields that are still null.
    _beginTag = null;
    _endTag = null;
    initSameApplier();
    Tag beginTag = queryTags.get(0);
    Tag endTag = queryTags.get(queryTags.size() - 1);

    matchSource = addAndReplace(beginTag, endTag, matchSourceTags, matchSource);
    matchTarget = addAndReplace(beginTag, endTag, matchTargetTags, matchTarget);

    // Inserts the new begin tag at index 0, drops the former last tag and appends the new end tag.
    // The lists must be mutable and non-empty.
    matchSourceTags.add(0, getBeginTag());
    matchSourceTags.remove(matchSourceTags.size() - 1);
    matchSourceTags.add(matchSourceTags.size(), getEndTag());

    matchTargetTags.add(0, getBeginTag());
    matchTargetTags.remove(matchTargetTags.size() - 1);
    matchTargetTags.add(matchTargetTags.size(), getEndTag());

    getSameNumberOfTagsApplier().apply(matchSource, matchTarget, queryTags,
        matchSourceTags, matchTargetTags, _targetLanguage);
    setCorrectedSource(getSameNumberOfTagsApplier().getCorrectedSource());
    setCorrectedTarget(getSameNumberOfTagsApplier().getCorrectedTarget());
  }

  @Override
  public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags, Locale locale) {
    setTargetLanguage(locale);
    apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags);
  }

  public Tag getBeginTag() {
    return _beginTag;
  }

  @Override
  public List<Tag> getNewTargetTags() {
    return getSameNumberOfTagsApplier().getNewTargetTags();
  }

  private String addAndReplace(Tag beginTag, Tag endTag, List<Tag> tags, String content) {
    boolean shouldChangeRid = false;
    int maxRid = 0;
    // Rid collisions are checked only for a paired begin tag. Otherwise maxRid stays 0 and becomes
    // 1 below.
    if (beginTag.isPaired()) {
      shouldChangeRid = shouldChangeRId(tags, beginTag);
      maxRid = findMaxRId(tags);
    }

    int maxId = 0;
    boolean shouldChangeId = shouldChangeId(tags, beginTag)
        || shouldChangeId(tags, endTag);
    // findMaxId runs only on a collision and needs a non-empty tag list.
    if (shouldChangeId || shouldChangeRid) {
      maxId = findMaxId(tags);
    }
    // The begin tag gets max+1, the end tag max+2, and both share rid max+1. For example, ids 1,
    // 2, 3 and max rid 1 give begin id 4 and end id 5, both with rid 2.
    maxId++;
    maxRid++;

    String beginContent = (!shouldChangeId && !shouldChangeRid)
        ? beginTag.getReplacementContent()
        : replaceContent(beginTag, maxId, maxRid);
    maxId++;
    String endContent = (!shouldChangeId && !shouldChangeRid)
        ? endTag.getReplacementContent()
        : replaceContent(endTag, maxId, maxRid);

    // With no collision, a null content makes cloneTag return the query tags themselves.
    if (!shouldChangeId && !shouldChangeRid) {
      setBeginTag(beginTag, null);
      setEndTag(endTag, null);
    } else {
      setBeginTag(beginTag, beginContent);
      setEndTag(endTag, endContent);
    }
    // Only the last occurrence of the final match tag's markup is swapped for the end content.
    return beginContent + replace(content,
        tags.get(tags.size() - 1).getReplacementContent(), endContent);
  }

  private Tag getEndTag() {
    return _endTag;
  }

  private void setBeginTag(Tag beginTag, String content) {
    // The first call wins, so the source-side clones are also placed into the target list even if
    // the target's numbering differs.
    if (_beginTag == null) {
      _beginTag = cloneTag(beginTag, content);
    }
  }

  private void setEndTag(Tag endTag, String content) {
    if (_endTag == null) {
      _endTag = cloneTag(endTag, content);
    }
  }

}
