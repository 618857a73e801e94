/*
 * Reports blacklisted terms found in translated target text. Both entry points apply the shared
 * skip rules for unedited exact and context matches and query the configured blacklist provider on
 * the target side with fuzzy search off. Each turns the hits into at most one CHECKBLACKLIST error
 * per segment: its comment lists one message per hit, and its highlights name the matched terms.
 * checkSegment sends one query per segment, while batchCheckSegments filters the segments first,
 * queries them in chunks and regroups the returned hits by segment id.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistSearcher;
import org.brarimex.tm3.api.blacklist.SegmentBlacklistTermHit;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.commonlayer.BlacklistRepositoriesProvider;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

public class ErrorCheckerBlacklist extends BaseErrorChecker implements TransCheckComponent {

  /**
   * The check type this component reports under; getName returns its type string.
   */
  public static final ValidationCheckType s_check        = ValidationCheckType.CHECKBLACKLIST;
  /**
   * Configuration keys offered by getPossibleConfigurations. The check itself reads the matching
   * values through TransCheckConfig getters, not by these keys.
   */
  public static final String              CONFIG_SKIP_UNEDITED_EXACTS   = "transcheck.blacklist.skip.uneditedexactmatches";
  public static final String              CONFIG_SKIP_UNEDITED_CONTEXTS  = "transcheck.blacklist.skip.uneditedcontextmatches";
  public static final String              CONFIG_BLACKLIST    = "transcheck.blacklist.provider";

  /**
   * Only segments that pass canCheckSegment and have non-empty accepted-changes target text are
   * queried. Each of them gets an entry in the returned map, in input order, holding an empty list
   * when nothing was found; skipped segments get no entry. Without a blacklist provider the map is
   * empty.
   */
  public Map<XliffSegment, List<SegmentError>> batchCheckSegments(final List<XliffSegment> segments,
      final ValidationResultType severity,
      final TransCheckConfig config) {
    final Map<XliffSegment, List<SegmentError>> result = new LinkedHashMap<>();

    final BlacklistRepositoriesProvider blacklist = config.getBlacklistProvider();

    if (blacklist == null)
      return result;

    final boolean skipUneditedExacts = config.isBlacklistCheckExludeExactMatches();
    final boolean skipUneditedContexts = config.isBlacklistCheckExludeContextMatches();
    final int segmentBatchSize = config.getSegmentBatchSize();

    final List<XliffSegment> segmentsWithNonEmptyTarget = segments.stream()
        .filter(s -> super.canCheckSegment(s, skipUneditedExacts, skipUneditedContexts))
        .filter(s -> Objects.nonNull(s.getTarget()))
        .filter(s -> StringUtils.isNotEmpty(s.getTarget().getAcceptedChangesTextWithWhite()))
        .collect(Collectors.toList());

    // The private overload does the searching and returns one entry for each filtered segment,
    // including segments with no hits.
    final Map<XliffSegment, List<SegmentBlacklistTermHit>> searchHits = batchCheckSegments(segmentsWithNonEmptyTarget,
        blacklist,
        segmentBatchSize);
    for (final Map.Entry<XliffSegment, List<SegmentBlacklistTermHit>> entry : searchHits.entrySet()) {
      final List<SegmentError> segmentErrors = new ArrayList<>();
      final XliffSegment segment = entry.getKey();
      final List<SegmentBlacklistTermHit> hits = entry.getValue();

      // errors[0] holds the messages and errors[1] the matched terms, in the same order. The
      // messages are joined with newlines into a single error, and the terms become its
      // highlights.
      final List<String> errors[] = validateBlackList(hits);
      if (errors[0].size() > 0) {
        addError(segmentErrors,
            s_check,
            severity,
            StringUtils.join(errors[0], "\n"),
            Messages.getString("TransCheckExplanation.1"),
            new SegmentError.Highlights(false,
                null,
                errors[1]));
      }
      result.put(segment, segmentErrors);
    }

    return result;
  }

  @Override
  public List<SegmentError> checkSegment(
      final ValidationResultType severity,
      final XliffSegment segment,
      final TransCheckConfig config) {
    final ArrayList<SegmentError> result = new ArrayList<>();
    final boolean skipUneditedExacts = config.isBlacklistCheckExludeExactMatches();
    final boolean skipUneditedContexts = config.isBlacklistCheckExludeContextMatches();

    if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts))
      return result;

    final BlacklistRepositoriesProvider blacklist = config.getBlacklistProvider();

    // A missing provider or an empty target gives no errors. The skip rules above are applied
    // before these checks.
    if (blacklist == null || segment.getTarget() == null || segment.getTarget().isEmpty())
      return result;

    // Reports the same way as the batch path: one error for the segment, added only when at least
    // one hit was found.
    final List<String> errors[] = validateBlackList(segment, blacklist);
    if (errors[0].size() > 0)
      addError(result,
          s_check,
          severity,
          StringUtils.join(errors[0], "\n"), //$NON-NLS-1$
          Messages.getString("TransCheckExplanation.1"), //$NON-NLS-1$
          new SegmentError.Highlights(false,
              null,
              errors[1]));

    return result;
  }

  @Override
  public String getDescription() {
    return Messages.getString("TransCheckComponentDescription.1");
  }

  @Override
  public String getDisplayName() {
    return Messages.getString("TransCheckComponent.1");
  }

  @Override
  public String getName() {
    return s_check.type();
  }

  /**
   * Lists the three options in a fixed order: the provider choice, then two boolean skip options
   * that default to false.
   */
  @Override
  public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
    final LinkedHashMap<String, ConfigurationValueHolder> result = new LinkedHashMap<>();

    result.put(CONFIG_BLACKLIST,
        new ConfigurationValueHolder(ConfigurationTypesEnum.BLACKLISTPROVIDER, "Blacklist", null, false, true, false));
    result.put(CONFIG_SKIP_UNEDITED_EXACTS,
        new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, Messages.getString("TransCheckCommonOption.1"), false));
    result.put(CONFIG_SKIP_UNEDITED_CONTEXTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
        Messages.getString("TransCheckCommonOption.2"), false));

    return result;
  }

  /**
   * Splits the segments into consecutive sublists of segmentBatchSize, which must be positive
   * because the index advances by it; 45 segments with size 20 go out as batches of 20, 20 and 5.
   * Each batch is one provider call, and every segment of the batch is put in the map, even when
   * it has no hits. Any exception, checked or not, is rethrown wrapped in a RuntimeException.
   */
  private Map<XliffSegment, List<SegmentBlacklistTermHit>> batchCheckSegments(final List<XliffSegment> segments,
      final IBlacklistSearcher blacklist, final int segmentBatchSize) {
    final Map<XliffSegment, List<SegmentBlacklistTermHit>> result = new LinkedHashMap<>();
    try {
      for (int i = 0, max = segments.size(); i < max; i += segmentBatchSize) {
        final List<XliffSegment> batch = segments.subList(i, Math.min(i + segmentBatchSize, max));
        final BatchSegmentSearchQuery query = new BatchSegmentSearchQuery();
        query.setSegments(batch);
        query.setFixEquivRanges(true);
        // Each query returns at most 20 hits, uses exact (non-fuzzy) matching only and searches
        // the target text.
        query.setMaxResults(20);
        query.setLocation(QueryMatchLocation.TARGET);
        query.setFuzzySearchEnabled(false);
        query.setMarkCaseDiffFuzzy(false);

        final List<SegmentBlacklistTermHit> hits = blacklist.batchSegmentsSearch(query);

        for (final XliffSegment segment : batch) {
          final String segmentId = segment.getId();
          List<SegmentBlacklistTermHit> segmentHits = result.get(segment);
          if (segmentHits == null) {
            segmentHits = new ArrayList<>();
            result.put(segment, segmentHits);
          }

          // Hits are assigned to a segment by segment id and removed from the batch's hit list
          // once taken. Later segments in the batch therefore scan fewer hits, and each hit lands
          // under at most one segment.
          for (final Iterator<SegmentBlacklistTermHit> iterator = hits.iterator(); iterator.hasNext();) {
            final SegmentBlacklistTermHit segmentHit = iterator.next();
            if (segmentId.equals(segmentHit.getSegmentId())) {
              segmentHits.add(segmentHit);
              iterator.remove();
            }
          }

          result.put(segment, segmentHits);
        }
      }
      return result;
    } catch (final Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Builds two parallel lists from the hits: index 0 gets a localized message for each hit, and
   * index 1 the term text used for highlighting. Only the first BlacklistTerm of each hit is read.
   * The message includes that term's first suggestion when one exists, so a term with suggestions
   * ["b", "c"] is reported with "b", while a null or empty array uses the no-suggestion message.
   */
  private List<String>[] validateBlackList(final List<SegmentBlacklistTermHit> hits) {
    @SuppressWarnings("unchecked")
    final ArrayList<String>[] result = new ArrayList[2];

    result[0] = new ArrayList<>();
    result[1] = new ArrayList<>();

    for (int i = 0, max = hits.size(); i < max; i++) {
      final SegmentBlacklistTermHit segmentHit = hits.get(i);
      final BlacklistTerm hit = segmentHit.getSuggestions()[0];
      final String term = hit.getText();
      final String[] suggestions = hit.getSuggestions();
      final String suggestion = (suggestions != null && suggestions.length > 0) ? suggestions[0] : null;

      if (suggestion == null)
        result[0].add(String.format(Messages.getString("TransCheckValidator.52"), term)); //$NON-NLS-1$
      else
        result[0].add(String.format(Messages.getString("TransCheckValidator.53"), term, suggestion)); //$NON-NLS-1$

      result[1].add(term);
    }

    return result;
  }

  /**
   * Runs a single-segment search with the same query settings as the batch path. A TmException is
   * rethrown wrapped in a RuntimeException.
   */
  private List<String>[] validateBlackList(final XliffSegment segment, final IBlacklistSearcher blacklist) {
    try {
      final SegmentSearchQuery query = new SegmentSearchQuery();
      query.setFixEquivRanges(true);
      query.setMaxResults(20);
      query.setLocation(QueryMatchLocation.TARGET);
      query.setFuzzySearchEnabled(false);
      query.setMarkCaseDiffFuzzy(false);
      query.setSegment(segment);
      final List<SegmentBlacklistTermHit> hits = blacklist.searchSegmentTerms(query);
      return validateBlackList(hits);
    } catch (final TmException ex) {
      throw new RuntimeException(ex);
    }
  }
}
