/*
 * Reports an edited exact or golden match. checkSegment asks checkEditedExact whether the
 * segment's target has the EXACT_MATCH or GOLDEN_MATCH state qualifier and the segment's edit
 * status is MODIFIED, and if so adds one error that carries the target revisions. The config
 * argument is never read, and canCheckSegment is not consulted.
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

public class ErrorCheckerEditedExact extends BaseErrorChecker implements TransCheckComponent {

    public static final ValidationCheckType s_check = ValidationCheckType.CHECKEDITEDEXACT;

    @Override
    public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment, TransCheckConfig config) {

        ArrayList<SegmentError> result = new ArrayList<SegmentError>();
        boolean error = checkEditedExact(segment);

        // At most one error is produced per segment.
        if (error) {
            addError(result,
                    s_check,
                    severity,
                    Messages.getString("TransCheckValidator.24"), //$NON-NLS-1$
                    Messages.getString("TransCheckExplanation.31"), //$NON-NLS-1$
                    segment.getTargetRevisions());
        }
        return result;
    }

    @Override
    public String getDescription() {
        return Messages.getString("TransCheckComponentDescription.4"); //$NON-NLS-1$
    }

    @Override
    public String getDisplayName() {
        return Messages.getString("TransCheckComponent.4"); //$NON-NLS-1$
    }

    @Override
    public String getName() {
        return s_check.type();
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
        // There are no configurable options; null is returned rather than an empty map.
        return null;
    }

    /**
     * Either match qualifier qualifies, but the status must be MODIFIED: an unmodified golden
     * match, or a modified fuzzy or in-context match, gives false. A segment without a target
     * gives false. Calling equals on the constants keeps a null qualifier or status from throwing.
     */
    private boolean checkEditedExact(XliffSegment segment) {
        XliffTarget target = segment.getTarget();
        if (target == null) {
            return false;
        }

        XliffTargetStateQualifierEnum targetMatch = target.getStateQualifier();

        XliffSegmentEditStatus status = segment.getEditStatus();

        if ((XliffTargetStateQualifierEnum.EXACT_MATCH.equals(targetMatch)
                || XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(targetMatch))
                && XliffSegmentEditStatus.MODIFIED.equals(status)) {
            return true;
        } else {
            return false;
        }
    }
}
