/*
 * Raises an error for any segment that carries at least one note. checkSegment reads the two skip
 * flags, lets the inherited canCheckSegment decide whether the segment is examined, and then asks
 * hasNotes. getPossibleConfigurations advertises the same two boolean skip options, both
 * defaulting to false.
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

public class ErrorCheckerNotes extends BaseErrorChecker implements TransCheckComponent {

	public static final ValidationCheckType s_check = ValidationCheckType.CHECKNOTES;
	public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.notes.skip.uneditedexactmatches";
	public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.notes.skip.uneditedcontextmatches";

	@Override
	public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment,
			TransCheckConfig config) {
		List<SegmentError> result = new ArrayList<>();
		boolean skipUneditedExacts = config.isNotesCheckExludeExactMatches();
		boolean skipUneditedContexts = config.isNotesCheckExludeContextMatches();

		// When the base check declines the segment, the empty list is returned even if the segment
		// has notes.
		if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts)) {
			// quick cancel
			return result;
		}

		// A single error is added whatever the note count; source and target text are never
		// inspected by this check.
		if (hasNotes(segment)) {
			addError(result, s_check, severity, Messages.getString("TransCheckValidator.80"),//$NON-NLS-1$ 
					Messages.getString("TransCheckExplanation.200"));//$NON-NLS-1$
		}
		return result;
	}

	@Override
	public String getDescription() {
		return Messages.getString("TransCheckComponentDescription.25");
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("TransCheckComponent.25");
	}

	@Override
	public String getName() {
		return s_check.type();
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		// The LinkedHashMap keeps the exact-match option ahead of the context-match option when
		// the options are listed.
		Map<String, ConfigurationValueHolder> result = new LinkedHashMap<>();
		result.put(CONFIG_SKIP_UNEDITED_EXACTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
			Messages.getString("TransCheckCommonOption.1"), Boolean.valueOf(false)));//$NON-NLS-1$

		result.put(CONFIG_SKIP_UNEDITED_CONTEXTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
			Messages.getString("TransCheckCommonOption.2"), Boolean.valueOf(false)));//$NON-NLS-1$

		return result;
	}

	/**
	 * True for any positive count from getSegmentNoteCount; a count of zero gives false and no
	 * error.
	 */
	private boolean hasNotes(XliffSegment segment) {
		return segment.getSegmentNoteCount() > 0;
	}
}
