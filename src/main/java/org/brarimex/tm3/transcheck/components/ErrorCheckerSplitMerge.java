/*
 * Flags a segment whose source content holds a merged-paragraph placeable, acting as a transcheck
 * component. checkSegment first asks the base checker whether the segment may be checked, passing
 * two skip flags read from the configuration, then runs the split test and the merge test and adds
 * at most one error. getPossibleConfigurations advertises the two boolean options under the key
 * constants, both defaulting to false.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.placeables.MergedParagraphPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

public class ErrorCheckerSplitMerge extends BaseErrorChecker implements TransCheckComponent {

  /**
   * The check type attached to each reported error; its type() string is also returned as the
   * component name.
   */
  public static final ValidationCheckType s_check = ValidationCheckType.CHECKEMPTYTARGET;

  public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.emptytarget.skip.uneditedexactmatches";
  public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.emptytarget.skip.uneditedcontextmatches";

  @Override
  public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment, TransCheckConfig config) {
    ArrayList<SegmentError> result = new ArrayList<SegmentError>();

    // These flags come from the config object's getters, not from the key constants above;
    // canCheckSegment uses them to decide whether unedited exact or context matches are skipped.
    boolean skipUneditedExacts = config.isEmptytargetCheckExludeExactMatches();
    boolean skipUneditedContexts = config.isEmptytargetCheckExludeContextMatches();

    // If the base checker rejects the segment, the empty list is returned and no content is
    // inspected.
    if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts)) {
      return result;
    }

    // Because of the if/else chain, one segment yields at most one error even if both tests were
    // true.
    if (isSplit(segment)) {
      addError(result, s_check, severity, Messages.getString("TransCheckValidator.4"),
        Messages.getString("TransCheckExplanation.50"));
    } else if (isMerged(segment)) {
      addError(result, s_check, severity, Messages.getString("TransCheckValidator.4"),
        Messages.getString("TransCheckExplanation.50"));
    }

    return result;
  }

  @Override
  public String getDescription() {
    return Messages.getString("TransCheckComponentDescription.7");
  }

  @Override
  public String getDisplayName() {
    return Messages.getString("TransCheckComponent.7");
  }

  @Override
  public String getName() {
    return s_check.type();
  }

  @Override
  public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
    // A LinkedHashMap keeps the options in insertion order, so the exact-match option comes before
    // the context-match option.
    LinkedHashMap<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();

    result.put(CONFIG_SKIP_UNEDITED_EXACTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
      Messages.getString("TransCheckCommonOption.1"), false));
    result.put(CONFIG_SKIP_UNEDITED_CONTEXTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
      Messages.getString("TransCheckCommonOption.2"), false));

    return result;
  }

  private boolean isMerged(XliffSegment segment) {
    // Only the source side is scanned and the target is not examined. The first
    // MergedParagraphPlaceable found returns true, and an empty list gives false.
    List<TextHolder> textHolders = XliffUtils.getContentAsList(segment.getSource());

    for (TextHolder textHolder : textHolders) {
      if (textHolder instanceof MergedParagraphPlaceable) {
        return true;
      }
    }
    return false;
  }

  private boolean isSplit(XliffSegment segment) {
    // split detection is not supported, so no segment counts as split
    return false;
  }

}
