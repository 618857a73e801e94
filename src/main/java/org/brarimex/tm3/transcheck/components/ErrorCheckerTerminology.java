/*
 * Checks translated XLIFF segments against a glossary and reports source terms whose glossary
 * translation is missing from the target, plus target hits matched only fuzzily. Both entry points
 * pass segments through the inherited canCheckSegment rules and need accepted-changes text on both
 * sides. They then turn glossary hits into paired source/target highlights. The batch path hands
 * search and highlighting to SegmentTermResultsUtil. The single-segment path builds its own query,
 * runs TermHighlighter and applies the shared BestHighlightPairFilter. provideTerms chooses which
 * highlights count, and prepareComment renders their glossary terms into the message of a
 * TerminologySegmentError.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.HighlightedTermType;
import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.SegmentTermHighlightResults;
import org.brarimex.tm3.api.transcheck.TermHighlightData;
import org.brarimex.tm3.api.transcheck.TermHighlightPairData;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.commonlayer.GlossaryRepositoriesProvider;
import org.brarimex.tm3.commonlayer.util.highlight.HighlightingResult;
import org.brarimex.tm3.commonlayer.util.highlight.TermHighlighter;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.transcheck.components.terminology.BestHighlightPairFilter;
import org.brarimex.tm3.transcheck.components.terminology.SegmentTermResultsUtil;
import org.brarimex.tm3.transcheck.segment.SegmentContentExtractor;

public class ErrorCheckerTerminology extends BaseErrorChecker implements TransCheckComponent {
  
  public static final ValidationCheckType CHECK_TYPE = ValidationCheckType.CHECKTERMINOLOGY;

  public static final String CONFIG_DONTIGNORECASE = "transcheck.terminology.dontignorecase";

  public static final String CONFIG_FUZZY = "transcheck.terminology.fuzzy";
  
  public static final String CONFIG_SHOW_ALL_SEGMENTS_IN_REPORT = "transcheck.terminology.show.all.segments.in.report";

  public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.terminology.skip.uneditedcontextmatches";

  public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.terminology.skip.uneditedexactmatches";

  public static final String CONFIG_SUBSTRING = "transcheck.terminology.substring";

  public static final String CONFIG_TERMINOLOGY = "transcheck.terminology.provider";

  public static final String CONFIG_TERMINOLOGY_HIGHLIGHT = "transcheck.terminology.terminologyhighlight";

  public static final String GLOSSARY = "Glossary";
  
  public static final String SHOW_ALL_SEGMENTS_IN_TRANSCHECK_REPORT = "Show all segments in Transcheck report";

  /**
   * Together these build each message part as "source (target)", and the parts are joined with a
   * comma and a space; see prepareComment.
   */
  private static final String COMMENT_PART_END = ")";

  private static final String COMMENT_PART_SEPARATOR = ", ";

  private static final String COMMENT_PART_START = " (";

  /**
   * Used as the message and explanation of entries that carry no findings, so those fields hold a
   * single space rather than an empty string.
   */
  private static final String SPACE = " ";

  /**
   * Caps the number of glossary hits requested per search, in both the batch and the
   * single-segment path.
   */
  private static final int TERMS_MAX_RESULTS = 200;

  public static final String ENFORCE_TERM_CASE = "Enforce Term Case";

  public static final String FUZZY_TERM_CHECK = "Fuzzy Term Check";

  /**
   * Shared across calls; it reduces raw highlighting output to the best source/target highlight
   * pairs.
   */
  private final BestHighlightPairFilter _highlightPairFilter;

  private final SegmentContentExtractor _segmentContentExtractor = new SegmentContentExtractor();

  public ErrorCheckerTerminology() {
    super();
    _highlightPairFilter = new BestHighlightPairFilter();
  }

  /**
   * Checks many segments at once and returns errors keyed by segment in insertion order. With the
   * show-all option, every checkable segment gets an entry even when it has no findings; otherwise
   * only segments with findings appear. A null glossary provider yields an empty map before any
   * segment is looked at.
   */
  public Map<XliffSegment, List<SegmentError>> batchCheckSegments(List<XliffSegment> segments,
      ValidationResultType severity, TransCheckConfig configuration) {

    Map<XliffSegment, List<SegmentError>> result = new LinkedHashMap<>();

    GlossaryRepositoriesProvider glossary = configuration.getGlossaryProvider();
    if (glossary == null) {
      return result;
    }

    boolean skipUneditedExacts = configuration.isTermCheckExludeExactMatches();
    boolean skipUneditedContexts = configuration.isTermCheckExludeContextMatches();
    boolean showAllSegments = configuration.isTermCheckShowAllSegmentsInReport();

    // Seeds a placeholder entry for every checkable segment first. Segments dropped by the filter
    // below, such as those with empty text, therefore still appear in the show-all report.
    if (showAllSegments) {
      segments.stream().filter(s -> super.canCheckSegment(s, skipUneditedExacts, skipUneditedContexts))
        .forEach(checkedSegment -> result.put(checkedSegment, prepareFakeTerminologyErrorList(checkedSegment, severity)));

    }

    // Only segments that pass the edit filters and have non-empty accepted-changes text on both
    // sides go to the glossary search. A segment with a null target is dropped here before its
    // target text is read.
    List<XliffSegment> segmentsToCheck =
        segments.stream().filter(s -> super.canCheckSegment(s, skipUneditedExacts, skipUneditedContexts))
            .filter(s -> Objects.nonNull(s.getTarget())).filter(s -> StringUtils.isNotEmpty(s.getTarget().getAcceptedChangesTextWithWhite()))
            .filter(s -> StringUtils.isNotEmpty(s.getSource().getAcceptedChangesTextWithWhite())).collect(Collectors.toList());

    boolean fuzzy = configuration.isTermCheckFuzzy();
    boolean ignorecase = configuration.isTermCheckIgnoreCase();
    boolean substringEnable = false;
    boolean terminologyHighlight = false;

    int segmentBatchSize = configuration.getSegmentBatchSize();

    // Fuzzy and case options come from the configuration, and the same pair filter and hit cap as
    // the single-segment path are passed in. Segments are processed in groups of segmentBatchSize.
    Map<XliffSegment, SegmentTermHighlightResults> highlightedResults = SegmentTermResultsUtil.highlightSegmentTermResults(segmentsToCheck,
        segmentBatchSize, glossary, fuzzy, ignorecase, false, false, getHighlightPairFilter(), TERMS_MAX_RESULTS);

    for (Map.Entry<XliffSegment, SegmentTermHighlightResults> entry : highlightedResults.entrySet()) {
      List<SegmentError> segmentErrors = new ArrayList<>();
      SegmentTermHighlightResults highlightedResult = entry.getValue();

      String message;
      String explanation;
      boolean errorExists = false;

      // In show-all mode every source hit and each distinct target hit is listed. If there are
      // none, the message is a single space, so the entry still holds a placeholder text.
      if (showAllSegments) {
        List<TermHighlightData> terms = provideTerms(highlightedResult, showAllSegments);
        boolean termsExists = CollectionUtils.isNotEmpty(terms);

        message = termsExists ? prepareComment(terms) : SPACE;
        explanation = SPACE;
      } else {
        // Otherwise only missing and fuzzy terms count. The message is formatted even when the
        // list is empty, but it is used only if errorExists is true.
        List<TermHighlightData> errors = provideTerms(highlightedResult, showAllSegments);
        errorExists = CollectionUtils.isNotEmpty(errors);
        message = String.format(Messages.getString("TransCheck.10"), prepareComment(errors));
        explanation = Messages.getString("TransCheckExplanation.110");
      }

      // Each reported segment gets one TerminologySegmentError carrying the message, the full
      // highlight result and the accepted-changes content of both sides.
      if (showAllSegments || errorExists) {
        XliffSegment segment = entry.getKey();

        List<TextHolder> sourceContent = getSegmentContentExtractor().extractContentElementsWithAcceptedChanges(segment.getSource());
        List<TextHolder> targetContent = getSegmentContentExtractor().extractContentElementsWithAcceptedChanges(segment.getTarget());

        segmentErrors.add(new TerminologySegmentError(CHECK_TYPE, severity, message, explanation,
                    new SegmentError.Highlights(highlightedResult), sourceContent, targetContent));

        // A put for a key already seeded above replaces its placeholder, and the LinkedHashMap
        // keeps the key's original position.
        result.put(entry.getKey(), segmentErrors);
      }
    }

    return result;
  }

  /**
   * Checks one segment. It returns an empty list when the edit rules filter the segment out, when
   * there is no glossary provider or target, or when either side's accepted-changes text is blank.
   * Unlike the batch path, this path also skips whitespace-only text and does not apply show-all
   * mode.
   */
  @Override
  public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment, TransCheckConfig config) {
    ArrayList<SegmentError> result = new ArrayList<>();
    boolean skipUneditedExacts = config.isTermCheckExludeExactMatches();
    boolean skipUneditedContexts = config.isTermCheckExludeContextMatches();

    if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts)) {
      return result;
    }

    GlossaryRepositoriesProvider glossary = config.getGlossaryProvider();
    boolean ignorecase = config.isTermCheckIgnoreCase();
    boolean fuzzy = config.isTermCheckFuzzy();
    boolean substringEnable = false;
    boolean terminologyHighlight = false;

    if (glossary == null || segment.getTarget() == null) {
      return result;
    }

    String sourceNoTags = segment.getSource().getAcceptedChangesTextWithWhite();
    String targetNoTags =
        segment.getTarget() != null ? segment.getTarget().getAcceptedChangesTextWithWhite() : null;

    if (StringUtils.isBlank(sourceNoTags) || StringUtils.isBlank(targetNoTags)) {
      return result;
    }

    // Substring matching and terminology highlighting are both passed as false.
    SegmentTermHighlightResults highlightedResult = validateGlossary(segment, sourceNoTags, targetNoTags, glossary, fuzzy, ignorecase, substringEnable,
        terminologyHighlight);
    List<TermHighlightData> errors = provideTerms(highlightedResult, false);

    // All findings of the segment go into one error whose message lists each distinct source term
    // with its glossary targets.
    if (errors.size() > 0) {
      String message = prepareComment(errors);

      List<TextHolder> sourceContent = this.getSegmentContentExtractor().extractContentElementsWithAcceptedChanges(segment.getSource());
      List<TextHolder> targetContent = this.getSegmentContentExtractor().extractContentElementsWithAcceptedChanges(segment.getTarget());
      
      result.add(new TerminologySegmentError(CHECK_TYPE, severity, 
        String.format(Messages.getString("TransCheck.10"), message), Messages.getString("TransCheckExplanation.110"), 
        new SegmentError.Highlights(highlightedResult), sourceContent, targetContent));
    }

    return result;
  }

  /**
   * Treats two highlights as the same when both offset and length match; term type and text are
   * not compared. It is used to report each target position only once.
   */
  private boolean contains(List<TermHighlightData> highlightsData,
      TermHighlightData chosenHighlightData) {
    boolean contains = false;

    for (TermHighlightData highlightData : highlightsData) {
      HitPosition chosenHighlightPosition = chosenHighlightData.getPosition();
      HitPosition highlightPosition = highlightData.getPosition();

      if (chosenHighlightPosition.getOffset() == highlightPosition.getOffset()
          && chosenHighlightPosition.getLength() == highlightPosition.getLength()) {
        contains = true;
        break;
      }
    }

    return contains;
  }

  @Override
  public String getDescription() {
    return Messages.getString("TransCheckComponentDescription.17");
  }

  @Override
  public String getDisplayName() {
    return Messages.getString("TransCheckComponent.17");
  }

  private BestHighlightPairFilter getHighlightPairFilter() {
    return _highlightPairFilter;
  }

  @Override
  public String getName() {
    return CHECK_TYPE.type();
  }

  /**
   * Declares the configuration keys this check accepts, and the LinkedHashMap keeps them in
   * insertion order. The case, fuzzy and show-all options are boolean, the glossary key has the
   * glossary-provider type, and the two skip-unedited options take their labels from Messages.
   */
  @Override
  public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
    LinkedHashMap<String, ConfigurationValueHolder> result = new LinkedHashMap<>();

    result.put(CONFIG_DONTIGNORECASE,
        new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
            ENFORCE_TERM_CASE, null,
            false, false, false));

    result.put(CONFIG_FUZZY,
        new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
            FUZZY_TERM_CHECK, null,
            false, false, false));

    result.put(CONFIG_TERMINOLOGY, new ConfigurationValueHolder(ConfigurationTypesEnum.GLOSSARYPROVIDER, GLOSSARY, null,
        false, true, false));
    result.put(CONFIG_SKIP_UNEDITED_EXACTS,
        new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
            Messages.getString("TransCheckCommonOption.1"), false));
    result.put(CONFIG_SKIP_UNEDITED_CONTEXTS,
               new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                   Messages.getString("TransCheckCommonOption.2"), false));
    result.put(CONFIG_SHOW_ALL_SEGMENTS_IN_REPORT,
        new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
            SHOW_ALL_SEGMENTS_IN_TRANSCHECK_REPORT, null,
            false, false, false));
    return result;
  }

  private SegmentContentExtractor getSegmentContentExtractor() {
    return _segmentContentExtractor;
  }

  /**
   * Renders each distinct source/target pair as "source (target)", joined with ", ". Example:
   * terms car/Auto, car/Wagen and house/Haus give "car (Auto), car (Wagen), house (Haus)". An
   * empty list gives an empty string.
   */
  private String prepareComment(List<TermHighlightData> errorHighlights) {
    List<StringBuilder> termMatchMessage = new ArrayList<>();
    Map<String, List<String>> uniqueTerms = prepareUniqueTerms(errorHighlights);

    for (Map.Entry<String, List<String>> uniqueTerm : uniqueTerms.entrySet()) {
      String sourceTerm = uniqueTerm.getKey();
      List<String> targetTerms = uniqueTerm.getValue();

      for (String targetTerm : targetTerms) {
        StringBuilder commentBuilder = new StringBuilder();
        commentBuilder.append(sourceTerm);
        commentBuilder.append(COMMENT_PART_START);
        commentBuilder.append(targetTerm);
        commentBuilder.append(COMMENT_PART_END);

        termMatchMessage.add(commentBuilder);
      }

    }

    return StringUtils.join(termMatchMessage, COMMENT_PART_SEPARATOR);
  }
  
  /**
   * Builds a one-element list holding a TerminologySegmentError with a single-space message and
   * explanation and no highlights. This lets a segment appear in the show-all report even when it
   * has no findings.
   */
  private List<SegmentError> prepareFakeTerminologyErrorList(XliffSegment segment, ValidationResultType severity) {
    List<SegmentError> fakeErrors = new ArrayList<>();
    String comment = SPACE;
    String explanation = SPACE;

    List<TextHolder> sourceContent = getSegmentContentExtractor().extractContentElementsWithAcceptedChanges(segment.getSource());
    List<TextHolder> targetContent = getSegmentContentExtractor().extractContentElementsWithAcceptedChanges(segment.getTarget());
    TerminologySegmentError fakeTerminologyError = new TerminologySegmentError(ValidationCheckType.CHECKTERMINOLOGY, severity, comment, explanation, null, 
                                                                               sourceContent, targetContent);
    
    fakeErrors.add(fakeTerminologyError);
    
    return fakeErrors;
  }

  /**
   * Groups target terms by source term across every term of every highlight, keeping first-seen
   * order for both. A target that repeats for the same source is added only once.
   */
  private Map<String, List<String>> prepareUniqueTerms(List<TermHighlightData> errorHighlights) {
    Map<String, List<String>> uniqueTerms = new LinkedHashMap<>();

    for (Iterator<TermHighlightData> it = errorHighlights.iterator(); it.hasNext();) {
      TermHighlightData hit = it.next();
      Term terms[] = hit.getTerms();

      int max = terms.length;
      for (int i = 0; i < max; i++) {
        String source = terms[i].getSource();
        List<String> foundTargets = uniqueTerms.get(source);
        String target = terms[i].getTarget();

        if (foundTargets == null) {
          foundTargets = new ArrayList<>();
          foundTargets.add(target);
          uniqueTerms.put(source, foundTargets);
        } else if (!foundTargets.contains(target)) {
          foundTargets.add(target);
        }
      }
    }

    return uniqueTerms;
  }

  /**
   * For the Show all segments in TransCheck report function we must return all messages from
   * highlight pairs otherwise only the NO_MATCH and FUZZY (only targets) messages from highlight
   * pairs
   * 
   * @param highlightedResult
   * @return collection of TermHighlightData
   */
  private List<TermHighlightData> provideTerms(SegmentTermHighlightResults highlightedResult, Boolean showAllTerms) {
    // targetTerms records the target highlights already added, so a target position that pairs
    // with several source hits is listed once.
    List<TermHighlightData> terms = new ArrayList<>();
    List<TermHighlightData> targetTerms = new ArrayList<>();

    List<TermHighlightPairData> pairs = highlightedResult.getPairData();

    if (showAllTerms) {
      for (TermHighlightPairData pair : pairs) {
        TermHighlightData sourceData = pair.getSourceData();
        TermHighlightData targetData = pair.getTargetData();

        terms.add(sourceData);

        if (targetData != null && !contains(targetTerms, targetData)) {
          terms.add(targetData);
          targetTerms.add(targetData);
        }
      }
    } else {

      // Findings are source hits whose glossary target was not found, exactly or fuzzily, and
      // target hits matched only fuzzily. Example: a pair whose source type is EXACT_NO_MATCH and
      // whose target is null adds just the source highlight.
      for (TermHighlightPairData pair : pairs) {
        TermHighlightData sourceData = pair.getSourceData();
        TermHighlightData targetData = pair.getTargetData();

        if ((sourceData.getType() == HighlightedTermType.EXACT_NO_MATCH) || (sourceData.getType() == HighlightedTermType.FUZZY_NO_MATCH)) {
          terms.add(sourceData);
        }

        if (targetData != null && (targetData.getType() == HighlightedTermType.FUZZY) && !contains(targetTerms, targetData)) {
          terms.add(targetData);
          targetTerms.add(targetData);
        }
      }
    }

    return terms;
  }

  /**
   * Runs the glossary search and highlighting for one segment and reduces the result to the best
   * source/target pairs. A TmException from the search is rethrown unchecked, so it aborts the
   * check instead of producing an empty result.
   */
  private SegmentTermHighlightResults validateGlossary(XliffSegment segment, String source, String target, GlossaryRepositoriesProvider glossary,
      boolean fuzzy, boolean ignorecase, boolean substringEnable, boolean terminologyHighlight) {

    try {
      SegmentSearchQuery query = new SegmentSearchQuery();
      query.setFuzzySearchEnabled(fuzzy);
      // With case enforcement on (ignorecase false), hits that differ only in letter case are
      // marked fuzzy.
      query.setMarkCaseDiffFuzzy(!ignorecase);
      query.setLocation(QueryMatchLocation.SOURCE);
      query.setMaxResults(TERMS_MAX_RESULTS);
      query.setSegment(segment);

      List<SegmentTermHit> hits = glossary.searchSegmentTerms(query);

      // The negated case flag is passed again here, so the same setting drives both search and
      // highlighting.
      HighlightingResult temp = new TermHighlighter().highlight(source,
          target,
          hits,
          true,
          true,
          !ignorecase,
          substringEnable,
          terminologyHighlight);
      // The filter receives both the raw hits and the highlighting output when choosing pairs.
      return getHighlightPairFilter().filter(hits, temp);
    } catch (TmException ex) {
      throw new RuntimeException(ex);
    }
  }
}
