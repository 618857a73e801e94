/*
 * Maps integer correction-rule codes to applier instances, all created once in the constructor. A
 * lookup by code returns that shared instance, so an applier's stored results carry over between
 * calls made through the same mapper. Codes 6, 7 and 10 have no entry, and neither does any code
 * outside 1 to 20. Rule 9 is also reachable through a dedicated getter that always returns the
 * remove-tags applier.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier;

import java.util.HashMap;
import java.util.Map;

import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.AddAtBeginReplaceAtEndWhenMatchHaveMoreTagsApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.AddMoreSurroundingTagsApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.AddStandaloneTagAtBeginApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.AddStandaloneTagAtEndApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.AddStandaloneTagWhenMoreTagsApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.AddSurroundingPairedTag;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.AddTagsAtBeginAndEndWhenMatchHaveMoreTagsApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.RemoveAtBeginWhenMatchHaveMoreTagsApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.RemoveAtEndWhenMatchHaveMoreTagsApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.RemoveSurroundingTagsWhenMatchHaveMoreTagsApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.RemoveTagsFromMatchApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.RemoveTagsFromSourceAndTarget;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.ReplaceAtBeginAddAtEndWhenMatchHaveMoreTagsApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.ReplaceInTextAddSurroundingApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.ReplaceStandAloneTagOtherRemoveApplier;
import org.brarimex.tm3.penalizer2.tag.correction.applier.impl.SameNumberOfTagsApplier;

public class CorrectionRuleMapper {

  /**
   * One applier instance per rule code, keyed by the same integers callers pass to getApplier.
   */
  private Map<Integer, ICorrectionRuleApplier> _correctionRules;

  public CorrectionRuleMapper() {
    _correctionRules = new HashMap<>();

    _correctionRules.put(1, new RemoveTagsFromMatchApplier());
    _correctionRules.put(2, new ReplaceStandAloneTagOtherRemoveApplier());
    _correctionRules.put(3, new AddStandaloneTagAtBeginApplier());
    _correctionRules.put(4, new AddStandaloneTagAtEndApplier());
    _correctionRules.put(5, new ReplaceInTextAddSurroundingApplier());
    _correctionRules.put(8, new AddSurroundingPairedTag());
    _correctionRules.put(9, new RemoveTagsFromSourceAndTarget());
    _correctionRules.put(11, new SameNumberOfTagsApplier());
    _correctionRules.put(12, new AddMoreSurroundingTagsApplier());
    _correctionRules.put(13, new AddTagsAtBeginAndEndWhenMatchHaveMoreTagsApplier());
    _correctionRules.put(14, new AddAtBeginReplaceAtEndWhenMatchHaveMoreTagsApplier());
    _correctionRules.put(15, new ReplaceAtBeginAddAtEndWhenMatchHaveMoreTagsApplier());
    _correctionRules.put(16, new RemoveSurroundingTagsWhenMatchHaveMoreTagsApplier());
    _correctionRules.put(17, new RemoveAtBeginWhenMatchHaveMoreTagsApplier());
    _correctionRules.put(18, new RemoveAtEndWhenMatchHaveMoreTagsApplier());
    // Rules 19 and 20 share one class and differ only in the boolean given to its constructor.
    _correctionRules.put(19, new AddStandaloneTagWhenMoreTagsApplier(true));
    _correctionRules.put(20, new AddStandaloneTagWhenMoreTagsApplier(false));
  }

  public ICorrectionRuleApplier getApplier(int correctionRule) {
    // Returns null for a code with no entry, so callers must pass only mapped codes before calling
    // apply on the result.
    return getCorrectionRules().get(correctionRule);
  }

  public ICorrectionRuleApplier getRemoveTagsApplier() {
    // Hard-wired to key 9, so changing that rule's number in the constructor means changing this
    // lookup too.
    return getCorrectionRules().get(9);
  }

  private Map<Integer, ICorrectionRuleApplier> getCorrectionRules() {
    return _correctionRules;
  }
}
