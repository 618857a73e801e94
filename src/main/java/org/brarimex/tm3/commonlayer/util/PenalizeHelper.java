/*
 * Turns raw TM matches into result segments, either for one query or for a batch. The steps are
 * optional fuzzy evaluation, penalization, conversion to XliffTmSegment, optional
 * source-difference scoring, then truncation to the result limit. The batch overload pairs each
 * query with the match list and output list at the same index. Before penalizing, it copies the
 * batch fuzzy threshold and document datatype onto each query. Penalization uses the connection's
 * penalizer configuration, falls back to the query's own, and is skipped when neither exists.
 */
package org.brarimex.tm3.commonlayer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.xliff.differences.DifferencesCalculator;
import org.brarimex.tm3.api.CustomAttribute;
import org.brarimex.tm3.api.CustomAttributeSchema;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.penalizer2.FuzzyEvaluator;
import org.brarimex.tm3.penalizer2.TmMatchPenalizer;

public class PenalizeHelper {

  private static final Log _logger = LogFactory.getLog(PenalizeHelper.class);

  public static void postProcessSegments(LeverageSearchResult<XliffTmSegment> result,
      LeverageSearchResult<TmSegmentMatch> tmm,
      LeverageBatchQuery<TmQuery> query, TmConnectionInfo tmConnectionInfo,
      ServerInfo serverInfo) throws TmException {

    // Requires tmm and result to hold an entry at every query index; each query's segments are
    // added to result at its own index.
    for (int index = 0; index < query.getQueries().size(); index++) {
      TmQuery tmQuery = query.getQueries().get(index);
      List<TmSegmentMatch> matches = tmm.get(index);

      if (query.isEvaluation()) {
        postProcessEvaluateMatches(matches, tmQuery);
      }
      // These values are set after evaluation but before penalization, so the penalizer reads the
      // batch-wide values from the query.
      tmQuery.setFuzzyThreshold(query.getFuzzyTreshHold());
      tmQuery.setDocumentDatatype(query.getDocumentDatatype());
      postProcessPenalizeMatches(matches, tmQuery, tmConnectionInfo, serverInfo);
      List<XliffTmSegment> segs = new ArrayList<>();
      for (TmSegmentMatch match : matches) {
        segs.add(match.toXliffTmSegment());
      }

      if (query.isDifferencesCalculation()) {
        postProcessDifferencesCalculation(segs, tmQuery);
      }

      // maxResults bounds each query separately; subList keeps the first limit segments in their
      // current order.
      int limit = query.getMaxResults();
      if (segs.size() > limit) {
        // return top N matches if matches limit is exceeded
        segs = segs.subList(0, limit);
      }

      result.get(index).addAll(segs);
    }
  }

  /**
   * Appends to the caller's results list, so the differences calculation and the maxResults cut
   * cover the whole list, including entries already present before the call.
   */
  public static void postProcessSegments(List<XliffTmSegment> results,
      List<TmSegmentMatch> matches,
      TmQuery tmQuery, TmConnectionInfo tmConnectionInfo, ServerInfo serverInfo)
      throws TmException {

    String source = null;

    // The query source is fetched only for debug logging.
    if (_logger.isDebugEnabled()) {
      source = tmQuery.getSegment().getSource().getXliffContent();
      _logger.debug(String.format(org.brarimex.tm3.commonlayer.impl.Messages.getString("AbstractTmSearcher.1"), //$NON-NLS-1$
          matches.size(), source));
    }

    if (tmQuery.isEvaluation()) {
      postProcessEvaluateMatches(matches, tmQuery);
    }

    postProcessPenalizeMatches(matches, tmQuery, tmConnectionInfo, serverInfo);

    for (TmSegmentMatch match : matches) {
      results.add(match.toXliffTmSegment());
    }

    if (tmQuery.isDifferencesCalculation()) {
      postProcessDifferencesCalculation(results, tmQuery);
    }

    int limit = tmQuery.getMaxResults();

    // Clearing the tail view removes entries from results in place; a limit of 0 empties the list.
    if (results.size() > limit) {
      // return top N matches if matches limit is exceeded
      results.subList(limit, results.size()).clear();
    }

    if (_logger.isDebugEnabled()) {
      _logger.debug(String.format(org.brarimex.tm3.commonlayer.impl.Messages.getString("AbstractTmSearcher.2"), //$NON-NLS-1$
          matches.size(), source));
    }

  }

  private static Set<String> getOverwriteSetFromSchema(CustomAttributeSchema schema) {
    // Collects the names of attributes flagged as overwrite, in schema order with duplicates
    // dropped. A null schema, or one without attributes, yields an empty set.
    Set<String> result = new LinkedHashSet<>();
    if (schema != null && ArrayUtils.isNotEmpty(schema.getAttributes())) {
      for (CustomAttribute att : schema.getAttributes()) {
        if (att.isOverwrite()) {
          result.add(att.getName());
        }
      }
    }

    return result;
  }

  private static void postProcessDifferencesCalculation(List<XliffTmSegment> matches,
      TmQuery tmQuery) throws TmException {
    // A null or empty list returns early. Otherwise each segment's source is compared with the
    // query segment's source, and the result is stored on that segment.
    if (CollectionUtils.isEmpty(matches)) {
      return;
    }

    int max = matches.size();
    for (int i = 0; i < max; i++) {
      XliffTmSegment match = matches.get(i);
      match.setDifferencesEvaluation(DifferencesCalculator.calculateDifferences2(match.getSource(),
          tmQuery.getSegment().getSource()));
    }
  }

  private static void postProcessEvaluateMatches(List<TmSegmentMatch> matches, TmQuery tmQuery)
      throws TmException {
    FuzzyEvaluator.evaluateMatches(matches, tmQuery.getSegment(), tmQuery.getFuzzyThreshold());
  }

  private static void postProcessPenalizeMatches(List<TmSegmentMatch> matches, TmQuery tmQuery,
      TmConnectionInfo tmConnectionInfo, ServerInfo serverInfo) throws TmException {

    // Connection-level configuration wins over the query's; with neither, the matches pass through
    // unpenalized.
    PenalizerConfiguration conf = tmConnectionInfo.getPenalizerConfig();
    if (conf == null) {
      conf = tmQuery.getPenalizerConfig();
    }
    boolean contextMode = serverInfo.isContextMode();
    // Overwrite-flagged schema attributes are handed to the penalizer as its salient attributes.
    Collection<String> salientAttrs = getOverwriteSetFromSchema(serverInfo.getSchema());

    if (conf != null) {
      TmMatchPenalizer.penalizeMatches(matches, tmQuery, conf, contextMode, salientAttrs);
    }
  }
}
