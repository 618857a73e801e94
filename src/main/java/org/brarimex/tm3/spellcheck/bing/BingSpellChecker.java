/*
 * Spell-checks text through a remote service, reached via the connector's communicator. For a
 * segment, the shared BingTokenIterator splits the text into pieces no longer than the
 * communicator's maximum. Each piece is sent with the text before and after it as context, and the
 * returned spans are shifted back into whole-segment offsets. A single word is sent with no
 * context, and any returned suggestion marks it as misspelled.
 */
package org.brarimex.tm3.spellcheck.bing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.keyvalue.DefaultKeyValue;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.spellcheck.ISpellChecker;
import org.brarimex.tm3.api.spellcheck.SegmentSuggestionHit;
import org.brarimex.tm3.api.spellcheck.SuggestionInfo;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;
import org.brarimex.tm3.spellcheck.AbstractSpellChecker;

public class BingSpellChecker extends AbstractSpellChecker<BingSpellCheckConnector> implements ISpellChecker {

  private static final String POST_CONTEXT = "postContext";
  private static final String PRE_CONTEXT = "preContext";
  private static final String TEXT = "text";

  private final BingTokenIterator _bingTokenIterator;
  private final BingSpellCheckCommunicator _communicator;

  public BingSpellChecker(AbstractConnector connector) {
    // The connector must be a BingSpellCheckConnector; any other type fails here with a
    // ClassCastException.
    super((BingSpellCheckConnector) connector);
    _communicator = getConnector().provideBingCommunicator();
    _bingTokenIterator = new BingTokenIterator();
  }

  public BingTokenIterator getBingTokenIterator() {
    return _bingTokenIterator;
  }

  private BingSpellCheckCommunicator getCommunicator() {
    return _communicator;
  }

  /**
   * Flattens every suggestion list of the map into one array, in the map's iteration order; an
   * empty map gives an empty array, never null.
   */
  private String[] getSuggestionArrayFromMap(Map<DefaultKeyValue, List<String>> suggestionMap) {
    String[] suggestions = new String[] {};
    if (!suggestionMap.isEmpty()) {
      List<String> suggestionList = suggestionMap.values().stream().flatMap(Collection::stream)
          .collect(Collectors.toList());
      suggestions = suggestionList.toArray(new String[suggestionList.size()]);
    }
    return suggestions;
  }

  /**
   * Sends one piece and turns each returned span into a hit; a blank text piece yields an empty
   * list without a call.
   */
  private List<SegmentSuggestionHit> provideSuggestionHitList(Map<String, String> queryText) throws TmException {
    List<SegmentSuggestionHit> hits = new ArrayList<SegmentSuggestionHit>();
    String preContext = queryText.get(PRE_CONTEXT);
    String text = queryText.get(TEXT);
    String postContext = queryText.get(POST_CONTEXT);
    if (StringUtils.isNotBlank(text)) {
      Map<DefaultKeyValue, List<String>> suggestionMap = getCommunicator().provideSuggestions(preContext, text,
          postContext);
      if (!suggestionMap.isEmpty()) {
        for (Map.Entry<DefaultKeyValue, List<String>> entry : suggestionMap.entrySet()) {
          List<String> suggestionList = entry.getValue();
          // Each key holds the span's start within the sent text and its length, so the piece's
          // offset in the segment is added: with 500 characters of preContext, a span at 12 of
          // length 5 becomes Range(512, 5).
          int offset = preContext.length() + (Integer) entry.getKey().getKey();
          int length = (Integer) entry.getKey().getValue();
          hits.add(new SegmentSuggestionHit(new Range(offset, length),
              suggestionList.toArray(new String[suggestionList.size()])));
        }
      }
    }
    return hits;
  }

  @Override
  protected List<SegmentSuggestionHit> getSegmentSuggestionsInternal(String segment, Locale serverLocale)
      throws TmException {
    List<SegmentSuggestionHit> hits = new ArrayList<SegmentSuggestionHit>();
    Map<String, String> queryText = new HashMap<String, String>();
    // A blank segment yields an empty list without a remote call.
    if (StringUtils.isNotBlank(segment)) {
      BingTokenIterator iterator = getBingTokenIterator();
      // initialize must come before hasNext and getNext; it resets the iterator's position and
      // contexts, which are kept from one piece to the next.
      iterator.initialize(segment, serverLocale);
      int maxTextLengh = getCommunicator().getMaxTextLength();
      while (iterator.hasNext()) {
        queryText = iterator.getNext(maxTextLengh);
        hits.addAll(provideSuggestionHitList(queryText));
      }
    }
    return hits;
  }

  @Override
  protected SuggestionInfo getWordSuggestionsInternal(String word, Locale serverLocale) throws TmException {
    // A blank word is returned as not misspelled, with null suggestions.
    SuggestionInfo result = new SuggestionInfo(false, null);
    if (StringUtils.isNotBlank(word)) {
      Map<DefaultKeyValue, List<String>> suggestionMap = getCommunicator().provideSuggestions(null, word, null);
      result.setMisspelled(!suggestionMap.isEmpty());
      result.setSuggestions(getSuggestionArrayFromMap(suggestionMap));
    }
    return result;
  }

}
