/*
 * Scans a markup string character by character and hands each '<' to a TagTagger, which reports
 * where the tag ends and its placeable type. Tags are built and stored in the order they are
 * found. While scanning, it also records the non-letter text seen before the first letter and
 * attaches it to neighbouring tags as beforeTag or afterTag, and it notes whether any letter
 * occurs. In parse-text mode it also emits an ordered list of TAG, WHITESPACE and TEXT elements.
 * Finally, checkIsTagAtEnd scans backward to attach trailing non-letter text to the tags that
 * close the string.
 */
package org.brarimex.tm3.penalizer2.parser;

import com.ibm.icu.lang.UCharacter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.tm3.penalizer2.parser.model.Tag;
import org.brarimex.tm3.penalizer2.parser.model.TagResult;
import org.brarimex.tm3.penalizer2.parser.model.TextElement;
import org.brarimex.tm3.penalizer2.parser.tagger.TagTagger;
import org.brarimex.tm3.penalizer2.parser.util.XmlSpecialCharsChecker;

/**
 * <p>
 * The TagParser is the facility built on top of TagTagger that finds and calls
 * the proper tag impl, gets back the result (end of the tag) and creates a Tag
 * object containing the content, tag reference of the given tag. The tags will
 * be build from tag tokens of a content, and will be added to the result list
 * sequentially as found.
 * </p>
 */
public class TagParser {

	/**
	 * This is a single checker shared by every TagParser instance; tagInternal reads its
	 * getCurrentPosition right after processForward.
	 */
	private static final XmlSpecialCharsChecker XML_CHECKER = new XmlSpecialCharsChecker();

	/**
	 * Each call builds a new parser with parse-text mode off, so no tag state is shared between
	 * callers.
	 */
	public static TagParser getInstance() {
		return new TagParser();
	}

	public static TagParser getInstance(boolean parseText) {
		return new TagParser(parseText);
	}

	private boolean _parseText = false;

	private TagTagger _tagParser;

	private TagParser() {
		_tagParser = TagTagger.getInstance();
	}

	private TagParser(boolean parseText) {
		_parseText = parseText;
		_tagParser = TagTagger.getInstance();
	}

	/**
	 * Tags the given string provided that no CDATA section OR HTML/XML comments are
	 * used
	 */
	public TagResult tag(String text) {
		char[] tokens = text.toCharArray();
		return tagInternal(tokens);
	}

	/**
	 * Walks backward from the last character and gathers non-letter characters into afterTag in
	 * reverse. On each '>' it jumps back by the content length of the next tag from the end. For
	 * "Hi<b/>!", the '!' is gathered, then '>' at index 5 jumps back 4, "<b/>" gets position 1 and
	 * afterTag "!", and the letter 'i' stops the walk. The walk stops at a letter or at a tag
	 * whose position is not -1, and index 0 is never examined.
	 */
	private List<Tag> checkIsTagAtEnd(List<Tag> tags, char[] tokens) {
		if (tags.size() > 0) {
			int currentPosition = tokens.length - 1;
			int tagIndex = 1;
			StringBuilder afterTag = new StringBuilder();
			while (currentPosition > 0) {
				if (!UCharacter.isLetter(tokens[currentPosition]) && tokens[currentPosition] != '>') {
					afterTag.append(tokens[currentPosition]);
					currentPosition--;
				} else {
					if (tokens[currentPosition] == '>' && tagIndex <= tags.size()) {
						currentPosition = currentPosition - tags.get(tags.size() - tagIndex).getContent().length();
						if (tags.get(tags.size() - tagIndex).getPosition() == -1) {
							tags.get(tags.size() - tagIndex).setPosition(1);
							tags.get(tags.size() - tagIndex).setAfterTag(StringUtils.reverse(afterTag.toString()));
							afterTag.setLength(0);
							tagIndex++;
						} else {
							break;
						}
					} else {
						break;
					}
				}
			}
			// Characters gathered after the last tag was handled become the beforeTag of that
			// earliest trailing tag, at index size - tagIndex + 1.
			if (afterTag.length() > 0 && tagIndex > 1) {
				tags.get(tags.size() - tagIndex + 1).setBeforeTag(StringUtils.reverse(afterTag.toString()));
			}
		}
		return tags;
	}

	/**
	 * Returns null for an empty tagger result so callers can skip it; a null type gets the name
	 * "sub".
	 */
	private Tag createTag(String value, PlaceableTagName type, int position, String beforeTag) {
		if (value.length() > 0) {
			Tag tag = new Tag(value);
			tag.setContent(value);
			tag.setName(type == null ? "sub" : type.name());
			tag.setType(type);
			tag.setPosition(position);
			tag.setBeforeTag(beforeTag);
			return tag;
		}

		return null;
	}

	private boolean isParseText() {
		return _parseText;
	}

	private boolean isTextChar(char c) {
		return !isWhitespaceChar(c) && c != '<';
	}

	private boolean isWhitespaceChar(char c) {
		// isSpaceChar is added so Unicode space separators such as no-break space, which
		// isWhitespace rejects, also count.
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}

	private TagResult tagInternal(char[] tokens) {

		TagResult result = new TagResult();
		List<Tag> tags = new ArrayList<Tag>();
		// 当前扫描到的位置
		int currentPosition = 0;
		// tagPosition数值说明：
		// 0 == tagPosition 表示还没有扫描到任何字母
		// 在扫描的过程中，一旦遇到字母，tagPosition就会被赋值为-1
		int tagPosition = 0;
		// 在遇到第一个字母之前，所有的非字母内容，都收录到beforeTag对象中
		// 这样做的目的是让beforeTag对象记录，在<>符号之前出现的，诸如：空白字符、数字以及非字母(数字)的，只有符号的字符串。
		StringBuilder beforeTag = new StringBuilder();
		// 标记 letterExists，是用于记录有没有出现过字母,在扫描过程中一旦出现字母，就为true，
		boolean letterExists = false;
		
		while (currentPosition < tokens.length) {
			
			char c = tokens[currentPosition];

			if (c == '<') {
				// create tag
				// 如果遇到<符号，说明后续是tag标记串，调用tag处理函数来执行
				String tempText = _tagParser.parse(currentPosition, tokens);

				// A tag seen before any letter keeps position 0 and takes the collected prefix;
				// once a letter has appeared, position is -1 and the prefix is empty.
				Tag tag = createTag(tempText,
						_tagParser.getType(), 
						tagPosition, 
						tagPosition == 0 ? beforeTag.toString() : "");

				if (tag != null) {
					tags.add(tag);
				}

				if (isParseText() && tag != null) {
					result.getTextElements().add(new TextElement(tag.getContent(), TextElement.TYPE.TAG));
				}

				// 在每碰到一个<>结构之后，把beforeTag标记串的收集情况清空，并另起一行重新收集。
				// 对于beforeTag结构来说，收集前面，不收集后面，碰到第一个<>就结束对前面beforeTag的收集
				beforeTag.setLength(0);

				// Math.max ensures the scan moves forward at least one character even if the
				// tagger reports a position at or before the '<'.
				currentPosition = Math.max(_tagParser.getCurrentPosition() + 1, currentPosition + 1);
				continue;
			} else if (XML_CHECKER.isAmp(c) && XML_CHECKER.processForward(tokens, currentPosition + 1)) {
				// 如果发现了&符号，继续忽略后续的字符串，直到发现分号
				currentPosition = XML_CHECKER.getCurrentPosition();
				continue;
			}

			// parseText模式下，把连续的空白和连续的文本分别收集为TextElement
			if (isParseText()) {
				StringBuilder builder = null;

				if (isWhitespaceChar(c)) {
					builder = new StringBuilder();
					while (isWhitespaceChar(c) && currentPosition < tokens.length) {
						builder.append(c);
						currentPosition++;
						if (currentPosition == tokens.length) {
							break;
						} else {
							c = tokens[currentPosition];
						}
					}
					if (builder.length() > 0) {
						result.getTextElements().add(new TextElement(builder.toString(), TextElement.TYPE.WHITESPACE));
					}
				} else if (isTextChar(c)) {
					builder = new StringBuilder();
					while (isTextChar(c)) {
						builder.append(c);
						currentPosition++;
						if (currentPosition == tokens.length) {
							break;
						} else {
							c = tokens[currentPosition];
						}
					}

					if (builder.length() > 0) {
						result.getTextElements().add(new TextElement(builder.toString(), TextElement.TYPE.TEXT));
					}
				}
				// The inner loops have already moved currentPosition, so there is no extra
				// increment here; in this mode letterExists and the before/after text are not
				// updated for text characters.
				continue;
			}
			
			/*
			 * 对于非PBP的内容，就是一行纯text内容时，由于看不到<>标记的展示， 实际上就是遇到的标记为非字母的部分，就先存到beforeTag数据结构中
			 * 当遇到一个tag标记之后，所有在此之前的，非字母的部分，就保留到前面对象中 再遇到第二个标记后标记前的非字母的部分，也保留到前面对象中
			 */
			if (tagPosition == 0 && !UCharacter.isLetter(c)) {
				// 当扫描到一个没出现过任何字母的字符串时，就把这些字符存入beforeTag对象中
				beforeTag.append(c);
			} else {
				// 在扫描过程中，一旦发现了字母，那么就后面的tagPosition不再等于0
				// 该参数的作用，就是为了收集，前面的非字母string对象
				if (tags.size() > 0 && beforeTag.length() > 0 && tagPosition == 0 && UCharacter.isLetter(c)) {
					// When the first letter follows a tag, the non-letter run that sits between
					// them becomes that tag's afterTag.
					tags.get(tags.size() - 1).setAfterTag(beforeTag.toString());
				}
				tagPosition = -1;
			}

			// letter present check
			if (!letterExists && UCharacter.isLetter(c)) {
				letterExists = true;
			}
			currentPosition++;
		}

		// check if the last elements are tags and collect the text around them
		checkIsTagAtEnd(tags, tokens);

		result.setTags(tags);
		result.setLetterExists(letterExists);
		return result;
	}
}
