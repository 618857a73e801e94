/*
 * Builds Solr query and filter-query strings for segment lookups: exact matches keyed by a
 * checksum of the source text, attribute and neighbour-checksum constraints, concordance and TU
 * searches, and search filters over users, dates, attributes and workgroups. Most methods create a
 * SolrQueryBuilder, add must, mustNot or should clauses, and then either return the builder for
 * the caller to finish or return its built query string. Filter builders go through
 * addFilterParams, which switches caching off and can set a cost. The priority query is a separate
 * delimited string that three private appenders build in a fixed order. All members are static and
 * hold no state, but makeAttributeQueryForOverwrite changes the set the caller passes in.
 */
package org.brarimex.tm3.solr.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceType;
import org.brarimex.foundation3.solr.plugin.SubdocumentSearchQueryPlugin;
import org.brarimex.foundation3.solr.util.LeverageAttributeBuilder;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.DateFilter;
import org.brarimex.tm3.api.SearchFilter;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageDateAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageUserAttribute;

public class SolrQueryBuilderHelper {

  /**
   * Length field name that makeTuSearchQueryBuilderV100 uses in place of SOURCE_TU_LENGTH.
   */
  private static final String SOURCE_STRING_LENGTH_V100 = "SOURCE_LENGTH_INT_INDEX";

  /**
   * Dynamic field suffix for the V100 TU search; it is combined with "SOURCE" and the locale code.
   */
  private static final String TU_SUFFIX_V100 = "TU_INDEX";

  /**
   * Sets local params only when caching is off: cache=false, plus cost when filterCost is
   * positive. With filterCache true nothing is added, so a cost is never set on its own. For
   * example, (false, 0) adds only cache, while (false, 50) adds both.
   */
  public static void addFilterParams(SolrQueryBuilder sqb, boolean filterCache, int filterCost) {
    if (!filterCache) {
      sqb.setParam("cache", String.valueOf(false));
      if (filterCost > 0) {
        sqb.setParam("cost", String.valueOf(filterCost));
      }
    }
  }

  public static String createAttributePriorityQuery(List<PriorityLeverageAttribute> priorityLeverageAttributes,
      List<PriorityLeverageUserAttribute> priorityLeverageUserAttributes,
      List<PriorityLeverageDateAttribute> priorityLeverageDateAttributes, Map<String, String> queryAttributes) {

    StringBuilder builder = new StringBuilder();

    addPriorityQuery(builder, priorityLeverageAttributes, queryAttributes);
    addUserAttributeQuery(builder, priorityLeverageUserAttributes);
    addDateAttributeQuery(builder, priorityLeverageDateAttributes);

    return builder.toString();
  }

  /**
   * Each context attribute becomes an ATTRIBUTE_STRING_INDEX_MULTI term, so contextAttributes must
   * be non-null. The neighbour checksums are added only in constraint mode and only when non-null,
   * with next added before previous.
   */
  public static String createContextAttributeQuery(String previousMd5Checksum, String nextMd5Checksum,
      boolean constraintMode, Set<String> contextAttributes) {
    LeverageAttributeBuilder builder = LeverageAttributeBuilder.newInstance();

    for (String attr : contextAttributes) {
      builder.add("ATTRIBUTE_STRING_INDEX_MULTI", attr);
    }

    if (constraintMode) {
      if (nextMd5Checksum != null) {
        builder.add("NEXT_MD5_CHECKSUM_STRING", nextMd5Checksum);
      }

      if (previousMd5Checksum != null) {
        builder.add("PREVIOUS_MD5_CHECKSUM_STRING", previousMd5Checksum);
      }
    }

    return builder.build();
  }

  /**
   * Delegates using the segment's own previous and next checksums.
   */
  public static String createContextAttributeQuery(XliffSegment xliffSegment, boolean constraintMode,
      Set<String> contextAttributes) {
    return createContextAttributeQuery(xliffSegment.getPreviousMd5Checksum(), xliffSegment.getNextMd5Checksum(),
        constraintMode, contextAttributes);
  }

  /**
   * Exact, case-sensitive comparison; a null version returns false.
   */
  public static boolean isV100(String version) {
    return "v1.00".equals(version);
  }

  /**
   * Matches entries with the same source checksum and the given attribute values, and excludes
   * entries carrying any remaining overwrite attribute. Every key in attributes is removed from
   * the caller's leverageOverwriteAttributes set. Example: an overwrite set {A,B} and attributes
   * {A=x, C=""} give must A=x, mustNot C and mustNot B, and leave the set as {B}.
   */
  public static SolrQueryBuilder makeAttributeQueryForOverwrite(String sourceContent,
      Set<String> leverageOverwriteAttributes, Map<String, String> attributes, boolean segmentConstraintMode,
      String previousMd5Checksum, String nextMd5Checksum) {
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance();

    String sourceChecksum = ChecksumHelper.makeChecksum(sourceContent);
    builder.must("SOURCE_STRING_INDEX", sourceChecksum, true);

    // When there are no attributes, the overwrite set is never read or changed; the attribute
    // field must instead equal "%%%".
    if (MapUtils.isEmpty(attributes)) {
      builder.must("ATTRIBUTE_STRING_INDEX_MULTI", "%%%", true);
    } else {
      Set<String> attKeys = attributes.keySet();
      if (CollectionUtils.isNotEmpty(attKeys)) {
        for (String attKey : attKeys) {
          // Removing the key here stops a key that is already constrained by its value from also
          // being excluded by the loop below.
          leverageOverwriteAttributes.remove(attKey);
          String attVal = attributes.get(attKey);
          if (StringUtils.isEmpty(attVal)) {
            builder.mustNot("ATTRIBUTE_STRING_INDEX_MULTI", attKey, true);
          } else {
            builder.must("ATTRIBUTE_STRING_INDEX_MULTI",
                SolrFieldNameHelper.makeAttributeForFilter(attKey, attVal), true);
          }
        }
      }

      for (String attKey : leverageOverwriteAttributes) {
        builder.mustNot("ATTRIBUTE_STRING_INDEX_MULTI", attKey, true);
      }
    }

    // A null or empty neighbour checksum is replaced by "%%%", so in this mode both fields are
    // always constrained rather than skipped.
    if (segmentConstraintMode) {
      if (StringUtils.isEmpty(previousMd5Checksum)) {
        previousMd5Checksum = "%%%";
      }

      if (StringUtils.isEmpty(nextMd5Checksum)) {
        nextMd5Checksum = "%%%";
      }

      builder.must("PREVIOUS_MD5_CHECKSUM_STRING", previousMd5Checksum, true);
      builder.must("NEXT_MD5_CHECKSUM_STRING", nextMd5Checksum, true);
    }

    return builder;
  }

  /**
   * Uses the "cqp" parser. The query text is set with the escaping flag false, so it reaches the
   * parser exactly as given. df can list one field or two.
   */
  public static SolrQueryBuilder makeConcordanceQueryBuilder(String query, ConcordanceType inputType,
      boolean caseSensitive, String... fieldnames) {
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance("cqp");
    builder.setParam("cqp.cs", String.valueOf(caseSensitive));
    builder.setParam("cqp.t", inputType.toString());
    builder.setParam("df", fieldnames);
    builder.setQuery(query, false);

    return builder;
  }

  /**
   * Source and target field names are built from the NGRAM_INDEX suffix and each locale code; the
   * query's location decides which of them go into df.
   */
  public static SolrQueryBuilder makeConcordanceQueryBuilder(TmConcordanceQuery tmConcordanceQuery, Locale sourceLocale,
      Locale targetLocale) {

    String sourceDynamicField = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "NGRAM_INDEX",
        sourceLocale.getCode());
    String targetDynamicField = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "NGRAM_INDEX",
        targetLocale.getCode());

    String[] fieldnames = null;

    switch (tmConcordanceQuery.getLocation()) {
      case SOURCE:
        fieldnames = new String[] { sourceDynamicField };
        break;
      case TARGET:
        fieldnames = new String[] { targetDynamicField };
        break;
      case SOURCE_AND_TARGET:
        fieldnames = new String[] { sourceDynamicField, targetDynamicField };
        break;
    }

    // Exact match takes precedence: if both flags are set, PHRASE is used. Whole words alone gives
    // EXACT, and neither flag gives DEFAULT.
    ConcordanceType inputType = ConcordanceType.DEFAULT;
    if (tmConcordanceQuery.isExactMatch()) {
      inputType = ConcordanceType.PHRASE;
    } else if (tmConcordanceQuery.isMatchWholeWords()) {
      inputType = ConcordanceType.EXACT;
    }

    return makeConcordanceQueryBuilder(tmConcordanceQuery.getQuery(), inputType, tmConcordanceQuery.isCaseSensitive(),
        fieldnames);
  }

  public static SolrQueryBuilder makeDefaultSolrQueryBuilder() {
    return SolrQueryBuilder.newInstance();
  }

  /**
   * With attributeConstraintMode off, attributes are ignored entirely. With it on, an empty map
   * requires "%%%". If no match attributes are listed, the whole map is imploded into one required
   * term. Otherwise each listed key is required with its value, or excluded when its value is
   * empty or absent. Example: match attributes [A,B] and attributes {A=x} give must A=x and
   * mustNot B.
   */
  public static SolrQueryBuilder makeExactSegmentQueryBuilder(String sourceContent, Map<String, String> attributes,
      Collection<String> leverageMatchAttributes, boolean attributeConstraintMode, boolean segmentConstraintMode,
      String previousMd5Checksum, String nextMd5Checksum) {
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance();

    String sourceChecksum = ChecksumHelper.makeChecksum(sourceContent);
    builder.must("SOURCE_STRING_INDEX", sourceChecksum, true);

    if (attributeConstraintMode) {
      if (MapUtils.isEmpty(attributes)) {
        builder.must("ATTRIBUTE_STRING_INDEX_MULTI", "%%%", true);
      } else {
        if (CollectionUtils.isEmpty(leverageMatchAttributes)) {
          String implodedAtt = SolrFieldNameHelper.implodeAttributes(attributes);
          builder.must("ATTRIBUTE_STRING_INDEX_MULTI", implodedAtt, true);
        } else {
          for (String attKey : leverageMatchAttributes) {
            String attVal = attributes.get(attKey);
            if (StringUtils.isEmpty(attVal)) {
              builder.mustNot("ATTRIBUTE_STRING_INDEX_MULTI", attKey, true);
            } else {
              builder.must("ATTRIBUTE_STRING_INDEX_MULTI",
                  SolrFieldNameHelper.makeAttributeForFilter(attKey, attVal), true);
            }
          }
        }
      }
    }

    if (segmentConstraintMode) {
      if (StringUtils.isEmpty(previousMd5Checksum)) {
        previousMd5Checksum = "%%%";
      }

      if (StringUtils.isEmpty(nextMd5Checksum)) {
        nextMd5Checksum = "%%%";
      }

      builder.must("PREVIOUS_MD5_CHECKSUM_STRING", previousMd5Checksum, true);
      builder.must("NEXT_MD5_CHECKSUM_STRING", nextMd5Checksum, true);
    }

    return builder;
  }

  /**
   * Only the keys in keyAttributes are checked, and only when attributes is non-null;
   * keyAttributes must then also be non-null. A key with no value or an empty value is excluded,
   * and every other key is required with its value. Unlike the other overload, a null map adds no
   * attribute clause at all.
   */
  public static SolrQueryBuilder makeExactSegmentQueryBuilder(String sourceContent, Map<String, String> attributes,
      Collection<String> keyAttributes, boolean segmentConstraintMode, String previousMd5Checksum,
      String nextMd5Checksum) {
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance();

    String sourceChecksum = ChecksumHelper.makeChecksum(sourceContent);
    builder.must("SOURCE_STRING_INDEX", sourceChecksum, true);

    if (attributes != null) {
      for (String attKey : keyAttributes) {
        String attVal = attributes.get(attKey);
        if (StringUtils.isEmpty(attVal)) {
          builder.mustNot("ATTRIBUTE_STRING_INDEX_MULTI", attKey, true);
        } else {
          builder.must("ATTRIBUTE_STRING_INDEX_MULTI",
              SolrFieldNameHelper.makeAttributeForFilter(attKey, attVal), true);
        }
      }
    }

    if (segmentConstraintMode) {
      if (StringUtils.isEmpty(previousMd5Checksum)) {
        previousMd5Checksum = "%%%";
      }

      if (StringUtils.isEmpty(nextMd5Checksum)) {
        nextMd5Checksum = "%%%";
      }

      builder.must("PREVIOUS_MD5_CHECKSUM_STRING", previousMd5Checksum, true);
      builder.must("NEXT_MD5_CHECKSUM_STRING", nextMd5Checksum, true);
    }

    return builder;
  }

  /**
   * Adds clauses to the builder passed in and returns its built query. A value containing commas
   * becomes one unescaped should clause per part, so "a,b" gives should a and should b. Any other
   * value becomes a single escaped must. Every value must be non-null, because contains is called
   * on it.
   */
  public static String makeFilterQuery(Map<String, String> filterMap, SolrQueryBuilder builder) {
    for (Map.Entry<String, String> entry : filterMap.entrySet()) {
      String fieldname = entry.getKey();
      String value = entry.getValue();

      if (value.contains(",")) {
        String[] subValues = value.split(",");
        for (String subValue : subValues) {
          builder.should(fieldname, subValue, false);
        }
      } else {
        builder.must(fieldname, value, true);
      }
    }

    return builder.buildQuery();
  }

  /**
   * Uses a filter builder with caching off and cost 50. A clause is added only for each field that
   * is set in the filter.
   */
  public static String makeSearchFilterQuery(SearchFilter searchFilter) {
    SolrQueryBuilder builder = SolrQueryBuilderHelper.makeSolrFilterQueryBuilder(false, 50);

    if (!StringUtils.isEmpty(searchFilter.getCreationUser())) {
      builder.must("CREATION_USER_STRING", searchFilter.getCreationUser(), true);
    }

    if (!StringUtils.isEmpty(searchFilter.getModificationUser())) {
      builder.must("MODIFICATION_USER_STRING", searchFilter.getModificationUser(), true);
    }

    if (MapUtils.isNotEmpty(searchFilter.getAttributes())) {
      for (Map.Entry<String, String> entry : searchFilter.getAttributes().entrySet()) {
        // A non-blank value requires key=value, while a blank value with a non-blank key excludes
        // entries carrying that key. The not-match map below applies the inverse of both rules.
        if (StringUtils.isNotBlank(entry.getValue())) {
          builder.must("ATTRIBUTE_STRING_INDEX_MULTI",
              SolrFieldNameHelper.makeAttributeForFilter(entry.getKey(), entry.getValue()), true);
        } else if (StringUtils.isNotBlank(entry.getKey())) {
          builder.mustNot("ATTRIBUTE_STRING_INDEX_MULTI", entry.getKey(), true);
        }
      }
    }

    if (MapUtils.isNotEmpty(searchFilter.getNotMatchAttributes())) {
      for (Map.Entry<String, String> entry : searchFilter.getNotMatchAttributes().entrySet()) {
        if (StringUtils.isNotBlank(entry.getValue())) {
          builder.mustNot("ATTRIBUTE_STRING_INDEX_MULTI",
              SolrFieldNameHelper.makeAttributeForFilter(entry.getKey(), entry.getValue()), true);
        } else if (StringUtils.isNotBlank(entry.getKey())) {
          builder.must("ATTRIBUTE_STRING_INDEX_MULTI", entry.getKey(), true);
        }
      }
    }

    DateFilter dateFilter = searchFilter.getCreationDate();
    if (dateFilter != null) {
      // Dates become millisecond strings. A missing bound stays null and is passed as null to the
      // range clause, and the filter decides whether each side is inclusive.
      String start = dateFilter.getStartDate() != null ? String.valueOf(dateFilter.getStartDate().getTime()) : null;
      String end = dateFilter.getEndDate() != null ? String.valueOf(dateFilter.getEndDate().getTime()) : null;

      builder.must("CREATION_DATE_LONG", start, dateFilter.isStartDateInclusive(), end,
          dateFilter.isEndDateInclusive());
    }

    dateFilter = searchFilter.getModificationDate();
    if (dateFilter != null) {
      String start = dateFilter.getStartDate() != null ? String.valueOf(dateFilter.getStartDate().getTime()) : null;
      String end = dateFilter.getEndDate() != null ? String.valueOf(dateFilter.getEndDate().getTime()) : null;

      builder.must("MODIFICATION_DATE_LONG", start, dateFilter.isStartDateInclusive(), end,
          dateFilter.isEndDateInclusive());
    }

    // Only one branch applies. Only-public wins over an explicit workgroup, which wins over
    // only-private; "###" is required for only-public and excluded for only-private.
    if (searchFilter.isOnlyPublicTus()) {
      builder.must("WORKGROUP_STRING", "###", true);
    } else if (!StringUtils.isEmpty(searchFilter.getWorkgroup())) {
      builder.must("WORKGROUP_STRING", searchFilter.getWorkgroup(), true);
    } else if (searchFilter.isOnlyPrivateTus()) {
      builder.mustNot("WORKGROUP_STRING", "###", true);
    }

    return builder.buildQuery();
  }

  /**
   * Uses the subdocument search parser, and sets searchText with the escaping flag true, unlike
   * the concordance and TU builders.
   */
  public static SolrQueryBuilder makeSegmentSearchQueryBuilder(String searchText, String... fields) {
    final SolrQueryBuilder builder = SolrQueryBuilder.newInstance(SubdocumentSearchQueryPlugin.NAME);
    builder.setParam("df", fields);
    builder.setQuery(searchText, true);
    return builder;
  }

  /**
   * Passes a null parser name through to SolrQueryBuilder.newInstance.
   */
  public static SolrQueryBuilder makeSolrFilterQueryBuilder(boolean filterCache, int filterCost) {
    return makeSolrFilterQueryBuilder(null, filterCache, filterCost);
  }

  public static SolrQueryBuilder makeSolrFilterQueryBuilder(String solrQueryParser, boolean filterCache,
      int filterCost) {
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance(solrQueryParser);
    addFilterParams(builder, filterCache, filterCost);
    return builder;
  }

  /**
   * Returns null for a null or empty id so callers can skip the filter; otherwise it returns a
   * non-cached filter with cost 1.
   */
  public static String makeSubCollectionFilterQuery(String fieldName, String subCollectionId) {
    if (StringUtils.isNotEmpty(subCollectionId)) {
      SolrQueryBuilder builder = SolrQueryBuilderHelper.makeSolrFilterQueryBuilder(false, 1);
      builder.must(fieldName, subCollectionId, true);
      return builder.buildQuery();
    }
    return null;
  }

  /**
   * The text is escaped here, so callers must pass it unescaped. The length field, the single
   * index field and the full index field go in as tuqp parameters; the last two depend on the
   * source locale.
   */
  public static SolrQueryBuilder makeTuSearchQueryBuilder(String unescapedCleanSourceTu, Locale sourceLocale) {
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance("tuqp");
    builder.setQuery(SolrSpecialCharsUtils.escapeQueryChars(unescapedCleanSourceTu), false);
    builder.setParam("tuqp.lfn", "SOURCE_TU_LENGTH");
    builder.setParam("tuqp.sfn", SolrFieldNameHelper
        .makeFullDynamicFieldName("SOURCE", "TU_SINGLE_INDEX", sourceLocale.getCode()));
    builder.setParam("tuqp.ffn", SolrFieldNameHelper.makeFullDynamicFieldName(
        "SOURCE", "TU_FULL_INDEX", sourceLocale.getCode()));
    return builder;
  }

  // doesn't support escaping of clean source
  public static SolrQueryBuilder makeTuSearchQueryBuilderV100(String unescapedCleanSourceTu, Locale sourceLocale) {
    // The text is set with no escaping, and the V100 TU field is passed as df rather than as tuqp
    // field parameters.
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance("tuqp");
    builder.setQuery(unescapedCleanSourceTu, false);
    builder.setParam("df",
        SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", TU_SUFFIX_V100, sourceLocale.getCode()));
    builder.setParam("tuqp.lfn", SOURCE_STRING_LENGTH_V100);
    return builder;
  }

  /**
   * Returns null for an empty id; otherwise a non-cached filter with cost 2 that requires that
   * workgroup.
   */
  public static String makeWorkgroupFilterQuery(String workgroupId) {
    if (StringUtils.isNotEmpty(workgroupId)) {
      SolrQueryBuilder builder = SolrQueryBuilderHelper.makeSolrFilterQueryBuilder(false, 2);
      builder.must("WORKGROUP_STRING", workgroupId, true);
      return builder.buildQuery();
    }
    return null;
  }

  /**
   * When the id is "###", a single must is enough. Otherwise a required group of two should
   * clauses matches either "###" or the given workgroup. Returns null for an empty id.
   */
  public static String makeWorkgroupOrPublicFilterQuery(String workgroupId) {
    if (StringUtils.isNotEmpty(workgroupId)) {
      SolrQueryBuilder builder = SolrQueryBuilderHelper.makeSolrFilterQueryBuilder(false, 2);
      if ("###".equals(workgroupId)) {
        builder.must("WORKGROUP_STRING", workgroupId, true);
      } else {
        builder.openMust().should("WORKGROUP_STRING", "###", true)
            .should("WORKGROUP_STRING", workgroupId, true).close();
      }
      return builder.buildQuery();
    }
    return null;
  }

  /**
   * Appends an entry only when at least one bound is set. A missing start is written as 0 and a
   * missing end as Long.MAX_VALUE, which leaves that side of the range open. A bracket marks an
   * inclusive end and a parenthesis an exclusive one. Example: a creation date with an inclusive
   * null start, an exclusive end of 1000 and no priority gives the fields CREATION_DATE_LONG, [,
   * 0, 1000 and ).
   */
  private static void addDateAttributeQuery(StringBuilder builder,
      List<PriorityLeverageDateAttribute> priorityLeverageDateAttributes) {

    if (priorityLeverageDateAttributes != null) {
      for (PriorityLeverageDateAttribute priorityLeverageDateAttribute : priorityLeverageDateAttributes) {
        if (priorityLeverageDateAttribute.getStartDate() != null || priorityLeverageDateAttribute.getEndDate() != null) {
          builder.append(priorityLeverageDateAttribute.isCreationDate()
              ? "CREATION_DATE_LONG"
              : "MODIFICATION_DATE_LONG");
          builder.append('\u00a4');
          builder.append(priorityLeverageDateAttribute.isIncludeStart() ? "[" : "(");
          builder.append('\u00a4');
          builder.append(priorityLeverageDateAttribute.getStartDate() == null ? 0l
              : priorityLeverageDateAttribute.getStartDate().getTime());
          builder.append('\u00a4');
          builder.append(priorityLeverageDateAttribute.getEndDate() == null ? Long.MAX_VALUE
              : priorityLeverageDateAttribute.getEndDate().getTime());
          builder.append('\u00a4');
          builder.append(priorityLeverageDateAttribute.isIncludeEnd() ? "]" : ")");
          if (priorityLeverageDateAttribute.getPriority() != null) {
            builder.append('\u00a4');
            builder.append(priorityLeverageDateAttribute.getPriority().getValue());
          }
          builder.append('\u00b0');
        }
      }
    }
  }

  /**
   * Does nothing unless both arguments are non-null. Attributes with a null key, or whose key has
   * no value in queryAttributes, are skipped, but an empty string value still produces an entry.
   * Each entry is the LeverageAttributeBuilder output for the key and value, followed by the
   * optional priority.
   */
  private static void addPriorityQuery(StringBuilder builder, List<PriorityLeverageAttribute> priorityLeverageAttributes,
      Map<String, String> queryAttributes) {
    if (priorityLeverageAttributes != null && queryAttributes != null) {

      for (PriorityLeverageAttribute priorityLeverageAttribute : priorityLeverageAttributes) {
        if (priorityLeverageAttribute.getKey() == null) {
          continue;
        }
        String value = queryAttributes.get(priorityLeverageAttribute.getKey());
        if (value != null) {
          LeverageAttributeBuilder priorBuilder = LeverageAttributeBuilder.newInstance();
          String valueFilter = SolrFieldNameHelper.makeAttributeForFilter(priorityLeverageAttribute.getKey(), value);
          priorBuilder.add("ATTRIBUTE_STRING_INDEX_MULTI", valueFilter).build();
          builder.append(priorBuilder.build());
          if (priorityLeverageAttribute.getPriority() != null) {
            builder.append('\u00a4');
            builder.append(priorityLeverageAttribute.getPriority().getValue());
          }

          builder.append('\u00b0');
        }
      }
    }
  }

  /**
   * Entries with a null value are skipped. Each entry holds the creation or modification user
   * field, then the value, then the optional priority.
   */
  private static void addUserAttributeQuery(StringBuilder builder,
      List<PriorityLeverageUserAttribute> priorityLeverageUserAttributes) {
    if (priorityLeverageUserAttributes != null) {
      for (PriorityLeverageUserAttribute priorityLeverageUserAttribute : priorityLeverageUserAttributes) {
        if (priorityLeverageUserAttribute.getValue() != null) {
          builder.append(priorityLeverageUserAttribute.isCreationUser()
              ? "CREATION_USER_STRING"
              : "MODIFICATION_USER_STRING");
          builder.append('\u00a4');
          builder.append(priorityLeverageUserAttribute.getValue());

          if (priorityLeverageUserAttribute.getPriority() != null) {
            builder.append('\u00a4');
            builder.append(priorityLeverageUserAttribute.getPriority().getValue());
          }
          builder.append('\u00b0');
        }
      }
    }
  }
}
