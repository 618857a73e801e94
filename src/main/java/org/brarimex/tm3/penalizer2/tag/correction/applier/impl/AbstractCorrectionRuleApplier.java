/*
 * Shared state and helpers for correction-rule appliers. Subclasses store their output through
 * setCorrectedSource and setCorrectedTarget, and they may delegate to a SameNumberOfTagsApplier
 * created by initSameApplier. The helpers renumber id and rid attributes inside tag markup, find
 * the highest ids, strip or replace tag markup in text, and collect leading and trailing
 * non-letter runs. They also decide, from text and the text around tags, whether punctuation
 * should be carried over. The target locale is set before apply and is read only by isCJKTarget.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import com.ibm.icu.lang.UCharacter;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;
import org.brarimex.tm3.penalizer2.parser.util.XmlSpecialCharsChecker;
import org.brarimex.tm3.penalizer2.tag.correction.applier.ICorrectionRuleApplier;

abstract class AbstractCorrectionRuleApplier implements
    ICorrectionRuleApplier {

  /**
   * Attribute fragments are matched literally, with one leading space and double quotes, e.g. `
   * id="3"`.
   */
  private static final String ATTRIBUTE_END = "\"";
  private static final String ID_ATTRIBUTE_START = " id=\"";
  private static final String RID_ATTRIBUTE_START = " rid=\"";
  private String _correctedSource;
  private String _correctedTarget;
  /**
   * Stays null until initSameApplier is called.
   */
  private SameNumberOfTagsApplier _sameNumberOfTagsApplier;
  private XmlSpecialCharsChecker _xmlChecker = new XmlSpecialCharsChecker();
  protected Locale _targetLanguage;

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

  /**
   * Returns true as soon as any character is not whitespace, so letters count as well. Null or
   * empty text gives false.
   */
  boolean checkIfTextContainsPunctuation(String text) {
    if (StringUtils.isNotEmpty(text)) {
      char[] chars = text.toCharArray();
      for (char c : chars) {
        if (!(isWhiteSpace(c))) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Empty content returns the original tag instance, not a copy. Otherwise the copy takes the
   * name, the surrounding text, the position and the type, plus the new content, while id and rid
   * are not set here.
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

  int findMaxId(List<Tag> tags) {
    // The list must be non-empty with numeric ids, or parsing and indexing throw. For example, ids
    // "2", "7" and "4" give 7.
    int max = Integer.valueOf(tags.get(0).getId());
    for (int i = 1; i < tags.size(); i++) {
      if (max < Integer.valueOf(tags.get(i).getId())) {
        max = Integer.valueOf(tags.get(i).getId());
      }
    }

    return max;
  }

  int findMaxRId(List<Tag> tags) {
    // Starts at 0 and counts only paired tags, so a list with no paired tags gives 0.
    int max = 0;
    for (int i = 0; i < tags.size(); i++) {
      if (tags.get(i).isPaired() && max < Integer.valueOf(tags.get(i).getRid())) {
        max = Integer.valueOf(tags.get(i).getRid());
      }
    }

    return max;
  }

  String getNonLettersAtBegin(String content) {
    StringBuilder builder = new StringBuilder();
    char[] chars = content.toCharArray();
    int position = 0;
    for (; position < chars.length; position++) {
      // At an ampersand, scanning stops when the XML checker's forward check from the next
      // character succeeds.
      if (getXmlChecker().isAmp(chars[position])) {
        if (getXmlChecker().processForward(chars, position + 1))
          break;
      }

      // Stops at the first letter, so digits, spaces and punctuation are collected. For example,
      // "(1) Hello" gives "(1) ".
      if (UCharacter.isLetter(chars[position]))
        break;

      builder.append(chars[position]);
    }

    return builder.toString();
  }

  /**
   * Scans from the last character down to index 0, and empty text gives "". E.g. "Hello!)" gives
   * "!)".
   */
  String getNonLettersAtEnd(String content) {
    StringBuilder builder = new StringBuilder();
    char[] chars = content.toCharArray();
    int position = chars.length - 1;
    for (; position >= 0; position--) {
      // Mirrors the forward scan: at a semicolon, scanning stops when the backward check from the
      // previous character succeeds.
      if (getXmlChecker().isSemicolon(chars[position])) {
        if (getXmlChecker().processBackward(chars, position - 1))
          break;
      }

      if (UCharacter.isLetter(chars[position]))
        break;

      builder.append(chars[position]);
    }

    // Characters were appended from the end backwards, so they are reversed to restore text order.
    return StringUtils.reverse(builder.toString());
  }

  SameNumberOfTagsApplier getSameNumberOfTagsApplier() {
    return _sameNumberOfTagsApplier;
  }

  XmlSpecialCharsChecker getXmlChecker() {
    return _xmlChecker;
  }

  /**
   * Must run before getSameNumberOfTagsApplier is used. Each call replaces the delegate with a
   * fresh instance.
   */
  void initSameApplier() {
    _sameNumberOfTagsApplier = new SameNumberOfTagsApplier();
  }

  boolean isCJKTarget() {
    if (_targetLanguage == null) {
      return false;
    }

    return _targetLanguage.isJapanese() || _targetLanguage.isChinese()
        || _targetLanguage.isKorean();
  }

  boolean isWhiteSpace(char c) {
    return UCharacter.isSpaceChar(c) || UCharacter.isWhitespace(c)
        || c == '\t';
  }

  /**
   * Removes every occurrence of each tag's markup text from the content.
   */
  String removeAllContent(String content, List<Tag> tags) {
    for (Tag tag : tags) {
      content = replace(content, tag.getContent());
    }
    return content;
  }

  /**
   * When the text occurs more than once, only the last occurrence is replaced. For example,
   * replacing "<x/>" with "<y/>" in "a<x/>b<x/>" gives "a<x/>b<y/>". With a single occurrence or
   * none, String.replace handles it.
   */
  String replace(String sentence, String replace, String replaceWith) {
    int firstIndex = sentence.indexOf(replace);
    int lastIndex = sentence.lastIndexOf(replace);
    if (firstIndex != lastIndex) {
      String result = sentence.substring(0, lastIndex).concat(replaceWith);
      result = result.concat(sentence.substring(lastIndex + replace.length()));
      return result;
    }
    return sentence.replace(replace, replaceWith);
  }

  String replace(String sentence, String replace) {
    return sentence.replace(replace, "");
  }

  String replaceContent(Tag tag, int maxId, int maxRid) {
    return replaceId(tag, String.valueOf(maxId), String.valueOf(maxRid));
  }

  String replaceId(Tag tag, String id, String rid) {
    // Starts from the tag's replacement markup. BPT, BX, EPT, EX and IT get both id and rid
    // rewritten, PH and X get only the id, and other types come back unchanged.
    String result = tag.getReplacementContent();
    switch (tag.getType()) {

      case BPT:
      case BX:
      case EPT:
      case EX:
      case IT:
        result = result.replace(ID_ATTRIBUTE_START + tag.getId() + ATTRIBUTE_END,
            ID_ATTRIBUTE_START + id + ATTRIBUTE_END);
        result = result.replace(RID_ATTRIBUTE_START + tag.getRid() + ATTRIBUTE_END,
            RID_ATTRIBUTE_START + rid + ATTRIBUTE_END);
        break;

      case PH:
      case X:
        result = result.replace(ID_ATTRIBUTE_START + tag.getId() + ATTRIBUTE_END,
            ID_ATTRIBUTE_START + id + ATTRIBUTE_END);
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

  void setTargetLanguage(Locale locale) {
    _targetLanguage = locale;
  }

  /*
   * This method should be used when we need to determine if punctuations should
   * be added or removed
   */
  boolean shouldAddPunctuation(String text, List<Tag> matchTags,
      boolean begin, List<Tag> queryTags) {
    // Returns true at once if the text has any non-whitespace character. Otherwise it checks the
    // text beside match tags, then beside query tags, at position 0 when begin is set or position
    // 1 otherwise. For example, text " " with no such tags gives matchSize 1 and returns true,
    // while empty text gives false.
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
      } else if ((!begin && t.getPosition() == 1)) {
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

    // Non-whitespace text next to a query tag at the same edge means that punctuation is already
    // present, so the result is false.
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

    return matchSize > 0;
  }

  /**
   * Compares ids case-insensitively and reports any match tag whose id collides with the query
   * tag's id.
   */
  boolean shouldChangeId(List<Tag> matchTags, Tag queryTag) {
    for (Tag t : matchTags) {
      if (t.getId().equalsIgnoreCase(queryTag.getId()))
        return true;
    }
    return false;
  }

  /**
   * Skips match tags with an empty rid, so unpaired tags never count as a collision.
   */
  boolean shouldChangeRId(List<Tag> matchTags, Tag queryTag) {
    for (Tag t : matchTags) {
      if (StringUtils.isNotEmpty(t.getRid())
          && t.getRid().equalsIgnoreCase(queryTag.getRid()))
        return true;
    }
    return false;
  }

}
