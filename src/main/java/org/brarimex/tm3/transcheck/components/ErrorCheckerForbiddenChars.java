/*
 * Reports characters from a configured set that appear in a segment's target text. checkSegment
 * reads the skip flags and, if the inherited canCheckSegment allows, turns the configured list
 * into a string of distinct characters. It then extracts the target text with accepted changes and
 * scans it with checkForbiddenChars. All hits go into a single error whose message joins them with
 * ", " and whose highlights carry the same list. getPossibleConfigurations advertises the
 * character list plus the two boolean skip options.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

public class ErrorCheckerForbiddenChars extends BaseErrorChecker implements TransCheckComponent {

	public static final ValidationCheckType s_check = ValidationCheckType.CHECKFORBIDDENCHARS;
	public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.forbiddenchars.skip.uneditedexactmatches";
	public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.forbiddenchars.skip.uneditedcontextmatches";
	public static final String CONFIG_FORBIDDENCHARS = "transcheck.forbiddenchars.forbiddenchars";

	@Override
	public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment,
			TransCheckConfig config) {
		List<SegmentError> result = new ArrayList<>();
		boolean skipUneditedExacts = config.isForbiddencharsCheckExludeExactMatches();
		boolean skipUneditedContexts = config.isForbiddencharsCheckExludeContextMatches();

		if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts)) {
			// quick cancel
			return result;
		}

		// Each configured entry contributes only its first character; a null or empty list yields
		// "", which makes the scan return nothing.
		String forbiddenChars = getStringFromList(config.getForbiddencharsCheckForbiddenChars());
		
		// Only the target segment is checked
		String targetNoTags = null;
		if (segment.getTarget() != null) {
			// A segment without a target leaves null here; checkForbiddenChars returns an empty
			// list for it, so no error is raised.
			targetNoTags = segment.getTarget().extractAcceptedChangesTextOnly();
		}
		List<String> chars = checkForbiddenChars(targetNoTags, forbiddenChars);
		// At most one error per segment, however many characters are found.
		if (chars.size() > 0) {
			addError(result, s_check, severity, String.format(Messages.getString("TransCheckValidator.8"), StringUtils.join(chars, ", ")), //$NON-NLS-1$
				Messages.getString("TransCheckExplanation.60"),
				new SegmentError.Highlights(false, null, chars)); //$NON-NLS-1$
		}
		return result;
	}

	@Override
	public String getDescription() {
		return Messages.getString("TransCheckComponentDescription.8");
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("TransCheckComponent.8");
	}

	@Override
	public String getName() {
		return s_check.type();
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		Map<String, ConfigurationValueHolder> result = new LinkedHashMap<>();

		// The character-list option is inserted first, so the LinkedHashMap lists it before the
		// two skip options.
		ConfigurationValueHolder holder = new ConfigurationValueHolder(ConfigurationTypesEnum.CHARLIST,
			"Forbidden Characters",  //$NON-NLS-1$
			null, "\u00e2\ufffd\u00a0", true, true); //$NON-NLS-1$
		result.put(CONFIG_FORBIDDENCHARS, holder);

		result.put(CONFIG_SKIP_UNEDITED_EXACTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
			Messages.getString("TransCheckCommonOption.1"), Boolean.valueOf(false)));
		result.put(CONFIG_SKIP_UNEDITED_CONTEXTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
			Messages.getString("TransCheckCommonOption.2"), Boolean.valueOf(false)));

		return result;
	}

	/**
	 * Tests each forbidden character in turn with indexOf, so the result follows the order of
	 * forbiddenChars, not the order in the target. Example: target "a;b,c" with forbiddenChars
	 * ",x;" gives [",", ";"]. An empty or null string on either side gives an empty list.
	 */
	private List<String> checkForbiddenChars(String target, String forbiddenChars) {
		List<String> result = new ArrayList<>();

		if (StringUtils.isEmpty(target)) {
			return result;
		}

		if (StringUtils.isEmpty(forbiddenChars)) {
			return result;
		}

		for (int i = 0, max = forbiddenChars.length(); i < max; i++) {
			char forbidden = forbiddenChars.charAt(i);
			if (target.indexOf(forbidden) >= 0) {
				result.add(String.valueOf(forbidden));
			}
		}
		return result;
	}

	private String getStringFromList(List<String> forbiddenCharList) {
		if (CollectionUtils.isNotEmpty(forbiddenCharList)) {
			return joinSavely(forbiddenCharList);
		}

		return ""; //$NON-NLS-1$
	}

	/**
	 * Keeps the first character of each entry that is not null, empty or whitespace only; the
	 * LinkedHashSet drops repeats while keeping first-seen order. Example: ["ab", " ", "a", "c"]
	 * becomes "ac".
	 */
	private String joinSavely(List<String> forbiddenCharList) {
		Set<Character> set = new LinkedHashSet<>();

		for (int i = 0, max = forbiddenCharList.size(); i < max; i++) {
			String forbiddenChar = forbiddenCharList.get(i);
			if (StringUtils.isNotBlank(forbiddenChar)) {
				set.add(forbiddenChar.charAt(0));
			}
		}

		return StringUtils.join(set, StringUtils.EMPTY);
	}
}
