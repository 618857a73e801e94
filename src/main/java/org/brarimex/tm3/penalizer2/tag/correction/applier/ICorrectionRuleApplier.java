/*
 * Contract for one tag-correction rule: apply takes the current match strings and the query and
 * match tags, after which the getters return the rewritten strings and the resulting target tags.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public interface ICorrectionRuleApplier {

  void apply(String matchSource, String matchTarget, List<Tag> queryTags,
      List<Tag> matchSourceTags, List<Tag> matchTargetTags);

  /**
   * This overload also carries the target locale.
   */
  void apply(String matchSource, String matchTarget, List<Tag> queryTags,
      List<Tag> matchSourceTags, List<Tag> matchTargetTags, Locale locale);

  String getCorrectedSource();

  String getCorrectedTarget();

  List<Tag> getNewTargetTags();
}
