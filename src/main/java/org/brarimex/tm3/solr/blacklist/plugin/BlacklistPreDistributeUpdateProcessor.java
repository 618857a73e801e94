/*
 * Prepares blacklist documents before distribution by filling the modification user and date from
 * the request parameters bl.su and bl.sd, using the timestamp ts when no date parameter is given.
 * It also sets LANGUAGE_INTERNAL from bl.lang. keepHistory returns false, so no history is kept
 * for these documents.
 */
package org.brarimex.tm3.solr.blacklist.plugin;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.brarimex.foundation3.solr.history.HistoryPredistributeUpdateProcessor;

public class BlacklistPreDistributeUpdateProcessor
        extends HistoryPredistributeUpdateProcessor {

    public static final String SESSION_USER_PARAM = "bl.su";

    public static final String SESSION_DATE_PARAM = "bl.sd";

    public static final String LANGUAGE_PARAM = "bl.lang";

    public BlacklistPreDistributeUpdateProcessor(SolrQueryRequest req,
            SolrQueryResponse rsp, UpdateRequestProcessor next) {
        super(req, rsp, next);
    }

    @Override
    protected boolean keepHistory(SolrParams params, SolrInputDocument doc,
            long ts) {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.foundation3.solr.history.
     * HistoryPredistributeUpdateProcessor#preprocessSolrInputDocument(org.apache.
     * solr.common.SolrInputDocument, org.apache.solr.common.params.SolrParams,
     * long)
     */
    @Override
    protected void preprocessSolrInputDocument(SolrInputDocument doc,
            SolrParams params, long ts) {
        String value = null;
        // The parameter is used only when the document has no user, so a value sent in the
        // document wins; an empty parameter leaves the field unset.
        if (doc.getFieldValue("MODIFICATION_USER_STRING") == null) {
            value = params.get(SESSION_USER_PARAM);
            if (StringUtils.isNotEmpty(value)) {
                doc.setField("MODIFICATION_USER_STRING", value);
            }
        }

        if (doc.getFieldValue("MODIFICATION_DATE_LONG") == null) {
            value = params.get(SESSION_DATE_PARAM);
            if (StringUtils.isNotEmpty(value)) {
                // The parameter is stored as a String; BlacklistAdditionalFieldsUpdateProcessor
                // later parses it to a Long through processLong.
                doc.setField("MODIFICATION_DATE_LONG", value);
            } else {
                // Without a date in the document or parameters, the ts argument is used, so this
                // field is always set after this step.
                doc.setField("MODIFICATION_DATE_LONG", ts);
            }
        }

        // Unlike user and date, a non-empty language parameter overwrites any LANGUAGE_INTERNAL
        // already in the document.
        value = params.get(LANGUAGE_PARAM);
        if (StringUtils.isNotEmpty(value)) {
            doc.setField("LANGUAGE_INTERNAL", value);
        }
    }
}
