/*
 * Fills in defaults from request parameters before the document moves on, and disables history by
 * returning false from `keepHistory`. The values it writes are read later by
 * `GlossaryAdditionalFieldsUpdateProcessor`. A missing modification user or date is taken from the
 * session parameters, and the date falls back to the update version. The source and target
 * language parameters are stored as `SOURCE_INTERNAL` and `TARGET_INTERNAL`.
 */
package org.brarimex.tm3.solr.glossary.bilingual.plugin;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.brarimex.foundation3.solr.history.HistoryPredistributeUpdateProcessor;

public class GlossaryPreDistributeUpdateProcessor extends HistoryPredistributeUpdateProcessor {

	/**
	 * Request parameter names for the session user, session date, source language and target
	 * language.
	 */
	public static final String SESSION_USER_PARAM = "gl.su";
	public static final String SESSION_DATE_PARAM = "gl.sd";
	public static final String SOURCE_PARAM = "gl.sl";
	public static final String TARGET_PARAM = "gl.tl";

	public GlossaryPreDistributeUpdateProcessor(final SolrQueryRequest params, final SolrQueryResponse rsp,
			final UpdateRequestProcessor next) {
		super(params, rsp, next);
	}

	@Override
	protected boolean keepHistory(SolrParams params, SolrInputDocument document, long version) {
		return false;
	}

	@Override
	protected void preprocessSolrInputDocument(SolrInputDocument document, SolrParams params,
 long version) {
		String value = null;

		// The user and date are set only when the document lacks them, and a null or empty
		// parameter is ignored.
		if (document.getFieldValue("MODIFICATION_USER_STRING") == null) {
			value = params.get(SESSION_USER_PARAM);

			if (StringUtils.isNotEmpty(value))
				document.setField("MODIFICATION_USER_STRING", value);
		}

		if (document.getFieldValue("MODIFICATION_DATE_LONG") == null) {
			value = params.get(SESSION_DATE_PARAM);

			// The date parameter is stored as a String; the later processor's `processLong` parses
			// it into a Long.
			if (StringUtils.isNotEmpty(value))
				document.setField("MODIFICATION_DATE_LONG", value);
			else
				document.setField("MODIFICATION_DATE_LONG", version);
		}

		// Unlike the user and date, the language parameters overwrite any value already in the
		// document whenever they are non-empty.
		value = params.get(SOURCE_PARAM);

		if (StringUtils.isNotEmpty(value))
			document.setField("SOURCE_INTERNAL", value);

		value = params.get(TARGET_PARAM);

		if (StringUtils.isNotEmpty(value))
			document.setField("TARGET_INTERNAL", value);
	}

}
