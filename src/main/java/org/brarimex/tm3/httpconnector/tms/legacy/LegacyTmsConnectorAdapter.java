/*
 * Converts between the TM API's segment and search types and the documents of a legacy Solr-backed
 * TMS, and builds the Solr request parameters for its queries, sorts, updates and deletes.
 * Per-connection state (locales, connection name, security ticket, session user and date,
 * attribute schema, context mode, cleanup flag, version) is set through the protected setters and
 * read by the build and create methods, so it has to be in place before they run. Segments go out
 * through buildDocumentFromSegment, and stored documents come back through
 * buildSegmentFromSearchDocument or buildSearchResult, which turn the "%%%" checksum and "###"
 * workgroup values into null. Each create method takes an optional params object, makes a new one
 * when given null, and sets or adds keys such as q, fq, start, rows and fl.
 */
package org.brarimex.tm3.httpconnector.tms.legacy;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.SolrResponseBase;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.model.client.DeleteRequest;
import org.brarimex.foundation3.solr.model.update.CommandEnum;
import org.brarimex.foundation3.solr.plugin.SubdocumentSearchQueryPlugin;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.CustomAttribute;
import org.brarimex.tm3.api.CustomAttributeSchema;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SearchFilter;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmField;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.util.wordfast.WordFastCodec;

public class LegacyTmsConnectorAdapter {

	private static final Log LOG = LogFactory.getLog(LegacyTmsConnectorAdapter.class);

	private static final String EMPTY_STRING = StringUtils.EMPTY;

	private boolean _readOnly;

	private Locale _sourceLocale;

	private Locale _targetLocale;

	private String _collection;

	private String _connectionName;

	/**
	 * Copied onto every segment built by buildSegmentFromSearchDocument.
	 */
	private boolean _secondary;

	/**
	 * When non-null, sent as tm.st by addBaseParams on both query and update parameters.
	 */
	private String _securityTicket;

	/**
	 * When non-null, sent as tm.un on update parameters only.
	 */
	private String _sessionUser;

	/**
	 * Fallback modification date for written segments that carry none of their own.
	 */
	private Date _sessionDate;

	/**
	 * Only attributes marked as overwrite are read from it, to build the
	 * exact-match-with-attributes query.
	 */
	private CustomAttributeSchema _schema;

	// Context matching is turned on or off
	private boolean _contextMode;

	/**
	 * Decides whether each written document's cleanup counter is incremented by one or by zero.
	 */
	private boolean _cleanup;

	/**
	 * Passed to LegacyQueryBuilderHelper.isV100 to choose between the two TU search query
	 * builders.
	 */
	private String _version;

	/**
	 * Every field is wrapped in an atomic SET or INC command, so the result is a partial update of
	 * the document with the segment's TM id. The segment's source and target must be non-null
	 * because their XLIFF content is read without checks.
	 */
	public LegacyTmsUpdateDocument buildDocumentFromSegment(XliffSegment segment) {
		if (segment == null) {
			return null;
		}

		LegacyTmsUpdateDocument result = new LegacyTmsUpdateDocument();
		result.setId(segment.getTmId());

		String cSum = segment.getPreviousMd5Checksum();

		// An empty or null checksum is stored as "%%%" so the field always has a value. Both read
		// methods below turn "%%%" back into null.
		if (StringUtils.isEmpty(cSum)) {
			cSum = "%%%";
		}

		result.setPreviousMd5Checksum(CommandEnum.SET.getAtomicField(cSum));

		cSum = segment.getNextMd5Checksum();

		if (StringUtils.isEmpty(cSum)) {
			cSum = "%%%";
		}

		result.setNextMd5Checksum(CommandEnum.SET.getAtomicField(cSum));

		result.setSource(CommandEnum.SET.getAtomicField(segment.getSource().getXliffContent()));

		result.setTarget(CommandEnum.SET.getAtomicField(segment.getTarget().getXliffContent()));

		// With cleanup on, a stored counter of 3 becomes 4. With cleanup off, the increment is 0
		// and it stays 3, but the field is still sent.
		result.setCleanupCounter(CommandEnum.INC.getAtomicField(isCleanup() ? 1 : 0));

		// Users, dates and attributes exist only on XliffTmSegment. A plain XliffSegment writes
		// just the id, checksums, source, target and counter.
		if (segment instanceof XliffTmSegment) {
			XliffTmSegment seg = (XliffTmSegment) segment;

			if (seg.getCreationUser() != null) {
				result.setCreationUser(CommandEnum.SET.getAtomicField(seg.getCreationUser()));
			}

			if (seg.getModificationUser() != null) {
				result.setModificationUser(CommandEnum.SET.getAtomicField(seg.getModificationUser()));
			}

			if (seg.getCreationDate() != null) {
				// Dates are stored as epoch milliseconds from Date.getTime.
				result.setCreationDate(CommandEnum.SET.getAtomicField(seg.getCreationDate().getTime()));
			}

			if (seg.getModificationDate() != null) {
				result.setModificationDate(CommandEnum.SET.getAtomicField(seg.getModificationDate().getTime()));
			} else if (_sessionDate != null) {
				result.setModificationDate(CommandEnum.SET.getAtomicField(_sessionDate.getTime()));
			}

			// The attribute map is collapsed into a single field by LegacyFieldNameHelper.
			result.setAttributes(
					CommandEnum.SET.getAtomicField(LegacyFieldNameHelper.implodeAttributes(seg.getAttributeMap())));
		}

		return result;
	}

	public Map<String, String> buildMapFromSolrResponseBase(SolrResponseBase res) {
		// Flattens the response's raw named list into a string map through SolrParams.toMap.
		return SolrParams.toMap(res.getResponse());
	}

	/**
	 * Each document becomes a segment stamped with the shared execution time. WordFastCodec then
	 * adds the matches it derives from that segment into the one result list, so the list's length
	 * need not equal the number of documents.
	 */
	public List<TmSegmentMatch> buildMatchesFromSearchDocuments(List<LegacyTmsSearchDocument> docs,
			ExecutionTime time) {
		if (CollectionUtils.isEmpty(docs)) {
			return new ArrayList<TmSegmentMatch>(0);
		}
		List<TmSegmentMatch> matches = new ArrayList<TmSegmentMatch>(docs.size());

		for (LegacyTmsSearchDocument doc : docs) {
			XliffTmSegment seg = buildSegmentFromSearchDocument(doc);
			seg.setExecutionTime(time);
			WordFastCodec.fillTmSegmentMatches(LOG, matches, seg);
		}

		return matches;
	}

	/**
	 * Returns null for a null document. Missing source or target becomes the empty string.
	 */
	public TmSearchResult buildSearchResult(LegacyTmsSearchDocument doc) {
		if (doc == null) {
			return null;
		}

		String source = StringUtils.isEmpty(doc.getSource()) ? EMPTY_STRING : doc.getSource();
		String target = StringUtils.isEmpty(doc.getTarget()) ? EMPTY_STRING : doc.getTarget();

		TmSearchResult result = new TmSearchResult();
		result.setSource(source);
		result.setTarget(target);

		if (doc.getCreationDate() != null) {
			// Dates are passed on as stored, whereas buildSegmentFromSearchDocument wraps them in
			// Date objects.
			result.setCreationDate(doc.getCreationDate());
		}

		result.setCreationUser(doc.getCreationUser());

		if (doc.getModificationDate() != null) {
			result.setModificationDate(doc.getModificationDate());
		}

		result.setModificationUser(doc.getModificationUser());

		String temp = doc.getPreviousMd5Checksum();

		// Reverses the "%%%" placeholder written by buildDocumentFromSegment: a placeholder or an
		// empty value becomes null.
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

		result.setAttributes(LegacyFieldNameHelper.explodeAttributes(doc.getAttributes()));

		// Results are labelled with this connection's name and marked as remote, non-MT entries.
		result.setTmName(getConnectionName());

		result.setIsRemote(true);
		result.setMt(false);

		return result;
	}

	/**
	 * The output keeps the input's order and size, with one result per document.
	 */
	public List<TmSearchResult> buildSearchResults(List<LegacyTmsSearchDocument> docs) {
		if (CollectionUtils.isEmpty(docs)) {
			return new ArrayList<TmSearchResult>(0);
		}

		List<TmSearchResult> matches = new ArrayList<TmSearchResult>(docs.size());

		for (LegacyTmsSearchDocument doc : docs) {
			matches.add(buildSearchResult(doc));
		}

		return matches;
	}

	/**
	 * The segment takes the adapter's configured locales, not any locale from the document.
	 */
	public XliffTmSegment buildSegmentFromSearchDocument(LegacyTmsSearchDocument doc) {
		if (doc == null) {
			return null;
		}

		String source = StringUtils.isEmpty(doc.getSource()) ? EMPTY_STRING : doc.getSource();
		String target = StringUtils.isEmpty(doc.getTarget()) ? EMPTY_STRING : doc.getTarget();

		XliffTmSegment segment = new XliffTmSegment(source, getSourceLocale(), target, getTargetLocale());

		if (doc.getCreationDate() != null) {
			segment.setCreationDate(new Date(doc.getCreationDate()));
		}

		segment.setCreationUser(doc.getCreationUser());

		if (doc.getModificationDate() != null) {
			segment.setModificationDate(new Date(doc.getModificationDate()));
		}

		segment.setModificationUser(doc.getModificationUser());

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

		// The workgroup is cleared by processWorkgroup when it is empty or "###".
		segment.setWorkgroup(processWorkgroup(doc.getWorkgroup()));

		segment.setAttributeMap(LegacyFieldNameHelper.explodeAttributes(doc.getAttributes()));

		segment.setTmId(doc.getId());

		segment.setTmName(getConnectionName());

		segment.setSecondary(isSecondary());
		segment.setRemote(true);
		segment.setMt(false);

		String revision = doc.getRevision();

		// The revision becomes the history id only when it is made of digits alone. For example,
		// "12" gives 12, while "-1" or "r2" leave the history id unset because isNumeric rejects
		// them.
		if (StringUtils.isNotBlank(revision) && StringUtils.isNumeric(revision)) {
			segment.setHistoryId(Integer.parseInt(revision));
		}

		segment.setCleanupCounter(doc.getCleanupCounter());

		return segment;
	}

	/**
	 * Same one-to-one mapping as buildSearchResults, but producing full segments.
	 */
	public List<XliffTmSegment> buildSegmentsFromSearchDocuments(List<LegacyTmsSearchDocument> docs) {
		if (CollectionUtils.isEmpty(docs)) {
			return new ArrayList<XliffTmSegment>(0);
		}

		List<XliffTmSegment> segments = new ArrayList<XliffTmSegment>(docs.size());

		for (LegacyTmsSearchDocument doc : docs) {
			segments.add(buildSegmentFromSearchDocument(doc));
		}

		return segments;
	}

	/**
	 * When the query text is non-empty, a concordance query over both locales is built. A null
	 * query or empty text falls back to a match-all query.
	 */
	public ModifiableSolrParams createConcordanceQuery(ModifiableSolrParams query, TmConcordanceQuery tmQuery) {
		if (query == null) {
			query = new ModifiableSolrParams();
		}

		if (tmQuery != null && !StringUtils.isEmpty(tmQuery.getQuery())) {
			query.set("q", new String[] { LegacyQueryBuilderHelper
					.makeConcordanceQueryBuilder(tmQuery, getSourceLocale(), getTargetLocale()).buildQuery() });
			return query;
		}

		return createFindAllQuery(query);
	}

	public ModifiableSolrParams createExactMatchQuery(ModifiableSolrParams query, XliffSegment segment) {
		if (query == null) {
			query = new ModifiableSolrParams();
		}

		// Matches on source XLIFF content without attributes. The context-mode flag and the
		// neighbouring checksums go to the builder, so the segment must not be null.
		SolrQueryBuilder builder = LegacyQueryBuilderHelper.makeExactSegmentQueryBuilder(
				segment.getSource().getXliffContent(), null, null, false, isContextMode(),
				segment.getPreviousMd5Checksum(), segment.getNextMd5Checksum());

		query.set("q", new String[] { builder.buildQuery() });

		return query;
	}

	public ModifiableSolrParams createExactMatchQueryWithAttributes(ModifiableSolrParams query, XliffSegment segment) {
		if (query == null) {
			query = new ModifiableSolrParams();
		}

		// Only XliffTmSegment carries attributes. Its attribute map and the schema's overwrite
		// attribute names go to the builder with the flag set to true; any other segment gets the
		// plain exact-match query.
		if (segment instanceof XliffTmSegment) {
			SolrQueryBuilder builder = LegacyQueryBuilderHelper.makeExactSegmentQueryBuilder(
					segment.getSource().getXliffContent(), ((XliffTmSegment) segment).getAttributeMap(),
					getOverwriteSetFromSchema(), true, isContextMode(), segment.getPreviousMd5Checksum(),
					segment.getNextMd5Checksum());

			query.set("q", new String[] { builder.buildQuery() });
		} else {
			query = createExactMatchQuery(query, segment);
		}

		return query;
	}

	public ModifiableSolrParams createFilterQuery(ModifiableSolrParams query, SearchFilter filter) {
		if (query == null) {
			query = new ModifiableSolrParams();
		}

		if (filter == null) {
			return query;
		}

		String filterQueryString = LegacyQueryBuilderHelper.makeSearchFilterQuery(filter);

		if (!StringUtils.isEmpty(filterQueryString)) {
			// add rather than set, so repeated calls pile up fq filters. An empty filter string
			// adds nothing.
			query.add("fq", new String[] { filterQueryString });
		}

		return query;
	}

	public ModifiableSolrParams createFindAllQuery(ModifiableSolrParams query) {
		if (query == null) {
			query = new ModifiableSolrParams();
		}

		SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
		// "*:*" is the standard Solr query that matches every document.
		builder.setQuery("*:*", false);

		query.set("q", new String[] { builder.buildQuery() });

		return query;
	}

	public ModifiableSolrParams createQueryParams(ModifiableSolrParams query, int offset, int maxResult,
			String... returnFields) {
		if (query == null) {
			query = new ModifiableSolrParams();
		}

		addBaseParams(query);

		// start is only sent for a non-zero offset, leaving Solr's default of 0 otherwise. rows is
		// always sent, even when it is 0.
		if (offset != 0) {
			query.set("start", offset);
		}

		query.set("rows", maxResult);

		if (ArrayUtils.isNotEmpty(returnFields)) {
			query.add("fl", returnFields);
		}

		return query;
	}

	public ModifiableSolrParams createSearchQuery(ModifiableSolrParams query, TmQuery tmQuery) {
		if (query == null) {
			query = new ModifiableSolrParams();
		}

		SolrQueryBuilder builder;

		// A threshold of 100 or more asks for an exact source match without context or checksums.
		// For example, 100 takes this branch, while 99 runs a TU search on the plain source text
		// with whitespace.
		if (tmQuery.getFuzzyThreshold() >= 100) {
			builder = LegacyQueryBuilderHelper.makeExactSegmentQueryBuilder(
					tmQuery.getSegment().getSource().getXliffContent(), null, null, false, false, null, null);
		} else {
			if (LegacyQueryBuilderHelper.isV100(getVersion())) {
				builder = LegacyQueryBuilderHelper.makeTuSearchQueryBuilderV100(
						tmQuery.getSegment().getSource().getTextWithWhite(), getSourceLocale());
			} else {
				builder = LegacyQueryBuilderHelper.makeTuSearchQueryBuilder(
						tmQuery.getSegment().getSource().getTextWithWhite(), getSourceLocale());
			}
		}

		query.set("q", new String[] { builder.buildQuery() });

		return query;
	}

	/**
	 * Returns nothing, so the built q value is visible only through the object the caller passed
	 * in.
	 */
	public void createSearchQuery(ModifiableSolrParams solrQuery, TmSearchQuery tmSearchQuery) {
		if (solrQuery == null) {
			solrQuery = new ModifiableSolrParams();
		}

		SolrQueryBuilder builder = null;

		if (LegacyQueryBuilderHelper.isV100(getVersion())) {
			builder = LegacyQueryBuilderHelper.makeTuSearchQueryBuilderV100(tmSearchQuery.getCleanSource(),
					getSourceLocale());
		} else {
			builder = LegacyQueryBuilderHelper.makeTuSearchQueryBuilder(tmSearchQuery.getCleanSource(),
					getSourceLocale());
		}

		solrQuery.set("q", new String[] { builder.buildQuery() });
	}

	public SolrQuery createSort(SolrQuery query, TmField tmField, boolean ascending) {
		if (query == null) {
			query = new SolrQuery();
		}

		if (tmField == null) {
			return query;
		}

		String fieldName = null;

		// Maps the API field to a stored field name. Source and target use locale-specific sort
		// fields, and any other field leaves the query unsorted.
		switch (tmField) {
		case CREATION_DATE:
			fieldName = "CREATION_DATE_LONG";
			break;
		case CREATION_USER:
			fieldName = "CREATION_USER_STRING";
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
		case SOURCE:
			fieldName = LegacyFieldNameHelper.makeFullDynamicFieldName("SOURCE",
					"STRING_SORT", getSourceLocale().getCode());
			break;
		case TARGET:
			fieldName = LegacyFieldNameHelper.makeFullDynamicFieldName("TARGET",
					"STRING_SORT", getTargetLocale().getCode());
			break;
		default:
			break;
		}

		if (StringUtils.isNotEmpty(fieldName)) {
			// setSort replaces any sort already on the query rather than adding a secondary one.
			query.setSort(fieldName, ascending ? SolrQuery.ORDER.asc : SolrQuery.ORDER.desc);
		}

		return query;
	}

	public ModifiableSolrParams createStrictWorkgroupSearchParam(ModifiableSolrParams params) {
		if (params == null) {
			params = new ModifiableSolrParams();
		}

		// Asks the server for strict workgroup searching through the tm.sw flag.
		params.set("tm.sw", true);

		return params;
	}

	public ModifiableSolrParams createSubSegmentQuery(ModifiableSolrParams query, SegmentSearchQuery tmQuery) {
		if (query == null) {
			query = new ModifiableSolrParams();
		}

		XliffSegment segment = tmQuery.getSegment();
		SolrQueryBuilder builder = SolrQueryBuilder.newInstance(SubdocumentSearchQueryPlugin.NAME);
		String fieldName = null;
		String text = null;

		// Only TARGET searches the target sub-index; every other location searches the source. The
		// locale code comes from the segment itself, not from the adapter.
		if (tmQuery.getLocation().equals(QueryMatchLocation.TARGET)) {
			fieldName = LegacyFieldNameHelper.makeFullDynamicFieldName("TARGET",
					"SUB_INDEX", segment.getTargetLocale().getCode());
			text = segment.getTarget().getTextWithWhite();
		} else {
			fieldName = LegacyFieldNameHelper.makeFullDynamicFieldName("SOURCE",
					"SUB_INDEX", segment.getSourceLocale().getCode());
			text = segment.getSource().getTextWithWhite();
		}

		// df names the default field for the sub-document search plugin, so the raw text can be
		// passed as the query without a field prefix.
		builder.setParam("df", new String[] { fieldName });
		builder.setQuery(text, false);

		query.set("q", new String[] { builder.buildQuery() });

		return query;
	}

	public ModifiableSolrParams createUpdateParams(ModifiableSolrParams params) {
		if (params == null) {
			params = new ModifiableSolrParams();
		}

		// Update requests carry the security ticket plus the session user when one is set.
		addBaseParams(params);

		if (_sessionUser != null) {
			params.set("tm.un", new String[] { _sessionUser });
		}

		return params;
	}

	public DeleteRequest paramsToDelete(DeleteRequest req) {
		// Moves the q parameter into the request's delete-by-query. Without q, the request is
		// returned unchanged.
		String q = req.get("q", null);

		if (q != null) {
			req.setQuery(q);
		}

		return req;
	}

	private void addBaseParams(ModifiableSolrParams params) {
		// Shared by query and update parameters; nothing is added when no ticket is set.
		if (getSecurityTicket() != null) {
			params.set("tm.st", new String[] { getSecurityTicket() });
		}
	}

	private Set<String> getOverwriteSetFromSchema() {
		// LinkedHashSet keeps the schema's attribute order and drops duplicate names. With no
		// schema or no attributes, the set is empty.
		Set<String> result = new LinkedHashSet<String>();

		CustomAttributeSchema schema = getSchema();

		if ((schema != null) && ArrayUtils.isNotEmpty(schema.getAttributes())) {
			for (CustomAttribute att : schema.getAttributes()) {
				if (att.isOverwrite()) {
					result.add(att.getName());
				}
			}
		}

		return result;
	}

	private String processWorkgroup(String workgroup) {
		// An empty workgroup and "###" both map to null, so callers see a missing value either
		// way.
		if (StringUtils.isEmpty(workgroup) || workgroup.equals("###")) {
			return null;
		} else {
			return workgroup;
		}
	}

	protected String getCollection() {
		return _collection;
	}

	protected String getConnectionName() {
		return _connectionName;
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

	protected String getSessionUser() {
		return _sessionUser;
	}

	protected Locale getSourceLocale() {
		return _sourceLocale;
	}

	protected Locale getTargetLocale() {
		return _targetLocale;
	}

	protected String getVersion() {
		return _version;
	}

	protected boolean isCleanup() {
		return _cleanup;
	}

	protected boolean isContextMode() {
		return _contextMode;
	}

	protected boolean isReadOnly() {
		return _readOnly;
	}

	protected boolean isSecondary() {
		return _secondary;
	}

	/**
	 * The setters are protected, so the adapter is configured by subclasses or by classes in the
	 * same package.
	 */
	protected void setCleanup(boolean cleanup) {
		this._cleanup = cleanup;
	}

	protected void setCollection(String collection) {
		this._collection = collection;
	}

	protected void setConnectionName(String connectionName) {
		this._connectionName = connectionName;
	}

	protected void setContextMode(boolean contextMode) {
		this._contextMode = contextMode;
	}

	protected void setReadOnly(boolean readOnly) {
		this._readOnly = readOnly;
	}

	protected void setSchema(CustomAttributeSchema schema) {
		this._schema = schema;
	}

	protected void setSecondary(boolean secondary) {
		this._secondary = secondary;
	}

	protected void setSecurityTicket(String securityTicket) {
		this._securityTicket = securityTicket;
	}

	protected void setSessionDate(Date sessionDate) {
		this._sessionDate = sessionDate;
	}

	protected void setSessionUser(String sessionUser) {
		this._sessionUser = sessionUser;
	}

	protected void setSourceLocale(Locale sourceLocale) {
		this._sourceLocale = sourceLocale;
	}

	protected void setTargetLocale(Locale targetLocale) {
		this._targetLocale = targetLocale;
	}

	/**
	 * Read on each search query build, so changing it switches the builder for later queries.
	 */
	protected void setVersion(String version) {
		_version = version;
	}

}
