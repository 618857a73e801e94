/*
 * Reports a paragraph whose translated text is longer than the paragraph's maximum length.
 * checkSegment acts only when called for the paragraph's first segment. It joins the targets of
 * all segments with their surrounding whitespace and measures the result with checkMaxLen. The
 * other segments are attached to the single error so the whole paragraph is shown together.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffWhitespace;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.util.XliffHelper;

public class ErrorCheckerParagraphLength extends BaseErrorChecker implements TransCheckComponent {
    public static final ValidationCheckType s_check = ValidationCheckType.CHECKPARAGRAPHLENGTH;

    @Override
    public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment,
            TransCheckConfig config) {
        List<SegmentError> result = new ArrayList<>();

        XliffParagraph para = segment.getParagraph();
        if (para == null)
            return result;

        // A limit of zero or below means no limit, so nothing is checked.
        int maxlen = para.getMaxlen();
        if (maxlen <= 0)
            return result;

        // process segment only if it is first one
        List<XliffSegment> segments = XliffHelper.getSegmentsAsList(para);
        // Every segment of the paragraph reaches this method, so acting only on the first gives
        // one error per paragraph instead of one per segment.
        if (!segment.getId().equals(segments.get(0).getId()))
            return result;

        StringBuffer sb = new StringBuffer();
        int max = segments.size();
        for (int i = 0; i < max; i++) {
            XliffSegment temp = segments.get(i);

            // Whitespace around segments counts toward the length, and a segment without a target
            // still adds its whitespace.
            XliffWhitespace ws = temp.getBeforeWhitespace();
            if (ws != null)
                sb.append(ws.getAcceptedChangesTextWithWhite());

            if (temp.getTarget() != null) {
                sb.append(temp.getTarget().getAcceptedChangesTextWithWhite());
            }

            ws = temp.getAfterWhitespace();
            if (ws != null)
                sb.append(ws.getAcceptedChangesTextWithWhite());
        }
        String targetNoTags = sb.toString();

        // Example: a limit of 40 and 46 joined characters give diff 6, reported with the limit 40;
        // length is String.length, counted in UTF-16 units.
        int diff = checkMaxLen(targetNoTags, maxlen);
        if (diff > 0) {
            String message = String.format(Messages.getString("TransCheckValidator.35"), diff, maxlen);
            String explanation = Messages.getString("TransCheckExplanation.88");

            SegmentError error = addError(result, s_check, severity, message, explanation);

            int max1 = segments.size();
            // Starts at 1 because the first segment is the error's own; each later segment adds
            // one entry to every more* list at the same index, with an empty string where it has
            // no target.
            for (int i = 1; i < max1; i++) {
                XliffSegment temp = segments.get(i);

                error.getMoreWfpIds().add("");
                error.getMoreBlockIds().add(temp.getId());
                error.getMoreSources().add(temp.getSource().getAcceptedChangesXliffContent());
                error.getMoreTargets()
                        .add(temp.getTarget() != null ? temp.getTarget().getAcceptedChangesXliffContent() : "");
                error.getMoreNotes().add(temp.getSegmentNotes());
            }
        }

        return result;
    }

    @Override
    public String getDescription() {
        return Messages.getString("TransCheckComponentDescription.24");
    }

    @Override
    public String getDisplayName() {
        return Messages.getString("TransCheckComponent.24");
    }

    @Override
    public String getName() {
        return s_check.type();
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
        // This check has no configurable options.
        return null;
    }

    /**
     * Returns by how many characters the text exceeds the limit; zero or below means it fits, and
     * empty text or no limit gives 0.
     */
    private int checkMaxLen(String target, int maxlen) {

        if (maxlen <= 0 || StringUtils.isEmpty(target))
            return 0;

        return target.length() - maxlen;
    }
}
