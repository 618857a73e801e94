/*
 * Base class for the tag correction appliers. It stores the corrected source and target from a
 * run, the locale-area flag, and a SameNumberOfTagsApplier that subclasses create with
 * initializeSApplier and then hand work to. Its helpers rewrite id and rid attributes inside tag
 * markup, find the highest ids in use, and strip or replace tag markup in a segment. Other helpers
 * look at the text around tags to decide whether leading or trailing non-letter text should be
 * carried over.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import com.ibm.icu.lang.UCharacter;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.penalizer2.parser.model.Tag;
import org.brarimex.tm3.penalizer2.parser.util.XmlSpecialCharsChecker;
import org.brarimex.tm3.penalizer2.tag.correction.applier.ICorrectionRuleApplier;

abstract class AbstractCorrectionRuleApplier implements
		ICorrectionRuleApplier {

	private final static String END_REGEX = "\"";
	private final static String ID_REGEX = " id=\"";
	private final static String RID_REGEX = " rid=\"";

	/**
	 * One checker per applier; getNonLettersAtBegin and getNonLettersAtEnd use it to stop at
	 * entity boundaries.
	 */
	private XmlSpecialCharsChecker _checker = new XmlSpecialCharsChecker();
	private String _correctedSource;
	private String _correctedTarget;
	private boolean _differentLocaleArea;
	private SameNumberOfTagsApplier _sameNumberOfTagsApplier;

	public AbstractCorrectionRuleApplier() {
	}

	@Override
	public String getCorrectedSource() {
		return _correctedSource;
	}

	@Override
	public String getCorrectedTarget() {
		return _correctedTarget;
	}

	public boolean isDifferentLocaleArea() {
		return _differentLocaleArea;
	}

	public void setDifferentLocaleArea(boolean differentLocaleArea) {
		_differentLocaleArea = differentLocaleArea;
	}

	/**
	 * Despite the name, returns true as soon as any character is not whitespace, so letters and
	 * digits count too; null or empty text gives false.
	 */
	boolean checkIfTextContainsPunctuation(String text) {
		if (StringUtils.isNotEmpty(text)) {
			char[] chars = text.toCharArray();
			for (char c : chars) {
				if (!isWhiteSpace(c)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With null or empty content the original tag is returned rather than a copy, so callers
	 * passing null keep sharing that object.
	 */
	Tag cloneTag(Tag tag, String content) {
		if (StringUtils.isEmpty(content)) {
			return tag;
		}
		Tag clone = new Tag(tag.getName());
		clone.setBeforeTag(tag.getBeforeTag());
		clone.setAfterTag(tag.getAfterTag());
		clone.setPosition(tag.getPosition());
		clone.setType(tag.getType());
		clone.setContent(content);
		return clone;
	}

	/**
	 * Needs a non-empty list whose ids parse as integers, because get(0) seeds the maximum.
	 */
	int findMaxId(List<Tag> tags) {
		int max = Integer.valueOf(tags.get(0).getId());
		for (int i = 1; i < tags.size(); i++) {
			if (max < Integer.valueOf(tags.get(i).getId())) {
				max = Integer.valueOf(tags.get(i).getId());
			}
		}
		return max;
	}

	/**
	 * Starts from 0 and counts only paired tags, so a list with no paired tags yields 0.
	 */
	int findMaxRId(List<Tag> tags) {
		int max = 0;
		for (int i = 0; i < tags.size(); i++) {
			if (tags.get(i).isPaired() && max < Integer.valueOf(tags.get(i).getRid())) {
				max = Integer.valueOf(tags.get(i).getRid());
			}
		}
		return max;
	}

	XmlSpecialCharsChecker getChecker() {
		return _checker;
	}

	String getNonLettersAtBegin(String content) {
		StringBuilder builder = new StringBuilder();
		char[] chars = content.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// stops at an XML entity, a letter, or an inverted question/exclamation mark
			if (getChecker().isAmp(chars[i]) && getChecker().processForward(chars, i + 1)) {
				break;
			} else if (UCharacter.isLetter(chars[i]) || chars[i] == 191 || chars[i] == 161) {
				break;
			}
			builder.append(chars[i]);
		}
		return builder.toString();
	}

	/**
	 * Scans from the end and reverses what it collected, so "abc.)" gathers ")." and returns ".)".
	 * Unlike getNonLettersAtBegin, it does not stop at the inverted marks.
	 */
	String getNonLettersAtEnd(String content) {
		StringBuilder builder = new StringBuilder();
		char[] chars = content.toCharArray();
		for (int i = chars.length - 1; i >= 0; i--) {
			if (getChecker().isSemicolon(chars[i]) && getChecker().processBackward(chars, i - 1)) {
				break;
			} else if (UCharacter.isLetter(chars[i])) {
				break;
			}
			builder.append(chars[i]);
		}
		return StringUtils.reverse(builder.toString());
	}

	SameNumberOfTagsApplier getSameNumberOfTagsApplier() {
		return _sameNumberOfTagsApplier;
	}

	/**
	 * Must run before getSameNumberOfTagsApplier is used; until then the field is null.
	 */
	void initializeSApplier() {
		_sameNumberOfTagsApplier = new SameNumberOfTagsApplier();
	}

	boolean isWhiteSpace(char c) {
		// Tab is tested explicitly alongside the ICU space and whitespace checks.
		return UCharacter.isSpaceChar(c) || UCharacter.isWhitespace(c) || c == '\t';
	}

	/**
	 * Each tag's content is removed everywhere it occurs, in list order.
	 */
	String removeAllContent(String content, List<Tag> tags) {
		for (Tag tag : tags) {
			content = replace(content, tag.getContent());
		}
		return content;
	}

	// when the text occurs more than once only the last occurrence is replaced
	String replace(String sentence, String replace, String replaceWith) {
		// When the text is absent both indexes are -1, and the fallback String.replace leaves the
		// sentence as it is. For example, "a<x/>b<x/>" with "<x/>" replaced by "<y/>" gives
		// "a<x/>b<y/>".
		int firstIndex = sentence.indexOf(replace);
		int lastIndex = sentence.lastIndexOf(replace);
		if (firstIndex != lastIndex) {
			String tmp = sentence;
			String result = tmp.substring(0, lastIndex).concat(replaceWith);
			result = result.concat(tmp.substring(lastIndex + replace.length()));
			return result;
		}
		return sentence.replace(replace, replaceWith);
	}

	String replace(String sentence, String replace) {
		return sentence.replace(replace, StringUtils.EMPTY);
	}

	String replaceContent(Tag tag, int maxId, int maxRid) {
		return replaceId(tag, String.valueOf(maxId), String.valueOf(maxRid));
	}

	/**
	 * Only the exact ` id="old"` and ` rid="old"` substrings in the replacement content are
	 * rewritten. For example, a BPT with id 3 and rid 1, given "5" and "2", becomes id="5"
	 * rid="2". Other types are returned unchanged.
	 */
	String replaceId(Tag tag, String id, String rid) {
		String result = tag.getReplacementContent();
		switch (tag.getType()) {
		case BPT:
		case BX:
		case EPT:
		case EX:
		case IT:
			result = result.replace(ID_REGEX + tag.getId() + END_REGEX, ID_REGEX + id + END_REGEX);
			result = result.replace(RID_REGEX + tag.getRid() + END_REGEX, RID_REGEX + rid + END_REGEX);
			break;
		// For PH and X only the id attribute is rewritten.
		case PH:
		case X:
			result = result.replace(ID_REGEX + tag.getId() + END_REGEX, ID_REGEX + id + END_REGEX);
			break;
		default:
			break;
		}
		return result;
	}

	void setCorrectedSource(String correctedSource) {
		_correctedSource = correctedSource;
	}

	void setCorrectedTarget(String correctedTarget) {
		_correctedTarget = correctedTarget;
	}

	/**
	 * Tags at position 0 are checked when begin is true, and tags at position 1 when it is false.
	 * Any non-whitespace in the text, or around a match tag at that position, gives true.
	 * Otherwise, non-whitespace around a query tag at that position gives false.
	 */
	boolean shouldAddPunctuation(String text, List<Tag> matchTags, boolean begin, List<Tag> queryTags) {
		int matchSize = text.length();
		if (checkIfTextContainsPunctuation(text)) {
			return true;
		}
		for (Tag t : matchTags) {
			if (begin && t.getPosition() == 0) {
				matchSize += t.getBeforeTag().length();
				if (checkIfTextContainsPunctuation(t.getBeforeTag())) {
					return true;
				}
				matchSize += t.getAfterTag().length();
				if (checkIfTextContainsPunctuation(t.getAfterTag())) {
					return true;
				}
			} else if (!begin && t.getPosition() == 1) {
				matchSize += t.getBeforeTag().length();
				if (checkIfTextContainsPunctuation(t.getBeforeTag())) {
					return true;
				}
				matchSize += t.getAfterTag().length();
				if (checkIfTextContainsPunctuation(t.getAfterTag())) {
					return true;
				}
			}
		}
		for (Tag t : queryTags) {
			if (begin && t.getPosition() == 0) {
				if (checkIfTextContainsPunctuation(t.getBeforeTag())) {
					return false;
				}
				if (checkIfTextContainsPunctuation(t.getAfterTag())) {
					return false;
				}
			} else if (!begin && t.getPosition() == 1) {
				if (checkIfTextContainsPunctuation(t.getBeforeTag())) {
					return false;
				}
				if (checkIfTextContainsPunctuation(t.getAfterTag())) {
					return false;
				}
			}
		}
		// Reached only when everything seen is whitespace. Text " " with no tags gives 1 > 0, so
		// true; empty text with no surrounding text gives false.
		return matchSize > 0;
	}

	/**
	 * Compares ids ignoring case; true means the query tag's id collides with a match tag's id.
	 */
	boolean shouldChangeId(List<Tag> matchTags, Tag queryTag) {
		for (Tag t : matchTags) {
			if (t.getId().equalsIgnoreCase(queryTag.getId())) {
				return true;
			}
		}
		return false;
	}

	boolean shouldChangeRId(List<Tag> matchTags, Tag queryTag) {
		for (Tag t : matchTags) {
			// Tags without a rid are skipped, so an empty rid never counts as a collision.
			if (StringUtils.isEmpty(t.getRid())) {
				continue;
			}
			if (t.getRid().equalsIgnoreCase(queryTag.getRid())) {
				return true;
			}
		}
		return false;
	}
}
