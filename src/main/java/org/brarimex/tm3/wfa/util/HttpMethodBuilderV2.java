/*
 * Builds the JSON HTTP requests sent to the remote TM and glossary server. Each public method
 * starts a request through initRequestBuilder with its own numeric command code, adds that
 * command's named parameters from the given query, segment or term, and returns the built request.
 * The date format, session user, session date and glossary flag that several methods read are
 * inherited from the base component. Segment text is converted with WordFastCodec before sending,
 * and the system attributes custom, filename, project and status map in that order to the numbered
 * attribute parameters.
 */
package org.brarimex.tm3.wfa.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.DateFilter;
import org.brarimex.tm3.api.SystemAttributeEnum;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;
import org.brarimex.tm3.util.wordfast.WordFastCodec;
import org.brarimex.tm3.wfa.IWfaConnectionInfo;

public class HttpMethodBuilderV2 extends BaseComponent implements IHttpMethodBuilder {

	/**
	 * Parameter names for the four system-attribute filters of a concordance search; the segment
	 * update request sends the same attributes as attribute1 to attribute4 instead.
	 */
	private static final String ATTR1 = "attr1";

	private static final String ATTR2 = "attr2";

	private static final String ATTR3 = "attr3";

	private static final String ATTR4 = "attr4";

	private static final String QUERY = "query";

	private static final String SEGMENT = "segment";

	/**
	 * Sent as false on both update requests built below.
	 */
	private static final String DO_NOT_ADD_DUPLICATE_KEY = "doNotAddDuplicate";

	private static final String FORCE_ATTRIBUTES_KEY = "forceAttributes";

	private static final String JOIN_TM_GLO_IN_ONE_CONNECTION = "joinTmGloInOneConnection";

	/**
	 * Brackets around the creation-date range in the dateFilter parameter: square for an inclusive
	 * bound, curly for an exclusive one, with the colon between start and end.
	 */
	private static final char START_INCLUDE = '[';

	private static final char START_EXCLUDE = '{';

	private static final char END_INCLUDE = ']';

	private static final char END_EXCLUDE = '}';

	private static final char DATE_FILTER_SEPARATOR = ':';

	public HttpMethodBuilderV2(IWfaConnectionInfo connectionInfo) {
		super(connectionInfo);
	}

	@Override
	public BaseHttpRequest buildConcordanceSearchHttpMethod(String query) throws TmParseException {
		// Sends the raw query string unchanged, while the overload below first prepares it with
		// SolrAnalyzerHelper for the given locale.
		JSONRequestBuilder builder = initRequestBuilder(15);
		builder.addParam(QUERY, query);
		return builder.build();
	}

	@Override
	public BaseHttpRequest buildConcordanceSearchHttpMethod(TmConcordanceQuery query, Locale locale)
			throws TmParseException {
		JSONRequestBuilder builder = initRequestBuilder(66);

		builder.addParam(QUERY, SolrAnalyzerHelper.prepareTmConcordanceQuery(query, locale));

		// Paging and matching flags are sent whether or not the query has a filter.
		builder.addParam("pageOffset", query.getOffset());
		builder.addParam("pageLength", query.getMaxResults());
		builder.addParam("caseSensitive", query.isCaseSensitive());
		builder.addParam("matchWholeWords", query.isMatchWholeWords());

		if (query.getFilter() != null) {
			builder.addParam("creationUser", query.getFilter().getCreationUser());
			builder.addParam("onlyPublicTus", query.getFilter().isOnlyPublicTus());

			Map<String, String> attrs = query.getFilter().getAttributes();

			// Each attribute is looked up separately, so a map holding only some of the four keys
			// passes null to addParam for the others.
			if (MapUtils.isNotEmpty(attrs)) {
				builder.addParam(ATTR1, attrs.get(SystemAttributeEnum.CUSTOM.attribute()));
				builder.addParam(ATTR2, attrs.get(SystemAttributeEnum.FILENAME.attribute()));
				builder.addParam(ATTR3, attrs.get(SystemAttributeEnum.PROJECT.attribute()));
				builder.addParam(ATTR4, attrs.get(SystemAttributeEnum.STATUS.attribute()));
			}

			DateFilter dateFilter = query.getFilter().getCreationDate();

			// Only a range with both ends is sent; a filter with just a start or just an end date
			// adds no dateFilter. Example: inclusive start S and exclusive end E give "[S:E}",
			// each date written with DATE_FORMAT.
			if (dateFilter != null && dateFilter.getStartDate() != null && dateFilter.getEndDate() != null) {
				StringBuilder sb = new StringBuilder();

				sb.append(dateFilter.isStartDateInclusive() ? START_INCLUDE : START_EXCLUDE);
				sb.append(DATE_FORMAT.format(dateFilter.getStartDate()));
				sb.append(DATE_FILTER_SEPARATOR);
				sb.append(DATE_FORMAT.format(dateFilter.getEndDate()));
				sb.append(dateFilter.isEndDateInclusive() ? END_INCLUDE : END_EXCLUDE);

				builder.addParam("dateFilter", sb.toString());
			}
		}

		return builder.build();
	}

	@Override
	public BaseHttpRequest buildConnectHttpMethod() {
		JSONRequestBuilder builder = initRequestBuilder(22);

		// Tells the server whether to join TM and glossary in one connection, taken from the
		// inherited isGlossary flag.
		builder.addParam(JOIN_TM_GLO_IN_ONE_CONNECTION, isGlossary());

		return builder.build();
	}

	@Override
	public BaseHttpRequest buildDisconnectHttpMethod() {
		JSONRequestBuilder builder = initRequestBuilder(25);

		return builder.build();
	}

	@Override
	public BaseHttpRequest buildRemoveSegmentHttpMethod(XliffSegment segment) throws TmParseException {
		JSONRequestBuilder builder = initRequestBuilder(9);
		// The TM id must split into exactly two parts, sent as tmId and tuId; an empty id or any
		// other part count raises TmParseException before anything is added to the request.
		String id = segment.getTmId();

		if (StringUtils.isEmpty(id)) {
			throw new TmParseException("Missing segment id."); //$NON-NLS-1$
		}

		String[] ids = WfaIdHelper.explode(id);

		if (ids == null || ids.length != 2) {
			throw new TmParseException("Invalid segment id `" + id + "'."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		builder.addParam("tmId", ids[0]);
		builder.addParam("tuId", ids[1]);

		return builder.build();
	}

	@Override
	public BaseHttpRequest buildRemoveTermHttpMethod(Term term) throws TmParseException {
		JSONRequestBuilder builder = initRequestBuilder(53);
		// The term id follows the same rule as segment ids: it must split into exactly two parts,
		// sent here as gloId and termId.
		String id = term.getId();

		if (StringUtils.isEmpty(id)) {
			throw new TmParseException("Missing segment id."); //$NON-NLS-1$
		}

		String[] ids = WfaIdHelper.explode(id);

		if (ids == null || ids.length != 2) {
			throw new TmParseException("Invalid segment id `" + id + "'."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		builder.addParam("gloId", ids[0]);
		builder.addParam("termId", ids[1]);

		return builder.build();
	}

	@Override
	public BaseHttpRequest buildSearchHttpMethod(TmSearchQuery tmSearchQuery) {
		JSONRequestBuilder builder = initRequestBuilder(5);
		// Uses the query's cleaned source text as is; the segment overload below, with the same
		// command code, encodes the XLIFF source with WordFastCodec instead.
		String text = tmSearchQuery.getCleanSource();

		builder.addParam(SEGMENT, text);

		return builder.build();

	}

	@Override
	public BaseHttpRequest buildSearchHttpMethod(XliffSegment segment) throws TmParseException {
		JSONRequestBuilder builder = initRequestBuilder(5);
		String text = WordFastCodec.encodeXliff(segment.getSource());

		builder.addParam(SEGMENT, text);

		return builder.build();
	}

	@Override
	public BaseHttpRequest buildSearchTermOnlyHttpMethod(String query) throws TmParseException {
		JSONRequestBuilder builder = initRequestBuilder(51);
		builder.addParam(QUERY, query);
		return builder.build();
	}

	@Override
	public BaseHttpRequest buildUpdateHttpMethod(Term term) throws TmParseException {
		JSONRequestBuilder builder = initRequestBuilder(52);

		// Source and target both pass through the inherited normalizeTermWhitespace before
		// sending.
		builder.addParam("source", normalizeTermWhitespace(term.getSource()));
		builder.addParam("target", normalizeTermWhitespace(term.getTarget()));

		Map<GlossaryField, String> metadata = term.getMetadata();

		// comment and F2 are added only when the metadata has entries; if the map lacks the
		// description or ID key, that parameter still gets a null value.
		if (!metadata.isEmpty()) {
			builder.addParam("comment", metadata.get(GlossaryField.DESCRIPTION));
			builder.addParam("F2", metadata.get(GlossaryField.ID));
		}

		builder.addParam(DO_NOT_ADD_DUPLICATE_KEY, false);

		return builder.build();
	}

	@Override
	public BaseHttpRequest buildUpdateHttpMethod(XliffSegment segment) throws TmParseException {
		JSONRequestBuilder builder = initRequestBuilder(10);
		// Shared by both encode calls, which run source first; swapping the two calls changes the
		// map the target encoding receives.
		HashMap<String, Character> tags = new HashMap<>();
		String wfSource = WordFastCodec.encodeXliffSource(segment.getSource().getXliffContent(), tags);
		String wfTarget = WordFastCodec.encodeXliffTarget(segment.getTarget().getXliffContent(), tags);

		builder.addParam("source", wfSource);
		builder.addParam("target", wfTarget);

		Date date = null;
		String user = null;
		Map<String, String> map = null;

		// Only TM segments supply a date, a user and attributes; for any other XliffSegment all
		// three stay null and fall back below.
		if (segment instanceof XliffTmSegment) {
			XliffTmSegment tmSegment = (XliffTmSegment) segment;

			date = tmSegment.getModificationDate();

			if (date == null) {
				date = tmSegment.getCreationDate();
			}

			user = tmSegment.getModificationUser();

			if (user == null) {
				user = tmSegment.getCreationUser();
			}

			map = tmSegment.getAttributeMap();
		}

		// After the segment's modification and creation dates, the session date is used when
		// isUseSessionDate is set, otherwise the current time.
		if (date == null) {
			if (isUseSessionDate()) {
				date = getSessionDate();
			} else {
				date = new Date();
			}
		}

		// User falls back from modification user to creation user to the inherited session user.
		if (user == null) {
			user = getSessionUser();
		}

		builder.addParam(FORCE_ATTRIBUTES_KEY, true);
		builder.addParam("tuDate", DATE_FORMAT.format(date));
		builder.addParam("userId", user);

		// The response parser reads these four values back, in the same order, from the last four
		// fields of each TM line.
		if (map != null) {
			builder.addParam("attribute1", map.get(SystemAttributeEnum.CUSTOM.attribute()));
			builder.addParam("attribute2", map.get(SystemAttributeEnum.FILENAME.attribute()));
			builder.addParam("attribute3", map.get(SystemAttributeEnum.PROJECT.attribute()));
			builder.addParam("attribute4", map.get(SystemAttributeEnum.STATUS.attribute()));
		}

		builder.addParam(DO_NOT_ADD_DUPLICATE_KEY, false);

		return builder.build();
	}

	protected Date getCurrentDate() {
		return new Date();
	}

	/**
	 * Every request is started here from the inherited key and URL plus the command code; being
	 * protected, subclasses can change how requests are created.
	 */
	protected JSONRequestBuilder initRequestBuilder(int cmd) {
		return JSONRequestBuilder.getInstance(getKey(), getUrl(), cmd);
	}

}
