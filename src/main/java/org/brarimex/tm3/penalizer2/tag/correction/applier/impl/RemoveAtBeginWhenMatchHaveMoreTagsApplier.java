/*
 * Drops the first tag of both match tag lists, after passing its content to the inherited replace
 * for each text, then delegates to the same-number-of-tags applier and adopts its corrected source
 * and target.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class RemoveAtBeginWhenMatchHaveMoreTagsApplier extends AbstractCorrectionRuleApplier {

  @Override
  public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
      List<Tag> matchTargetTags) {

    initSameApplier();

    // Both tag lists must be non-empty and modifiable, since get(0) and remove(0) act on them.
    matchSource = replace(matchSource, matchSourceTags.get(0).getContent());

    matchTarget = replace(matchTarget, matchTargetTags.get(0).getContent());

    matchSourceTags.remove(0);

    matchTargetTags.remove(0);

    getSameNumberOfTagsApplier().apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags,
        _targetLanguage);

    setCorrectedSource(getSameNumberOfTagsApplier().getCorrectedSource());

    setCorrectedTarget(getSameNumberOfTagsApplier().getCorrectedTarget());

    // The caller's lists end up empty once the corrected texts are stored.
    matchSourceTags.clear();

    matchTargetTags.clear();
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
