/*
 * Takes the first and last tags off both match texts and tag lists, then delegates the rest to the
 * same-number-of-tags applier and adopts its corrected source and target.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class RemoveSurroundingTagsWhenMatchHaveMoreTagsApplier extends AbstractCorrectionRuleApplier {

  @Override
  public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
      List<Tag> matchTargetTags) {

    initSameApplier();

    // The first tag's replacement content goes through the inherited replace; String.replace then
    // deletes every occurrence of the last tag's replacement content.
    matchSource = replace(matchSource, matchSourceTags.get(0).getReplacementContent())
        .replace(matchSourceTags.get(matchSourceTags.size() - 1).getReplacementContent(), "");

    matchTarget = replace(matchTarget, matchTargetTags.get(0).getReplacementContent())
        .replace(matchTargetTags.get(matchTargetTags.size() - 1).getReplacementContent(), "");

    // After remove(0), size() - 1 still names the original last tag. Each list needs at least two
    // tags, or the second remove gets index -1 and throws.
    matchSourceTags.remove(0);

    matchSourceTags.remove(matchSourceTags.size() - 1);

    matchTargetTags.remove(0);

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
