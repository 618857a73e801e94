/*
 * Wraps the match source and target in the query's first and last tags, then lets the
 * same-number-of-tags applier finish and adopts its corrected texts. replace() builds each wrapped
 * text. Its first call per apply, which is the source pass, fixes the cloned _beginTag and
 * _endTag. Those clones are then put at both ends of the caller's match tag lists before
 * delegating.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class AddTagsAtBeginAndEndWhenMatchHaveMoreTagsApplier extends AbstractCorrectionRuleApplier {
  private Tag _beginTag;
  private Tag _endTag;

  @Override
  public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
      List<Tag> matchTargetTags) {

    // Cleared on every call because setBeginTag and setEndTag fill only a null field; without this
    // a reused instance would keep the previous call's tags.
    _beginTag = null;
    _endTag = null;
    initSameApplier();

    // queryTags must hold at least one tag, or get(0) throws; a single tag serves as both begin
    // and end.
    Tag beginTag = queryTags.get(0);
    Tag endTag = queryTags.get(queryTags.size() - 1);

    matchSource = replace(matchSource, beginTag, endTag, matchSourceTags);
    // This second replace call leaves _beginTag and _endTag as the source pass set them, so both
    // lists get the same clones.
    matchTarget = replace(matchTarget, beginTag, endTag, matchTargetTags);

    matchSourceTags.add(0, getBeginTag());
    matchSourceTags.add(matchSourceTags.size(), getEndTag());

    matchTargetTags.add(0, getBeginTag());
    matchTargetTags.add(matchTargetTags.size(), getEndTag());

    getSameNumberOfTagsApplier().apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags,
        _targetLanguage);

    setCorrectedSource(getSameNumberOfTagsApplier().getCorrectedSource());

    setCorrectedTarget(getSameNumberOfTagsApplier().getCorrectedTarget());
  }

  @Override
  public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
      List<Tag> matchTargetTags, Locale locale) {
    setTargetLanguage(locale);
    apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags);
  }

  @Override
  public List<Tag> getNewTargetTags() {
    return getSameNumberOfTagsApplier().getNewTargetTags();
  }

  private Tag getBeginTag() {
    return _beginTag;
  }

  private Tag getEndTag() {
    return _endTag;
  }

  private String replace(String content, Tag replaceBegin, Tag replaceEnd, List<Tag> matchTags) {
    boolean shouldChangeRid = false;
    int maxRid = 0;

    // The rid checks run only when the begin tag is paired; otherwise shouldChangeRid stays false
    // and maxRid stays 0 before its increment.
    if (replaceBegin.isPaired()) {
      shouldChangeRid = shouldChangeRId(matchTags, replaceBegin) || shouldChangeRId(matchTags, replaceEnd);
      maxRid = findMaxRId(matchTags);
    }

    boolean shouldChangeId = shouldChangeId(matchTags, replaceBegin) || shouldChangeId(matchTags, replaceEnd);
    int maxId = 0;

    if (shouldChangeId || shouldChangeRid) {
      maxId = findMaxId(matchTags);
    }

    // Both maxima advance before use: with max id 3 and max rid 1, the begin content gets id 4,
    // the end content id 5, and both get rid 2.
    maxId++;
    maxRid++;

    String beginContent = (shouldChangeId || shouldChangeRid) ? replaceContent(replaceBegin, maxId, maxRid)
        : replaceBegin.getContent();
    maxId++;
    String endContent = (shouldChangeId || shouldChangeRid) ? replaceContent(replaceEnd, maxId, maxRid)
        : replaceEnd.getContent();

    // When neither check reports true, the clones are made with null content and the original tag
    // contents wrap the text.
    if (!shouldChangeId && !shouldChangeRid) {
      setBeginTag(replaceBegin, null);
      setEndTag(replaceEnd, null);
    } else {
      setBeginTag(replaceBegin, beginContent);
      setEndTag(replaceEnd, endContent);
    }
    return beginContent + content + endContent;
  }

  private void setBeginTag(Tag beginTag, String content) {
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
