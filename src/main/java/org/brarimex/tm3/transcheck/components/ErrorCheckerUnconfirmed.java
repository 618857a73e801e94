/*
 * Flags a segment as an error when it is still unconfirmed, unless the base-class gate turns it
 * away first. checkSegment reads two skip flags from the passed configuration and hands them, with
 * the segment, to canCheckSegment. Only when that call allows the check does it ask
 * checkUnconfirmedSegment, which just reads the segment's own unconfirmed flag.
 * getPossibleConfigurations advertises the two keys declared here as boolean options.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

public class ErrorCheckerUnconfirmed extends BaseErrorChecker implements TransCheckComponent
{

    /**
     * These keys name the two skip options published by getPossibleConfigurations. checkSegment
     * reads the skip values through TransCheckConfig getters, not through these strings.
     */
    public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.unconfirmed.skip.uneditedcontextmatches";
    public static final String CONFIG_SKIP_UNEDITED_EXACTS   = "transcheck.unconfirmed.skip.uneditedexactmatches";
    public static final ValidationCheckType s_check = ValidationCheckType.CHECKUNCONFIRMED;

    @Override
    public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment, TransCheckConfig config)
    {

        List<SegmentError> result = new ArrayList<SegmentError>();

        boolean skipUneditedExacts = config.isUnconfirmedCheckExludeExactMatches();
        boolean skipUneditedContexts = config.isUnconfirmedCheckExludeContextMatches();

        // The early return gives an empty list, so a segment the base class declines counts as
        // passing rather than as an error.
        if ( !super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts) ) {
            return result;
        }

        boolean error = checkUnconfirmedSegment(segment);
        if ( error ) {
            // addError is reached at most once per call, and only when the segment reports itself
            // unconfirmed.
            addError(result, s_check, severity, Messages.getString("TransCheckValidator.70"), Messages.getString("TransCheckExplanation.190"));
        }

        return result;
    }

    public boolean checkUnconfirmedSegment(XliffSegment segment)
    {
        return segment.isUnconfirmed();
    }

    @Override
    public String getDescription()
    {
        return Messages.getString("TransCheckComponentDescription.23");
    }

    @Override
    public String getDisplayName()
    {
        return Messages.getString("TransCheckComponent.23");
    }

    @Override
    public String getName()
    {
        return s_check.type();
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations()
    {
        // A LinkedHashMap keeps insertion order, so callers see the exact-match option before the
        // context-match option. Both are boolean holders built with false.
        Map<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();

        result.put(CONFIG_SKIP_UNEDITED_EXACTS,
                new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, Messages.getString("TransCheckCommonOption.1"), false));

        result.put(CONFIG_SKIP_UNEDITED_CONTEXTS,
                new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, Messages.getString("TransCheckCommonOption.2"), false));

        return result;
    }

}
