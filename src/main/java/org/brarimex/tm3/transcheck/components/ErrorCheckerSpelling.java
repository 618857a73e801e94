package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.glossary.HighlightedTermType;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.spellcheck.SegmentSuggestionHit;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.SegmentTermHighlightResults;
import org.brarimex.tm3.api.transcheck.TermHighlightData;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.commonlayer.GlossaryRepositoriesProvider;
import org.brarimex.tm3.commonlayer.SpellCheckRepositoriesProvider;
import org.brarimex.tm3.commonlayer.util.highlight.HighlightedHit;
import org.brarimex.tm3.commonlayer.util.highlight.HighlightingResult;
import org.brarimex.tm3.commonlayer.util.highlight.TermHighlighter;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.transcheck.components.terminology.BestHighlightPairFilter;
import org.brarimex.tm3.transcheck.components.terminology.SegmentTermResultsUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spelling check for segment targets. Each misspelled word is reported with the speller's
 * suggestions, unless it is a glossary term match or an untranslatable word and the matching
 * ignore option is on.
 */
public class ErrorCheckerSpelling extends BaseErrorChecker implements TransCheckComponent {

  /**
   * Error entries look like "word (suggestions)", so splitting at the first "(" and trimming gets
   * the word back. For example, "colr (color; cool)" gives "colr".
   */
  private static final String ERROR_WORD_SPLIT = "\\(";
  private static final int TERMS_MAX_RESULTS = 200;

  private static final Logger LOG = LoggerFactory.getLogger(ErrorCheckerSpelling.class);

  /**
   * Format of one error entry: the misspelled word, then its joined suggestions, e.g. "colr
   * (color; cool)".
   */
  public static final String S_S = "%s (%s)";

  private static BestHighlightPairFilter bestHighlightPairFilter = new BestHighlightPairFilter();

  /***** Validation Types *****/
  public static final ValidationCheckType s_check = ValidationCheckType.CHECKSPELLING;

  public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.spelling.skip.uneditedexactmatches";
  public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.spelling.skip.uneditedcontextmatches";

  public static final String CONFIG_IGNORE_UPPERCASE_WORDS = "transcheck.spelling.ignore.uppercasewords";
  public static final String CONFIG_IGNORE_NUMBER_WORDS = "transcheck.spelling.ignore.numberwords";
  public static final String CONFIG_IGNORE_URLS = "transcheck.spelling.ignore.urls";
  public static final String CONFIG_IGNORE_EMAILS = "transcheck.spelling.ignore.emails";
  public static final String CONFIG_IGNORE_FILE_PATHS = "transcheck.spelling.ignore.filepaths";
  public static final String CONFIG_IGNORE_EXACT_TERM_MATCHES = "transcheck.spelling.ignore.exacttermmatches";
  public static final String CONFIG_IGNORE_FUZZY_TERM_MATCHES = "transcheck.spelling.ignore.fuzzytermmatches";
  public static final String CONFIG_IGNORE_UNTRANSLATABLE_WORDS = "transcheck.spelling.ignore.untranslatablewords";

  public static final String CONFIG_SPELLCHECKER = "transcheck.spelling.provider";

  /**
   * Result keeps input order. Every segment that passes canCheckSegment maps to at least an empty
   * list, and segments with reported errors get their list replaced.
   */
  public Map<XliffSegment, List<SegmentError>> batchCheckSegments(List<XliffSegment> segments, ValidationResultType severity, TransCheckConfig config) {
    Map<XliffSegment, List<SegmentError>> result = new LinkedHashMap<XliffSegment, List<SegmentError>>();

    boolean skipUneditedExacts = config.isSpellingCheckExludeExactMatches();
    boolean skipUneditedContexts = config.isSpellingCheckExludeContextMatches();
    boolean ignoreExactTermMatches = config.isSpellingCheckIgnoreTerminologyExactMatches();
    boolean ignoreFuzzyTermMatches = config.isSpellingCheckIgnoreTerminologyFuzzyMatches();
    boolean ignoreUntranslatableWords = config.isSpellingCheckIgnoreUntranslatableWords();

    // Seeding happens before any early return, so checkable segments still appear with no errors
    // when no speller or glossary is configured.
    segments.stream().
      filter(s -> super.canCheckSegment(s, skipUneditedExacts, skipUneditedContexts)).
      forEach(segment -> result.put(segment, new ArrayList<SegmentError>()));

    // Only isNotEmpty is tested here, so a whitespace-only target is spell-checked in the batch
    // path, while checkSegment skips blank targets.
    List<XliffSegment> segmentsWithNonEmptyTarget =
      segments.stream()
        .filter(s -> Objects.nonNull(s.getTarget()) && StringUtils.isNotEmpty(s.getTarget().getAcceptedChangesTextWithWhite()))
        .collect(Collectors.toList());

    SpellCheckRepositoriesProvider speller = config.getSpellcheckProvider();

    // Without a speller, the seeded map is returned and every checkable segment has an empty error
    // list.
    if (Objects.isNull(speller)) {
      return result;
    }

    if (ignoreExactTermMatches || ignoreFuzzyTermMatches) {
      GlossaryRepositoriesProvider glossary = config.getGlossaryProvider();

      // When term matches should be ignored but no glossary is configured, nothing is
      // spell-checked at all.
      if (Objects.isNull(glossary)) {
        return result;
      }

      boolean substringEnable = false;
      boolean terminologyHighlight = false;
      int segmentBatchSize = config.getSegmentBatchSize();

      // Term highlighting runs once for all non-empty targets, in batches of segmentBatchSize,
      // keeping at most TERMS_MAX_RESULTS terms.
      Map<XliffSegment, SegmentTermHighlightResults> highlightedResults = SegmentTermResultsUtil.highlightSegmentTermResults(
        segmentsWithNonEmptyTarget, segmentBatchSize, glossary, true, substringEnable,
        terminologyHighlight, false, bestHighlightPairFilter, TERMS_MAX_RESULTS);

      // putAll adds only segments that still have errors after filtering, overwriting their seeded
      // empty lists.
      result.putAll(
        getSpellcheckResult(highlightedResults, speller, ignoreExactTermMatches, ignoreFuzzyTermMatches,
          ignoreUntranslatableWords, config, severity));

    } else {
      for (XliffSegment xliffSegment : segmentsWithNonEmptyTarget) {
        List<SegmentError> segmentErrors = new ArrayList<SegmentError>();
        List<String> untranslatableWords = new ArrayList<>();
        // Index 0 holds formatted messages and index 1 holds the bare words. Both lists are filled
        // in the same order.
        List<String>[] errors = checkSpelling(xliffSegment, speller);

        if (ignoreUntranslatableWords) {
          untranslatableWords.addAll(config.getUntranslatableCheckUntranslatableWords());
        }

        // Both lists are filtered with the same ignore list so they stay in step. Matching is
        // exact and case-sensitive.
        errors[1].removeIf(untranslatableWords::contains);
        errors[0].removeIf(error -> untranslatableWords.contains(error.split(ERROR_WORD_SPLIT)[0].trim()));

        // If every error was ignored, the segment keeps its seeded entry, or has none if
        // canCheckSegment rejected it.
        if (!errors[0].isEmpty()) {
          addError(segmentErrors, s_check, severity,
            String.format(Messages.getString("TransCheckValidator.33"), StringUtils.join(errors[0], ", ")),
            Messages.getString("TransCheckExplanation.90"),
            new SegmentError.Highlights(false, null, errors[1]));

          result.put(xliffSegment, segmentErrors);
        }
      }
    }

    return result;
  }

  @Override
  public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment, TransCheckConfig config) {
    ArrayList<SegmentError> result = new ArrayList<>();

    // get configurations that we need
    boolean skipUneditedExacts = config.isSpellingCheckExludeExactMatches();
    boolean skipUneditedContexts = config.isSpellingCheckExludeContextMatches();
    boolean ignoreExactTermMatches = config.isSpellingCheckIgnoreTerminologyExactMatches();
    boolean ignoreFuzzyTermMatches = config.isSpellingCheckIgnoreTerminologyFuzzyMatches();
    boolean ignoreUntranslatableWords = config.isSpellingCheckIgnoreUntranslatableWords();

    if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts)) {
      return result;
    }

    SpellCheckRepositoriesProvider speller = config.getSpellcheckProvider();

    // A missing speller, missing target or blank target gives an empty list, not an error.
    if (Objects.isNull(speller) || Objects.isNull(segment.getTarget()) || StringUtils.isBlank(segment.getTarget().getAcceptedChangesTextWithWhite())) {
      return result;
    }

    List<String>[] errors = checkSpelling(segment, speller);
    // Filters the two lists in place, removing term matches and untranslatable words as the flags
    // request.
    List<String>[] errorsToReport = getErrorsToReport(errors, ignoreExactTermMatches, ignoreFuzzyTermMatches, ignoreUntranslatableWords, segment, config);

    if (!errorsToReport[0].isEmpty()) {
      addError(result, s_check, severity,
        String
          .format(Messages.getString("TransCheckValidator.33"), StringUtils.join(errorsToReport[0], ", ")),
        Messages.getString("TransCheckExplanation.90"),
        new SegmentError.Highlights(false, null, errorsToReport[1]));
    }

    return result;

  }

  @Override
  public String getDescription() {
    return Messages.getString("TransCheckComponentDescription.15");
  }

  @Override
  public String getDisplayName() {
    return Messages.getString("TransCheckComponent.15");
  }

  @Override
  public String getName() {
    return s_check.type();
  }

  /**
   * LinkedHashMap keeps the options in insertion order, with the speller choice first. Each
   * boolean option defaults to false.
   */
  @Override
  public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
    LinkedHashMap<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();

    result.put(CONFIG_SPELLCHECKER, new ConfigurationValueHolder(ConfigurationTypesEnum.SPELLCHECKERPROVIDER,
      "Spellchecker", null, false,
      true, false));

    result.put(CONFIG_SKIP_UNEDITED_EXACTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
      Messages.getString("TransCheckCommonOption.1"), false));
    result.put(CONFIG_SKIP_UNEDITED_CONTEXTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
      Messages.getString("TransCheckCommonOption.2"), false));

    result.put(CONFIG_IGNORE_UPPERCASE_WORDS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
      Messages.getString("TransCheckCommonOption.3"), false));
    result.put(CONFIG_IGNORE_NUMBER_WORDS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
      Messages.getString("TransCheckCommonOption.4"), false));
    result.put(CONFIG_IGNORE_URLS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
      Messages.getString("TransCheckCommonOption.5"), false));
    result.put(CONFIG_IGNORE_EMAILS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
      Messages.getString("TransCheckCommonOption.6"), false));
    result.put(CONFIG_IGNORE_FILE_PATHS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
      Messages.getString("TransCheckCommonOption.7"), false));
    result.put(CONFIG_IGNORE_EXACT_TERM_MATCHES, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
      Messages.getString("TransCheckCommonOption.8"), false));
    result.put(CONFIG_IGNORE_FUZZY_TERM_MATCHES, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
      Messages.getString("TransCheckCommonOption.9"), false));
    result.put(CONFIG_IGNORE_UNTRANSLATABLE_WORDS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
      Messages.getString("TransCheckCommonOption.10"), false));

    return result;
  }

  /**
   * Returns two lists in step: index 0 holds "word (suggestions)" messages and index 1 the
   * misspelled words. A TmException is rethrown unchecked, so in the batch path one failing
   * segment aborts the whole call.
   */
  private List<String>[] checkSpelling(XliffSegment segment, SpellCheckRepositoriesProvider speller) {
    @SuppressWarnings("unchecked")
    ArrayList<String>[] result = new ArrayList[2];
    result[0] = new ArrayList<String>();
    result[1] = new ArrayList<String>();
    try {
      List<SegmentSuggestionHit> hits = speller.getSegmentSuggestions(segment);
      String target = segment.getTarget().getAcceptedChangesTextWithWhite();
      for (SegmentSuggestionHit hit : hits) {
        Range range = hit.getRange();
        // Hit ranges are offsets into the accepted-changes target text with whitespace. A range
        // past the end of that text makes substring throw.
        String word = target.substring(range.getOffset(), range.getOffset() + range.getLength());
        String[] suggestions = hit.getSuggestions();
        result[0].add(String.format(S_S, word, getSuggestionString(suggestions)));
        result[1].add(word);
      }
    } catch (TmException e) {
      throw new RuntimeException(e);
    }
    return result;
  }

  /**
   * Joins suggestions with "; ", e.g. {"color","cool"} becomes "color; cool". An empty array gives
   * "", so the entry reads "colr ()".
   */
  private String getSuggestionString(String[] suggestions) {
    StringBuffer result = new StringBuffer();
    int max = suggestions.length;
    for (int i = 0; i < max; i++) {
      String suggestion = suggestions[i];
      result.append(suggestion);
      if (i < (max - 1)) {
        result.append("; ");
      }
    }
    return result.toString();
  }

  /**
   * Batch variant of the term-aware check. Only segments that still have errors after filtering
   * appear in the returned map.
   */
  private Map<XliffSegment, List<SegmentError>> getSpellcheckResult(
    Map<XliffSegment, SegmentTermHighlightResults> highlightedResults, SpellCheckRepositoriesProvider speller,
    boolean ignoreExactTermMatches, boolean ignoreFuzzyTermMatches, boolean ignoreUntranslatableWords,
    TransCheckConfig configuration, ValidationResultType severity) {
    Map<XliffSegment, List<SegmentError>> result = new LinkedHashMap<>();

    for (Map.Entry<XliffSegment, SegmentTermHighlightResults> entry : highlightedResults.entrySet()) {

      XliffSegment segment = entry.getKey();
      SegmentTermHighlightResults highlightedResult = entry.getValue();
      // Term positions from the highlighting are offsets into this same text, which is why it is
      // taken from the segment here.
      String target = segment.getTarget().getAcceptedChangesTextWithWhite();

      List<String>[] errors = checkSpelling(segment, speller);
      List<String> wordsToIgnore = new ArrayList<>();
      List<SegmentError> segmentErrors = new ArrayList<SegmentError>();

      // Term matches go in first; untranslatable words are added after them without duplicates.
      List<String> termMatches = getTermMatchesForBatchSpellChecking(highlightedResult, ignoreExactTermMatches, ignoreFuzzyTermMatches, target);

      wordsToIgnore.addAll(termMatches);

      if (ignoreUntranslatableWords) {
        List<String> untranslatableWords = configuration.getUntranslatableCheckUntranslatableWords();

        for (String untranslatableWord : untranslatableWords) {
          if (!wordsToIgnore.contains(untranslatableWord)) {
            wordsToIgnore.add(untranslatableWord);
          }
        }
      }

      // Same word-level filtering as in the non-glossary path, so the messages and highlight words
      // stay aligned.
      errors[1].removeIf(wordsToIgnore::contains);
      errors[0].removeIf(error -> wordsToIgnore.contains(error.split(ERROR_WORD_SPLIT)[0].trim()));

      if (!errors[0].isEmpty()) {
        addError(segmentErrors, s_check, severity,
          String.format(Messages.getString("TransCheckValidator.33"), StringUtils.join(errors[0], ", ")),
          Messages.getString("TransCheckExplanation.90"),
          new SegmentError.Highlights(false, null, errors[1]));

        result.put(entry.getKey(), segmentErrors);
      }
    }

    return result;
  }

  /**
   * Mutates the given lists in place and returns the same array.
   */
  private List<String>[] getErrorsToReport(List<String>[] errors, boolean ignoreExactTermMatches,
    boolean ignoreFuzzyTermMatches, boolean ignoreUntranslatableWords, XliffSegment segment,
    TransCheckConfig config) {
    List<String> wordsToIgnore = new ArrayList<>();

    if (ignoreExactTermMatches || ignoreFuzzyTermMatches) {
      // The glossary is queried only when one of the term flags is set.
      List<String> termMatches = getTermMatches(segment, config, ignoreExactTermMatches, ignoreFuzzyTermMatches);

      wordsToIgnore.addAll(termMatches);
    }

    if (ignoreUntranslatableWords) {
      List<String> untranslatableWords = config.getUntranslatableCheckUntranslatableWords();

      for (String untranslatableWord : untranslatableWords) {
        if (!wordsToIgnore.contains(untranslatableWord)) {
          wordsToIgnore.add(untranslatableWord);
        }
      }
    }

    errors[1].removeIf(wordsToIgnore::contains);
    errors[0].removeIf(error -> wordsToIgnore.contains(error.split(ERROR_WORD_SPLIT)[0].trim()));

    return errors;
  }

  /**
   * Looks up glossary terms for the segment's source, highlights their translations in the target,
   * and returns the distinct target substrings of the requested match types. A failed lookup or
   * highlight is logged and yields no matches, as does a missing glossary, so the spelling check itself
   * still runs.
   */
  private List<String> getTermMatches(XliffSegment segment, TransCheckConfig config, boolean ignoreExactTermMatches,
    boolean ignoreFuzzyTermMatches) {
    List<String> termMatches = new ArrayList<>();
    GlossaryRepositoriesProvider glossary = config.getGlossaryProvider();
    if (glossary == null) {
      return termMatches;
    }

    SegmentSearchQuery segmentSearchQuery = new SegmentSearchQuery();
    segmentSearchQuery.setSegment(segment);
    // Terms are searched by the source text; the target side is found afterwards by the
    // highlighter.
    segmentSearchQuery.setLocation(QueryMatchLocation.SOURCE);
    segmentSearchQuery.setFuzzySearchEnabled(true);
    segmentSearchQuery.setMaxResults(TERMS_MAX_RESULTS);
    segmentSearchQuery.setMarkCaseDiffFuzzy(true);

    List<SegmentTermHit> hits = new ArrayList<>();

    try {
      // On failure, hits stays the empty list set above.
      hits = glossary.searchSegmentTerms(segmentSearchQuery);
    } catch (TmException e) {
      LOG.error(e.getMessage(), e);
    }

    String source = segment.getSource().getAcceptedChangesTextWithWhite();
    String target = segment.getTarget().getAcceptedChangesTextWithWhite();

    TermHighlighter termHighlighter = new TermHighlighter();
    // Stays null if highlighting throws, and then no words are ignored.
    HighlightingResult highlightedResult = null;

    boolean doHighlighting = true;
    boolean getTargetMatches = true;
    boolean markCaseDiffFuzzy = true;
    boolean substringEnable = false;
    boolean terminologyHighlight = false;
    boolean ignoreAcronymMismatch = true;
    try {
      highlightedResult = termHighlighter.highlight(source, target, hits, doHighlighting, getTargetMatches,
        markCaseDiffFuzzy, substringEnable, terminologyHighlight, ignoreAcronymMismatch);
    } catch (IllegalArgumentException | TmParseException e) {
      LOG.error(e.getMessage(), e);
    }

    if (Objects.nonNull(highlightedResult)) {
      for (HighlightedHit hit : highlightedResult.getTarget()) {
        // Only EXACT and FUZZY hits can be collected; other highlight types never suppress a
        // spelling error.
        if (ignoreExactTermMatches && hit.getType().equals(HighlightedTermType.EXACT)) {
          String word = target.substring(hit.getOffset(), hit.getOffset() + hit.getLength());
          if (!termMatches.contains(word)) {
            termMatches.add(word);
          }
        }
        if (ignoreFuzzyTermMatches && hit.getType().equals(HighlightedTermType.FUZZY)) {
          String word = target.substring(hit.getOffset(), hit.getOffset() + hit.getLength());
          if (!termMatches.contains(word)) {
            termMatches.add(word);
          }
        }
      }
    }

    return termMatches;
  }

  /**
   * Same collection as getTermMatches, but from precomputed batch highlighting. A null result
   * gives an empty list.
   */
  private List<String> getTermMatchesForBatchSpellChecking(SegmentTermHighlightResults highlightedResult,
    boolean ignoreExactTermMatches,
    boolean ignoreFuzzyTermMatches, String target) {
    List<String> termMatches = new ArrayList<>();

    if (Objects.nonNull(highlightedResult)) {
      for (TermHighlightData hit : highlightedResult.getTargetData()) {
        if (ignoreExactTermMatches && hit.getType().equals(HighlightedTermType.EXACT)) {
          String word =
            target.substring(hit.getPosition().getOffset(), hit.getPosition().getOffset() + hit.getPosition().getLength());
          if (!termMatches.contains(word)) {
            termMatches.add(word);
          }
        }
        if (ignoreFuzzyTermMatches && hit.getType().equals(HighlightedTermType.FUZZY)) {
          String word =
            target.substring(hit.getPosition().getOffset(), hit.getPosition().getOffset() + hit.getPosition().getLength());
          if (!termMatches.contains(word)) {
            termMatches.add(word);
          }
        }
      }
    }

    return termMatches;
  }

}
