/*
 * Finds where glossary terms, blacklist terms, TM segments or match-info strings occur inside a
 * text and returns the hits grouped by character range; it also highlights concordance results and
 * renders concordance search queries as Lucene query strings. Most highlight entry points pick a
 * locale and a text (an XLIFF source or target, or plain text) and pass the candidates to
 * highlightSubInternal. That method runs phraseSubdocHighlight, a configured match post-processor,
 * once or twice per candidate and files marked copies under TreeMap keys ordered by
 * RangeComparator. The substring path instead slides analyzer tokens over the text, and
 * concordance highlighting scores each match per side and stores a ConcordanceMatch on it. Token
 * extractors are built per configuration and shared through a synchronized, access-ordered map
 * capped at 150 entries.
 */
package org.brarimex.tm3.commonlayer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.IMatchPostProcessor;
import org.brarimex.foundation3.solr.analyzer.HighlightRange;
import org.brarimex.foundation3.solr.analyzer.LuceneAnalyzerBuilder;
import org.brarimex.foundation3.solr.analyzer.TokenExtractor;
import org.brarimex.foundation3.solr.analyzer.TokenInfo;
import org.brarimex.foundation3.solr.highlight.MatchPostProcessor;
import org.brarimex.foundation3.solr.model.analyzer.TokenStreamType;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorConfiguration;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorContext;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorType;
import org.brarimex.foundation3.solr.model.highlight.MatchRange;
import org.brarimex.foundation3.solr.model.highlight.TagType;
import org.brarimex.foundation3.solr.util.ScoreHelper;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.AbstractConcordanceQuery;
import org.brarimex.tm3.api.ConcordanceMatch;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SubSegmentHit;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.SegmentBlacklistTermHit;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.model.MatchInfo;
import org.brarimex.tm3.util.XliffHelper;

/**
 * All members are static; the only mutable shared state is the extractor cache, and every read or
 * write of it goes through getExtractorInternal under the cache's own monitor.
 */
public class SolrAnalyzerHelper {

  /**
   * Field name given to every Lucene term built in prepareTmConcordanceQuery; passing the same
   * name to Query.toString makes Lucene leave the field prefix out of the rendered string.
   */
  public static final String DEFAULT_FIELD = "DEAFAULT";

  /**
   * The short constants from here on are pieces of cache keys joined by KEY_SEPARATOR; each
   * distinct key string maps to one cached TokenExtractor.
   */
  private static final String EXACT = "E";

  private static final String FUZZY = "F";

  private static final String HLOWERCASE = "H";

  private static final String JAPANESE_GLTM = "japaneseGLTM";

  private static final String KEY_SEPARATOR = "|";

  private static final String LOWERCASE = "L";

  /**
   * Upper bound for the extractor cache: once a put makes the map hold 151 entries,
   * removeEldestEntry drops the least recently accessed one.
   */
  private static final int MAX_EXTRACTOR_MAP_SIZE = 150;

  private static final String STANDARD = "standard";

  private static final String UPPERCASE = "U";

  /**
   * Uses the case-preserving, non-stemming extractor and copies each token's payload, text,
   * position and start/end offsets into the older TokenInfo type, with the offsets wrapped in a
   * HighlightRange.
   */
  @Deprecated
  public static List<TokenInfo> extractTokenInfo(String text, Locale locale) {

    TokenExtractor extractor = getStandardExtractor(locale, false, false, false);
    List<org.brarimex.foundation3.solr.model.analyzer.TokenInfo> tokenInfos = extractor
        .tokensFromAnalysisWithInfo(text);
    List<TokenInfo> result = new ArrayList<TokenInfo>();
    for (org.brarimex.foundation3.solr.model.analyzer.TokenInfo tokenInfo : tokenInfos) {
      TokenInfo temp = new TokenInfo();
      temp.setPayload(tokenInfo.getPayload());
      temp.setText(tokenInfo.getText());
      temp.setRange(new HighlightRange(tokenInfo.getStart(), tokenInfo.getEnd()));
      temp.setPosition(tokenInfo.getPosition());
      result.add(temp);
    }
    return result;
  }

  /**
   * Same case-preserving, non-stemming analysis as extractTokenInfo, but returns the extractor's
   * own token records without conversion.
   */
  public static List<org.brarimex.foundation3.solr.model.analyzer.TokenInfo> extractTokenInfoV2(String text,
      Locale locale) {
    TokenExtractor extractor = getStandardExtractor(locale, false, false, false);
    return extractor.tokensFromAnalysisWithInfo(text);
  }

  /**
   * Builds a cache key such as "standard|H|E|" followed by the locale code (lowercase and
   * terminologyHighlight true, fuzzy false) and creates the extractor only on a cache miss.
   * terminologyHighlight only chooses between the H and L keys; both keys get the same filter
   * chain but separate cache entries.
   */
  public static TokenExtractor getStandardExtractor(Locale locale, boolean lowercase, boolean fuzzy,
      boolean terminologyHighlight) {
    StringBuilder sb = new StringBuilder();
    sb.append(STANDARD).append(KEY_SEPARATOR);
    // When lowercase is false the key part is U whatever terminologyHighlight is.
    sb.append(lowercase ? terminologyHighlight ? HLOWERCASE : LOWERCASE : UPPERCASE).append(KEY_SEPARATOR);
    sb.append(fuzzy ? FUZZY : EXACT).append(KEY_SEPARATOR);
    sb.append(locale.getCode());
    return getExtractorInternal(sb.toString(), new ExtractorCreationCallback() {

      @Override
      public TokenExtractor create() {
        // Filter chains: lowercase adds ULOWERCASE; fuzzy adds STEM; when both are set FOLD is
        // appended after STEM. Without either flag only STANDARD runs.
        if (lowercase) {
          if (fuzzy) {
            return LuceneAnalyzerBuilder.newDefaultTokenExtractor(locale,
                new TokenStreamType[] { TokenStreamType.STANDARD, TokenStreamType.ULOWERCASE, TokenStreamType.STEM,
                    TokenStreamType.FOLD });
          }
          return LuceneAnalyzerBuilder.newDefaultTokenExtractor(locale,
              new TokenStreamType[] { TokenStreamType.STANDARD, TokenStreamType.ULOWERCASE });
        }

        if (fuzzy) {
          return LuceneAnalyzerBuilder.newDefaultTokenExtractor(locale,
              new TokenStreamType[] { TokenStreamType.STANDARD, TokenStreamType.STEM });
        }

        return LuceneAnalyzerBuilder.newDefaultTokenExtractor(locale,
            new TokenStreamType[] { TokenStreamType.STANDARD });
      }

    });
  }

  /**
   * Concordance highlighting for glossary terms: the term's source and target strings are the
   * texts searched, and the result is stored on each Term.
   */
  public static void highlightGlossaryConcordance(List<Term> matches, GlossaryConcordanceQuery query,
      Locale sourceLocale, Locale targetLocale) {
    highlightConcordanceInternal(matches, query, sourceLocale, targetLocale, x -> x.getSource(), x -> x.getTarget(),
        (x, y) -> x.setConcordanceMatch(y));
  }

  /**
   * With substring search the token window path is used, lowercasing tokens unless case
   * differences must be flagged fuzzy; ignoreAcronymMismatch is not passed to that path. Otherwise
   * the post-processor path runs, and each stored MatchInfo is a new object holding only the text
   * and the fuzzy flag.
   */
  public static Map<Range, List<MatchInfo>> highlightMatchInfo(List<MatchInfo> text, String cleanText, Locale locale,
      boolean fuzzySearchEnabled, boolean markCaseDiffFuzzy, boolean substringSearchEnabled,
      boolean enableTerminologyHighlight, boolean ignoreAcronymMismatch) {

    if (substringSearchEnabled) {
      return highlightTargetMatchInfoSubstring(text, cleanText, locale, !markCaseDiffFuzzy, fuzzySearchEnabled, enableTerminologyHighlight);
    }

    return highlightSubInternal(text, cleanText, null, locale, fuzzySearchEnabled, markCaseDiffFuzzy,
        new ResultCallback<MatchInfo>() {

          @Override
          public MatchInfo cloneAndsetFuzzy(MatchInfo obj, boolean fuzzy) {
            MatchInfo result = new MatchInfo();
            result.setFuzzy(fuzzy);
            result.setText(obj.getText());
            return result;
          }

          @Override
          public String getText(MatchInfo obj) {
            return obj.getText();
          }
        }, ignoreAcronymMismatch);
  }

  /**
   * Locale and content come from the segment's source or target depending on the query location.
   * getTextWithWhite fills equivTextRanges, which are passed on only when the query asks for fixed
   * ranges, so the returned ranges use clean-text offsets in that case.
   */
  public static List<SegmentBlacklistTermHit> highlightSegmentBlacklist(List<BlacklistTerm> items,
      SegmentSearchQuery query) {
    XliffSegment segment = query.getSegment();
    boolean locationSource = QueryMatchLocation.SOURCE.equals(query.getLocation());
    Locale locale = locationSource ? segment.getSourceLocale() : segment.getTargetLocale();
    final List<Range> equivTextRanges = new ArrayList<Range>();
    String cleanText = null;
    XliffContent content = locationSource ? segment.getSource() : segment.getTarget();
    cleanText = XliffHelper.getTextWithWhite(content, equivTextRanges);
    Map<Range, List<BlacklistTerm>> result = highlightSubInternal(items, cleanText,
        query.isFixEquivRanges() ? equivTextRanges : null, locale, query.isFuzzySearchEnabled(), query.isMarkCaseDiffFuzzy(),
        new ResultCallback<BlacklistTerm>() {

          @Override
          public BlacklistTerm cloneAndsetFuzzy(BlacklistTerm obj, boolean fuzzy) {
            BlacklistTerm result = new BlacklistTerm(obj);
            result.setFuzzy(fuzzy);
            return result;
          }

          @Override
          public String getText(BlacklistTerm obj) {
            return obj.getText();
          }
        }, query.isIgnoreAcronymMismatch());

    List<SegmentBlacklistTermHit> list = new ArrayList<SegmentBlacklistTermHit>();
    // Fixed ranges are offsets in the text without the equiv texts.
    String caseText = query.isFixEquivRanges() ? XliffHelper.getTextOnly(XliffUtils.getContentAsList(content)) : cleanText;
    // Each list entry is a new BlacklistTerm built from an input item by the callback, so the case
    // flag set below lands on the returned objects, not on the caller's list entries.
    for (Map.Entry<Range, List<BlacklistTerm>> entry : result.entrySet()) {
      List<BlacklistTerm> val = entry.getValue();
      // The exact-case check compares against caseText, the same text the range offsets refer to:
      // the text without equiv texts when ranges were fixed, the text with white otherwise.
      if (query.isCaseMatch()) {
        for (int i = 0; i < val.size(); i++) {
          val.get(i).setCaseMatch(
              GlossarySearchHelper.checkExactCase(caseText, val.get(i), entry.getKey()));
        }
      }
      SegmentBlacklistTermHit temp = new SegmentBlacklistTermHit(query.getSegment(), entry.getKey(),
          val.toArray(new BlacklistTerm[val.size()]));
      list.add(temp);
    }
    return list;
  }

  /**
   * The callback returns the input object itself, so the fuzzy flag is never set and the same item
   * object can be listed under several ranges. Acronym mismatches are always ignored, and hits
   * carry no segment.
   */
  @Deprecated
  public static List<SegmentBlacklistTermHit> highlightSegmentBlacklistGlossary(List<BlacklistTerm> items,
      String cleanText, Locale locale, String tmId, boolean locationSource, boolean fuzzySearchEnabled,
      boolean markCaseDiffFuzzy) {

    ResultCallback<BlacklistTerm> callback = new ResultCallback<BlacklistTerm>() {

      @Override
      public BlacklistTerm cloneAndsetFuzzy(BlacklistTerm obj, boolean fuzzy) {
        return obj;
      }

      @Override
      public String getText(BlacklistTerm obj) {
        return obj.getText();
      }
    };
    Map<Range, List<BlacklistTerm>> result = highlightSubInternal(items, cleanText, null, locale, fuzzySearchEnabled,
        markCaseDiffFuzzy, callback, true);
    List<SegmentBlacklistTermHit> list = new ArrayList<SegmentBlacklistTermHit>();
    for (Map.Entry<Range, List<BlacklistTerm>> entry : result.entrySet()) {
      List<BlacklistTerm> val = entry.getValue();
      SegmentBlacklistTermHit temp = new SegmentBlacklistTermHit(null, entry.getKey(),
          val.toArray(new BlacklistTerm[val.size()]));
      list.add(temp);
    }
    return list;
  }

  /**
   * A TARGET location searches the target text with each term's target; any other location uses
   * the source side. getLocation() is dereferenced directly, so a null location throws
   * NullPointerException.
   */
  public static List<SegmentTermHit> highlightSegmentGlossary(List<Term> items, final SegmentSearchQuery query) {

    XliffSegment segment = query.getSegment();
    Locale locale = null;
    List<Range> equivTextRanges = new ArrayList<Range>();
    String cleanText = null;
    final boolean locationTarget = query.getLocation().equals(QueryMatchLocation.TARGET);

    if (locationTarget) {
      locale = segment.getTargetLocale();
      cleanText = XliffHelper.getTextWithWhite(segment.getTarget(), equivTextRanges);
    } else {
      locale = segment.getSourceLocale();
      cleanText = XliffHelper.getTextWithWhite(segment.getSource(), equivTextRanges);
    }
    ResultCallback<Term> callback = new ResultCallback<Term>() {

      @Override
      public Term cloneAndsetFuzzy(Term obj, boolean fuzzy) {
        Term result = new Term(obj);
        result.setFuzzy(fuzzy);
        return result;
      }

      @Override
      public String getText(Term obj) {
        return locationTarget ? obj.getTarget() : obj.getSource();
      }
    };
    Map<Range, List<Term>> result = highlightSubInternal(items, cleanText,
        query.isFixEquivRanges() ? equivTextRanges : null, locale, query.isFuzzySearchEnabled(), query.isMarkCaseDiffFuzzy(),
        callback, query.isIgnoreAcronymMismatch());
    List<SegmentTermHit> list = new ArrayList<SegmentTermHit>();
    // Fixed ranges are offsets in the text without the equiv texts.
    String caseText = query.isFixEquivRanges()
        ? XliffHelper.getTextOnly(XliffUtils.getContentAsList(locationTarget ? segment.getTarget() : segment.getSource()))
        : cleanText;
    // As in the blacklist variant, the case check runs against the text whose offsets match the
    // keys, and the segment is attached to each hit after construction.
    for (Map.Entry<Range, List<Term>> entry : result.entrySet()) {
      List<Term> val = entry.getValue();
      if (query.isCaseMatch()) {
        for (int i = 0; i < val.size(); i++) {
          val.get(i).setCaseMatch(
              GlossarySearchHelper.checkExactCase(caseText, val.get(i), query.getLocation(), entry.getKey()));
        }
      }
      SegmentTermHit temp = new SegmentTermHit(entry.getKey(), val.toArray(new Term[val.size()]));
      temp.setSegment(segment);
      list.add(temp);
    }
    return list;
  }

  /**
   * Works on caller-supplied clean text with no equiv-range mapping and always ignores acronym
   * mismatches; hits carry no segment and no query text.
   */
  @Deprecated
  public static List<SegmentTermHit> highlightSegmentGlossary(List<Term> items, String cleanText, Locale locale,
      String tmId, final boolean locationSource, boolean fuzzySearchEnabled, boolean markCaseDiffFuzzy,
      boolean markExactCase) {

    ResultCallback<Term> callback = new ResultCallback<Term>() {

      @Override
      public Term cloneAndsetFuzzy(Term obj, boolean fuzzy) {
        Term result = new Term(obj);
        result.setFuzzy(fuzzy);
        return result;
      }

      @Override
      public String getText(Term obj) {
        return locationSource ? obj.getSource() : obj.getTarget();
      }
    };
    Map<Range, List<Term>> result = highlightSubInternal(items, cleanText, null, locale, fuzzySearchEnabled,
        markCaseDiffFuzzy, callback, true);
    List<SegmentTermHit> list = new ArrayList<SegmentTermHit>();
    for (Map.Entry<Range, List<Term>> entry : result.entrySet()) {
      List<Term> val = entry.getValue();
      if (markExactCase) {
        for (int i = 0; i < val.size(); i++) {
          val.get(i).setCaseMatch(
              GlossarySearchHelper.checkExactCase(cleanText, val.get(i),
                  locationSource ? QueryMatchLocation.SOURCE : QueryMatchLocation.TARGET, entry.getKey()));
        }
      }
      SegmentTermHit temp = new SegmentTermHit(entry.getKey(), val.toArray(new Term[val.size()]));
      list.add(temp);
    }
    return list;
  }

  /**
   * Always searches the query segment's source text for each TM segment's source text with white.
   * Fuzzy and case-difference passes are off, so only one post-processor pass runs per item, and
   * the callback copies the segment without recording the fuzzy flag.
   */
  public static List<SubSegmentHit> highlightSubSegment(List<XliffTmSegment> items, SegmentSearchQuery query) {
    XliffSegment segment = query.getSegment();

    Locale locale = segment.getSourceLocale();
    List<Range> equivTextRanges = new ArrayList<Range>();
    String cleanText = null;
    cleanText = XliffHelper.getTextWithWhite(segment.getSource(), equivTextRanges);
    Map<Range, List<XliffTmSegment>> result = highlightSubInternal(items, cleanText,
        query.isFixEquivRanges() ? equivTextRanges : null, locale, false, false, new ResultCallback<XliffTmSegment>() {

          @Override
          public XliffTmSegment cloneAndsetFuzzy(XliffTmSegment obj, boolean fuzzy) {
            return new XliffTmSegment(obj);
          }

          @Override
          public String getText(XliffTmSegment obj) {
            return obj.getSource().getTextWithWhite();
          }
        }, query.isIgnoreAcronymMismatch());

    List<SubSegmentHit> list = new ArrayList<SubSegmentHit>();
    for (Map.Entry<Range, List<XliffTmSegment>> entry : result.entrySet()) {
      List<XliffTmSegment> val = entry.getValue();
      SubSegmentHit temp = new SubSegmentHit(entry.getKey(), val.toArray(new XliffTmSegment[val.size()]));
      list.add(temp);
    }
    return list;
  }

  /**
   * Returns an empty map for a null or empty list. The text is tokenized twice, once with the
   * exact chain and once with the stemming chain, and both token lists go to the sliding window in
   * setTargetMatchInfoSubstring.
   */
  public static Map<Range, List<MatchInfo>> highlightTargetMatchInfoSubstring(List<MatchInfo> text, String cleanText,
      Locale locale, boolean lowercase, boolean fuzzy, boolean terminologyHighlight) {

    Map<Range, List<MatchInfo>> result = new TreeMap<Range, List<MatchInfo>>(new RangeComparator());

    if (CollectionUtils.isEmpty(text)) {
      return result;
    }

    List<org.brarimex.foundation3.solr.model.analyzer.TokenInfo> tokens = getStandardExtractor(locale,
        lowercase, false, terminologyHighlight).tokensFromAnalysisWithInfo(cleanText);
    List<org.brarimex.foundation3.solr.model.analyzer.TokenInfo> fuzzyToken = getStandardExtractor(locale,
        lowercase, true, terminologyHighlight).tokensFromAnalysisWithInfo(cleanText);
    setTargetMatchInfoSubstring(text, tokens, fuzzyToken, result, fuzzy, lowercase, locale,
        terminologyHighlight);
    return result;

  }

  /**
   * The locale is taken from the first item, so all items are analysed with that one locale. A
   * null or empty list yields an empty list; each hit has no segment but carries the searched
   * text.
   */
  public static List<SegmentBlacklistTermHit> highlightTextBlacklist(List<BlacklistTerm> items, String cleanText,
      boolean fuzzySearchEnabled, boolean markCaseDiffFuzzy, boolean markExactCase, boolean ignoreAcronymMismatch) {

    List<SegmentBlacklistTermHit> list = new ArrayList<SegmentBlacklistTermHit>();
    if (items != null && items.size() > 0) {
      Locale locale = items.get(0).getLocale();

      Map<Range, List<BlacklistTerm>> result = highlightSubInternal(items, cleanText, null, locale, fuzzySearchEnabled,
          markCaseDiffFuzzy, new ResultCallback<BlacklistTerm>() {

            @Override
            public BlacklistTerm cloneAndsetFuzzy(BlacklistTerm obj, boolean fuzzy) {
              BlacklistTerm result = new BlacklistTerm(obj);
              result.setFuzzy(fuzzy);
              return result;
            }

            @Override
            public String getText(BlacklistTerm obj) {
              return obj.getText();
            }
          }, ignoreAcronymMismatch);
      for (Map.Entry<Range, List<BlacklistTerm>> entry : result.entrySet()) {
        List<BlacklistTerm> val = entry.getValue();
        if (markExactCase) {
          for (int i = 0; i < val.size(); i++) {
            val.get(i).setCaseMatch(
                GlossarySearchHelper.checkExactCase(cleanText, val.get(i), entry.getKey()));
          }
        }
        SegmentBlacklistTermHit temp = new SegmentBlacklistTermHit(null, entry.getKey(),
            val.toArray(new BlacklistTerm[val.size()]));
        temp.setTextFromTextQuery(cleanText);
        list.add(temp);
      }
    }
    return list;
  }

  /**
   * Locale comes from the first term's source or target locale depending on location. Only TARGET
   * selects the term's target text as the pattern; SOURCE and SOURCE_AND_TARGET both search with
   * the term's source.
   */
  public static List<SegmentTermHit> highlightTextGlossary(List<Term> items, final String cleanText,
      final QueryMatchLocation location, boolean fuzzySearchEnabled, boolean markCaseDiffFuzzy, boolean markExactCase,
      boolean ignoreAcronymMismatch) {

    List<SegmentTermHit> list = new ArrayList<SegmentTermHit>();
    if (items != null && items.size() > 0) {
      Locale locale = location.equals(QueryMatchLocation.SOURCE) ? items.get(0).getSourceLocale()
          : items.get(0).getTargetLocale();

      ResultCallback<Term> callback = new ResultCallback<Term>() {

        @Override
        public Term cloneAndsetFuzzy(Term obj, boolean fuzzy) {
          Term result = new Term(obj);
          result.setFuzzy(fuzzy);
          return result;
        }

        @Override
        public String getText(Term obj) {
          return location.equals(QueryMatchLocation.TARGET) ? obj.getTarget() : obj.getSource();
        }
      };
      Map<Range, List<Term>> result = highlightSubInternal(items, cleanText, null, locale, fuzzySearchEnabled,
          markCaseDiffFuzzy, callback, ignoreAcronymMismatch);
      for (Map.Entry<Range, List<Term>> entry : result.entrySet()) {
        List<Term> val = entry.getValue();
        if (markExactCase) {
          for (int i = 0; i < val.size(); i++) {
            val.get(i).setCaseMatch(
                GlossarySearchHelper.checkExactCase(cleanText, val.get(i), location, entry.getKey()));
          }
        }
        SegmentTermHit temp = new SegmentTermHit(entry.getKey(), val.toArray(new Term[val.size()]));
        temp.setTextFromTextQuery(cleanText);
        list.add(temp);
      }
    }
    return list;
  }

  /**
   * Concordance highlighting for TM segments: the source and target texts with white are searched.
   * When the query asks for it, the ranges are then mapped to clean-text offsets by
   * fixEquivRanges.
   */
  public static void highlightTmConcordance(List<XliffTmSegment> matches, TmConcordanceQuery query,
      Locale sourceLocale, Locale targetLocale) {
    highlightConcordanceInternal(matches, query, sourceLocale, targetLocale, x -> x.getSource().getTextWithWhite(),
        x -> x.getTarget().getTextWithWhite(), (x, y) -> x.setConcordanceMatch(y));
  }

  /**
   * text is the string searched and pattern is the term looked for. The post-processor first takes
   * the text, then the pattern, and process fills ctx with one tag-bit value per found range;
   * ranges come back in the order ctx's map iterates.
   */
  public static Collection<MatchRange> phraseSubdocHighlight(String text, String pattern, Locale locale,
      boolean fuzzySearchEnabled, boolean markCaseDiffFuzzy, boolean isExact, boolean ignoreAcronymMismatch) {
    final List<MatchRange> matchData = new ArrayList<MatchRange>();

    final IMatchPostProcessor post = initSubdocumentPostProcessor(locale, fuzzySearchEnabled, markCaseDiffFuzzy, isExact,
        ignoreAcronymMismatch);

    if (post == null) {
      return new TreeSet<MatchRange>();
    }

    MatchPostProcessorContext ctx = new MatchPostProcessorContext();
    post.match(text);
    post.query(pattern).process(ctx);

    if (!ctx.getInfos().isEmpty()) {
      Map<MatchRange, MutableInt> infos = ctx.getInfos();
      for (Map.Entry<MatchRange, MutableInt> entry : infos.entrySet()) {
        MutableInt val = entry.getValue();
        // && binds tighter than ||, so a range is dropped in two cases, both only when acronym
        // mismatches are ignored: its tag bits contain QUERYUP without MATCHUP, or fuzzy search is
        // on and checkFuzzy accepts it.
        if (ignoreAcronymMismatch
            && TagType.QUERYUP.is(val.intValue()) && !TagType.MATCHUP.is(val.intValue())
            || ignoreAcronymMismatch
            && fuzzySearchEnabled
            && checkFuzzy(text, pattern, entry.getKey())) {
          continue;
        }
        MatchRange key = entry.getKey();
        matchData.add(key);
      }
    }
    return matchData;
  }

  /**
   * Japanese sources use the GLTM extractor and other locales use the standard one with the
   * terminology key; tokens are lowercased unless the query is case sensitive. For tokens foo and
   * bar, exact match renders "foo bar" in quotes, whole-word search renders foo bar, and otherwise
   * each token becomes a prefix query, giving foo* bar*.
   */
  public static String prepareTmConcordanceQuery(TmConcordanceQuery query, Locale sourceLocale)
      throws TmParseException {
    TokenExtractor extractor = null;
    if (sourceLocale.isJapanese()) {
      extractor = getJapaneseGLTM(!query.isCaseSensitive());
    } else {
      extractor = getStandardExtractor(sourceLocale, !query.isCaseSensitive(), false, true);
    }
    if (query.isExactMatch()) {
      PhraseQuery.Builder builder = new PhraseQuery.Builder();
      for (String token : extractor.tokensFromAnalysis(query.getQuery())) {
        builder.add(new org.apache.lucene.index.Term(DEFAULT_FIELD, token));
      }
      PhraseQuery query2 = builder.build();
      return query2.toString(DEFAULT_FIELD);
    }
    BooleanQuery.Builder builder = new BooleanQuery.Builder();

    for (String token : extractor.tokensFromAnalysis(query.getQuery())) {
      Query q = null;
      org.apache.lucene.index.Term term = new org.apache.lucene.index.Term(DEFAULT_FIELD, token);
      if (query.isMatchWholeWords()) {
        q = new TermQuery(term);
      } else {
        q = new PrefixQuery(term);
      }
      // SHOULD makes every token optional, so a text matching any one of them satisfies the query.
      builder.add(q, BooleanClause.Occur.SHOULD);
    }
    BooleanQuery query2 = builder.build();

    return query2.toString(DEFAULT_FIELD);
  }

  /**
   * Supplies a new extractor for a key not in the cache; it is called only on a miss and while the
   * cache lock is held.
   */
  private interface ExtractorCreationCallback {
    public TokenExtractor create();
  }

  // LRU cache of token extractors keyed by their configuration
  private static final Map<String, TokenExtractor> _extractors = new LinkedHashMap<String, TokenExtractor>(
      16, 0.75f, true) {

    private static final long serialVersionUID = 1L;

    // Called after every put; because the map is access ordered, the eldest entry is the least
    // recently read or written one.
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, TokenExtractor> eldest) {
      return size() > MAX_EXTRACTOR_MAP_SIZE;
    }
  };

  /**
   * The first argument is the searched text and the second is the term, matching the call in
   * phraseSubdocHighlight. Returns true when the whole term has no lowercase letter and the
   * matched part of the text either starts with a lowercase letter or has exactly one leading
   * non-lowercase character. Example: term NASA (count 4 of 4) against nasa (count 0) or Nasa
   * (count 1) returns true; against NASa (count 3) it returns false.
   */
  private static boolean checkFuzzy(String pattern, String text, MatchRange key) {
    char[] cTerm = text.toCharArray();
    char[] cSearch = pattern.toCharArray();
    int checkTerm = getNumberOfUpperCaseChars(cTerm, 0, cTerm.length);
    int checkSearch = getNumberOfUpperCaseChars(cSearch, key.getStart(), key.getEnd());
    if (checkTerm == cTerm.length && checkSearch == 0) {
      return true;
    } else {
      if (checkTerm == cTerm.length && checkSearch == 1 && cTerm.length > 1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares the lowercased query characters under the range with the lowercased term, character
   * by character. Example: range [3,7) against term cats checks queryChars[3] to queryChars[6]. A
   * length mismatch returns true without comparing.
   */
  private static boolean checkIsExact(MatchRange range, char[] queryChars, String text) {
    char[] cText = text.toLowerCase().toCharArray();
    if (cText.length != range.getEnd() - range.getStart()) {
      return true;
    }
    for (int i = range.getStart(); i < range.getEnd(); i++) {
      if (queryChars[i] != cText[i - range.getStart()]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only XliffTmSegment matches are converted; other types pass through unchanged. It reads the
   * ConcordanceMatch, so it must run after matchSetter has stored one.
   */
  private static void fixEquivRanges(Object m) {
    if (m instanceof XliffTmSegment) {
      XliffTmSegment seg = (XliffTmSegment) m;
      ConcordanceMatch match = seg.getConcordanceMatch();
      fixRanges(match.getSourceRanges(), seg.getSource());
      fixRanges(match.getTargetRanges(), seg.getTarget());
    }
  }

  /**
   * Drops every range lying strictly inside another one, with both start and end strictly within.
   * Example: Range(2,3) inside Range(0,10) is dropped, while Range(0,4), which shares a start, is
   * kept. The inner scan stops at the first rr that begins after tr ends, and ranges after it are
   * not examined.
   */
  private static List<Range> getDistinctRanges(List<Range> ranges) {
    List<Range> result = new ArrayList<>();
    for (int i = 0; i < ranges.size(); i++) {
      boolean ignore = false;
      Range tr = ranges.get(i);
      for (int j = 0; j < ranges.size(); j++) {
        Range rr = ranges.get(j);
        if (tr.getOffset() > rr.getOffset() && tr.getOffset() + tr.getLength() < rr.getOffset() + rr.getLength()) {
          ignore = true;
          break;
        }
        if (tr.getOffset() + tr.getLength() < rr.getOffset()) {
          break;
        }
      }
      if (!ignore) {
        result.add(tr);
      }
    }
    return result;
  }

  /**
   * The lookup and the creation share one synchronized block, so concurrent callers with the same
   * key get a single instance. The lock is needed for get as well, because an access-ordered
   * LinkedHashMap reorders its entries on every read.
   */
  private static TokenExtractor getExtractorInternal(final String key, final ExtractorCreationCallback callback) {
    TokenExtractor result = null;
    synchronized (_extractors) {
      result = _extractors.get(key);
      if (result == null) {
        result = callback.create();
        _extractors.put(key, result);
      }
    }
    return result;
  }

  /**
   * Keys are japaneseGLTM|L or japaneseGLTM|U. The extractor always uses Locale.JAPANESE with
   * FSTANDARD and KANA_COMBINE, and the lowercase variant adds LOWERCASE between them.
   */
  private static TokenExtractor getJapaneseGLTM(final boolean lowercase) {
    StringBuilder sb = new StringBuilder();
    sb.append(JAPANESE_GLTM).append(KEY_SEPARATOR);
    sb.append(lowercase ? LOWERCASE : UPPERCASE);

    return getExtractorInternal(sb.toString(), new ExtractorCreationCallback() {

      @Override
      public TokenExtractor create() {
        if (lowercase) {
          return LuceneAnalyzerBuilder.newDefaultTokenExtractor(Locale.JAPANESE,
              new TokenStreamType[] { TokenStreamType.FSTANDARD, TokenStreamType.LOWERCASE,
                  TokenStreamType.KANA_COMBINE });
        }
        return LuceneAnalyzerBuilder.newDefaultTokenExtractor(Locale.JAPANESE,
            new TokenStreamType[] { TokenStreamType.FSTANDARD, TokenStreamType.KANA_COMBINE });
      }

    });
  }

  /**
   * Counts characters from fromIndex up to the first lowercase letter, so digits, punctuation and
   * spaces count too. Example: NASA-1x over the whole array gives 6.
   */
  private static int getNumberOfUpperCaseChars(char[] chars, int fromIndex, int toIndex) {
    int count = 0;
    boolean isChar;
    for (int i = fromIndex; i < toIndex; i++) {
      isChar = Character.isLetter(chars[i]);
      if (isChar && Character.isLowerCase(chars[i])) {
        break;
      }
      count++;
    }
    return count;
  }

  /**
   * A null query leaves all matches untouched. Each side's post-processor is built once, only for
   * the locations that include it, and reused for every match with a fresh context per text.
   */
  private static <T> void highlightConcordanceInternal(List<T> matches, AbstractConcordanceQuery<?> query,
      Locale sourceLocale, Locale targetLocale, Function<T, String> sourceGetter, Function<T, String> targetGetter,
      BiConsumer<T, ConcordanceMatch> matchSetter) {
    if (query.getQuery() == null) {
      return;
    }
    QueryMatchLocation location = query.getLocation();
    IMatchPostProcessor sourcePostProcessor = (QueryMatchLocation.SOURCE.equals(location)
        || QueryMatchLocation.SOURCE_AND_TARGET.equals(location)) ? initConcordancePostProcessor(query, sourceLocale)
        : null;
    IMatchPostProcessor targetPostProcessor = (QueryMatchLocation.TARGET.equals(location)
        || QueryMatchLocation.SOURCE_AND_TARGET.equals(location)) ? initConcordancePostProcessor(query, targetLocale)
        : null;

    for (T match : matches) {
      ConcordanceMatch concordanceMatch = new ConcordanceMatch();
      // A side that is not searched, or that has no hits, contributes a score of 0 to the combined
      // score.
      float sourceScore = 0.0f;
      float targetScore = 0.0f;
      if (sourcePostProcessor != null) {
        MatchPostProcessorContext ctx = new MatchPostProcessorContext();
        sourcePostProcessor.match(sourceGetter.apply(match)).process(ctx);
        if (!ctx.getInfos().isEmpty()) {
          sourceScore = ctx.getScore();
          // MatchRange ends are exclusive, so start 4 and end 9 become Range(4,5) with offset and
          // length.
          List<Range> sourceRanges = ctx.getInfos().keySet().stream()
              .map(x -> new Range(x.getStart(), x.getEnd() - x.getStart())).collect(Collectors.toList());
          concordanceMatch.setSourceRanges(getDistinctRanges(sourceRanges));
        }
      }
      if (targetPostProcessor != null) {
        MatchPostProcessorContext ctx = new MatchPostProcessorContext();
        targetPostProcessor.match(targetGetter.apply(match)).process(ctx);
        if (!ctx.getInfos().isEmpty()) {
          targetScore = ctx.getScore();
          List<Range> targetRanges = ctx.getInfos().keySet().stream()
              .map(x -> new Range(x.getStart(), x.getEnd() - x.getStart())).collect(Collectors.toList());
          concordanceMatch.setTargetRanges(getDistinctRanges(targetRanges));
        }
      }
      // Both side scores are always passed, so one-sided searches are combined with a zero for the
      // other side.
      concordanceMatch.setScore(ScoreHelper.computeMultiFieldScore(new float[] { sourceScore, targetScore }));
      matchSetter.accept(match, concordanceMatch);
      if (query.isFixEquivRanges()) {
        fixEquivRanges(match);
      }
    }
  }

  /**
   * Case-sensitive queries enable CASE, others EXACT. Exact-match queries enable PHRASE; others
   * enable WORD, and PARTIAL as well unless whole words are required. The query is set here once,
   * and match and process are called per text later.
   */
  private static final IMatchPostProcessor initConcordancePostProcessor(AbstractConcordanceQuery<?> q, Locale locale) {
    final MatchPostProcessorConfiguration conf = new MatchPostProcessorConfiguration();
    conf.setLocale(locale);
    conf.setScore(true);
    conf.setType(MatchPostProcessorType.CONCORDANCE);

    if (q.isCaseSensitive()) {
      conf.enable(TagType.CASE);
    } else {
      conf.enable(TagType.EXACT);
    }
    if (q.isExactMatch()) {
      conf.enable(TagType.PHRASE);
    } else {
      conf.enable(TagType.WORD);
      if (!q.isMatchWholeWords()) {
        conf.enable(TagType.PARTIAL);
      }
    }
    return MatchPostProcessor.newInstance(conf).query(q.getQuery());
  }

  /**
   * PHRASE is always enabled. The acronym tags apply only to the non-exact pass. The exact pass
   * enables CASE or EXACT. The non-exact pass enables EXACT and FOLDEXACT, adds CASE when case
   * differences are flagged, and with fuzzy search adds STEM and FOLDSTEM or, for locales without
   * stemming support, FUZZY and FOLDFUZZY. No query is set here; phraseSubdocHighlight supplies
   * the pattern.
   */
  private static final IMatchPostProcessor initSubdocumentPostProcessor(Locale locale, boolean fuzzySearchEnabled,
      boolean markCaseDiffFuzzy, boolean isExact, boolean ignoreAcronymMismatch) {

    final MatchPostProcessorConfiguration conf = new MatchPostProcessorConfiguration();
    conf.setLocale(locale);
    conf.setScore(true);
    conf.setType(MatchPostProcessorType.SUBDOCUMENT);
    conf.enable(TagType.PHRASE);
    if (!isExact && ignoreAcronymMismatch) {
      conf.enable(TagType.MATCHUP);
      conf.enable(TagType.QUERYUP);
    }

    if (isExact) {
      if (markCaseDiffFuzzy) {
        conf.enable(TagType.CASE);
      } else {
        conf.enable(TagType.EXACT);
      }
    } else {
      if (markCaseDiffFuzzy) {
        conf.enable(TagType.CASE);
      }
      conf.enable(TagType.EXACT);
      conf.enable(TagType.FOLDEXACT);
      if (fuzzySearchEnabled) {

        if (LuceneAnalyzerBuilder.isStemmingSupported(locale)) {
          conf.enable(TagType.STEM);
          conf.enable(TagType.FOLDSTEM);
        } else {
          conf.enable(TagType.FUZZY);
          conf.enable(TagType.FOLDFUZZY);
        }
      }
    }

    return MatchPostProcessor.newInstance(conf);
  }

  /**
   * This is a sliding window over the cleanText tokens. tokens and fuzzyToken are indexed in
   * parallel, so both analyzers must yield the same token count. A term that yields no token is
   * skipped.
   */
  private static void setTargetMatchInfoSubstring(List<MatchInfo> text,
      List<org.brarimex.foundation3.solr.model.analyzer.TokenInfo> tokens,
      List<org.brarimex.foundation3.solr.model.analyzer.TokenInfo> fuzzyToken, Map<Range, List<MatchInfo>> result,
      boolean fuzzySearchEnabled, boolean lowercase, Locale locale, boolean terminologyHighlight) {

    // Each term is tokenized with the exact chain and, only when fuzzy search is on, with the
    // stemming chain; _fuzzyToken is therefore non-null wherever it is read below.
    for (MatchInfo match : text) {
      List<String> text_tokens = getStandardExtractor(locale, lowercase, false, terminologyHighlight)
          .tokensFromAnalysis(match.getText());

      List<String> _fuzzyToken = fuzzySearchEnabled ? getStandardExtractor(locale, lowercase, true,
          terminologyHighlight).tokensFromAnalysis(match.getText()) : null;

      int token_size = text_tokens.size();
      if (token_size == 0) {
        continue;
      }
      org.brarimex.foundation3.solr.model.analyzer.TokenInfo term_token_info;
      int pos;
      boolean fuzzy;

      // Window start k runs from 0 to tokens.size() - token_size, so a term with more tokens than
      // the text is never tried.
      for (int k = 0; k < tokens.size() - token_size + 1; k++) {
        fuzzy = false;
        term_token_info = tokens.get(k);
        String text_token = text_tokens.get(0);
        pos = term_token_info.getText().indexOf(text_token);

        Range range = new Range(-1, -1);

        // A one-token term may match inside a text token. Example: text token unhappy starting at
        // 10 and term happy give pos 2, so the range is offset 12, length 5. If there is no
        // substring hit, the loop below still tries whole-token and fuzzy equality.
        if (token_size == 1 && pos >= 0) {
          range.setOffset(term_token_info.getStart() + pos);
          range.setLength(text_token.length());
        } else {
          for (int j = 0; j < token_size; j++) {
            term_token_info = tokens.get(k + j);

            text_token = text_tokens.get(j);

            // On an exact mismatch the same positions are compared in the stemmed lists; any
            // mismatch there ends the window, and one stemmed agreement marks the whole hit fuzzy.
            if (!term_token_info.getText().equals(text_token)) {
              if (!fuzzySearchEnabled) {
                break;
              }

              term_token_info = fuzzyToken.get(k + j);

              text_token = _fuzzyToken.get(j);

              if (!text_token.equals(term_token_info.getText())) {
                break;
              } else {
                fuzzy = true;
              }
            }
            // Offset comes from the first token's start and length from the last token's end. A
            // break before the last token leaves offset or length at -1, and such windows are
            // discarded below.
            if (j == 0) {
              range.setOffset(term_token_info.getStart());
            }
            if (j == token_size - 1) {
              range.setLength(term_token_info.getEnd() - range.getOffset());
            }
          }
        }

        if (range.getOffset() < 0 || range.getLength() < 0) {
          continue;
        }
        // The TreeMap compares keys with RangeComparator, so separate Range objects with equal
        // offset and length share one list.
        List<MatchInfo> val = result.get(range);
        if (val == null) {
          val = new LinkedList<MatchInfo>();
          result.put(range, val);
        }

        MatchInfo temp = new MatchInfo();
        temp.setFuzzy(fuzzy);
        temp.setText(match.getText());
        val.add(temp);
      }

    }

  }

  /**
   * Mutates the list in place: each range is converted to clean-text offsets, and ranges whose
   * length becomes 0 or less are removed. Decrementing i after a removal revisits the element that
   * moved into that slot. The list is left untouched when the content has no equiv texts.
   */
  static void fixRanges(List<Range> ranges, XliffContent text) {
    if (ranges != null && ranges.size() > 0) {
      List<Range> equivTextRanges = new LinkedList<Range>();

      XliffHelper.getTextWithWhite(text, equivTextRanges);
      if (equivTextRanges.size() > 0) { // tags exists
        int size = ranges.size();
        Range range = null;
        for (int i = 0; i < size; i++) {
          range = ranges.get(i);
          XliffHelper.textWithWhiteToCleanRange(range, equivTextRanges);
          if (range.getLength() <= 0) {
            ranges.remove(i);
            size--;
            i--;
          }
        }
      }
    }
  }

  /**
   * queryText is the text searched and each callback text is a pattern. A fuzzy pass (data) always
   * runs; when fuzzy search or case-difference marking is on, an exact pass (noFuzzy) also runs to
   * tell exact hits from fuzzy ones. Null or empty matches give an empty map.
   */
  static <T> Map<Range, List<T>> highlightSubInternal(List<T> matches, String queryText, List<Range> equivTextRanges,
      Locale locale, boolean fuzzySearchEnabled, boolean markCaseDiffFuzzy, final ResultCallback<T> callback,
      boolean ignoreAcronymMismatch) {
    Map<Range, List<T>> result = new TreeMap<Range, List<T>>(new RangeComparator());
    if (CollectionUtils.isEmpty(matches)) {
      return result;
    }

    boolean support = fuzzySearchEnabled || markCaseDiffFuzzy;
    // Lowercased once here for checkIsExact, which indexes it with the post-processor's offsets
    // into queryText.
    char[] queryChars = queryText.toLowerCase().toCharArray();

    for (T match : matches) {
      String matchText = callback.getText(match);
      Collection<MatchRange> data = null;
      Collection<MatchRange> noFuzzy = null;
      data = phraseSubdocHighlight(queryText, matchText, locale, fuzzySearchEnabled, markCaseDiffFuzzy, false, ignoreAcronymMismatch);
      if (support) {
        noFuzzy = phraseSubdocHighlight(queryText, matchText, locale, false, markCaseDiffFuzzy, true, ignoreAcronymMismatch);
        // For Italian and French, a fuzzy range ending where an exact range ends but starting
        // earlier is dropped before the ranges are filed.
        if (locale.isItalian() || locale.isFrench()) {
          removeDuplicateFuzzyRanges(data, noFuzzy);
        }
      }

      if (CollectionUtils.isEmpty(data)) {
        continue;
      }
      Iterator<MatchRange> it = data.iterator();
      while (it.hasNext()) {
        final MatchRange range = it.next();
        // Mapping to clean offsets happens before the map lookup, so keys are clean-text ranges
        // when equiv ranges are given.
        Range r = new Range(range.getStart(), range.getEnd() - range.getStart());
        if (CollectionUtils.isNotEmpty(equivTextRanges)) {
          XliffHelper.textWithWhiteToCleanRange(r, equivTextRanges);
        }
        List<T> val = result.get(r);
        if (val == null) {
          val = new LinkedList<T>();
          result.put(r, val);
        }

        // Without support every hit is checked character by character. With support, a range
        // missing from the exact pass is fuzzy, and one present there is still checked character
        // by character.
        boolean isExact = !support || noFuzzy.contains(range);
        if (isExact || !support) {
          isExact = checkIsExact(range, queryChars, matchText);
        }
        // Reassigning match means a later range of the same item is cloned from the previous
        // clone, with the fuzzy flag set anew each time.
        match = callback.cloneAndsetFuzzy(match, !isExact);
        val.add(match);

      }
    }
    return result;
  }

  /**
   * For each exact range, removes at most one fuzzy range: the first that ends at the same
   * position but starts later than the exact one would not be removed, only one starting earlier.
   * Example: exact [5,9) removes fuzzy [3,9) but not [5,9).
   */
  private static void removeDuplicateFuzzyRanges(Collection<MatchRange> data, Collection<MatchRange> noFuzzy) {
    for (MatchRange range : noFuzzy) {
      MatchRange fuzzy = null;
      for (MatchRange f : data) {
        if (range.getStart() > f.getStart() && range.getEnd() == f.getEnd()) {
          fuzzy = f;
          break;
        }
      }
      if (Objects.nonNull(fuzzy)) {
        data.remove(fuzzy);
      }
    }
  }

  /**
   * getText gives the string searched for; cloneAndsetFuzzy gives the object stored in a hit, and
   * implementations may ignore the flag or return the input itself.
   */
  private interface ResultCallback<T> {

    T cloneAndsetFuzzy(T obj, boolean fuzzy);

    String getText(T obj);
  }

  /**
   * Orders by offset, then by length, both ascending. Example: (3,5) comes before (3,7), which
   * comes before (4,1). It returns 0 only when both values match, which is what merges equal
   * ranges into one TreeMap key.
   */
  public static class RangeComparator implements Comparator<Range> {
    @Override
    public int compare(Range o1, Range o2) {
      int off1 = o1.getOffset();
      int off2 = o2.getOffset();
      if (off1 != off2) {
        if (off1 > off2) {
          return 1;
        } else {
          return -1;
        }
      }
      int l1 = o1.getLength();
      int l2 = o2.getLength();
      if (l1 != l2) {
        if (l1 > l2) {

          return 1;
        } else {
          return -1;
        }
      }
      return 0;
    }
  }

}
