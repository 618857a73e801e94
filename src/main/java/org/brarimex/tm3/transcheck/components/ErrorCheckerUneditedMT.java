/*
 * Reports machine-translation segments left unedited since leveraging, but only in target states
 * that TransCheckConfig switches on. checkSegment asks checkUneditedMT, which returns false at
 * once when there is no target or when the configuration hides machine-translation scores.
 * Otherwise it requires the MT_SUGGESTION qualifier, a null or LEVERAGED edit status and an
 * included state. On a hit, one error is added whose message is formatted with the target's
 * integer score, and whose score field gets the same value.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

public class ErrorCheckerUneditedMT extends BaseErrorChecker implements TransCheckComponent
{

    private static final ValidationCheckType s_check = ValidationCheckType.CHECKUNEDITEDMT;

    /**
     * These are the key strings for the four include-state switches. checkUneditedMT reads the
     * settings through TransCheckConfig getters rather than through these names, and
     * getPossibleConfigurations returns null.
     */
    public static final String CONFIG_INCLUDE_UNEDITED_MT_MATCH_NEEDS_TRANSALTION = "transcheck.uneditedmt.include.needstranslation";
    public static final String CONFIG_INCLUDE_UNEDITED_MT_MATCH_TRANSLATED = "transcheck.uneditedmt.include.translated";
    public static final String CONFIG_INCLUDE_UNEDITED_MT_MATCH_REVIEWED = "transcheck.uneditedmt.include.reviewed";
    public static final String CONFIG_INCLUDE_UNEDITED_MT_MATCH_SIGNED_OFF = "transcheck.uneditedmt.include.signedoff";

    @Override
    public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment, TransCheckConfig config)
    {
        List<SegmentError> result = new ArrayList<SegmentError>();

        boolean error = checkUneditedMT(segment, config);
        if ( error ) {
            XliffTarget target = segment.getTarget();
            // A reported MT target is expected to carry a score, since it is read here without a
            // null check. The same value fills the message placeholder and the error's score
            // field.
            int score = target.getScore().getValue();
            addError(result, s_check, severity, String.format(Messages.getString("TransCheckValidator.34"), score),
                    Messages.getString("TransCheckExplanation.180"));
            // This relies on addError having just appended the new error as the last list entry.
            result.get(result.size() - 1).setScore(score);
        }

        return result;
    }

    /*
     * Reports a machine translation segment whose edit status is unset or
     * leveraged and whose state is configured to be included. Nothing is
     * reported when machine translation scores are hidden.
     * @param segment
     * @param config translation check configuration
     * @return
     */
    public boolean checkUneditedMT(XliffSegment segment, TransCheckConfig config)
    {
        XliffTarget target = segment.getTarget();
        // When MT scores are hidden, the check reports nothing, whatever the segment's qualifier,
        // edit status or state.
        if (target == null || config.isHideMachineTranslationScore()) {
            return false;
        }
        XliffTargetStateQualifierEnum targetMatch = target.getStateQualifier();
        XliffSegmentEditStatus status = segment.getEditStatus();
        XliffTargetStateEnum state = target.getState();
        // Unlike the fuzzy check, there is no score-threshold fallback, so all three conditions
        // must hold. For example, an unedited MT_SUGGESTION target in state TRANSLATED is reported
        // only if the translated-state switch is on, and one with a null state never is.
        if (XliffTargetStateQualifierEnum.MT_SUGGESTION == targetMatch && 
                (status == null || XliffSegmentEditStatus.LEVERAGED == status) &&
                segmentStateIncluded(state, config)
                ) {
            return true;
        }
        return false;
    }

    /**
     * Check if the segement is in a state that is configured to be included in this check
     * @param state XliffTargetStateEnum segment state
     * @param config TransCheckConfig translation check configuration
     * @return boolean true if segment state configured to be included in this check
     */
    private boolean segmentStateIncluded(XliffTargetStateEnum state, TransCheckConfig config) {
        boolean report = false;
        // A null state is never included, so such a segment is not reported.
        if (state == null) return report;
        switch (state) {
        case NEEDS_TRANSLATION:     return config.isUneditedMTCheckIncludeNeedsTranslationState();
        case TRANSLATED:            return config.isUneditedMTCheckIncludeTranslatedState();
        case TSRREVIEWED:           return config.isUneditedMTCheckIncludeReviewedState();
        case SIGNED_OFF:            return config.isUneditedMTCheckIncludeSignedOffState();
        // States other than the four listed are always excluded.
        default:                    return report = false;
        }
    }

    @Override
    public String getDescription()
    {
        return Messages.getString("TransCheckComponentDescription.21");
    }

    @Override
    public String getDisplayName()
    {
        return Messages.getString("TransCheckComponent.21");
    }

    @Override
    public String getName()
    {
        return s_check.type();
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations()
    {
        // No options are offered, and callers get null rather than an empty map.
        return null;
    }

}
