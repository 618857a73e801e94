/*
 * Cuts a segment into consecutive pieces for spell-check requests, each ending at a token boundary
 * and, where possible, no longer than a given length. initialize tokenizes the segment and resets
 * the state. Each getNext then returns the piece with all earlier text as preContext and all later
 * text as postContext, and moves preContext forward over the piece. hasNext stays true until every
 * token has been consumed.
 */
package org.brarimex.tm3.spellcheck.bing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.model.analyzer.TokenInfo;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;

public class BingTokenIterator {

  private static final String ERROR_WHILE_PARSING_SEGMENT_TARGET = "Error while parsing segment target %s";

  protected static final String POST_CONTEXT = "postContext";

  protected static final String PRE_CONTEXT = "preContext";

  protected static final String TEXT = "text";

  /**
   * Index of the first token not yet in a returned piece.
   */
  private int _positionInText;

  private String _postContext;

  private String _preContext;

  private String _segmentText;

  private TokenInfo[] _tokensInfo;

  public BingTokenIterator() {
  }

  /*
   * Method retrieves text fragments for sending in POST request, utilizing context
   * and max possible text length.
   */
  public Map<String, String> getNext(int maxTextLength) {
    Map<String, String> queryText = new HashMap<>();
    String preContext = getPreContext();
    String text = "";
    String postContext = getPostContext();

    TokenInfo[] tokens = getTokensInfo();
    String segmentText = getSegmentText();
    int position = getPositionInText();

    int endOfText = 0;
    // Extends the piece token by token while its length, counted from the end of preContext, stays
    // within the limit. Example: "Hello big world" with token ends 5, 9 and 15 and a limit of 10
    // gives "Hello big" with postContext " world", then " world" on the next call.
    while (tokens[position].getEnd() - preContext.length() <= maxTextLength) {
      endOfText = tokens[position].getEnd();
      position++;
      if (position == tokens.length) {
        break;
      }
    }
    // A token that alone exceeds maxTextLength is sent as a piece on its own.
    if (position == getPositionInText()) {
      endOfText = tokens[position].getEnd();
      position++;
    }

    // Characters between tokens go into the following piece, and characters after the last token
    // are only ever part of postContext.
    text = segmentText.substring(preContext.length(), endOfText);
    postContext = providePostContext(text, segmentText, preContext);

    queryText.put(PRE_CONTEXT, preContext);
    queryText.put(TEXT, text);
    queryText.put(POST_CONTEXT, postContext);

    // preContext grows by exactly the returned text, so its length stays the segment offset where
    // the next piece starts.
    setPreContext(getPreContext().concat(text));
    setPostContext(postContext);
    setPositionInText(position);
    return queryText;
  }

  public boolean hasNext() {
    return getPositionInText() < getTokensInfo().length ? true : false;
  }

  /*
   * Method initializes values which are used during suggestions retrieving 
   * (segment text, pre context value etc.)
   */
  public void initialize(String segment, Locale locale) throws TmParseException {
    // A blank segment leaves the earlier state untouched.
    if (StringUtils.isNotBlank(segment)) {
      setSegmentText(segment);
      setPreContext("");
      setPostContext("");
      setPositionInText(0);
      _tokensInfo = extractTokensFromText(segment, locale);
    }
  }

  private TokenInfo[] extractTokensFromText(String segment, Locale serverLocale) throws TmParseException {
    List<TokenInfo> tokens;
    try {
      tokens = SolrAnalyzerHelper.extractTokenInfoV2(segment, serverLocale);
    } catch (Throwable e) {
      // Any failure of the analyzer, errors included, is rethrown as TmParseException naming the
      // segment.
      throw new TmParseException(String.format(ERROR_WHILE_PARSING_SEGMENT_TARGET, segment), e);
    }
    TokenInfo[] tokensInfo = new TokenInfo[tokens.size()];
    return tokens.toArray(tokensInfo);
  }

  private int getPositionInText() {
    return _positionInText;
  }

  private String getPostContext() {
    return _postContext;
  }

  private String getPreContext() {
    return _preContext;
  }

  private String getSegmentText() {
    return _segmentText;
  }

  private TokenInfo[] getTokensInfo() {
    return _tokensInfo;
  }

  /*
   * Method extracts postContext from current text fragment.
   * @param text - current text fragment
   * @param segment - whole segment text
   * @param preContext - preText value
   */
  private String providePostContext(String text, String segment, String preContext) {
    // Returns everything in the segment after preContext plus text.
    return segment.substring(preContext.concat(text).length());
  }

  private void setPositionInText(int positionInText) {
    _positionInText = positionInText;
  }

  private void setPostContext(String postContext) {
    _postContext = postContext;
  }

  private void setPreContext(String preContext) {
    _preContext = preContext;
  }

  private void setSegmentText(String segmentText) {
    _segmentText = segmentText;
  }
}
