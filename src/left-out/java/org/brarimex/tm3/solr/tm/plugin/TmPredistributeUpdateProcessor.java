/*
 * Customizes the history-aware pre-distribution step for translation-memory updates by overriding
 * the base class hooks. The session comes from tm.sv and history keeping from tm.kh, which
 * defaults to true. Delete queries gain subcollection and workgroup filters, and each document
 * gets workgroup, subcollection, locale, user and date fields from request parameters. When the
 * base class supplies id fields, the document id becomes a checksum of pipe-separated values, so
 * equal inputs give equal ids. The private helpers deal with null and empty values and unwrap
 * atomic-update maps.
 */
package org.brarimex.tm3.solr.tm.plugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.brarimex.foundation3.solr.history.HistoryPredistributeUpdateProcessor;
import org.brarimex.tm3.solr.util.ChecksumHelper;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;
import org.brarimex.tm3.solr.util.SolrQueryBuilderHelper;

public class TmPredistributeUpdateProcessor extends
                                           HistoryPredistributeUpdateProcessor {

    public TmPredistributeUpdateProcessor(SolrQueryRequest req,
            SolrQueryResponse rsp, UpdateRequestProcessor next) {
        super(req, rsp, next);
    }

    private void addIfNotEmpty(List<String> queries, String query) {
        if (StringUtils.isNotEmpty(query)) {
            queries.add(query);
        }
    }

    /**
     * The separator is added even for null so each slot keeps its position; null and empty both
     * leave an empty slot, so "a", null, "b" give "a||b|".
     */
    private void appendToBuilder(StringBuilder builder, Object val) {
        if (val != null) {
            builder.append(val);
        }
        builder.append("|");
    }

    private Object getFieldValue(SolrInputDocument doc, String field) {
        Object fieldValue = doc.getFieldValue(field);
        // Solr atomic updates send a map such as {set=value}; only the "set" entry is read, so a
        // map holding only another operation, such as inc, yields null.
        if (fieldValue != null && (fieldValue instanceof Map)) {
            fieldValue = ((Map<?, ?>) fieldValue).get("set");
        }
        return fieldValue;
    }

    private void setField(SolrInputDocument doc, SolrParams params,
            String fieldName, String paramName, String defaultValue) {
        // The request parameter wins; otherwise a non-empty default is written, and with no
        // default any existing value is removed. With no tm.wg, WORKGROUP_STRING becomes "###",
        // while with no tm.scid, SUBCOLLECTION_ID_STRING is dropped.
        String paramValue = params.get(paramName);
        if (StringUtils.isNotEmpty(paramValue)) {
            doc.setField(fieldName, paramValue);
        } else if (StringUtils.isEmpty(defaultValue)) {
            doc.removeField(fieldName);
        } else {
            doc.setField(fieldName, defaultValue);
        }
    }

    @Override
    protected String getSession(SolrInputDocument doc, SolrParams params,
            long timestamp) {
        return params.get("tm.sv", null);
    }

    @Override
    protected void handleId(SolrInputDocument doc, SolrParams params) {
        // With no id fields configured, the base class decides the id.
        String[] idFields = getIdFields();
        if (idFields == null) {
            super.handleId(doc, params);
        } else {
            StringBuilder builder = new StringBuilder();

            // Subcollection and workgroup come first, then one slot per id field in the configured
            // order, so reordering the id fields changes every generated id.
            appendToBuilder(builder, params.get("SUBCOLLECTION_ID_STRING"));
            appendToBuilder(builder, params.get("tm.wg"));

            Map<String, String> map = null;

            for (String field : idFields) {
                if (field.equals("source")) {
                    String source = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE",
                            "STRING_STORE_SORT", params.get("tm.sloc"));
                    // The locale part of the field name comes from tm.sloc, so the value is taken
                    // from the source field of that locale only.
                    appendToBuilder(builder, getFieldValue(doc, source));
                } else if (field.equals("target")) {
                    String target = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET",
                            "STRING_STORE_SORT", params.get("tm.tloc"));
                    appendToBuilder(builder, getFieldValue(doc, target));
                } else if (field.equals("context")) {
                    // context fills two slots, the previous checksum and then the next one.
                    appendToBuilder(builder, getFieldValue(doc,
                            "PREVIOUS_MD5_CHECKSUM_STRING"));
                    appendToBuilder(builder, getFieldValue(doc,
                            "NEXT_MD5_CHECKSUM_STRING"));
                } else {
                    // Any other name is looked up as an attribute. The attribute string is
                    // exploded at most once per document, and an empty map is used when it is
                    // missing, so unknown names just give an empty slot.
                    if (map == null) {
                        Object obj = getFieldValue(doc,
                                "ATTRIBUTE_STRING_STORE");
                        if (obj != null) {
                            map = SolrFieldNameHelper.explodeAttributes(obj
                                    .toString());
                        }
                        if (map == null) {
                            map = Collections.emptyMap();
                        }
                    }
                    appendToBuilder(builder, map.get(field));
                }
            }

            // For example, tm.wg "w", no SUBCOLLECTION_ID_STRING parameter, id fields source then
            // context, source "Hi", previous "p" and no next give "|w|Hi|p||", whose checksum
            // becomes _id_.
            doc.setField("_id_", ChecksumHelper.makeChecksum(builder
                    .toString()));
        }
    }

    @Override
    protected boolean keepHistory(SolrParams params, SolrInputDocument doc,
            long timestamp) {
        return params.getBool("tm.kh", true);
    }

    /**
     * Each filter is added only when the helper returns a non-empty query, so an absent parameter
     * can leave the list unchanged.
     */
    @Override
    protected void preprocessDeleteQueries(List<String> queries,
            SolrParams params, long timestamp) {

        // SUBCOLLECTION_ID_STRING
        addIfNotEmpty(queries, SolrQueryBuilderHelper
                .makeSubCollectionFilterQuery("SUBCOLLECTION_ID_STRING",
                        params.get("tm.scid", null)));

        // WORKGROUP_STRING
        addIfNotEmpty(queries, SolrQueryBuilderHelper
                .makeWorkgroupFilterQuery(params.get("tm.wg", null)));
    }

    @Override
    protected void preprocessSolrInputDocument(SolrInputDocument doc,
            SolrParams params, long timestamp) {
        setField(doc, params, "WORKGROUP_STRING", "tm.wg",
                "###");
        setField(doc, params, "SUBCOLLECTION_ID_STRING", "tm.scid", null);
        setField(doc, params, "SL_INTERNAL", "tm.sloc", null);
        setField(doc, params, "TL_INTERNAL", "tm.tloc", null);

        // A value already on the document takes precedence over tm.su and tm.sd; since setField
        // with no default removes the field, a missing parameter leaves the field absent.
        if (doc.getFieldValue("MODIFICATION_USER_STRING") == null) {
            setField(doc, params, "MODIFICATION_USER_STRING", "tm.su", null);
        }

        if (doc.getFieldValue("MODIFICATION_DATE_LONG") == null) {
            setField(doc, params, "MODIFICATION_DATE_LONG", "tm.sd", null);
        }

        // Dates fall back from the document value to tm.sd and then to the processing timestamp,
        // so MODIFICATION_DATE_LONG is always set afterwards; a tm.sd value is stored as the
        // parameter's string, not as a number.
        if (doc.getFieldValue("MODIFICATION_DATE_LONG") == null) {
            doc.setField("MODIFICATION_DATE_LONG", timestamp);
        }

    }
}
