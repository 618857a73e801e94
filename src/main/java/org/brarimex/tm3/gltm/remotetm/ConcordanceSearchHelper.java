/*
 * Turns a concordance query into an extended query for the remote server. The query text is
 * prepared for the source locale, the target locale or both, depending on its match location.
 * Double quotes around single words are then stripped. Each side's text is split into tokens and
 * sorted by a leading '+' or '-'. A side that is not searched stays an empty string and adds no
 * tokens.
 */
package org.brarimex.tm3.gltm.remotetm;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmConcordanceQueryEx;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;

public class ConcordanceSearchHelper {
  /**
   * Matches a double-quoted run with no whitespace, slash or quote inside and captures the inner
   * run: "abc" matches, "a b" does not.
   */
  private static Pattern SINGLE_WORD_PHRASE = Pattern.compile("\"([^/\"\\s]+)\"");

  private TmConcordanceQuery _query;
  private Locale _sourceLocale;
  private Locale _targetLocale;

  public ConcordanceSearchHelper(Locale sourceLocale, Locale targetLocale,
      TmConcordanceQuery query) {
    _query = query;
    _sourceLocale = sourceLocale;
    _targetLocale = targetLocale;
  }

  public TmConcordanceQueryEx prepareQueryForGLServer() throws TmParseException {
    TmConcordanceQueryEx result = new TmConcordanceQueryEx(_query);

    String srcQ = "";
    String trgQ = "";
    if (QueryMatchLocation.SOURCE.equals(_query.getLocation())) {
      srcQ = fixQuery(SolrAnalyzerHelper.prepareTmConcordanceQuery(_query, _sourceLocale));
    } else if (QueryMatchLocation.TARGET.equals(_query.getLocation())) {
      trgQ = fixQuery(SolrAnalyzerHelper.prepareTmConcordanceQuery(_query, _targetLocale));
    } else {
      srcQ = fixQuery(SolrAnalyzerHelper.prepareTmConcordanceQuery(_query, _sourceLocale));
      trgQ = fixQuery(SolrAnalyzerHelper.prepareTmConcordanceQuery(_query, _targetLocale));
    }

    result.setSourceQuery(srcQ);
    result.setTargetQuery(trgQ);

    // sort tokens into required ('+'), forbidden ('-') and desired ones
    ArrayList<String> tokens = getTokens(srcQ);
    // Example: +cat -"big dog" fur gives required cat, forbidden "big dog" with its quotes, and
    // desired fur.
    for (int i = 0, max = tokens.size(); i < max; i++) {
      String token = tokens.get(i);
      if (token.startsWith("+")) {
        result.getRequiredSourceTokens().add(token.substring(1));
      } else if (token.startsWith("-")) {
        result.getForbiddenSourceTokens().add(token.substring(1));
      } else {
        result.getDesiredSourceTokens().add(token);
      }
    }
    tokens = getTokens(trgQ);
    for (int i = 0, max = tokens.size(); i < max; i++) {
      String token = tokens.get(i);
      if (token.startsWith("+")) {
        result.getRequiredTargetTokens().add(token.substring(1));
      } else if (token.startsWith("-")) {
        result.getForbiddenTargetTokens().add(token.substring(1));
      } else {
        result.getDesiredTargetTokens().add(token);
      }
    }

    return result;
  }

  /**
   * Splits on single spaces outside double quotes, keeping the quotes in the token, so a quoted
   * phrase is one token. Each space outside quotes closes a token even if it is empty, so two
   * adjacent spaces add an empty token. An unclosed quote runs to the end.
   */
  private ArrayList<String> getTokens(String query) {
    ArrayList<String> result = new ArrayList<String>();
    StringBuffer token = new StringBuffer();
    boolean inPhrase = false;
    for (int i = 0, max = query.length(); i < max; i++) {
      char ch = query.charAt(i);
      if (inPhrase) {
        if (ch == '"') {
          token.append(ch);
          inPhrase = false;
        } else {
          token.append(ch);
        }
      } else {
        if (ch == '"') {
          token.append(ch);
          inPhrase = true;
        } else if (ch == ' ') {
          result.add(token.toString());
          token.setLength(0);
        } else {
          token.append(ch);
        }
      }
    }
    // Only a non-empty final token is added, so an empty query yields an empty list.
    if (token.length() > 0) {
      result.add(token.toString());
    }
    return result;
  }

  private String fixQuery(String query) {
    if (StringUtils.isNotBlank(query)) {
      Matcher matcher = SINGLE_WORD_PHRASE.matcher(query);
      // The probe find has advanced the matcher, hence the reset before rewriting from the start.
      if (matcher.find()) {
        // rebuild the query without the double quotes around single words
        matcher.reset();
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
          // quoteReplacement keeps any '$' or '\' in the word literal rather than reading it as a
          // group reference. Example: "cat" AND "big dog" becomes cat AND "big dog".
          matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(1)));
        }
        matcher.appendTail(buffer);
        query = buffer.toString();
      }
    }
    return query;
  }
}
