/*
 * Detects whether a segment's source text has changed since its oldest recorded source revision.
 * checkSegment gathers all of the segment's revisions and passes them to checkEditedSource. That
 * method has XliffUtils pick the oldest source revision and compares its accepted-changes text
 * with that of the current source. A difference yields one error carrying the segment's source
 * revisions; no configuration is read.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

public class ErrorCheckerEditedSource extends BaseErrorChecker implements TransCheckComponent {

    public static final ValidationCheckType s_check = ValidationCheckType.CHECKEDITEDSOURCE;

    /**
     * The method is public and takes the revision list from its caller. It returns false when no
     * oldest source revision is found, for instance when the list has none. Otherwise the texts
     * are compared with String.equals, so any difference in case or characters counts as an edit:
     * "Save file" against "Save File" returns true.
     */
    public boolean checkEditedSource(XliffSegment segment, List<XliffAltTranslation> revisions) {

        XliffAltTranslation oldest = XliffUtils.getOldestSourceRevision(revisions);

        if (oldest != null) {

            XliffSource source = segment.getSource();
            String sourceText = source.getAcceptedChangesTextWithWhite();

            if (sourceText.equals(oldest.getSource().getAcceptedChangesTextWithWhite())) {
                return false;
            } else {
                return true;
            }

        }
        return false;
    }

    @Override
    public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment, TransCheckConfig config) {

        ArrayList<SegmentError> result = new ArrayList<SegmentError>();

        // The full revision list feeds the comparison, while the error below attaches
        // getSourceRevisions instead.
        List<XliffAltTranslation> revisions = segment.getAllSegmentRevision();
        boolean error = checkEditedSource(segment, revisions);

        if (error) {
            addError(result,
                    s_check,
                    severity,
                    Messages.getString("TransCheckValidator.22"), //$NON-NLS-1$
                    Messages.getString("TransCheckExplanation.40"), //$NON-NLS-1$
                    segment.getSourceRevisions());
        }

        return result;
    }

    @Override
    public String getDescription() {
        return Messages.getString("TransCheckComponentDescription.6"); //$NON-NLS-1$
    }

    @Override
    public String getDisplayName() {
        return Messages.getString("TransCheckComponent.6"); //$NON-NLS-1$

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
}
