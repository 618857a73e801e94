/*
 * Post-processes TM search matches before they are returned. The steps are optional fuzzy
 * evaluation, penalizing, conversion to XliffTmSegment, optional difference calculation against
 * the query source, and truncation to the maximum result count. The batch variant walks the
 * queries by index and expects searchResults and result to hold an entry at each of those indexes.
 * The single-query variant appends to a list supplied by the caller. The penalizer configuration
 * comes from the connection info and falls back to the query's own; penalizing is skipped when
 * both are null.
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
                                         LeverageSearchResult<TmSegmentMatch> searchResults,
                                         LeverageBatchQuery<TmQuery> query, TmConnectionInfo tmConnectionInfo,
                                         ServerInfo serverInfo)
      throws TmException {
    // The same index addresses the query, its matches in searchResults and its output list in
    // result, so result.get(index) must already exist.
    for (int index = 0; index < query.getQueries().size(); index++) {
      TmQuery tmQuery = (TmQuery) query.getQueries().get(index);
      List<TmSegmentMatch> matches = searchResults.get(index);
      // Evaluation runs before the batch threshold is copied onto tmQuery just below, so it uses
      // whatever threshold the TmQuery held beforehand.
      if (query.isEvaluation()) {
        postProcessEvaluateMatches(matches, tmQuery);
      }

      // The batch-level threshold and datatype are written onto each TmQuery before it is handed
      // to the penalizer.
      tmQuery.setFuzzyThreshold(query.getFuzzyTreshHold());
      tmQuery.setDocumentDatatype(query.getDocumentDatatype());

      postProcessPenalizeMatches(matches, tmQuery, tmConnectionInfo, serverInfo);

      List<XliffTmSegment> segs = new ArrayList<XliffTmSegment>();
      for (TmSegmentMatch match : matches) {
        segs.add(match.toXliffTmSegment());
      }
      if (query.isDifferencesCalculation()) {
        postProcessDifferencesCalculation(segs, tmQuery);
      }

      // Example: with 12 converted segments and a limit of 10, the first 10 are kept. With a limit
      // of 0, nothing is added.
      int limit = query.getMaxResults();
      if (segs.size() > limit) {
        segs = segs.subList(0, limit);
      }

      result.get(index).addAll(segs);
    }
  }

  public static void postProcessSegments(List<XliffTmSegment> results, List<TmSegmentMatch> matches, TmQuery tmQuery,
                                         TmConnectionInfo tmConnectionInfo, ServerInfo serverInfo)
      throws TmException {
    // The source text is computed only when debug logging is on, and the same value feeds both
    // debug messages.
    String source = null;
    if (_logger.isDebugEnabled()) {
      source = tmQuery.getSegment().getSource().getXliffContent();
      _logger.debug(String.format(org.brarimex.tm3.commonlayer.impl.Messages.getString("AbstractTmSearcher.1"),
                                  matches.size(), source));
    }
    if (tmQuery.isEvaluation()) {
      postProcessEvaluateMatches(matches, tmQuery);
    }

    // Conversion to XliffTmSegment happens only after evaluation and penalizing, so the segments
    // are built from the processed matches.
    postProcessPenalizeMatches(matches, tmQuery, tmConnectionInfo, serverInfo);
    for (TmSegmentMatch match : matches) {
      results.add(match.toXliffTmSegment());
    }

    // The difference calculation covers the whole results list, including entries the caller
    // placed there before this call.
    if (tmQuery.isDifferencesCalculation()) {
      postProcessDifferencesCalculation(results, tmQuery);
    }

    // The limit also applies to the whole list, so entries that were already present count toward
    // it. The surplus is removed in place through a subList view.
    int limit = tmQuery.getMaxResults();
    if (results.size() > limit) {
      results.subList(limit, results.size()).clear();
    }

    if (_logger.isDebugEnabled()) {
      _logger.debug(String.format(org.brarimex.tm3.commonlayer.impl.Messages.getString("AbstractTmSearcher.2"),
                                  matches.size(), source));
    }

  }

  // return a Set containing names of all attributes from schema which
  // have overwrite flag set to true
  @SuppressWarnings("unchecked")
  private static Set<String> getOverwriteSetFromSchema(CustomAttributeSchema schema) {
    // A LinkedHashSet keeps the schema's attribute order and drops repeated names.
    Set<String> result = new LinkedHashSet<String>();

    if (schema != null) {
      if (ArrayUtils.isNotEmpty(schema.getAttributes())) {
        for (CustomAttribute att : schema.getAttributes()) {
          if (att.isOverwrite()) {
            result.add(att.getName());
          }
        }
      }
    }
    return result;
  }

  private static void
      postProcessDifferencesCalculation(List<XliffTmSegment> matches, TmQuery tmQuery)
          throws TmException {
    // A null or empty list is left untouched.
    if (CollectionUtils.isEmpty(matches)) {
      return;
    }

    for (int i = 0, max = matches.size(); i < max; i++) {
      XliffTmSegment match = matches.get(i);

      // Each match's source is compared against the query segment's source, and the outcome is
      // stored on that match.
      match.setDifferencesEvaluation(DifferencesCalculator.calculateDifferences2(match.getSource(), tmQuery
                                                                                     .getSegment().getSource()));
    }
  }

  private static void postProcessEvaluateMatches(List<TmSegmentMatch> matches, TmQuery tmQuery)
      throws TmException {
    FuzzyEvaluator.evaluateMatches(matches, tmQuery.getSegment(), tmQuery.getFuzzyThreshold());
  }

  private static void postProcessPenalizeMatches(List<TmSegmentMatch> matches, TmQuery tmQuery,
                                                 TmConnectionInfo tmConnectionInfo, ServerInfo serverInfo)
      throws TmException {

    // A connection-level configuration takes precedence over the query's own.
    PenalizerConfiguration conf = tmConnectionInfo.getPenalizerConfig();

    if (conf == null) {
      conf = tmQuery.getPenalizerConfig();
    }

    boolean contextMode = serverInfo.isContextMode();
    Collection<String> salientAttrs = getOverwriteSetFromSchema(serverInfo.getSchema());

    if (conf != null) {
      TmMatchPenalizer.penalizeMatches(matches, tmQuery, conf, contextMode, salientAttrs);
    }
  }
}
