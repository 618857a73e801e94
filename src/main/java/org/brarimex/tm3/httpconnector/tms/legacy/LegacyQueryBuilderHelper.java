/*
 * Builds Solr query strings and parameters for translation-memory lookups, and maps Solr responses
 * and exceptions into TM API results. Query builders come from SolrQueryBuilder with a named
 * parser ("cqp" for concordance, "tuqp" for segment search). They are filled with field names from
 * LegacyFieldNameHelper, checksums from makeChecksum, and attribute strings in that helper's
 * escaped form. SolrExceptionMapper turns update responses into exceptions, which are either
 * thrown (the first one only) or folded into a BatchProcessResult. processException walks a
 * throwable's cause chain to convert it into the TmException hierarchy.
 */
package org.brarimex.tm3.httpconnector.tms.legacy;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrException;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceType;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.DateFilter;
import org.brarimex.tm3.api.SearchFilter;
import org.brarimex.tm3.api.TmBatchOperationException;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmRemoteServerException;
import org.brarimex.tm3.api.TmServerNotFoundIoException;
import org.brarimex.tm3.api.TmUnauthorizedIoException;
import org.brarimex.tm3.api.TmUpdateException;

public class LegacyQueryBuilderHelper {

  /**
   * Caching is turned off only when cache is false; a cost is sent only in that case and only when
   * positive, so cache true adds no parameters.
   */
  public static void addFilterParams(
      SolrQueryBuilder builder, boolean cache, int cost) {

    if (!cache) {
      builder.setParam("cache", new String[] { String.valueOf(false) }); //$NON-NLS-1$
      if (cost > 0) {
        builder.setParam("cost", new String[] { String.valueOf(cost) }); //$NON-NLS-1$
      }
    }
  }

  /**
   * Only the first mapped exception is thrown; an empty or null mapping list returns normally.
   */
  public static void handleSingleException(UpdateResponse res)
      throws SolrUpdateProcessorException {

    List<SolrUpdateProcessorException> exceptions =
        SolrExceptionMapper.makeExceptionsFromResponse(res.getResponse());

    if (CollectionUtils.isNotEmpty(exceptions)) {
      throw exceptions.get(0);
    }
  }

  public static boolean isV100(String ver) {
    return "v1.00".equals(ver); //$NON-NLS-1$
  }

  /**
   * Each mapped response exception becomes one cause on exc, with a fixed message and its count.
   * exc must not be null, because its causes are read even when res is null.
   */
  public static BatchProcessResult makeBatchProcessResult(
      int total, int skipped, UpdateResponse res,
      TmBatchOperationException exc) {

    if (res != null) {
      List<SolrUpdateProcessorException> exceptions =
          SolrExceptionMapper.makeExceptionsFromResponse(res.getResponse());
      if (CollectionUtils.isNotEmpty(exceptions)) {
        for (SolrUpdateProcessorException entry : exceptions) {
          exc.addCause(
              Messages.getString("LegacyTmsHttpConnector.20"), //$NON-NLS-1$
              entry.getCause(), (int) entry.getCount());
        }
      }
    }

    // skipped grows by the number of causes, not by their counts; e.g. total 10, skipped 1 and two
    // causes give 7 committed. With no causes the error is dropped, so a clean batch reports null.
    if (exc.getCauses().isEmpty()) {
      exc = null;
    } else {
      skipped += exc.getCauses().size();
    }

    return new BatchProcessResult(total, total - skipped, exc);
  }

  /**
   * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes; any exception, including one
   * from a null text, is rethrown as a RuntimeException.
   */
  public static String makeChecksum(String text) {
    try {
      return DigestUtils.md5Hex(text.getBytes("UTF-8")); //$NON-NLS-1$
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static SolrQueryBuilder makeConcordanceQueryBuilder(
      String query, ConcordanceType type, boolean caseSensitive,
      String... fieldNames) {
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance("cqp"); //$NON-NLS-1$
    builder.setParam("cqp.cs", new String[] { String.valueOf(caseSensitive) }); //$NON-NLS-1$
    builder.setParam("cqp.t", new String[] { type.toString() }); //$NON-NLS-1$
    // The fieldNames array is passed straight in as "df", so a null array from the caller is
    // handed on.
    builder.setParam("df", fieldNames); //$NON-NLS-1$
    builder.setQuery(query, false);
    return builder;
  }

  public static SolrQueryBuilder makeConcordanceQueryBuilder(
      TmConcordanceQuery tmQuery, Locale sourceLocale, Locale targetLocale) {

    String source =
        LegacyFieldNameHelper.makeFullDynamicFieldName(
            "SOURCE", "NGRAM_INDEX", sourceLocale.getCode()); //$NON-NLS-1$ //$NON-NLS-2$

    String target =
        LegacyFieldNameHelper.makeFullDynamicFieldName(
            "TARGET", "NGRAM_INDEX", targetLocale.getCode()); //$NON-NLS-1$ //$NON-NLS-2$

    String[] fieldNames = null;

    // Any location other than the three listed leaves fieldNames null.
    switch (tmQuery.getLocation()) {
    case SOURCE:
      fieldNames = new String[] { source };
      break;
    case TARGET:
      fieldNames = new String[] { target };
      break;
    case SOURCE_AND_TARGET:
      fieldNames = new String[] { source, target };
      break;
    default:
      break;
    }

    // Exact match wins over whole-word matching: both flags give PHRASE, only whole words gives
    // EXACT, and neither gives DEFAULT.
    ConcordanceType type = ConcordanceType.DEFAULT;
    if (tmQuery.isExactMatch()) {
      type = ConcordanceType.PHRASE;
    } else if (tmQuery.isMatchWholeWords()) {
      type = ConcordanceType.EXACT;
    }

    return makeConcordanceQueryBuilder(tmQuery.getQuery(), type,
        tmQuery.isCaseSensitive(), fieldNames);
  }

  public static SolrQueryBuilder makeExactSegmentQueryBuilder(
      String sourceContent, Map<String, String> attributes,
      Collection<String> overwriteAttributes, boolean withAttributes,
      boolean contextMode, String previousMd5Checksum,
      String nextMd5Checksum) {

    SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
    // Every clause is an exact-string must or mustNot, starting with the MD5 of the source text,
    // so the source checksum must always match.
    builder.must("SOURCE_STRING_INDEX", makeChecksum(sourceContent), true); //$NON-NLS-1$

    if (withAttributes) {
      // An empty or null map is matched against "%%%", the same marker tokenizeAttributes emits
      // for empty attribute text.
      if (MapUtils.isEmpty(attributes)) {
        builder.must("ATTRIBUTE_STRING_INDEX_MULTI", "%%%", true); //$NON-NLS-1$ //$NON-NLS-2$
      } else {
        // Without overwrite keys, the whole imploded string must match; this is the first token
        // that tokenizeAttributes produces.
        if (CollectionUtils.isEmpty(overwriteAttributes)) {
          builder.must(
              "ATTRIBUTE_STRING_INDEX_MULTI", //$NON-NLS-1$
              LegacyFieldNameHelper.implodeAttributes(attributes), true);
        } else {
          // With overwrite keys only those keys are constrained: a key with no value must be
          // absent, otherwise its escaped key=value pair must be present. Other attributes in the
          // map are ignored.
          for (String attKey : overwriteAttributes) {
            String attVal = attributes.get(attKey);
            if (StringUtils.isEmpty(attVal)) {
              builder.mustNot(
                  "ATTRIBUTE_STRING_INDEX_MULTI", attKey, true); //$NON-NLS-1$
            } else {
              builder.must(
                  "ATTRIBUTE_STRING_INDEX_MULTI", //$NON-NLS-1$
                  LegacyFieldNameHelper.makeAttributeForFilter(
                      attKey, attVal), true);
            }
          }
        }
      }
    }

    if (contextMode) {
      // A missing neighbour checksum is replaced by "%%%", so a segment with no previous or next
      // segment still requires an exact value.
      if (StringUtils.isEmpty(previousMd5Checksum)) {
        previousMd5Checksum = "%%%"; //$NON-NLS-1$
      }

      if (StringUtils.isEmpty(nextMd5Checksum)) {
        nextMd5Checksum = "%%%"; //$NON-NLS-1$
      }

      builder.must("PREVIOUS_MD5_CHECKSUM_STRING", previousMd5Checksum, true); //$NON-NLS-1$
      builder.must("NEXT_MD5_CHECKSUM_STRING", nextMd5Checksum, true); //$NON-NLS-1$
    }

    return builder;
  }

  public static String makeSearchFilterQuery(SearchFilter filter) {
    // Uses an uncached filter with cost 50; each filter field that is set adds one required
    // clause, and an all-empty filter adds no clauses.
    SolrQueryBuilder builder = makeSolrFilterQueryBuilder(false, 50);

    if (!StringUtils.isEmpty(filter.getCreationUser())) {
      builder.must("CREATION_USER_STRING", filter.getCreationUser(), true); //$NON-NLS-1$
    }

    if (!StringUtils.isEmpty(filter.getModificationUser())) {
      builder.must(
          "MODIFICATION_USER_STRING", filter.getModificationUser(), true); //$NON-NLS-1$
    }

    // Each entry is escaped through makeAttributeForFilter; unlike implodeAttributes, entries with
    // empty values are not skipped.
    if ((filter.getAttributes() != null) && (filter.getAttributes().size() > 0)) {
      for (Map.Entry<String, String> entry : filter.getAttributes().entrySet()) {
        builder
            .must(
                "ATTRIBUTE_STRING_INDEX_MULTI", //$NON-NLS-1$
                LegacyFieldNameHelper.makeAttributeForFilter(
                    entry.getKey(), entry.getValue()), true);
      }
    }

    // Dates become epoch-millisecond strings for the long field; an unset bound is passed as null
    // together with the inclusive flags.
    DateFilter dateFilter = filter.getCreationDate();
    if (dateFilter != null) {
      String startDate =
          dateFilter.getStartDate() != null ? String.valueOf(dateFilter
              .getStartDate().getTime()) : null;
      String endDate =
          dateFilter.getEndDate() != null ? String.valueOf(dateFilter
              .getEndDate().getTime()) : null;
      builder
          .must("CREATION_DATE_LONG", //$NON-NLS-1$
              startDate, dateFilter.isStartDateInclusive(), endDate,
              dateFilter.isEndDateInclusive());
    }

    dateFilter = filter.getModificationDate();
    if (dateFilter != null) {
      String startDate =
          dateFilter.getStartDate() != null ? String.valueOf(dateFilter
              .getStartDate().getTime()) : null;
      String endDate =
          dateFilter.getEndDate() != null ? String.valueOf(dateFilter
              .getEndDate().getTime()) : null;
      builder.must(
          "MODIFICATION_DATE_LONG", startDate, //$NON-NLS-1$
          dateFilter.isStartDateInclusive(), endDate,
          dateFilter.isEndDateInclusive());
    }

    // The three workgroup options apply in this order and only one takes effect: only-public
    // requires the "###" value, a named workgroup requires that name, and only-private excludes
    // "###".
    if (filter.isOnlyPublicTus()) {
      builder.must("WORKGROUP_STRING", "###", true); //$NON-NLS-1$ //$NON-NLS-2$
    } else if (!StringUtils.isEmpty(filter.getWorkgroup())) {
      builder.must("WORKGROUP_STRING", filter.getWorkgroup(), true); //$NON-NLS-1$
    } else if (filter.isOnlyPrivateTus()) {
      builder.mustNot("WORKGROUP_STRING", "###", true); //$NON-NLS-1$ //$NON-NLS-2$
    }

    return builder.buildQuery();
  }

  public static SolrQueryBuilder makeSolrFilterQueryBuilder(
      boolean cache, int cost) {
    return makeSolrFilterQueryBuilder(null, cache, cost);
  }

  /**
   * A null parser name, as passed by the two-argument overload, goes to
   * SolrQueryBuilder.newInstance unchanged.
   */
  public static SolrQueryBuilder makeSolrFilterQueryBuilder(
      String parserName, boolean cache, int cost) {
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance(parserName);
    addFilterParams(builder, cache, cost);
    return builder;
  }

  /**
   * Uses the source text as the query and names three fields for the "tuqp" parser: the length
   * field, and the single index and full index for the source locale.
   */
  public static SolrQueryBuilder makeTuSearchQueryBuilder(
      String cleanSource, Locale sourceLocale) {

    SolrQueryBuilder builder = SolrQueryBuilder.newInstance("tuqp"); //$NON-NLS-1$
    builder.setQuery(cleanSource, false);
    builder.setParam(
        "tuqp.lfn", new String[] { "SOURCE_TU_LENGTH" }); //$NON-NLS-1$ //$NON-NLS-2$
    builder
        .setParam(
            "tuqp.sfn", //$NON-NLS-1$
            new String[] { LegacyFieldNameHelper
                .makeFullDynamicFieldName("SOURCE", "TU_SINGLE_INDEX", //$NON-NLS-1$ //$NON-NLS-2$
                    sourceLocale.getCode()) });

    builder
        .setParam(
            "tuqp.ffn", //$NON-NLS-1$
            new String[] { LegacyFieldNameHelper
                .makeFullDynamicFieldName("SOURCE", "TU_FULL_INDEX", //$NON-NLS-1$ //$NON-NLS-2$
                    sourceLocale.getCode()) });
    return builder;
  }

  /**
   * This variant names the source TU index as the default field and uses a different length field,
   * with no single or full index fields; isV100 tests for the "v1.00" version string.
   */
  public static SolrQueryBuilder makeTuSearchQueryBuilderV100(
      String cleanSource, Locale sourceLocale) {

    SolrQueryBuilder builder = SolrQueryBuilder.newInstance("tuqp"); //$NON-NLS-1$
    builder.setQuery(cleanSource, false);
    builder.setParam("df", new String[] { LegacyFieldNameHelper //$NON-NLS-1$
        .makeFullDynamicFieldName(
            "SOURCE", "TU_INDEX", sourceLocale.getCode()) }); //$NON-NLS-1$ //$NON-NLS-2$
    builder.setParam(
        "tuqp.lfn", new String[] { "SOURCE_LENGTH_INT_INDEX" }); //$NON-NLS-1$ //$NON-NLS-2$
    return builder;
  }

  /**
   * Returns an existing TmException unchanged. Otherwise it walks the cause chain from e, and the
   * first recognised type decides the result: a SolrUpdateProcessorException gives
   * TmUpdateException, and a RemoteSolrException is mapped by its HTTP code. If neither appears, a
   * plain TmException wraps e with text.
   */
  public static TmException processException(Throwable e, String text) {
    // is this already useful exception ?
    Throwable temp = e;
    if (temp instanceof TmException) {
      return (TmException) e;
    }

    while (temp != null) {
      if (temp instanceof SolrUpdateProcessorException) {
        return new TmUpdateException(text, e);
      } else if (temp instanceof HttpSolrClient.RemoteSolrException) {
        HttpSolrClient.RemoteSolrException remote =
            (HttpSolrClient.RemoteSolrException) temp;
        SolrException.ErrorCode code =
            SolrException.ErrorCode.getErrorCode(remote.code());

        // 401 and 404 get dedicated exceptions; any other code, e.g. 500, gets a message with the
        // code and its English reason phrase, "Internal Server Error".
        switch (code) {
        case UNAUTHORIZED:
          return new TmUnauthorizedIoException(
              Messages.getString("LegacyTmsHttpConnector.17"), e); //$NON-NLS-1$

        case NOT_FOUND:
          return new TmServerNotFoundIoException(
              Messages.getString("LegacyTmsHttpConnector.18"), e); //$NON-NLS-1$
        default:
          return new TmRemoteServerException(
              String.format(
                  Messages.getString("LegacyQueryBuilderHelper.0"), //$NON-NLS-1$
                  remote.code(), EnglishReasonPhraseCatalog.INSTANCE
                      .getReason(remote.code(),
                          java.util.Locale.ENGLISH)));
        }
      }

      temp = temp.getCause();
    }

    return new TmException(text, e);
  }
}
