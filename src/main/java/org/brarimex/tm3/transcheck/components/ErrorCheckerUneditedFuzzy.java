/*
 * Reports fuzzy-match segments left unedited since leveraging, filtered by per-state switches and
 * an optional score threshold held in TransCheckConfig. checkSegment asks checkUneditedFuzzy,
 * which requires the FUZZY_MATCH qualifier and a null or LEVERAGED edit status. It then reports
 * the segment if segmentStateIncluded accepts the target state, or if the enabled threshold covers
 * the score. On a hit, one error is added whose message is formatted with the target's integer
 * score, and whose score field gets the same value.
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

public class ErrorCheckerUneditedFuzzy extends BaseErrorChecker implements TransCheckComponent
{

    private static final ValidationCheckType s_check = ValidationCheckType.CHECKUNEDITEDFUZZY;

    /**
     * These are the key strings for the include-state switches and the threshold. The check reads
     * the settings through TransCheckConfig getters, not through these names, and
     * getPossibleConfigurations returns null.
     */
    public static final String CONFIG_INCLUDE_UNEDITED_FUZZY_MATCH_NEEDS_TRANSALTION = "transcheck.uneditedfuzzy.include.needstranslation";
    public static final String CONFIG_INCLUDE_UNEDITED_FUZZY_MATCH_TRANSLATED = "transcheck.uneditedfuzzy.include.translated";
    public static final String CONFIG_INCLUDE_UNEDITED_FUZZY_MATCH_REVIEWED = "transcheck.uneditedfuzzy.include.reviewed";
    public static final String CONFIG_INCLUDE_UNEDITED_FUZZY_MATCH_SIGNED_OFF = "transcheck.uneditedfuzzy.include.signedoff";
    public static final String CONFIG_INCLUDE_UNEDITED_FUZZY_MATCH_THRESHOLD = "transcheck.uneditedfuzzy.threshold";
    public static final String CONFIG_INCLUDE_UNEDITED_FUZZY_MATCH_THRESHOLD_ENABLED = "transcheck.uneditedfuzzy.threshold.enabled";

    @Override
    public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment, TransCheckConfig config)
    {
        List<SegmentError> result = new ArrayList<SegmentError>();

        boolean error = checkUneditedFuzzy(segment, config);
        if ( error ) {
            XliffTarget target = segment.getTarget();
            // A reported fuzzy target is expected to carry a score, since it is read here without
            // a null check. The value both fills the message placeholder and becomes the error's
            // score.
            int score = target.getScore().getValue();
            addError(result, s_check, severity, String.format(Messages.getString("TransCheckValidator.23"), score),
                    Messages.getString("TransCheckExplanation.120"));
            // This relies on addError having just appended the new error as the last list entry.
            result.get(result.size() - 1).setScore(score);
        }

        return result;
    }

    /*
     * Reports a fuzzy match segment whose edit status is unset or leveraged,
     * if its state is configured to be included or its score is within the
     * configured threshold.
     * @param segment
     * @param config translation check configuration
     * @return
     */
    public boolean checkUneditedFuzzy(XliffSegment segment, TransCheckConfig config)
    {
        boolean reportSegment = false;
        XliffTarget target = segment.getTarget();
        if (target != null) {
            XliffTargetStateQualifierEnum targetMatch = target.getStateQualifier();
            XliffSegmentEditStatus status = segment.getEditStatus();
            XliffTargetStateEnum state = target.getState();
            // The state test runs first, and short-circuiting means the score is read only when
            // the state is not included and the threshold is enabled. With the threshold enabled
            // at 75, a TRANSLATED target scoring 70 is reported even if TRANSLATED is excluded.
            // One scoring 80 is reported only if TRANSLATED is included, and a score of exactly 75
            // counts as within the threshold because the test is <=.
            if (XliffTargetStateQualifierEnum.FUZZY_MATCH == targetMatch &&
                    (status == null || XliffSegmentEditStatus.LEVERAGED == status)) {
                //Returns true if segment is in a configured state or segment score is in the configured range
                reportSegment = segmentStateIncluded(state, config) ||
                        (
                         config.isUneditedFuzzyCheckEnableThresholdOption() &&
                         segment.getTarget().getScore().getValue() <= config.getUneditedFuzzyCheckIgnoreStatesThresholdBelowPercent()
                        );
            }
        }
        return reportSegment;

    }

    /**
     * Check if the segement is in a state that is configured to be included in this check
     * @param state XliffTargetStateEnum segment state
     * @param config TransCheckConfig translation check configuration
     * @return boolean true if segment state configured to be included in this check
     */
    private boolean segmentStateIncluded(XliffTargetStateEnum state, TransCheckConfig config) {
        boolean report = false;
        // A null state is never included, which leaves the threshold test as the only way to
        // report such a segment.
        if (state == null) return report;
        switch (state) {
        case NEEDS_TRANSLATION:     return config.isUneditedFuzzyCheckIncludeNeedsTranslationState();
        case TRANSLATED:            return config.isUneditedFuzzyCheckIncludeTranslatedState();
        case TSRREVIEWED:           return config.isUneditedFuzzyCheckIncludeReviewedState();
        case SIGNED_OFF:            return config.isUneditedFuzzyCheckIncludeSignedOffState();
        // Any state outside the four listed is excluded.
        default:                    return report = false;
        }
    }

    @Override
    public String getDescription()
    {
        return Messages.getString("TransCheckComponentDescription.18");
    }

    @Override
    public String getDisplayName()
    {
        return Messages.getString("TransCheckComponent.18");
    }

    @Override
    public String getName()
    {
        return s_check.type();
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations()
    {
        // Callers get null rather than an empty map.
        return null;
    }

}
