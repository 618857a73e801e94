/*
 * Reports a segment whose target text is exactly the same as its source text. checkSegment reads
 * the token options and then applies the base class's unedited-match skip rules. If token skipping
 * is enabled and the whole source matches the token regular expression, the segment is left alone.
 * Otherwise checkSourceCopiedToTarget compares the two texts, and equal texts add one error.
 * getPossibleConfigurations lists the skip and token options with their defaults.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

/**
 * Checks between Source and Target for same contents.
 */
public class ErrorCheckerSourceCopiedToTarget extends BaseErrorChecker implements TransCheckComponent {

	// Configuration options
	public static final ValidationCheckType s_check = ValidationCheckType.CHECKSOURCECOPIEDTOTARGET;
	public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.sourcecopied.skip.uneditedexactmatches"; //$NON-NLS-1$
	public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.sourcecopied.skip.uneditedcontextmatches"; //$NON-NLS-1$
	public static final String CONFIG_SKIP_TOKENS = "transcheck.sourcecopied.skip.tokens"; //$NON-NLS-1$
	public static final String CONFIG_REGEXP_TOKENS = "transcheck.sourcecopied.tokens.regexp"; //$NON-NLS-1$

	@Override
	public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment,
			TransCheckConfig config) {
		List<SegmentError> result = new ArrayList<>();
		// The token settings are read before the skip decision but are only used after it.
		String re_tokens = config.getSourcecopiedCheckTokenRegexp();
		boolean skipTokens = config.isSourcecopiedCheckExludeTokens();

		// Exclusion options
		boolean skipUneditedExacts = config.isSourcecopiedCheckExludeExactMatches();
		boolean skipUneditedContexts = config.isSourcecopiedCheckExludeContextMatches();

		if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts)) {
			return result;
		}

		String targetNoTags, sourceNoTags;

		sourceNoTags = segment.getSource().getAcceptedChangesTextWithWhite();
		targetNoTags = (segment.getTarget() != null) ? segment.getTarget().getAcceptedChangesTextWithWhite() : null;

		// Both conditions are needed: token skipping must be switched on and a non-empty pattern
		// must be configured.
		if (skipTokens && StringUtils.isNotEmpty(re_tokens)) {
			// An invalid pattern throws PatternSyntaxException, which is caught and ignored, so
			// the comparison below still runs as if no token rule existed.
			try {
				// The pattern is compiled on every call, and DOTALL lets a dot also match line
				// breaks in a multi-line source.
				Pattern pattern = Pattern.compile(re_tokens, Pattern.DOTALL);

				// matches() requires the entire source to match. With the default pattern,
				// "ABC-123" is skipped, while "Hello" is still compared because it contains
				// lowercase letters.
				if (pattern.matcher(sourceNoTags).matches()) {
					return result;
				}

			} catch (PatternSyntaxException pse) {
				// We just don't care for broken regexps.
			}
		}

		// The comparison is exact, so any difference in case or whitespace means no error. A null
		// target never equals the source.
		if (checkSourceCopiedToTarget(sourceNoTags, targetNoTags)) {
			addError(result, s_check, severity, Messages.getString("TransCheckValidator.5"), //$NON-NLS-1$
					Messages.getString("TransCheckExplanation.20")); //$NON-NLS-1$
		}

		return result;
	}

	/**
	 * Uses String.equals on the source, so a null source would throw NullPointerException; a null
	 * target simply returns false.
	 */
	public boolean checkSourceCopiedToTarget(String source, String target) {
		return source.equals(target);
	}

	@Override
	public String getDescription() {
		return Messages.getString("TransCheckComponentDescription.14"); //$NON-NLS-1$
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("TransCheckComponent.14"); //$NON-NLS-1$
	}

	@Override
	public String getName() {
		return s_check.type();
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {

		Map<String, ConfigurationValueHolder> result = new LinkedHashMap<>();

		result.put(CONFIG_SKIP_UNEDITED_EXACTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("TransCheckCommonOption.1"), false)); //$NON-NLS-1$
		result.put(CONFIG_SKIP_UNEDITED_CONTEXTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("TransCheckCommonOption.2"), false)); //$NON-NLS-1$

		result.put(CONFIG_SKIP_TOKENS,
				new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Skip tokens", false)); //$NON-NLS-1$
		// The default pattern accepts only uppercase ASCII letters, digits and the listed
		// punctuation, with no spaces. Token skipping itself is off by default.
		result.put(CONFIG_REGEXP_TOKENS, new ConfigurationValueHolder(ConfigurationTypesEnum.REGEXP,
				"Regular expression for tokens", null, "[-+_/\\[\\]()#:;.A-Z0-9]+", false, true)); //$NON-NLS-1$ //$NON-NLS-2$

		return result;
	}
}
