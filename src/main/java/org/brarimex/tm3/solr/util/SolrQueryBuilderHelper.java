/*
 * Static helpers that build Solr query strings and SolrQueryBuilder instances for
 * translation-memory lookups: exact and overwrite segment matches keyed by a source checksum,
 * concordance and TU searches, and filter queries on users, dates, attributes, workgroups and
 * sub-collections. Filter builders go through makeSolrFilterQueryBuilder, which creates a builder
 * for an optional parser name and, for uncached filters, sets the cache and cost params through
 * addFilterParams. The exact and overwrite builders share one shape: require the source checksum,
 * add attribute must or mustNot clauses, then in context mode require the previous and next
 * checksums, with '%%%' put in place of empty ones. createAttributePriorityQuery instead joins
 * plain strings from three private appenders, each entry split by '¤' and ended by '°'. The class
 * keeps only constants; makeFilterQuery writes into the caller's builder, while the other builder
 * methods create their own.
 */
package org.brarimex.tm3.solr.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.util.ClientUtils;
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
   * Field-name pieces used only by makeTuSearchQueryBuilderV100.
   */
  private static final String SOURCE_STRING_LENGTH_V100 = "SOURCE_LENGTH_INT_INDEX";
  private static final String TU_SUFFIX_V100 = "TU_INDEX";

  /**
   * Params are added only when caching is off: cache=false is always set then, and cost only when
   * positive, so a cost of 0 or less leaves cost unset; with cache true the cost argument is
   * ignored entirely.
   */
  public static void addFilterParams(SolrQueryBuilder builder, boolean cache, int cost) {
    if (!cache) {
      builder.setParam("cache", String.valueOf(false));
      if (cost > 0) {
        builder.setParam("cost", String.valueOf(cost));
      }
    }
  }

  /**
   * Joins the three fragments in a fixed order: attribute entries, then user entries, then date
   * entries; null lists add nothing, so all-null input gives an empty string.
   */
  public static String createAttributePriorityQuery(List<PriorityLeverageAttribute> attributes,
                                                    List<PriorityLeverageUserAttribute> userAttributes,
                                                    List<PriorityLeverageDateAttribute> dateAttributes,
                                                    Map<String, String> queryAttributes) {
    StringBuilder builder = new StringBuilder();
    addPriorityQuery(builder, attributes, queryAttributes);

    addUserAttributeQuery(builder, userAttributes);

    addDateAttributeQuery(builder, dateAttributes);

    return builder.toString();
  }

  /**
   * One ATTRIBUTE_STRING_INDEX_MULTI entry is added per schema attribute whatever the mode; the
   * neighbour checksums are added only when contextMode is true, each only if non-null, and next
   * is added before previous.
   */
  public static String createContextAttributeQuery(String previous, String next, boolean contextMode,
                                                   Set<String> schemaAttributes) {

    LeverageAttributeBuilder leverageAttributeBuilder = LeverageAttributeBuilder.newInstance();

    for (String contextAttribute : schemaAttributes) {
      leverageAttributeBuilder.add("ATTRIBUTE_STRING_INDEX_MULTI", contextAttribute);
    }

    if (contextMode) {
      if (next != null) {
        leverageAttributeBuilder.add("NEXT_MD5_CHECKSUM_STRING", next);
      }

      if (previous != null) {
        leverageAttributeBuilder.add("PREVIOUS_MD5_CHECKSUM_STRING", previous);
      }
    }

    return leverageAttributeBuilder.build();
  }

  public static String createContextAttributeQuery(XliffSegment segment, boolean contextMode,
                                                   Set<String> schemaAttributes) {
    // The segment must be non-null, since its getters run before any check.
    return createContextAttributeQuery(segment.getPreviousMd5Checksum(), segment.getNextMd5Checksum(), contextMode,
                                       schemaAttributes);
  }

  /**
   * Checks whether the given version is v1.00
   */
  public static boolean isV100(String ver) {
    // A null version gives false, because the literal is the receiver of equals.
    return "v1.00".equals(ver);
  }

  /**
   * Builds the exact-source query for entries to overwrite: attributes in the map are required, or
   * excluded when their value is empty, and overwrite attributes missing from the map are
   * excluded. The overwriteAttributes set is changed in place, so a caller that reuses it will
   * find the map's keys removed.
   */
  public static SolrQueryBuilder makeAttributeQueryForOverwrite(String sourceContent,
                                                                Set<String> overwriteAttributes,
                                                                Map<String, String> attributes, boolean contextMode,
                                                                String previousMd5Checksum, String nextMd5Checksum) {

    SolrQueryBuilder builder = SolrQueryBuilder.newInstance();

    // The source goes through ChecksumHelper.makeChecksum, so SOURCE_STRING_INDEX must hold values
    // made the same way for a match.
    builder.must("SOURCE_STRING_INDEX", ChecksumHelper.makeChecksum(sourceContent), true);

    if (MapUtils.isEmpty(attributes)) {
      // With no attributes the query requires the fixed marker '%%%' in the attribute field rather
      // than leaving attributes free.
      builder.must("ATTRIBUTE_STRING_INDEX_MULTI", "%%%", true);
    } else {
      Set<String> keys = attributes.keySet();
      if (CollectionUtils.isNotEmpty(keys)) {
        for (String key : keys) {
          // remove keys from "overwriteAttributes" to don't add mustNot attrs
          // for */* values
          overwriteAttributes.remove(key);
          String attVal = attributes.get(key);
          // An empty value excludes the key: {domain=""} gives mustNot domain, while
          // {domain=legal} requires makeAttributeForFilter(domain, legal).
          if (StringUtils.isEmpty(attVal)) {
            builder.mustNot("ATTRIBUTE_STRING_INDEX_MULTI", key, true);
          } else {
            builder.must("ATTRIBUTE_STRING_INDEX_MULTI", SolrFieldNameHelper.makeAttributeForFilter(key, attVal), true);
          }
        }
      }
      // add mustNot attr/val for remain overwriteAttribute
      for (String key : overwriteAttributes) {
        // Example: overwriteAttributes {a, b, c} with attributes {a=x} leaves {b, c} here, so a is
        // required with x and b and c are excluded.
        builder.mustNot("ATTRIBUTE_STRING_INDEX_MULTI", key, true);
      }
    }

    if (contextMode) {
      // In context mode both neighbour clauses are always added; a null or empty checksum becomes
      // '%%%' so the clause is still present.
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

  public static SolrQueryBuilder makeConcordanceQueryBuilder(String query, ConcordanceType type, boolean caseSensitive,
                                                             String... fieldNames) {
    // Uses the 'cqp' parser, passing case sensitivity as cqp.cs, the concordance type as cqp.t and
    // the searched fields as df.
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance("cqp");
    builder.setParam("cqp.cs", String.valueOf(caseSensitive));
    builder.setParam("cqp.t", type.toString());
    builder.setParam("df", fieldNames);
    builder.setQuery(query, false);
    return builder;
  }

  public static SolrQueryBuilder makeConcordanceQueryBuilder(TmConcordanceQuery tmQuery, Locale sourceLocale,
                                                             Locale targetLocale) {
    // Field names are built from each locale code, so both locales must be non-null even when only
    // one side is searched.
    String source = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "NGRAM_INDEX", sourceLocale.getCode());
    String target = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "NGRAM_INDEX", targetLocale.getCode());
    String[] fieldNames = null;
    // A location not listed leaves fieldNames null, and that null is passed on as the df param.
    switch (tmQuery.getLocation()) {
      case SOURCE:
        fieldNames = new String[]{source};
        break;
      case TARGET:
        fieldNames = new String[]{target};
        break;
      case SOURCE_AND_TARGET:
        fieldNames = new String[]{source, target};
        break;
      default:
        break;
    }
    ConcordanceType type = ConcordanceType.DEFAULT;
    // Exact match wins over whole-word matching: exactMatch gives PHRASE, otherwise
    // matchWholeWords gives EXACT, otherwise DEFAULT.
    if (tmQuery.isExactMatch()) {
      type = ConcordanceType.PHRASE;
    } else if (tmQuery.isMatchWholeWords()) {
      type = ConcordanceType.EXACT;
    }

    return makeConcordanceQueryBuilder(tmQuery.getQuery(), type, tmQuery.isCaseSensitive(), fieldNames);
  }

  public static SolrQueryBuilder makeDefaultSolrQueryBuilder() {
    return SolrQueryBuilder.newInstance();
  }

  /**
   * When withAttributes is false no attribute clause is added; an empty map requires '%%%'; with
   * no overwrite attributes the whole map is required as one imploded value; otherwise only the
   * listed overwrite keys are checked, each required with its value or excluded when the map holds
   * no non-empty value for it.
   */
  public static SolrQueryBuilder makeExactSegmentQueryBuilder(String sourceContent, Map<String, String> attributes,
                                                              Collection<String> overwriteAttributes,
                                                              boolean withAttributes, boolean contextMode,
                                                              String previousMd5Checksum, String nextMd5Checksum) {
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance();

    builder.must("SOURCE_STRING_INDEX", ChecksumHelper.makeChecksum(sourceContent), true);

    if (withAttributes) {
      if (MapUtils.isEmpty(attributes)) {
        builder.must("ATTRIBUTE_STRING_INDEX_MULTI", "%%%", true);
      } else {
        if (CollectionUtils.isEmpty(overwriteAttributes)) {
          builder.must("ATTRIBUTE_STRING_INDEX_MULTI", SolrFieldNameHelper.implodeAttributes(attributes), true);
        } else {
          for (String attKey : overwriteAttributes) {
            String attVal = attributes.get(attKey);
            if (StringUtils.isEmpty(attVal)) {
              builder.mustNot("ATTRIBUTE_STRING_INDEX_MULTI", attKey, true);
            } else {
              builder.must("ATTRIBUTE_STRING_INDEX_MULTI", SolrFieldNameHelper.makeAttributeForFilter(attKey, attVal),
                           true);
            }
          }
        }
      }
    }

    if (contextMode) {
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
   * Unlike the overload above, a null map adds no attribute clause at all, while an empty map
   * excludes every key attribute because each lookup returns null; keyAttributes must be non-null
   * whenever attributes is.
   */
  public static SolrQueryBuilder makeExactSegmentQueryBuilder(String sourceContent, Map<String, String> attributes,
                                                              Collection<String> keyAttributes, boolean contextMode,
                                                              String previousMd5Checksum, String nextMd5Checksum) {
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance();

    builder.must("SOURCE_STRING_INDEX", ChecksumHelper.makeChecksum(sourceContent), true);

    if (attributes != null) {
      for (String attKey : keyAttributes) {
        String attVal = attributes.get(attKey);
        if (StringUtils.isEmpty(attVal)) {
          builder.mustNot("ATTRIBUTE_STRING_INDEX_MULTI", attKey, true);
        } else {
          builder.must("ATTRIBUTE_STRING_INDEX_MULTI", SolrFieldNameHelper.makeAttributeForFilter(attKey, attVal), true);
        }
      }
    }

    if (contextMode) {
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
   * Adds each entry to the caller's builder and returns its built query: a comma-separated value
   * gives one should clause per part, so 'a,b' gives should a and should b, otherwise one must
   * clause. A null value throws NullPointerException from contains.
   */
  public static String makeFilterQuery(Map<String, String> filter, SolrQueryBuilder builder) {
    String fieldName;
    String value;
    for (Map.Entry<String, String> entry : filter.entrySet()) {
      fieldName = entry.getKey();
      value = entry.getValue();
      if (value.contains(",")) {
        String[] values = value.split(",");
        for (String v : values) {
          builder.should(fieldName, v, false);
        }
      } else {
        builder.must(fieldName, value, true);
      }
    }

    return builder.buildQuery();
  }

  public static String makeSearchFilterQuery(SearchFilter filter) {
    // Uncached filter with cost 50; each populated SearchFilter criterion adds clauses, and blank
    // or absent criteria add nothing.
    SolrQueryBuilder builder = makeSolrFilterQueryBuilder(false, 50);

    if (!StringUtils.isEmpty(filter.getCreationUser())) {
      builder.must("CREATION_USER_STRING", filter.getCreationUser(), true);
    }

    if (!StringUtils.isEmpty(filter.getModificationUser())) {
      builder.must("MODIFICATION_USER_STRING", filter.getModificationUser(), true);
    }

    if (MapUtils.isNotEmpty(filter.getAttributes())) {
      for (Map.Entry<String, String> entry : filter.getAttributes().entrySet()) {
        // A non-blank value requires the key/value pair; a blank value with a non-blank key
        // excludes the key; an entry with both blank is skipped.
        if (StringUtils.isNotBlank(entry.getValue())) {
          builder.must("ATTRIBUTE_STRING_INDEX_MULTI",
                       SolrFieldNameHelper.makeAttributeForFilter(entry.getKey(), entry.getValue()), true);
        } else if (StringUtils.isNotBlank(entry.getKey())) {
          builder.mustNot("ATTRIBUTE_STRING_INDEX_MULTI", entry.getKey(), true);
        }
      }
    }

    if (MapUtils.isNotEmpty(filter.getNotMatchAttributes())) {
      for (Map.Entry<String, String> entry : filter.getNotMatchAttributes().entrySet()) {
        // Mirrors the rule above with must and mustNot swapped: a non-blank value excludes the
        // pair, a blank value requires the bare key.
        if (StringUtils.isNotBlank(entry.getValue())) {
          builder.mustNot("ATTRIBUTE_STRING_INDEX_MULTI",
                          SolrFieldNameHelper.makeAttributeForFilter(entry.getKey(), entry.getValue()), true);
        } else if (StringUtils.isNotBlank(entry.getKey())) {
          builder.must("ATTRIBUTE_STRING_INDEX_MULTI", entry.getKey(), true);
        }
      }
    }

    DateFilter dateFilter = filter.getCreationDate();

    String startDate, endDate;

    if (dateFilter != null) {
      // Dates are sent as epoch milliseconds; a missing bound goes to the range clause as null,
      // and each bound's inclusiveness comes from the filter.
      startDate = dateFilter.getStartDate() != null ? String.valueOf(dateFilter.getStartDate().getTime()) : null;
      endDate = dateFilter.getEndDate() != null ? String.valueOf(dateFilter.getEndDate().getTime()) : null;

      builder.must("CREATION_DATE_LONG", startDate, dateFilter.isStartDateInclusive(), endDate,
                   dateFilter.isEndDateInclusive());
    }

    dateFilter = filter.getModificationDate();

    if (dateFilter != null) {
      startDate = dateFilter.getStartDate() != null ? String.valueOf(dateFilter.getStartDate().getTime()) : null;
      endDate = dateFilter.getEndDate() != null ? String.valueOf(dateFilter.getEndDate().getTime()) : null;

      builder.must("MODIFICATION_DATE_LONG", startDate, dateFilter.isStartDateInclusive(), endDate,
                   dateFilter.isEndDateInclusive());
    }

    // The workgroup cases are exclusive and checked in order: only-public requires '###', else an
    // explicit workgroup requires that value, else only-private excludes '###'; with none set no
    // workgroup clause is added.
    if (filter.isOnlyPublicTus()) {
      builder.must("WORKGROUP_STRING", "###", true);
    } else if (!StringUtils.isEmpty(filter.getWorkgroup())) {
      builder.must("WORKGROUP_STRING", filter.getWorkgroup(), true);
    } else if (filter.isOnlyPrivateTus()) {
      builder.mustNot("WORKGROUP_STRING", "###", true);
    }

    return builder.buildQuery();
  }

  public static SolrQueryBuilder makeSegmentSearchQueryBuilder(String query, String... fieldNames) {
    // Uses the subdocument search parser with df set to the given fields, and passes true as the
    // second setQuery argument, unlike the concordance and TU builders.
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance(SubdocumentSearchQueryPlugin.NAME);
    builder.setParam("df", fieldNames);
    builder.setQuery(query, true);

    return builder;
  }

  public static SolrQueryBuilder makeSolrFilterQueryBuilder(boolean cache, int cost) {
    // Passes a null parser name through to the three-argument overload.
    return makeSolrFilterQueryBuilder(null, cache, cost);
  }

  public static SolrQueryBuilder makeSolrFilterQueryBuilder(String parserName, boolean cache, int cost) {
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance(parserName);
    addFilterParams(builder, cache, cost);
    return builder;
  }

  public static String makeSubCollectionFilterQuery(String field, String subCollectionId) {
    // Returns null instead of a query when the id is empty, so callers must skip the filter;
    // otherwise an uncached filter with cost 1.
    if (StringUtils.isNotEmpty(subCollectionId)) {
      SolrQueryBuilder builder = makeSolrFilterQueryBuilder(false, 1);
      builder.must(field, subCollectionId, true);
      return builder.buildQuery();
    }
    return null;
  }

  public static SolrQueryBuilder makeTuSearchQueryBuilder(String cleanSource, Locale sourceLocale,
                                                          int fuzzyThreshold) {
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance("tuqp");
    // Solr special characters in the source are escaped before it is set as the query.
    builder.setQuery(ClientUtils.escapeQueryChars(cleanSource), false);
    builder.setParam("tuqp.lfn", "SOURCE_TU_LENGTH");
    builder.setParam("tuqp.sfn",
                     SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "TU_SINGLE_INDEX", sourceLocale.getCode()));
    builder.setParam("tuqp.ffn",
                     SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "TU_FULL_INDEX", sourceLocale.getCode()));
    // The fuzzy threshold is lowered by 10 with a floor of 1: 75 gives 65, and 5 gives 1.
    builder.setParam("tuqp.ft", String.valueOf(Math.max(1, fuzzyThreshold - 10)));
    return builder;
  }

  /**
   * Create solr query to search TUs for segment in specific locale
   *
   * @param cleanSource  - source content
   * @param sourceLocale source {@link Locale}
   */
  public static SolrQueryBuilder makeTuSearchQueryBuilderV100(String cleanSource, Locale sourceLocale) {
    // Unlike makeTuSearchQueryBuilder, the source is not escaped, the searched field goes in df,
    // the length field comes from the v1.00 constant, and no fuzzy threshold is set.
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance("tuqp");
    builder.setQuery(cleanSource, false);
    builder
            .setParam("df",
                      SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", TU_SUFFIX_V100, sourceLocale.getCode()));

    builder.setParam("tuqp.lfn", SOURCE_STRING_LENGTH_V100);
    return builder;
  }

  public static String makeWorkgroupFilterQuery(String workgroup) {
    // Returns null for an empty workgroup; otherwise an uncached filter with cost 2 requiring that
    // workgroup.
    if (StringUtils.isNotEmpty(workgroup)) {
      SolrQueryBuilder builder = makeSolrFilterQueryBuilder(false, 2);
      builder.must("WORKGROUP_STRING", workgroup, true);
      return builder.buildQuery();
    }
    return null;
  }

  public static String makeWorkgroupOrPublicFilterQuery(String workgroup) {
    if (StringUtils.isNotEmpty(workgroup)) {
      SolrQueryBuilder builder = makeSolrFilterQueryBuilder(false, 2);
      // A workgroup of '###' is required directly; any other gives a grouped must of two should
      // clauses, matching either '###' or the given workgroup.
      if ("###".equals(workgroup)) {
        builder.must("WORKGROUP_STRING", workgroup, true);
      } else {
        builder.openMust().should("WORKGROUP_STRING", "###", true)
               .should("WORKGROUP_STRING", workgroup, true).close();
      }
      return builder.buildQuery();
    }
    return null;
  }

  private static void addDateAttributeQuery(StringBuilder builder,
                                            List<PriorityLeverageDateAttribute> dateAttributes) {
    if (dateAttributes != null) {
      for (PriorityLeverageDateAttribute dateAttribute : dateAttributes) {
        // Entries with neither bound are skipped. Each other entry is written as
        // field¤bracket¤start¤end¤bracket, then ¤priority when set, then '°'. A missing start
        // becomes 0 and a missing end Long.MAX_VALUE, so a creation date starting at 1000 ms with
        // no end, start inclusive and end exclusive, gives
        // CREATION_DATE_LONG¤[¤1000¤9223372036854775807¤)°.
        if (dateAttribute.getStartDate() == null && dateAttribute.getEndDate() == null) {
          continue;
        }
        builder.append(dateAttribute.isCreationDate() ? "CREATION_DATE_LONG"
            : "MODIFICATION_DATE_LONG");
        builder.append('¤');
        builder.append(dateAttribute.isIncludeStart() ? "[" : "(");
        builder.append('¤');
        builder.append(
                       dateAttribute.getStartDate() == null ? 0L
                           : dateAttribute.getStartDate().getTime());
        builder.append('¤');
        builder.append(
                       dateAttribute.getEndDate() == null ? Long.MAX_VALUE
                           : dateAttribute.getEndDate().getTime());
        builder.append('¤');
        builder.append(dateAttribute.isIncludeEnd() ? "]" : ")");
        if (dateAttribute.getPriority() != null) {
          builder.append('¤');
          builder.append(dateAttribute.getPriority().getValue());
        }
        builder.append('°');
      }
    }
  }

  private static void addPriorityQuery(StringBuilder builder, List<PriorityLeverageAttribute> attributes,
                                       Map<String, String> queryAttributes) {
    // Nothing is written unless both the attribute list and the query map are non-null; only
    // attributes whose key is non-null and present in the map produce an entry, written as the
    // LeverageAttributeBuilder output for that pair, then ¤priority when set, then '°'.
    if (attributes != null && queryAttributes != null) {
      for (PriorityLeverageAttribute leverageAttribute : attributes) {
        if (leverageAttribute.getKey() == null) {
          continue;
        }
        String value = queryAttributes.get(leverageAttribute.getKey());
        if (value != null) {
          LeverageAttributeBuilder leverageBuilder = LeverageAttributeBuilder.newInstance();
          String attrValue = SolrFieldNameHelper.makeAttributeForFilter(leverageAttribute.getKey(), value);
          leverageBuilder.add("ATTRIBUTE_STRING_INDEX_MULTI", attrValue).build();
          builder.append(leverageBuilder.build());
          if (leverageAttribute.getPriority() != null) {
            builder.append('¤');
            builder.append(leverageAttribute.getPriority().getValue());
          }
          builder.append('°');
        }
      }
    }
  }

  private static void addUserAttributeQuery(StringBuilder builder,
                                            List<PriorityLeverageUserAttribute> userAttributes) {
    if (userAttributes != null) {
      for (PriorityLeverageUserAttribute leverageUserAttribute : userAttributes) {
        // Entries with a null value are skipped; each other entry is written as field¤value, then
        // ¤priority when set, then '°', with the field set by whether it targets the creation or
        // the modification user.
        if (leverageUserAttribute.getValue() == null) {
          continue;
        }
        builder.append(leverageUserAttribute.isCreationUser() ? "CREATION_USER_STRING"
            : "MODIFICATION_USER_STRING");
        builder.append('¤');
        builder.append(leverageUserAttribute.getValue());
        if (leverageUserAttribute.getPriority() != null) {
          builder.append('¤');
          builder.append(leverageUserAttribute.getPriority().getValue());
        }
        builder.append('°');
      }
    }
  }
}
