/*
 * Strips the match tags' content from source and target with removeAllContent, stores the results
 * as corrected texts and empties both tag lists. queryTags and the locale play no part in the
 * output.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

/**
 * This applier performs the following actions:
 * <ul>
 * <li>remove all tags from the match source and target content.
 * </ul>
 *
 */
public class RemoveTagsFromMatchApplier extends AbstractCorrectionRuleApplier {

  @Override
  public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
      List<Tag> matchTargetTags) {

    matchSource = removeAllContent(matchSource, matchSourceTags);

    matchTarget = removeAllContent(matchTarget, matchTargetTags);

    setCorrectedSource(matchSource);

    setCorrectedTarget(matchTarget);

    // Clears the lists the caller passed in, so no match tags remain afterward.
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
    // List.of() is immutable, so callers cannot add tags to this result.
    return List.of();
  }
}
