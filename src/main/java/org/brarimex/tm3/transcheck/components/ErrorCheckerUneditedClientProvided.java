/*
 * Reports a segment whose target was marked as client provided and has not been edited since.
 * checkSegment asks the private checkUneditedClientProvided predicate. On a hit it adds one error
 * built from the comment and explanation constants, then copies the target's match score onto that
 * error when one exists. The configuration argument is never read, and getPossibleConfigurations
 * offers no options.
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

public class ErrorCheckerUneditedClientProvided extends BaseErrorChecker implements TransCheckComponent
{
    private static final ValidationCheckType s_check         = ValidationCheckType.CHECKUNEDITEDCLIENTPROVIDED;
    /**
     * Static finals are set once at class initialisation, so these strings do not follow any later
     * change in what Messages returns.
     */
    protected static final String            ERROR_COMMENT   = Messages.getString("TransCheckValidator.2");
    protected static final String            ERROR_EXPLANATION = Messages.getString("TransCheckExplanation.222");

    @Override
    public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment, TransCheckConfig config)
    {
        List<SegmentError> result = new ArrayList<SegmentError>();

        boolean error = checkUneditedClientProvided(segment);
        if ( error ) {
            // The predicate returns true only for a non-null target, which is what lets this
            // branch dereference target without a check.
            XliffTarget target = segment.getTarget();
            addError(result, s_check, severity, ERROR_COMMENT, ERROR_EXPLANATION);
            if (target.getScore() != null) {
                // The score is written to the last list entry, relying on addError having just
                // appended the error. Without a target score, the error keeps the score it was
                // created with.
                result.get(result.size() - 1).setScore(target.getScore().getValue());
            }
        }

        return result;
    }

    /*
     * Reports a segment whose target is marked as client provided and whose
     * edit status is either unset or leveraged.
     * 
     * @param segment
     * 
     * @return
     */
    private boolean checkUneditedClientProvided(XliffSegment segment)
    {
        // Initial result is false;
        boolean uneditedClient = false;

        XliffTarget target = segment.getTarget();
        if (target != null)
        {
            XliffTargetStateQualifierEnum stateQualifier = target.getStateQualifier();
            XliffSegmentEditStatus editStatus = segment.getEditStatus();

            // Both tests must pass. For example, a CLIENT_PROVIDED target whose edit status is
            // anything other than null or LEVERAGED is not reported, and neither is a LEVERAGED
            // segment with any other qualifier.
            if (   (stateQualifier == XliffTargetStateQualifierEnum.CLIENT_PROVIDED)
                && ((editStatus == null)  || (editStatus == XliffSegmentEditStatus.LEVERAGED)))
            {
                uneditedClient = true;
            }
        }
        return uneditedClient;
    }

    @Override
    public String getName()
    {
        return s_check.type();
    }

    @Override
    public String getDisplayName()
    {
        return Messages.getString("TransCheckComponent.29");
    }

    @Override
    public String getDescription()
    {
        return Messages.getString("TransCheckComponentDescription.29");
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations()
    {
        // No options are offered, and callers get null rather than an empty map.
        return null;
    }

}
