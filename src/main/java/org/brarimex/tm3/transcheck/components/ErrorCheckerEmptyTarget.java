/*
 * Reports a segment whose source text has content while its target text is missing or empty.
 * checkSegment reads two skip flags from the configuration and lets the inherited canCheckSegment
 * decide whether the segment is examined at all. If it is, checkSegment extracts the text with
 * accepted changes and whitespace from source and target and hands both to checkEmptyTarget. A
 * positive result adds one localized error to the returned list. getPossibleConfigurations
 * advertises the two boolean skip options, both defaulting to false.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

public class ErrorCheckerEmptyTarget extends BaseErrorChecker implements TransCheckComponent {

	public static final ValidationCheckType s_check = ValidationCheckType.CHECKEMPTYTARGET;
	public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.emptytarget.skip.uneditedexactmatches";
	public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.emptytarget.skip.uneditedcontextmatches";

	/**
	 * Source must not be null. An empty source returns false whatever the target, so an
	 * empty-to-empty pair passes. The target test does not trim: source "Hello" with target null
	 * or "" gives true, but with target " " it gives false.
	 */
	public boolean checkEmptyTarget(String source, String target) {
		if (source.isEmpty()) {
			return false;
		}
		return StringUtils.isEmpty(target);
	}

	@Override
	public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment,
			TransCheckConfig config) {
		List<SegmentError> result = new ArrayList<>();
		boolean skipUneditedExacts = config.isEmptytargetCheckExludeExactMatches();
		boolean skipUneditedContexts = config.isEmptytargetCheckExludeContextMatches();

		// When the base check declines the segment, the empty list is returned and no text is
		// extracted.
		if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts)) {
			// quick cancel
			return result;
		}

		String sourceNoTags = segment.getSource().getAcceptedChangesTextWithWhite();
		// Left null when the segment has no target element; checkEmptyTarget counts null as empty,
		// so a missing target is reported like an empty one.
		String targetNoTags = null;
		if (segment.getTarget() != null) {
			targetNoTags = segment.getTarget().getAcceptedChangesTextWithWhite();
		}

		// At most one error is produced per segment.
		if (checkEmptyTarget(sourceNoTags, targetNoTags)) {
			addError(result, s_check, severity, Messages.getString("TransCheckValidator.4"), //$NON-NLS-1$
					Messages.getString("TransCheckExplanation.50")); //$NON-NLS-1$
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
		Map<String, ConfigurationValueHolder> result = new LinkedHashMap<>();
		result.put(CONFIG_SKIP_UNEDITED_EXACTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
			Messages.getString("TransCheckCommonOption.1"), Boolean.valueOf(false)));

		result.put(CONFIG_SKIP_UNEDITED_CONTEXTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
			Messages.getString("TransCheckCommonOption.2"), Boolean.valueOf(false)));

		return result;
	}

}
