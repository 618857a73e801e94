/*
 * Reports a segment whose target is an exact match and has not been edited since. checkSegment
 * calls checkUneditedExact, and on a hit adds one error whose message strings are looked up on
 * each call. It then sets that error's score to a fixed 100 instead of reading the target's score.
 * The configuration argument is ignored, and no options are offered.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

public class ErrorCheckerUneditedExact extends BaseErrorChecker implements TransCheckComponent
{
    private static final ValidationCheckType s_check = ValidationCheckType.CHECKUNEDITEDEXACT;

    @Override
    public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment, TransCheckConfig config)
    {
        List<SegmentError> result = new ArrayList<SegmentError>();

        boolean error = checkUneditedExact(segment);
        if ( error ) {
            addError(result, s_check, severity, Messages.getString("TransCheckValidator.100"), Messages.getString("TransCheckExplanation.220"));
            // The fixed 100 means the error carries a full score even when the target holds no
            // score or a different one. It relies on addError having just appended the error as
            // the last entry.
            result.get(result.size() - 1).setScore(100);
        }

        return result;
    }
    
    /*
     * Reports a segment whose target is an exact match and whose edit status
     * is either unset or leveraged.
     * 
     * @param segment
     * @return
     */
    public boolean checkUneditedExact(XliffSegment segment)
    {
        XliffTarget target = segment.getTarget();
        // A segment without a target has no match qualifier to test, so it is never reported.
        if (target == null) {
            return false;
        }
        XliffTargetStateQualifierEnum targetMatch = target.getStateQualifier();
        XliffSegmentEditStatus status = segment.getEditStatus();
        // Both tests must pass. For example, an EXACT_MATCH target whose edit status is anything
        // other than null or LEVERAGED is not reported.
        if (XliffTargetStateQualifierEnum.EXACT_MATCH == targetMatch && 
                (status == null || XliffSegmentEditStatus.LEVERAGED == status)) {
                    return true;
                }
        return false; 
    }

    @Override
    public String getDescription()
    {
        return Messages.getString("TransCheckComponentDescription.27");
    }

    @Override
    public String getDisplayName()
    {
        return Messages.getString("TransCheckComponent.27");
    }

    @Override
    public String getName()
    {
        return s_check.type();
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations()
    {
        // No options are offered, and callers receive null rather than an empty map.
        return null;
    }
}
