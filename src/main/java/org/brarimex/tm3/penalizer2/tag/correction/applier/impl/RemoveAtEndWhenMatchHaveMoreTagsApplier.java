/*
 * Drops the last tag of both match tag lists, after passing its content to the inherited replace
 * for each text, then delegates to the same-number-of-tags applier and adopts its results.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class RemoveAtEndWhenMatchHaveMoreTagsApplier extends AbstractCorrectionRuleApplier {

  @Override
  public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
      List<Tag> matchTargetTags) {

    initSameApplier();

    matchSource = replace(matchSource, matchSourceTags.get(matchSourceTags.size() - 1).getContent());
    matchTarget = replace(matchTarget, matchTargetTags.get(matchTargetTags.size() - 1).getContent());

    // Both lists must be non-empty and modifiable; unlike the begin variant, the remaining tags
    // stay in the caller's lists afterward.
    matchSourceTags.remove(matchSourceTags.size() - 1);
    matchTargetTags.remove(matchTargetTags.size() - 1);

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
}
