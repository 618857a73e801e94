/*
 * Checks the inline tags of one XLIFF segment's source and target, and collects a SegmentError for
 * each kind of tag problem it finds. checkSegment first asks the inherited canCheckSegment whether
 * the segment may be checked, passing the two skip flags from the config. It then reads three
 * tag-check flags and hands both sides to checkTags. checkTags runs a fixed series of comparisons
 * over the two tag lists, reusing one sorted id set that is cleared after each comparison.
 * getPossibleConfigurations lists the five boolean options this component offers.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

public class ErrorCheckerTags extends BaseErrorChecker implements TransCheckComponent
{

    /**
     * getName returns this value's type, and every error added below is filed under it.
     */
    public static final ValidationCheckType s_check = ValidationCheckType.CHECKTAGS;

    /**
     * if true skip all the unedited exact match segments
     */
    public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.tags.skip.uneditedexactmatches";

    /**
     * If true skip all the unedited context match segments
     */
    public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.tags.skip.uneditedcontextmatches";

    /**
     * These keys are the same strings used as map keys in getPossibleConfigurations, but
     * checkSegment reads the flags through TransCheckConfig getters rather than through these
     * constants.
     */
    public static final String CONFIG_NONFORMATTING = "transcheck.tags.nonformatting";
    public static final String CONFIG_SOURCEFORMATTING = "transcheck.tags.sourceformatting";
    public static final String CONFIG_TARGETFORMATTING = "transcheck.tags.targetformatting";

    @Override
    public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment, TransCheckConfig config)
    {
        // The list stays empty when the segment is skipped or when no check finds a problem.
        List<SegmentError> result = new ArrayList<SegmentError>();

        // Make sure we may check this segment
        boolean skipUneditedExacts = config.isTagsCheckExludeExactMatches();
        boolean skipUneditedContexts = config.isTagsCheckExludeContextMatches();
        // When the inherited check refuses the segment, the empty list is returned without looking
        // at any tags.
        if (!canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts))
        {
            return result;
        }

        boolean checkNonFormattingTags = config.isTagCheckNonFormatting();
        boolean checkSourceFormattingMissingInTarget = config.isTagCheckSourceFormatting();
        boolean checkTargetFormattingMissingInSource = config.isTagCheckTargetFormatting();

        checkTags(result, severity, segment.getSource(), segment.getTarget(), checkNonFormattingTags,
                checkSourceFormattingMissingInTarget, checkTargetFormattingMissingInSource);

        return result;
    }

    @Override
    public String getDescription()
    {
        return Messages.getString("TransCheckComponentDescription.16"); //$NON-NLS-1$
    }

    @Override
    public String getDisplayName()
    {
        return Messages.getString("TransCheckComponent.16"); //$NON-NLS-1$
    }

    @Override
    public String getName()
    {
        return s_check.type();
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations()
    {
        // LinkedHashMap keeps insertion order, so the options come out in the order they are put
        // here.
        Map<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();

        ConfigurationValueHolder holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                "Check for non-formatting tags", null, true, true, false);
        // This literal equals CONFIG_NONFORMATTING; the next two keys likewise equal
        // CONFIG_SOURCEFORMATTING and CONFIG_TARGETFORMATTING.
        result.put("transcheck.tags.nonformatting", holder);

        holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                "Check for source formatting missing in target", null, true, true, false);
        result.put("transcheck.tags.sourceformatting", holder);

        holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                "Check for formatting that exists in target but not in source", null, true, true, false);
        result.put("transcheck.tags.targetformatting", holder);

        result.put(CONFIG_SKIP_UNEDITED_EXACTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                Messages.getString("TransCheckCommonOption.1"), false)); //$NON-NLS-1$

        result.put(CONFIG_SKIP_UNEDITED_CONTEXTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                Messages.getString("TransCheckCommonOption.2"), false)); //$NON-NLS-1$

        return result;
    }

    /**
     * Appends one error per failed check, each naming the affected tag ids joined with commas.
     * Every check is computed, but the flags gate only the reporting: non-formatting checks report
     * only with checkNonFormattingTags, and each formatting check reports only with its own flag.
     * The id mismatch and missing-pair checks report unconditionally.
     */
    private void checkTags(List<SegmentError> result, ValidationResultType severity, XliffSource source,
            XliffTarget target, boolean checkNonFormattingTags, boolean checkSourceFormattingMissingInTarget,
            boolean checkTargetFormattingMissingInSource)
    {
        ArrayList<MiniTag> srcTags = getTagsWithAcceptedTags(source);
        ArrayList<MiniTag> tgtTags = getTagsWithAcceptedTags(target);

        // With no tags on either side every check would find nothing, so the method returns before
        // doing any work.
        if (srcTags.size() == 0 && tgtTags.size() == 0)
        {
            return;
        }

        // A TreeSet sorts and deduplicates ids as strings, so an id found twice is listed once and
        // ids read in string order, e.g. "1, 10, 2".
        TreeSet<String> temp = new TreeSet<String>();
        for (MiniTag srcTag : srcTags)
        {
            // A target tag with the same id but a different name or ctype marks that id. A source
            // id with no target tag adds nothing here; the next checks cover that case.
            List<MiniTag> trgTags = getTagsById(tgtTags, srcTag.id);

            for (MiniTag trgTag : trgTags)
            {
                if (!srcTag.name.equals(trgTag.name) || !srcTag.ctype.equals(trgTag.ctype))
                {
                    temp.add(srcTag.id);
                }
            }
        }
        // Each Highlights gets its own ArrayList copy of temp because temp is cleared right after,
        // ready for the next check.
        if (temp.size() > 0)
            addError(result, s_check, severity,
                    String.format(Messages.getString("TransCheck.9"), StringUtils.join(temp, ", ")),
                    Messages.getString("TransCheckExplanation.100"),
                    new SegmentError.Highlights(true, new ArrayList(temp), new ArrayList(temp)));
        temp.clear();

        // Does the source have tags that are missing in the target?
        for (int i = 0; i < srcTags.size(); i++)
        {
            MiniTag srcTag = srcTags.get(i);
            if (srcTag.isFormatting)
            {
                continue;
            }
            // cardinality counts target elements equal to srcTag under MiniTag's equality, so zero
            // means the target has no matching tag.
            if (CollectionUtils.cardinality(srcTag, tgtTags) == 0)
            {
                temp.add(srcTag.id);
            }
        }
        if (checkNonFormattingTags && temp.size() > 0)
            addError(result, s_check, severity,
                    String.format(Messages.getString("TransCheck.6"), StringUtils.join(temp, ", ")),
                    Messages.getString("TransCheckExplanation.101"),
                    new SegmentError.Highlights(true, new ArrayList(temp), null));
        temp.clear();

        // does the target have more than one of the same tag as the source?
        for (int i = 0; i < srcTags.size(); i++)
        {
            MiniTag srcTag = srcTags.get(i);
            if (srcTag.isFormatting)
            {
                continue;
            }
            // A count above one means the tag appears more often in the target; e.g. source id 3
            // once and target id 3 twice gives a count of 2.
            if (CollectionUtils.cardinality(srcTag, tgtTags) > 1)
            {
                temp.add(srcTag.id);
            }
        }
        if (checkNonFormattingTags && temp.size() > 0)
            addError(result, s_check, severity,
                    String.format(Messages.getString("TransCheck.7"), StringUtils.join(temp, ", ")),
                    Messages.getString("TransCheckExplanation.103"),
                    new SegmentError.Highlights(true, new ArrayList(temp), new ArrayList(temp)));
        temp.clear();

        // Does the target have tags that are not in the source?
        for (int i = 0; i < tgtTags.size(); i++)
        {
            MiniTag trgTag = tgtTags.get(i);
            if (trgTag.isFormatting)
            {
                continue;
            }
            // The same test runs the other way: a non-formatting target tag with no equal source
            // tag is recorded.
            if (CollectionUtils.cardinality(trgTag, srcTags) == 0)
            {
                temp.add(trgTag.id);
            }
        }
        if (checkNonFormattingTags && temp.size() > 0)
            addError(result, s_check, severity,
                    String.format(Messages.getString("TransCheck.8"), StringUtils.join(temp, ", ")),
                    Messages.getString("TransCheckExplanation.104"),
                    new SegmentError.Highlights(true, null, new ArrayList(temp)));
        temp.clear();

        // Are tags ordered properly
        int maxId = -1;
        // maxId holds the largest numeric id seen so far, and any later id below it is out of
        // order. E.g. target ids 1, 3, 2, 4: 2 is recorded because 2 < 3, maxId stays 3, then 4
        // raises it.
        for (int i = 0; i < tgtTags.size(); i++)
        {
            MiniTag trgTag = tgtTags.get(i);
            // Only non-paired tags are checked for order. Tags whose ids are not decimal
            // integers are skipped.
            if (trgTag.isPairedOpen || trgTag.isPairedClose)
            {
                continue;
            }
            int id;
            try
            {
                id = Integer.parseInt(trgTag.id);
            }
            catch (NumberFormatException e)
            {
                continue;
            }

            // An id equal to maxId takes the else branch, so a repeated id is not reported as out
            // of order.
            if (id < maxId)
            {
                temp.add(trgTag.id);
            }
            else
            {
                maxId = id;
            }
        }
        if (checkNonFormattingTags && temp.size() > 0)
            addError(result, s_check, severity,
                    String.format(Messages.getString("TransCheck.11"), StringUtils.join(temp, ", ")),
                    Messages.getString("TransCheckExplanation.105"),
                    new SegmentError.Highlights(true, null, new ArrayList(temp)));
        temp.clear();

        // Do tags have missing pairs in the target?
        ArrayList<MiniTag> pairedTags = filterByPairedTags(tgtTags);
        // pairedTags is worked down in place: matched open/close pairs are removed, and only
        // unmatched tags remain to be recorded.
        int index = 0;

        // E.g. open a, open b, close b, close a: open a pairs with the last tag and both are
        // removed, then open b pairs with close b at the same index, leaving nothing to report.
        while (pairedTags.size() > index)
        {
            MiniTag trgTag = pairedTags.get(index);

            if (trgTag.isPairedOpen)
            {
                // remove iff there are matched closed/opened in proper
                // order.
                int max = pairedTags.size();
                boolean removed = false;
                // Only tags after the open one are searched, so a close that comes before its open
                // is never matched and is recorded when the loop reaches it.
                for (int i = index + 1; i < max; i++)
                {
                    MiniTag buddy = pairedTags.get(i);
                    if (buddy.isPairedClose && trgTag.rid.equals(buddy.rid))
                    {
                        // Removing i first keeps index valid, since i > index; removing index
                        // first would shift the buddy down to i - 1.
                        pairedTags.remove(i);
                        pairedTags.remove(index);
                        removed = true;
                        break;
                    }
                }
                // the pair was removed, so the same index now holds the next tag
                if (removed)
                {
                    continue;
                }
                // if not removed we have missing pair...
                temp.add(trgTag.id);
            }
            else
            {
                // We have a paired close and missing pair.
                temp.add(trgTag.id);
            }
            // The index advances only past tags recorded as unpaired.
            index++;
        }

        // Missing pairs are reported whatever the configuration flags are.
        if (temp.size() > 0)
            addError(result, s_check, severity,
                    String.format(Messages.getString("TransCheck.12"), StringUtils.join(temp, ", ")),
                    Messages.getString("TransCheckExplanation.105"),
                    new SegmentError.Highlights(true, null, new ArrayList(temp)));
        temp.clear();

        // Does the source have formatting that is missing in target?
        for (int i = 0; i < srcTags.size(); i++)
        {
            MiniTag srcTag = srcTags.get(i);
            if (!srcTag.isFormatting)
            {
                continue;
            }
            // Only formatting source tags reach this test, the counterpart of the non-formatting
            // missing-in-target check, gated by its own flag.
            if (CollectionUtils.cardinality(srcTag, tgtTags) == 0)
            {
                temp.add(srcTag.id);
            }
        }
        if (checkSourceFormattingMissingInTarget && temp.size() > 0)
            addError(result, s_check, severity,
                    String.format(Messages.getString("TransCheck.13"), StringUtils.join(temp, ", ")),
                    Messages.getString("TransCheckExplanation.101"),
                    new SegmentError.Highlights(true, new ArrayList(temp), null));
        temp.clear();

        // Does the target have formatting that is missing in source?
        for (int i = 0; i < tgtTags.size(); i++)
        {
            MiniTag trgTag = tgtTags.get(i);
            if (!trgTag.isFormatting)
            {
                continue;
            }
            if (CollectionUtils.cardinality(trgTag, srcTags) == 0)
            {
                temp.add(trgTag.id);
            }
        }
        // Formatting tags that only the target has are reported under their own flag, separate
        // from the source-side check above.
        if (checkTargetFormattingMissingInSource && temp.size() > 0)
            addError(result, s_check, severity,
                    String.format(Messages.getString("TransCheck.14"), StringUtils.join(temp, ", ")),
                    Messages.getString("TransCheckExplanation.102"),
                    new SegmentError.Highlights(true, null, new ArrayList(temp)));
        temp.clear();

    }
}
