/*
 * Translates between translation-memory segments and Solr, in both directions, for one configured
 * connection. Outgoing, buildDocumentFromSegment turns an XliffSegment into a SolrInputDocument,
 * and the create* methods fill the "q", "fq", "fl", sort and custom "tm.*" parameters of SolrJ
 * requests. Incoming, the build* methods turn SolrTmSearchDocument results back into
 * XliffTmSegment, TmSegmentMatch or TmSearchResult objects. Every builder reads shared
 * configuration held in the fields: locales, attribute schema, route, sub-collection, session
 * values and flags. That configuration must be set first; for example, addBaseParams, createSort
 * and buildDocumentFromSegment call getCode() on a locale and fail with a NullPointerException
 * when it is missing.
 */
package org.brarimex.tm3.solr.tm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.SolrResponseBase;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.model.client.DeleteRequest;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.model.update.CommandEnum;
import org.brarimex.foundation3.solr.plugin.SubdocumentSearchQueryPlugin;
import org.brarimex.foundation3.solr.util.SolrDocumentBuilder;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTargetEngine;
import org.brarimex.tm3.api.CustomAttribute;
import org.brarimex.tm3.api.CustomAttributeSchema;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.ITmInvalidSegmentsHandler;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SearchFilter;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmField;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageDateAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageUserAttribute;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.solr.tm.model.SolrTmSearchDocument;
import org.brarimex.tm3.solr.util.ChecksumHelper;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;
import org.brarimex.tm3.solr.util.SolrQueryBuilderHelper;
import org.brarimex.tm3.util.wordfast.WordFastCodec;

public class SolrTmRequestAdapter {

  private static final String    EMPTY_STRING = "";

  private static final Log       LOG          = LogFactory.getLog(SolrTmRequestAdapter.class);

  /**
   * Revision value that createSessionQuery requires or excludes on the _revision_ field.
   */
  private static final String    ZERO         = "0";

  /**
   * When set, the cleanup counter of stored segments is incremented
   */
  private boolean                _cleanup;
  private String                 _collection;

  private String                 _connectionName;

  /**
   * Passed to every exact-match and context-attribute query builder, along with the segment's
   * previous and next checksums.
   */
  private boolean                _contextMode;

  /**
   * Together with _leverageAttributes and _userAttributes, feeds the priority attribute string
   * that createSearchQuery sends as tuqp.pa.
   */
  private List<PriorityLeverageDateAttribute> _dateAttributes;

  /**
   * Batch sizes are only stored and exposed through protected accessors here.
   */
  private int                    _exportBatchSize;
  private int                    _importBatchSize;

  private ITmInvalidSegmentsHandler _invalidSegmentsHandler;

  /**
   * When false, createUpdateParams adds tm.kh=false; when true, the parameter is left out.
   */
  private boolean                _keepHistory;

  private List<PriorityLeverageAttribute> _leverageAttributes;

  private String                 _path;

  private boolean                _readOnly;

  /**
   * Copied onto every built segment and search result, and enables the strict workgroup parameter
   * in createStrictWorkgroupSearchParam.
   */
  private boolean                _remote;

  private int                    _rollbackBatchSize;

  /**
   * Sent as _route_ on update params and set with setRoute on search requests.
   */
  private String                 _route;

  /**
   * Source of the attribute names used by the overwrite, all-attribute and context-attribute
   * lookups; a null schema yields empty sets.
   */
  private CustomAttributeSchema  _schema;

  private boolean                _secondary;

  /**
   * Sent as tm.st by addBaseParams when non-null.
   */
  private String                 _securityTicket;

  private String                 _serverName;

  /**
   * Session info
   */
  private Date                   _sessionDate;
  /**
   * Sent as tm.sv by addBaseParams when non-null; _sessionUser and _sessionDate go only into
   * update params.
   */
  private String                 _sessionKey;

  private String                 _sessionUser;
  /**
   * Built segments take their locales from these fields, not from the stored document, so one
   * adapter serves one language pair.
   */
  private Locale                 _sourceLocale;
  /**
   * When set, narrows searches with an fq on SUBCOLLECTION_ID_STRING and tags updates with
   * tm.scid.
   */
  private String                 _subCollectionId;
  private Locale                 _targetLocale;

  private List<PriorityLeverageUserAttribute> _userAttributes;
  /**
   * Picks between the V100 query builder and the full fuzzy builder in both createSearchQuery
   * overloads.
   */
  private String                 _version;

  /**
   * Returns null for a null segment. Otherwise the segment's locales, source and target must be
   * non-null, because their codes and XLIFF content are read without checks.
   */
  public SolrInputDocument buildDocumentFromSegment(XliffSegment segment) {
    if (segment == null) {
      return null;
    }

    SolrDocumentBuilder docBuilder = SolrDocumentBuilder.newInstance();

    // A blank TmId leaves the id unset on the builder.
    if (StringUtils.isNotBlank(segment.getTmId())) {
      docBuilder.setId(segment.getTmId());
    }

    // Missing checksums are stored as a placeholder value
    String cSum = segment.getPreviousMd5Checksum();
    if (StringUtils.isEmpty(cSum)) {
      cSum = "%%%";
    }
    docBuilder.set(CommandEnum.SET, "PREVIOUS_MD5_CHECKSUM_STRING", cSum);

    cSum = segment.getNextMd5Checksum();
    if (StringUtils.isEmpty(cSum)) {
      cSum = "%%%";
    }
    docBuilder.set(CommandEnum.SET, "NEXT_MD5_CHECKSUM_STRING", cSum);

    // The field name combines a prefix, a type suffix and the locale code. createSort builds the
    // same names, so sorting by SOURCE or TARGET reads exactly these stored values.
    String fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "STRING_STORE_SORT", segment.getSourceLocale().getCode());
    docBuilder.set(CommandEnum.SET, fieldName, segment.getSource().getXliffContent());

    fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "STRING_STORE_SORT", segment.getTargetLocale().getCode());
    docBuilder.set(CommandEnum.SET, fieldName, segment.getTarget().getXliffContent());

    // Always issued as an increment: by 1 when cleanup is on, by 0 otherwise.
    docBuilder.set(CommandEnum.INC, "CLEANUP_COUNTER_INT", Integer.valueOf(isCleanup() ? 1 : 0));

    // Stores the generic-ID form of the source, the same text the exact-match and overwrite
    // queries pass to their builders. It is set without an update command, unlike the fields
    // around it.
    docBuilder.set("SOURCE_WITHOUT_TAG_ID_RID_STRING", segment.getSource().getContentWithGenericIDS());

    if (segment instanceof XliffTmSegment) {
      XliffTmSegment xliffSegment = (XliffTmSegment) segment;
      // Only XliffTmSegment carries these extra fields. Its own non-null cleanup counter adds a
      // SET on the same field as the increment above. Dates are stored as epoch milliseconds and
      // turned back into Date objects on read.
      if (xliffSegment.getCleanupCounter() != null) {
        docBuilder.set(CommandEnum.SET, "CLEANUP_COUNTER_INT", xliffSegment.getCleanupCounter());
      }
      if (xliffSegment.getCreationUser() != null) {
        docBuilder.set(CommandEnum.SET, "CREATION_USER_STRING", xliffSegment.getCreationUser());
      }
      if (xliffSegment.getModificationUser() != null) {
        docBuilder.set(CommandEnum.SET, "MODIFICATION_USER_STRING", xliffSegment.getModificationUser());
      }
      if (xliffSegment.getCreationDate() != null) {
        docBuilder.set(CommandEnum.SET, "CREATION_DATE_LONG", Long.valueOf(xliffSegment.getCreationDate().getTime()));
      }
      if (xliffSegment.getModificationDate() != null) {
        docBuilder.set(CommandEnum.SET, "MODIFICATION_DATE_LONG", Long.valueOf(xliffSegment.getModificationDate().getTime()));
      }

      // The whole attribute map is flattened into one stored string;
      // buildSegmentFromSearchDocument and createTmSearchResult reverse this with
      // explodeAttributes.
      docBuilder.set(CommandEnum.SET, "ATTRIBUTE_STRING_STORE", SolrFieldNameHelper.implodeAttributes(xliffSegment.getAttributeMap()));
    }

    return docBuilder.build();
  }

  /**
   * Flattens the raw response into a String-to-String map using SolrParams.toMap.
   */
  public Map<String, String> buildMapFromSolrResponseBase(SolrResponseBase res) {
    return SolrParams.toMap(res.getResponse());
  }

  /**
   * Null or empty input gives a new empty list. Each document becomes a segment stamped with the
   * same ExecutionTime, then WordFastCodec.fillTmSegmentMatches appends to the shared matches
   * list. How many matches each document yields is decided there, so the result size can differ
   * from the number of documents.
   */
  public List<TmSegmentMatch> buildMatchesFromSearchDocuments(List<SolrTmSearchDocument> docs, ExecutionTime time) {
    if (CollectionUtils.isEmpty(docs)) {
      return new ArrayList<TmSegmentMatch>(0);
    }

    List<TmSegmentMatch> matches = new ArrayList<TmSegmentMatch>(docs.size());

    docs.forEach(doc -> {
      XliffTmSegment seg = buildSegmentFromSearchDocument(doc);

      seg.setExecutionTime(time);

      WordFastCodec.fillTmSegmentMatches(LOG, matches, seg);
    });

    return matches;
  }

  /**
   * Inverse of buildDocumentFromSegment. A missing source or target becomes "", so the constructor
   * never receives null text.
   */
  public XliffTmSegment buildSegmentFromSearchDocument(SolrTmSearchDocument doc) {
    if (doc == null) {
      return null;
    }

    String source = StringUtils.isEmpty(doc.getSource()) ? EMPTY_STRING : doc.getSource();
    String target = StringUtils.isEmpty(doc.getTarget()) ? EMPTY_STRING : doc.getTarget();
    XliffTmSegment segment = new XliffTmSegment(source, getSourceLocale(), target, getTargetLocale());

    if (doc.getCreationDate() != null) {
      segment.setCreationDate(new Date(doc.getCreationDate().longValue()));
    }
    segment.setCreationUser(doc.getCreationUser());
    if (doc.getModificationDate() != null) {
      segment.setModificationDate(new Date(doc.getModificationDate().longValue()));
    }
    segment.setModificationUser(doc.getModificationUser());

    // Both an empty value and the "%%%" placeholder written by buildDocumentFromSegment map back
    // to null, so callers never see the placeholder.
    String temp = doc.getPreviousMd5Checksum();
    if (StringUtils.isEmpty(temp) || "%%%".equals(temp)) {
      temp = null;
    }
    segment.setPreviousMd5Checksum(temp);

    temp = doc.getNextMd5Checksum();
    if (StringUtils.isEmpty(temp) || "%%%".equals(temp)) {
      temp = null;
    }
    segment.setNextMd5Checksum(temp);

    segment.setWorkgroup(processWorkgroup(doc.getWorkgroup()));

    segment.setAttributeMap(SolrFieldNameHelper.explodeAttributes(doc.getAttributes()));

    segment.setTmId(doc.getId());

    // Connection identity comes from the adapter's configuration, not the document. Results from
    // this path are always marked non-MT and use the LOCAL_TM engine.
    segment.setTmName(getConnectionName());
    segment.setServerName(getServerName());
    segment.setSecondary(isSecondary());
    segment.setRemote(isRemote());
    segment.setMt(false);
    segment.setTargetEngine(XliffTargetEngine.LOCAL_TM);
    // Only a numeric revision sets the history id: "3" gives 3, while "" or "r3" leave it unset.
    // isNumeric accepts digit strings of any length, so a value beyond int range, such as
    // "99999999999", makes parseInt throw NumberFormatException.
    String revision = doc.getRevision();
    if (StringUtils.isNotBlank(revision) && StringUtils.isNumeric(revision)) {
      segment.setHistoryId(Integer.parseInt(revision));
    }

    segment.setCleanupCounter(doc.getCleanupCounter());

    return segment;
  }

  /**
   * Keeps input order and size. A null entry becomes a null segment in the output, because
   * buildSegmentFromSearchDocument returns null for it.
   */
  public List<XliffTmSegment> buildSegmentsFromSearchDocuments(List<SolrTmSearchDocument> docs) {
    if (CollectionUtils.isEmpty(docs)) {
      return new ArrayList<XliffTmSegment>(0);
    }

    List<XliffTmSegment> segments = new ArrayList<XliffTmSegment>(docs.size());
    for (SolrTmSearchDocument doc : docs) {
      segments.add(buildSegmentFromSearchDocument(doc));
    }

    return segments;
  }

  /**
   * Each document must be non-null, because createTmSearchResult dereferences it without a check.
   */
  public List<TmSearchResult> buildTmSearchResultsFromSearchDocuments(List<SolrTmSearchDocument> docs) {
    if (CollectionUtils.isEmpty(docs)) {
      return new ArrayList<TmSearchResult>();
    }
    List<TmSearchResult> results = new ArrayList<TmSearchResult>();
    docs.forEach(x -> {
      results.add(createTmSearchResult(x));
    });
    return results;
  }

  /**
   * A null query object or empty query text falls back to the match-all query. Otherwise "q" is
   * built from the concordance settings and both adapter locales.
   */
  public ModifiableSolrParams createConcordanceQuery(ModifiableSolrParams query, TmConcordanceQuery tmQuery) {
    if (query == null) {
      query = new ModifiableSolrParams();
    }
    if ((tmQuery == null) || StringUtils.isEmpty(tmQuery.getQuery())) {
      return createFindAllQuery(query);
    }
    query.set("q", SolrQueryBuilderHelper.makeConcordanceQueryBuilder(tmQuery, getSourceLocale(), getTargetLocale()).buildQuery());
    return query;
  }

  /**
   * The segment must be non-null. The query matches on the generic-ID source with no attribute
   * restriction, and adds the neighbouring checksums when context mode is on.
   */
  public ModifiableSolrParams createExactMatchQuery(ModifiableSolrParams query, XliffSegment segment) {
    if (query == null) {
      query = new ModifiableSolrParams();
    }
    SolrQueryBuilder builder = SolrQueryBuilderHelper.makeExactSegmentQueryBuilder(segment.getSource().getContentWithGenericIDS(), null, null, false, isContextMode(), segment.getPreviousMd5Checksum(), segment.getNextMd5Checksum());
    query.set("q", builder.buildQuery());
    return query;
  }

  /**
   * Casts to XliffTmSegment without checking, so any other segment type throws ClassCastException.
   * Every named schema attribute takes part, not just the overwrite ones.
   */
  public ModifiableSolrParams createExactMatchQueryForOverWriteWithAttributes(ModifiableSolrParams query, XliffSegment segment) {
    if (query == null) {
      query = new ModifiableSolrParams();
    }
    SolrQueryBuilder builder = SolrQueryBuilderHelper.makeAttributeQueryForOverwrite(segment.getSource().getContentWithGenericIDS(), getAllAtributesFromSchema(), ((XliffTmSegment) segment).getAttributeMap(), isContextMode(), segment.getPreviousMd5Checksum(), segment.getNextMd5Checksum());
    query.set("q", builder.buildQuery());
    return query;
  }

  /**
   * Only XliffTmSegment has an attribute map. For it, the exact query is narrowed to the schema's
   * overwrite attributes; any other segment falls back to the plain exact-match query.
   */
  public ModifiableSolrParams createExactMatchQueryForOverwrite(ModifiableSolrParams query, XliffSegment segment) {
    if (query == null) {
      query = new ModifiableSolrParams();
    }
    if (segment instanceof XliffTmSegment) {
      SolrQueryBuilder builder = SolrQueryBuilderHelper.makeExactSegmentQueryBuilder(segment.getSource().getContentWithGenericIDS(), ((XliffTmSegment) segment).getAttributeMap(), getOverwriteSetFromSchema(), isContextMode(), segment.getPreviousMd5Checksum(), segment.getNextMd5Checksum());
      query.set("q", builder.buildQuery());
    } else {
      return createExactMatchQuery(query, segment);
    }
    return query;
  }

  /**
   * Uses add rather than set, so this filter builds up alongside any fq already present, such as
   * the sub-collection filter from createQueryParams. A filter that renders to an empty string
   * adds nothing.
   */
  public ModifiableSolrParams createFilterQuery(ModifiableSolrParams query, SearchFilter filter) {
    if (query == null) {
      query = new ModifiableSolrParams();
    }
    if (filter == null) {
      return query;
    }
    String filterQueryString = SolrQueryBuilderHelper.makeSearchFilterQuery(filter);
    if (!StringUtils.isEmpty(filterQueryString)) {
      query.add("fq", filterQueryString);
    }
    return query;
  }

  /**
   * Replaces any existing "q" with the match-all query.
   */
  public ModifiableSolrParams createFindAllQuery(ModifiableSolrParams query) {
    if (query == null) {
      query = new ModifiableSolrParams();
    }
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
    builder.setQuery("*:*", false);
    query.set("q", builder.buildQuery());
    return query;
  }

  /**
   * Targets the _id_ field; like the other builders, it overwrites "q".
   */
  public ModifiableSolrParams createIdQuery(ModifiableSolrParams query, String id) {
    if (query == null) {
      query = new ModifiableSolrParams();
    }
    query.set("q", SolrQueryBuilder.newInstance().should("_id_", id, true).buildQuery());
    return query;
  }

  /**
   * Both locales must be configured, because addBaseParams reads their codes. An offset of 0
   * leaves "start" unset, so Solr's default applies, while "rows" is always set: offset 40 with
   * maxResult 20 sends start=40 and rows=20. All returnFields go into one "fl" parameter.
   */
  public ModifiableSolrParams createQueryParams(SearchRequest query, int offset, int maxResult, String... returnFields) {
    if (query == null) {
      query = new SearchRequest();
    }
    addBaseParams(query);

    if (offset != 0) {
      query.set("start", offset);
    }
    query.set("rows", maxResult);

    if (getSubCollectionId() != null) {
      query.add("fq", SolrQueryBuilderHelper.makeSubCollectionFilterQuery("SUBCOLLECTION_ID_STRING", getSubCollectionId()));
    }
    if (getRoute() != null) {
      query.setRoute(getRoute());
    }
    if (ArrayUtils.isNotEmpty(returnFields)) {
      query.add("fl", returnFields);
    }
    return query;
  }

  /**
   * tmQuery and its segment must be non-null. The V100 builder takes only the text and source
   * locale. The other path adds the fuzzy threshold, an exact-match checksum of the generic-ID
   * source, and the context and priority attribute strings, each only when non-empty.
   */
  public ModifiableSolrParams createSearchQuery(ModifiableSolrParams query, TmQuery tmQuery) {
    if (query == null) {
      query = new ModifiableSolrParams();
    }

    String queryText = tmQuery.getSegment().getSource().getTextWithWhite();

    SolrQueryBuilder builder;

    if (SolrQueryBuilderHelper.isV100(getVersion())) {
      builder = SolrQueryBuilderHelper.makeTuSearchQueryBuilderV100(queryText, getSourceLocale());
    } else {

      builder = SolrQueryBuilderHelper.makeTuSearchQueryBuilder(queryText, getSourceLocale(), tmQuery.getFuzzyThreshold());
      builder.addParam("tuqp.efn", "SOURCE_STRING_INDEX");
      builder.addParam("tuqp.efv", ChecksumHelper.makeChecksum(tmQuery.getSegment().getSource().getContentWithGenericIDS()));

      String contextAttributes = SolrQueryBuilderHelper.createContextAttributeQuery(tmQuery.getSegment(), isContextMode(), getContextAttributeFromSchema(tmQuery.getAttributeMap()));
      if (!StringUtils.isEmpty(contextAttributes)) {
        builder.addParam("tuqp.cma", contextAttributes);
      }

      String priorityAttributes = SolrQueryBuilderHelper.createAttributePriorityQuery(getLeverageAttributes(), getUserAttributes(), getDateAttributes(), tmQuery.getAttributeMap());
      if (!StringUtils.isEmpty(priorityAttributes)) {
        builder.addParam("tuqp.pa", priorityAttributes);
      }
    }

    query.set("q", builder.buildQuery());
    return query;
  }

  /**
   * Same as the TmQuery overload except for three things: the fuzzy threshold is fixed at 75, the
   * checksum is taken from the raw source, and context comes from the query's explicit previous
   * and next checksums. It writes "q" into the given params and returns nothing.
   */
  public void createSearchQuery(ModifiableSolrParams query, TmSearchQuery tmSearchQuery) {
    if (query == null) {
      query = new ModifiableSolrParams();
    }

    String queryText = tmSearchQuery.getCleanSource();

    SolrQueryBuilder builder;
    if (SolrQueryBuilderHelper.isV100(getVersion())) {
      builder = SolrQueryBuilderHelper.makeTuSearchQueryBuilderV100(queryText, getSourceLocale());
    } else {
      builder = SolrQueryBuilderHelper.makeTuSearchQueryBuilder(queryText, getSourceLocale(), 75);
      builder.addParam("tuqp.efn", "SOURCE_STRING_INDEX");
      builder.addParam("tuqp.efv", ChecksumHelper.makeChecksum(tmSearchQuery.getRawSource()));
      String contextAttributes = SolrQueryBuilderHelper.createContextAttributeQuery(tmSearchQuery.getPreviousChecksum(), tmSearchQuery.getNextChecksum(), isContextMode(), getContextAttributeFromSchema(tmSearchQuery.getAttributes()));
      if (!StringUtils.isEmpty(contextAttributes)) {
        builder.addParam("tuqp.cma", contextAttributes);
      }
      String priorityAttributes = SolrQueryBuilderHelper.createAttributePriorityQuery(getLeverageAttributes(), getUserAttributes(), getDateAttributes(), tmSearchQuery.getAttributes());
      if (!StringUtils.isEmpty(priorityAttributes)) {
        builder.addParam("tuqp.pa", priorityAttributes);
      }
    }

    query.set("q", builder.buildQuery());
  }

  /**
   * Always requires a match on the session. countZeroFilter chooses between documents whose
   * revision is exactly "0" and all other revisions of that session.
   */
  public ModifiableSolrParams createSessionQuery(ModifiableSolrParams query, String session, boolean countZeroFilter) {
    if (query == null) {
      query = new ModifiableSolrParams();
    }
    SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
    builder.must("_session_", session, true);
    if (countZeroFilter) {
      builder.must("_revision_", ZERO, true);
    } else {
      builder.mustNot("_revision_", ZERO, true);
    }
    query.set("q", builder.buildQuery());
    return query;
  }

  /**
   * A null field returns the query unchanged, as does any TmField value not listed in the switch.
   * SolrQuery.setSort replaces existing sort clauses, so only one sort field is in effect after a
   * call.
   */
  public SolrQuery createSort(SolrQuery query, TmField tmField, boolean ascending) {
    if (query == null) {
      query = new SolrQuery();
    }
    if (tmField == null) {
      return query;
    }
    String fieldName = null;
    switch (tmField) {
      case SOURCE:
        fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "STRING_STORE_SORT", getSourceLocale().getCode());
        break;
      case TARGET:
        fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "STRING_STORE_SORT", getTargetLocale().getCode());
        break;
      case ID:
        fieldName = "_id_";
        break;
      case MODIFICATION_DATE:
        fieldName = "MODIFICATION_DATE_LONG";
        break;
      case MODIFICATION_USER:
        fieldName = "MODIFICATION_USER_STRING";
        break;
      case CREATION_DATE:
        fieldName = "CREATION_DATE_LONG";
        break;
      case CREATION_USER:
        fieldName = "CREATION_USER_STRING";
        break;
      default:
        break;
    }

    if (StringUtils.isNotEmpty(fieldName)) {
      query.setSort(fieldName, ascending ? SolrQuery.ORDER.asc : SolrQuery.ORDER.desc);
    }

    return query;
  }

  /**
   * Adds tm.sw=true only for remote connections; local ones get the params back untouched.
   */
  public ModifiableSolrParams createStrictWorkgroupSearchParam(ModifiableSolrParams params) {
    if (params == null) {
      params = new ModifiableSolrParams();
    }
    if (isRemote()) {
      params.set("tm.sw", true);
    }
    return params;
  }

  /**
   * TARGET searches the target sub-index with the target text; any other location, SOURCE
   * included, uses the source side. getLocation() must be non-null. The field locale comes from
   * the segment, not the adapter.
   */
  public ModifiableSolrParams createSubSegmentQuery(ModifiableSolrParams query, SegmentSearchQuery tmQuery) {
    if (query == null) {
      query = new ModifiableSolrParams();
    }
    XliffSegment segment = tmQuery.getSegment();

    SolrQueryBuilder builder = SolrQueryBuilder.newInstance(SubdocumentSearchQueryPlugin.NAME);

    String fieldName = null;
    String text = null;
    if (tmQuery.getLocation().equals(QueryMatchLocation.TARGET)) {
      fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "SUB_INDEX", segment.getTargetLocale().getCode());
      text = segment.getTarget().getTextWithWhite();
    } else {
      fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "SUB_INDEX", segment.getSourceLocale().getCode());
      text = segment.getSource().getTextWithWhite();
    }

    // The field goes in as the default field, so the query text needs no field prefix.
    builder.setParam("df", fieldName);
    builder.setQuery(text, true);

    query.set("q", builder.buildQuery());
    return query;
  }

  /**
   * Adds the same base parameters as searches, plus routing, sub-collection and session values.
   * The session date is sent as an epoch-millisecond string, for example a Date of 1000 ms becomes
   * "1000". update.chain is always tmUpdateChain.
   */
  public ModifiableSolrParams createUpdateParams(ModifiableSolrParams params) {
    if (params == null) {
      params = new ModifiableSolrParams();
    }
    addBaseParams(params);
    if (getRoute() != null) {
      params.set("_route_", getRoute());
    }
    if (getSubCollectionId() != null) {
      params.set("tm.scid", getSubCollectionId());
    }
    if (_sessionUser != null) {
      params.set("tm.su", _sessionUser);
    }
    if (_sessionDate != null) {
      params.set("tm.sd", String.valueOf(_sessionDate.getTime()));
    }
    if (!isKeepHistory()) {
      params.set("tm.kh", false);
    }
    params.set("update.chain", "tmUpdateChain");
    return params;
  }

  public String getCollection() {
    return _collection;
  }

  public List<PriorityLeverageDateAttribute> getDateAttributes() {
    return _dateAttributes;
  }

  public List<PriorityLeverageAttribute> getLeverageAttributes() {
    return _leverageAttributes;
  }

  /**
   * Keeps schema order and collects only attributes flagged for overwrite; returns an empty set
   * when there is no schema or it has no attributes.
   */
  public Set<String> getOverwriteSetFromSchema() {
    Set<String> result = new LinkedHashSet<String>();

    CustomAttributeSchema schema = getSchema();
    if (schema != null && ArrayUtils.isNotEmpty(schema.getAttributes())) {
      for (CustomAttribute att : schema.getAttributes()) {
        if (att.isOverwrite()) {
          result.add(att.getName());
        }
      }
    }

    return result;
  }

  public String getRoute() {
    return _route;
  }

  public String getServerName() {
    return _serverName;
  }

  public Locale getSourceLocale() {
    return _sourceLocale;
  }

  public Locale getTargetLocale() {
    return _targetLocale;
  }

  public List<PriorityLeverageUserAttribute> getUserAttributes() {
    return _userAttributes;
  }

  public boolean isCleanup() {
    return _cleanup;
  }

  public boolean isContextMode() {
    return _contextMode;
  }

  /**
   * Copies "q" from the params into the delete query; without a "q" the request is left as it is.
   */
  public void paramsToDelete(DeleteRequest req) {
    String q = req.get("q", null);
    if (q != null) {
      req.setQuery(q);
    }
  }

  public void setCollection(String collection) {
    _collection = collection;
  }

  /**
   * Setter names here differ from the field names: this one fills _dateAttributes.
   */
  public void setDateLeverageAttributes(List<PriorityLeverageDateAttribute> dateAttributes) {
    _dateAttributes = dateAttributes;
  }

  public void setLeverageAttributes(List<PriorityLeverageAttribute> leverageAttributes) {
    _leverageAttributes = leverageAttributes;
  }

  public void setRoute(String route) {
    _route = route;
  }

  public void setServerName(String serverName) {
    _serverName = serverName;
  }

  /**
   * Fills _userAttributes for the priority attribute string.
   */
  public void setUserLeverageAttributes(List<PriorityLeverageUserAttribute> userAttributes) {
    _userAttributes = userAttributes;
  }

  /**
   * Both locales are required here; the ticket and session key are optional and skipped when null.
   */
  private void addBaseParams(ModifiableSolrParams params) {
    if (getSecurityTicket() != null) {
      params.set("tm.st", getSecurityTicket());
    }
    if (getSessionKey() != null) {
      params.set("tm.sv", getSessionKey());
    }
    params.set("tm.sloc", getSourceLocale().getCode());
    params.set("tm.tloc", getTargetLocale().getCode());
  }

  /**
   * Mirrors buildSegmentFromSearchDocument but keeps dates in their stored form and sets no id,
   * revision, cleanup counter or secondary flag.
   */
  private TmSearchResult createTmSearchResult(SolrTmSearchDocument doc) {

    String source = StringUtils.isEmpty(doc.getSource()) ? EMPTY_STRING : doc.getSource();
    String target = StringUtils.isEmpty(doc.getTarget()) ? EMPTY_STRING : doc.getTarget();

    TmSearchResult result = new TmSearchResult();

    result.setSource(source);
    result.setTarget(target);

    if (doc.getCreationDate() != null) {
      result.setCreationDate(doc.getCreationDate());
    }
    result.setCreationUser(doc.getCreationUser());
    if (doc.getModificationDate() != null) {
      result.setModificationDate(doc.getModificationDate());
    }
    result.setModificationUser(doc.getModificationUser());

    String temp = doc.getPreviousMd5Checksum();
    if (StringUtils.isEmpty(temp) || "%%%".equals(temp)) {
      temp = null;
    }
    result.setPreviousChecksum(temp);

    temp = doc.getNextMd5Checksum();
    if (StringUtils.isEmpty(temp) || "%%%".equals(temp)) {
      temp = null;
    }
    result.setNextChecksum(temp);

    result.setWorkgroup(processWorkgroup(doc.getWorkgroup()));

    result.setAttributes(SolrFieldNameHelper.explodeAttributes(doc.getAttributes()));

    result.setTmName(getConnectionName());
    result.setServerName(getServerName());
    result.setIsRemote(isRemote());
    result.setMt(false);

    return result;
  }

  /**
   * Unlike getOverwriteSetFromSchema, this also skips null entries and attributes with empty
   * names.
   */
  private Set<String> getAllAtributesFromSchema() {
    Set<String> result = new LinkedHashSet<String>();
    CustomAttributeSchema schema = getSchema();
    if (schema != null && ArrayUtils.isNotEmpty(schema.getAttributes())) {
      for (CustomAttribute att : schema.getAttributes()) {
        if (att != null && StringUtils.isNotEmpty(att.getName())) {
          result.add(att.getName());
        }
      }
    }
    return result;
  }

  /**
   * For each overwrite attribute with a non-blank value in the query, emits one filter term. For
   * example, overwrite attributes {client, project} with query values {client: "A", project: " "}
   * yield only the client term. An empty or null query map gives an empty set.
   */
  private Set<String> getContextAttributeFromSchema(Map<String, String> queryAttributes) {
    Set<String> keyAttributes = getOverwriteSetFromSchema();
    if (MapUtils.isNotEmpty(queryAttributes)) {
      Set<String> result = new LinkedHashSet<String>();
      for (String keyAttribute : keyAttributes) {
        String attributeValue = queryAttributes.get(keyAttribute);
        if (StringUtils.isNotBlank(attributeValue)) {
          String contextValue = SolrFieldNameHelper.makeAttributeForFilter(keyAttribute, attributeValue);
          result.add(contextValue);
        }
      }
      return result;
    } else {
      return new HashSet<String>();
    }
  }

  // "###" marks a segment stored without a workgroup
  private String processWorkgroup(String workgroup) {
    // An empty value is treated like the marker, so callers get either a real workgroup or null.
    if (StringUtils.isEmpty(workgroup) || workgroup.equals("###")) {
      return null;
    }
    return workgroup;
  }

  /**
   * A null request is replaced by a new one. Main grouping on GROUP_UUID_FIELD groups the results
   * by that field.
   */
  protected SearchRequest enableGrouping(SearchRequest searchRequest) {
    if (searchRequest == null) {
      searchRequest = new SearchRequest();
    }
    searchRequest.enableGrouping();
    searchRequest.enableMainGrouping();
    searchRequest.setGroupField("GROUP_UUID_FIELD");
    return searchRequest;
  }

  protected String getConnectionName() {
    return _connectionName;
  }

  protected int getExportBatchSize() {
    return _exportBatchSize;
  }

  protected int getImportBatchSize() {
    return _importBatchSize;
  }

  protected ITmInvalidSegmentsHandler getInvalidSegmentsHandler() {
    return _invalidSegmentsHandler;
  }

  protected String getPath() {
    return _path;
  }

  protected int getRollbackBatchSize() {
    return _rollbackBatchSize;
  }

  protected CustomAttributeSchema getSchema() {
    return _schema;
  }

  protected String getSecurityTicket() {
    return _securityTicket;
  }

  protected Date getSessionDate() {
    return _sessionDate;
  }

  protected String getSessionKey() {
    return _sessionKey;
  }

  protected String getSessionUser() {
    return _sessionUser;
  }

  protected String getSubCollectionId() {
    return _subCollectionId;
  }

  protected String getVersion() {
    return _version;
  }

  protected boolean isKeepHistory() {
    return _keepHistory;
  }

  protected boolean isReadOnly() {
    return _readOnly;
  }

  protected boolean isRemote() {
    return _remote;
  }

  protected boolean isSecondary() {
    return _secondary;
  }

  /**
   * Controls the increment that buildDocumentFromSegment writes to the cleanup counter.
   */
  protected void setCleanup(boolean cleanup) {
    _cleanup = cleanup;
  }

  protected void setConnectionName(String connectionName) {
    _connectionName = connectionName;
  }

  protected void setContextMode(boolean contextMode) {
    _contextMode = contextMode;
  }

  protected void setExportBatchSize(int exportBatchSize) {
    _exportBatchSize = exportBatchSize;
  }

  protected void setImportBatchSize(int importBatchSize) {
    _importBatchSize = importBatchSize;
  }

  protected void setInvalidSegmentsHandler(ITmInvalidSegmentsHandler invalidSegmentsHandler) {
    _invalidSegmentsHandler = invalidSegmentsHandler;
  }

  protected void setKeepHistory(boolean keepHistory) {
    _keepHistory = keepHistory;
  }

  protected void setPath(String path) {
    _path = path;
  }

  protected void setReadOnly(boolean readOnly) {
    _readOnly = readOnly;
  }

  protected void setRemote(boolean remote) {
    _remote = remote;
  }

  protected void setRollbackBatchSize(int rollbackBatchSize) {
    _rollbackBatchSize = rollbackBatchSize;
  }

  protected void setSchema(CustomAttributeSchema schema) {
    _schema = schema;
  }

  protected void setSecondary(boolean secondary) {
    _secondary = secondary;
  }

  protected void setSecurityTicket(String securityTicket) {
    _securityTicket = securityTicket;
  }

  /**
   * Used only by createUpdateParams, which sends it as tm.sd.
   */
  protected void setSessionDate(Date sessionDate) {
    _sessionDate = sessionDate;
  }

  protected void setSessionKey(String sessionKey) {
    _sessionKey = sessionKey;
  }

  protected void setSessionUser(String sessionUser) {
    _sessionUser = sessionUser;
  }

  protected void setSourceLocale(Locale sourceLocale) {
    _sourceLocale = sourceLocale;
  }

  protected void setSubCollectionId(String subCollectionId) {
    _subCollectionId = subCollectionId;
  }

  protected void setTargetLocale(Locale targetLocale) {
    _targetLocale = targetLocale;
  }

  /**
   * Compared by SolrQueryBuilderHelper.isV100 to pick the query builder.
   */
  protected void setVersion(String version) {
    _version = version;
  }
}
