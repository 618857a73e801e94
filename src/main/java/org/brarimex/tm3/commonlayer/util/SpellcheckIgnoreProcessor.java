/*
 * Hides text regions matched by spellcheck-ignore regexes from the Solr analyzer, then restores
 * them in the resulting tokens. First, process masks each accepted match with a placeholder of the
 * same length, so analyzer offsets still line up with the input. It then tokenizes the masked text
 * and flags all-uppercase tokens when enabled. Finally it writes the original match text back into
 * the token that starts or ends at the match, and tags that token with the regex ID. The accepted
 * matches, masked text and locale live in instance fields reset by each process call, so calls on
 * one instance must not overlap.
 */
package org.brarimex.tm3.commonlayer.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.model.analyzer.TokenInfo;
import org.brarimex.tm3.api.spellcheck.ExtendedTokenInfo;
import org.brarimex.tm3.api.spellcheck.SpellcheckIgnoreRegexHolder;

public class SpellcheckIgnoreProcessor {

  /**
   * Masks are "1" followed by filler: "a" for Japanese locales and "_" otherwise. So "foo.bar"
   * becomes "1______" in non-Japanese text.
   */
  private final static String REPLACEMENT_JAPANESE_TOKEN = "a"; //$NON-NLS-1$
  private final static String REPLACEMENT_TOKEN = "_"; //$NON-NLS-1$
  private final static String REPLACEMENT_TOKEN_BEGINNING = "1"; //$NON-NLS-1$

  /**
   * Matches accepted by the last preProcess, in acceptance order; the list is cleared at the start
   * of every call.
   */
  private final List<TokenInfoReplacement> _tokenInfoReplacements;

  /**
   * Holders sorted by pattern length, longest first; this is the caller's own list, sorted in
   * place.
   */
  private final List<SpellcheckIgnoreRegexHolder> _spellcheckIgnoreRegexHolder;

  private StringBuilder _textForAnalyzer;

  private Locale _locale;

  private boolean _markUppercase;

  public static class SpellcheckIgnoreProcessorBuilder {

    /**
     * Defaults: no ignore regexes, and uppercase marking on.
     */
    private List<SpellcheckIgnoreRegexHolder> _holders = new ArrayList<>();

    private boolean _enableUpperCase = true;

    public SpellcheckIgnoreProcessor build() {
      return new SpellcheckIgnoreProcessor(_holders, _enableUpperCase);
    }

    public SpellcheckIgnoreProcessorBuilder setEnableUpperCase(boolean enableUpperCase) {
      _enableUpperCase = enableUpperCase;
      return this;
    }

    public SpellcheckIgnoreProcessorBuilder setHolders(List<SpellcheckIgnoreRegexHolder> spellcheckIgnoreRegexHolder) {
      // The list is kept as given. If non-empty, it must be a plain ArrayList, because building
      // validates it and sorts it in place.
      _holders = spellcheckIgnoreRegexHolder;
      return this;
    }
  }

  /**
   * One regex match. Start is inclusive and end exclusive, as returned by Matcher, so length() is
   * the match's character count.
   */
  private class TokenInfoReplacement {

    private int _endPosition;
    private int _regexId;
    private int _startPosition;
    private String _text;

    public TokenInfoReplacement(int startPosition, int endPosition, String text, int regexId) {
      _startPosition = startPosition;
      _endPosition = endPosition;
      _text = text;
      _regexId = regexId;
    }

    public int getEndPosition() {
      return _endPosition;
    }

    public int getRegexId() {
      return _regexId;
    }

    public int getStartPosition() {
      return _startPosition;
    }

    public String getText() {
      return _text;
    }

    public int length() {
      return getEndPosition() - getStartPosition();
    }

    public void setText(String text) {
      _text = text;
    }
  }

  private SpellcheckIgnoreProcessor(List<SpellcheckIgnoreRegexHolder> holders, boolean enableUpperCase) {
    _tokenInfoReplacements = new ArrayList<>();
    // Validation and sorting happen here, so a bad holder list fails at build time; null or empty
    // lists skip both.
    _spellcheckIgnoreRegexHolder = sortBySize(holders);
    _markUppercase = enableUpperCase;
  }

  public List<ExtendedTokenInfo> process(String textForAnalyze, Locale locale) {
    _locale = locale;
    preProcess(textForAnalyze);

    return processInternal(locale);
  }

  private List<ExtendedTokenInfo> convert(List<TokenInfo> tokenInfoList) {
    List<ExtendedTokenInfo> extendedTokenInfoList = new ArrayList<>();
    for (TokenInfo tokenInfo : tokenInfoList) {
      ExtendedTokenInfo extendedTokenInfo = new ExtendedTokenInfo(tokenInfo);
      extendedTokenInfoList.add(extendedTokenInfo);
    }
    return extendedTokenInfoList;
  }

  /**
   * A match counts as existing when both its start and end fall inside one recorded match,
   * inclusive at both ends; a partial overlap is still accepted.
   */
  private boolean exists(TokenInfoReplacement tokenInfo) {
    for (TokenInfoReplacement tokenInfoReplacement : getTokenInfoReplacements()) {
      boolean start = isInRange(tokenInfo.getStartPosition(), tokenInfoReplacement);
      boolean end = isInRange(tokenInfo.getEndPosition(), tokenInfoReplacement);
      if (start && end) {
        return true;
      }
    }
    return false;
  }

  private String getReplacement() {
    return _locale.isJapanese() ? REPLACEMENT_JAPANESE_TOKEN : REPLACEMENT_TOKEN;
  }

  private List<SpellcheckIgnoreRegexHolder> getSpellcheckIgnoreRegexHolder() {
    return _spellcheckIgnoreRegexHolder;
  }

  private StringBuilder getTextForAnalyzer() {
    return _textForAnalyzer;
  }

  private List<TokenInfoReplacement> getTokenInfoReplacements() {
    return _tokenInfoReplacements;
  }

  private boolean isInRange(int position, TokenInfoReplacement tokenInfoReplacement) {
    boolean start = tokenInfoReplacement.getStartPosition() <= position;
    boolean end = position <= tokenInfoReplacement.getEndPosition();
    return start && end;
  }

  private boolean isMarkUppercase() {
    return _markUppercase;
  }

  private void preProcess(String textForAnalyze) {
    String tempText = textForAnalyze;

    StringBuilder replacedText = new StringBuilder(textForAnalyze);
    getTokenInfoReplacements().clear();
    for (SpellcheckIgnoreRegexHolder spellcheckIgnoreRegexHolder : getSpellcheckIgnoreRegexHolder()) {
      // Every holder searches the original text, not the masked one. Overlaps are therefore
      // resolved only by exists, and matches from holders earlier in the sorted order win.
      Matcher matcher = spellcheckIgnoreRegexHolder.getPattern().matcher(tempText);
      while (matcher.find()) {
        TokenInfoReplacement tmpTokenInfoReplacement = new TokenInfoReplacement(matcher.start(), matcher.end(),
            matcher.group(), spellcheckIgnoreRegexHolder.getRegexId());
        if (!exists(tmpTokenInfoReplacement)) {
          // Single-character matches are still recorded, so processReplacement can tag their token
          // with the regex ID.
          getTokenInfoReplacements().add(tmpTokenInfoReplacement);
          if (tmpTokenInfoReplacement.length() == 1) {
            // continue, as if text length is 1 we don't need replacement.
            continue;
          }

          updateReplacementText(replacedText, tmpTokenInfoReplacement);
        }

      }
    }

    setTextForAnalyzer(replacedText);
  }

  private List<ExtendedTokenInfo> processInternal(Locale locale) {
    // Token offsets point into the masked text, and they equal offsets into the input because each
    // mask keeps the match's length.
    List<TokenInfo> tokenInfoList = SolrAnalyzerHelper.extractTokenInfoV2(getTextForAnalyzer().toString(), locale);
    List<ExtendedTokenInfo> extendedTokenInfoList = convert(tokenInfoList);
    // Uppercase marking runs before restoration. A token containing mask characters is never
    // marked, since '1', '_' and 'a' are not uppercase letters.
    processUpperCase(extendedTokenInfoList);
    processReplacement(extendedTokenInfoList);
    return extendedTokenInfoList;
  }

  private void processReplacement(List<ExtendedTokenInfo> extendedTokenInfoList) {
    String text;
    // Each match is applied to the first token, in list order, that either starts at the match
    // start or ends at the match end. Other tokens the match spans keep their masked text.
    for (TokenInfoReplacement tokenInfo : getTokenInfoReplacements()) {
      for (ExtendedTokenInfo extendedTokenInfo : extendedTokenInfoList) {
        if (extendedTokenInfo.getStart() == tokenInfo.getStartPosition()) {
          extendedTokenInfo.setRegexID(tokenInfo.getRegexId());
          text = extendedTokenInfo.getText();
          // Start case: the token's leading characters are replaced with the match text; e.g.
          // match "foo.bar" and token "1______xy" give "foo.barxy".
          text = text.substring(Math.min(tokenInfo.getText().length(), text.length()));
          text = tokenInfo.getText().concat(text);
          extendedTokenInfo.setText(text);
          break;
        } else if (extendedTokenInfo.getEnd() == tokenInfo.getEndPosition()) {
          extendedTokenInfo.setRegexID(tokenInfo.getRegexId());
          text = extendedTokenInfo.getText();
          // End case: the token's trailing characters are replaced with the match text; e.g. match
          // "x.y" and token "ab1__" give "abx.y".
          text = text.substring(0, Math.min(text.length() - tokenInfo.getText().length(), text.length()));
          text = text.concat(tokenInfo.getText());
          extendedTokenInfo.setText(text);
          break;
        }
      }
    }
  }

  private void processUpperCase(List<ExtendedTokenInfo> extendedTokenInfoList) {
    if (isMarkUppercase()) {
      for (ExtendedTokenInfo tokenInfo : extendedTokenInfoList) {
        if (StringUtils.isAllUpperCase(tokenInfo.getText())) {
          tokenInfo.setUpperCase(true);
        }
      }
    }
  }

  private void setTextForAnalyzer(StringBuilder textForAnalyzer) {
    _textForAnalyzer = textForAnalyzer;
  }

  private List<SpellcheckIgnoreRegexHolder> sortBySize(List<SpellcheckIgnoreRegexHolder> holders) {
    if (CollectionUtils.isNotEmpty(holders)) {
      validateHolders(holders);
      // Sorts by the length of the pattern's source string, not by match length, longest first.
      // Collections.sort is stable, so patterns of equal length keep their given order.
      Collections.sort(holders, (o1, o2) -> {
        int o1Len = o1.getPattern().toString().length();
        int o2Len = o2.getPattern().toString().length();
        if (o1Len > o2Len) {
          return -1;
        } else if (o1Len < o2Len) {
          return 1;
        } else {
          return 0;
        }
      });

    }
    return holders;
  }

  private void updateReplacementText(StringBuilder replacedText, TokenInfoReplacement tmpTokenInfoReplacement) {
    // The mask has the same length as the match, so the offsets of later matches, taken from the
    // original text, stay valid in replacedText.
    replacedText.replace(tmpTokenInfoReplacement.getStartPosition(), tmpTokenInfoReplacement.getEndPosition(),
        REPLACEMENT_TOKEN_BEGINNING
            + StringUtils.repeat(getReplacement(), tmpTokenInfoReplacement.length() - 1));
  }

  private void validateHolders(List<SpellcheckIgnoreRegexHolder> holders) {
    Class<? extends Object> clazz = holders.getClass();
    boolean assignableFrom = clazz.isAssignableFrom(ArrayList.class);
    if (!assignableFrom) {
      // only a plain java.util.ArrayList is accepted
      throw new IllegalArgumentException("List of holders must be sortable."); //$NON-NLS-1$
    }

    // Each holder needs a non-null, non-empty pattern and a regex ID of zero or more.
    for (SpellcheckIgnoreRegexHolder spellcheckIgnoreRegexHolder : holders) {
      if (Objects.isNull(spellcheckIgnoreRegexHolder.getPattern()) || StringUtils
          .isEmpty(spellcheckIgnoreRegexHolder.getPattern().toString())) {
        throw new IllegalArgumentException("Regex can't be empty."); //$NON-NLS-1$
      }
      if (spellcheckIgnoreRegexHolder.getRegexId() < 0) {
        throw new IllegalArgumentException("Regex ID must be greater than 0s."); //$NON-NLS-1$
      }
    }
  }
}
