/*
 * Shared base for counters of the trados type. It flattens a segment's text and placeable
 * equivalent text into one string, counts the placeables as tags, and passes the string to the
 * subclass's countText, which fills wordCount, charCount and farEastCharCount. When built with a
 * token list, it first tokenizes the string and skips countText if the segment has token types but
 * none of them is in the list. Helper predicates classify single characters for subclasses, and
 * the numeric, alphanumeric and non-word counts stay 0.
 */
package org.brarimex.tm3.wordcounter.strategy;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.tokenization.TokenizationConfigurationParser;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.tm3.leveragesupport.SegmentTokenizer;
import org.brarimex.tm3.leveragesupport.tokenizer.SegmentTokenizerImpl;
import org.brarimex.tm3.wordcounter.WordCounterStrategy;

abstract class AbstractTradosWordCounter implements WordCounterStrategy {

  static final List<Character> CJK_PUNCTUATIONS_AND_SYMBOLS = List.of('\u3001', '\u3002',
      '\u3003', '\u3004', '\u3005', '\u3006', '\u3007', '\u3008', '\u3009', '\u300a', '\u300b',
      '\u300c', '\u300d', '\u300e', '\u300f', '\u3010', '\u3011', '\u3012', '\u3013', '\u3014',
      '\u3015', '\u3016', '\u3017', '\u3018', '\u3019', '\u301a', '\u301b', '\u301c', '\u301d',
      '\u301e', '\u301f', '\u3020', '\u3021', '\u3022', '\u3023', '\u3024', '\u3025', '\u3026',
      '\u3027', '\u3028', '\u3029', '\u302e', '\u302f', '\u3030', '\u3031', '\u3032', '\u3033',
      '\u3034', '\u3035', '\u3036', '\u3037', '\u3038', '\u3039', '\u303a', '\u303b', '\u303c',
      '\u303d', '\u303e', '\u303f', '\u201c', '\u201d', '\u3002');

  protected int charCount;

  protected int farEastCharCount;

  protected int tagCount;

  protected int wordCount;

  /**
   * Token types that let a segment be counted; when this is null no filtering takes place.
   */
  protected List<String> _tokens;
  
  protected SegmentTokenizer _segmentTokenizer;
  /**
   * Token types of the last tokenized segment; it stays null until the tokenizer has run, and
   * reset does not clear it.
   */
  private List<String> _segmentTokens;

  /**
   * Reused for every segment and cleared at the start of countSegment.
   */
  private final StringBuilder _builder = new StringBuilder();

  public AbstractTradosWordCounter(Configuration config) {
    super();

    setConfiguration(config);
  }

  public AbstractTradosWordCounter(Locale locale, Configuration config, List<String> tokens) {
    this(config);
    _tokens = tokens;
    // The tokenizer is built only when a token list is given; without one, countSegment always
    // counts the text.
    if (Objects.nonNull(tokens)) {
      _segmentTokenizer = new SegmentTokenizerImpl(locale,
          TokenizationConfigurationParser.getConfiguration(config));
    }
  }

  @Override
  public void count(List<TextHolder> segment) {
    // Tallies are zeroed first because countSegment and countText only add to them.
    reset();

    countSegment(segment);
  }

  @Override
  public int getCharCount() {
    return charCount;
  }

  @Override
  public int getFarEastCharCount() {
    return farEastCharCount;
  }

  @Override
  public int getNonWordCount() {
    return 0;
  }

  @Override
  public int getTagCount() {
    return tagCount;
  }

  @Override
  public List<String> getTokenTypes() {
    return _segmentTokens;
  }

  @Override
  public String getType() {
    return "trados";
  }

  @Override
  public int getWordAlphaNumericCount() {
    return 0;
  }

  @Override
  public int getWordCount() {
    return wordCount;
  }

  @Override
  public int getWordNumericCount() {
    return 0;
  }

  @Override
  public void reset() {
    wordCount = 0;
    charCount = 0;
    farEastCharCount = 0;
    tagCount = 0;
  }

  @Override
  public void setConfiguration(Configuration config) {
    // This strategy has no configuration.

  }

  /**
   * True for a character that is neither whitespace nor in CJK_PUNCTUATIONS_AND_SYMBOLS.
   */
  boolean checkChar(final char ch) {
    return !isWhiteSpace(ch) && !CJK_PUNCTUATIONS_AND_SYMBOLS.contains(ch);
  }

  List<String> getTokens() {
    return _tokens;
  }

  boolean isCharacter(final int c) {
    // Three inclusive code-point ranges; any value outside all of them gives false.
    return c >= 12448 && c <= 12543 || c >= 12352 && c <= 12447 || c >= 19968 && c <= 40959;
  }

  boolean isKatakanaHalfWidthCharacter(final int c) {
    // The two ranges meet, so this is true for every value from 65381 to 65439 inclusive.
    return c >= 65381 && c <= 65391 || c >= 65392 && c <= 65439;
  }

  boolean isLatinLetter(char c) {
    // ASCII letters only, so accented letters give false.
    return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
  }

  boolean isWhiteSpace(final char ch) {
    return Character.isSpaceChar(ch) || ch == '\u00a0';
  }

  private void countSegment(List<TextHolder> segment) {
    _builder.setLength(0);
    for (TextHolder obj : segment) {
      if (obj instanceof TypedPlaceable tag) {
        // A tag contributes its equivalent text, if it has any, to the counted string and always
        // adds one to tagCount.
        if (StringUtils.isNotEmpty(tag.getEquivText())) {
          _builder.append(tag.getEquivText());
        }
        tagCount++;
      } else {
        _builder.append(obj.getText());
      }
    }
    if (Objects.nonNull(getSegmentTokenizer())) {
      _segmentTokens = getSegmentTokenizer().getTokenTypes(_builder.toString());
      // A segment whose token types are all missing from _tokens returns here with its tag count
      // kept but its words and characters left at 0. An empty type list still goes on to
      // countText.
      if (_segmentTokens.size() > 0 && !CollectionUtils.containsAny(_tokens, _segmentTokens)) {
        return;
      }
    }
    countText(_builder.toString());
  }

  private SegmentTokenizer getSegmentTokenizer() {
    return _segmentTokenizer;
  }

}
