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

/**
 * Fills TM fields from request parameters, builds a content-based ID and scopes delete queries to
 * the request's subcollection and workgroup.
 */
public class TmPredistributeUpdateProcessor extends HistoryPredistributeUpdateProcessor {
    public TmPredistributeUpdateProcessor(SolrQueryRequest req, SolrQueryResponse rsp, UpdateRequestProcessor next) {
        super(req, rsp, next);
    }

    private void addIfNotEmpty(List<String> queries, String query) {
        if (StringUtils.isNotEmpty(query)) {
            queries.add(query);
        }
    }

    /**
     * Adds the given object to the builder if it is not null and adds a pipe.
     */
    private void appendToBuilder(StringBuilder builder, Object val) {
        if (val != null) {
            builder.append(val);
        }

        // The pipe is appended even for null, so each value keeps its position. Subcollection
        // "sc", workgroup "wg1" and source "Hello" give "sc|wg1|Hello|".
        builder.append("|");
    }

    /*
     * If the field value is a map, it will return the value inside its "set"
     * entry. Otherwise, returns the raw field value. For Solr indexing,
     * user may specify the value of a field to be null by providing a map such
     * as field:{"set":null}. This method handles that as well.
     */
    private Object getFieldValue(SolrInputDocument doc, String field) {
        Object fieldValue = doc.getFieldValue(field);

        // Atomic updates send {"set": value}. Other map operations, such as "add", yield null
        // here.
        if ((fieldValue != null) && (fieldValue instanceof Map)) {
            fieldValue = ((Map<?, ?>) fieldValue).get("set");
        }

        return fieldValue;
    }

    /**
     * Sets the given field to the value inside the given params under paramName
     * If it's empty, it sets the defaultValue.
     * If both are empty, then it removes the field from the doc.
     */
    private void setField(SolrInputDocument doc, SolrParams params, String fieldName, String paramName,
            String defaultValue) {
        String paramValue = params.get(paramName);

        // A request value overwrites whatever the document already held.
        if (StringUtils.isNotEmpty(paramValue)) {
            doc.setField(fieldName, paramValue);
        } else if (StringUtils.isEmpty(defaultValue)) {
            doc.removeField(fieldName);
        } else {
            doc.setField(fieldName, defaultValue);
        }
    }

    @Override
    protected String getSession(SolrInputDocument doc, SolrParams params, long timestamp) {
        // Null when the request has no session version.
        return params.get(SolrTmPluginConstants.SESSION_VERSION_KEY, null);
    }

    /**
     * Generates the deterministic ID using the translation-specific SolrParams
     * and translation fields in the SolrInputDocument.
     */
    @Override
    protected void handleId(SolrInputDocument doc, SolrParams params) {
        String[] idFields = getIdFields();

        // Without configured ID fields, the inherited ID handling applies.
        if (idFields == null) {
            super.handleId(doc, params);
        } else {
            StringBuilder builder = new StringBuilder();

            appendToBuilder(builder, params.get("SUBCOLLECTION_ID_STRING"));
            appendToBuilder(builder, params.get(SolrTmPluginConstants.WORKGROUP_KEY));

            Map<String, String> map = null;

            // The ID depends on the order of the ID fields. Reordering them changes every new ID,
            // so new IDs stop matching existing documents.
            for (String field : idFields) {
                if (field.equals("source")) {
                    String source = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "STRING_STORE_SORT",
                            params.get(SolrTmPluginConstants.SOURCE_LOCALE_KEY));
                    appendToBuilder(builder, getFieldValue(doc, source));
                } else if (field.equals("target")) {
                    String target = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "STRING_STORE_SORT",
                            params.get(SolrTmPluginConstants.TARGET_LOCALE_KEY));
                    appendToBuilder(builder, getFieldValue(doc, target));
                } else if (field.equals("context")) {
                    appendToBuilder(builder, getFieldValue(doc, "PREVIOUS_MD5_CHECKSUM_STRING"));
                    appendToBuilder(builder, getFieldValue(doc, "NEXT_MD5_CHECKSUM_STRING"));
                } else {
                    // The attribute string is parsed once, on the first field that is not source,
                    // target or context. A missing attribute leaves an empty slot.
                    if (map == null) {
                        Object obj = getFieldValue(doc, "ATTRIBUTE_STRING_STORE");

                        if (obj != null) {
                            map = SolrFieldNameHelper.explodeAttributes(obj.toString());
                        }

                        if (map == null) {
                            map = Collections.emptyMap();
                        }
                    }

                    appendToBuilder(builder, map.get(field));
                }
            }

            doc.setField("_id_", ChecksumHelper.makeChecksum(builder.toString()));
        }
    }

    @Override
    protected boolean keepHistory(SolrParams params, SolrInputDocument doc, long timestamp) {
        // History is kept unless the request explicitly sets this flag to false.
        return params.getBool(SolrTmPluginConstants.KEEP_HISTORY_KEY, true);
    }

    @Override
    protected void preprocessDeleteQueries(List<String> queries, SolrParams params, long timestamp) {
        // Blank filters are skipped, so a request without a subcollection or workgroup adds no
        // filter for it.
        addIfNotEmpty(queries, SolrQueryBuilderHelper.makeSubCollectionFilterQuery("SUBCOLLECTION_ID_STRING",
                params.get(SolrTmPluginConstants.SUBCOLLECTION_ID_KEY, null)));
        addIfNotEmpty(queries, SolrQueryBuilderHelper
                .makeWorkgroupFilterQuery(params.get(SolrTmPluginConstants.WORKGROUP_KEY, null)));
    }

    /**
     * Sets the workgroup string, subcollection string, source and target
     * locales, session user, session date, and default modification date.
     */
    @Override
    protected void preprocessSolrInputDocument(SolrInputDocument doc, SolrParams params, long timestamp) {
        setField(doc, params, "WORKGROUP_STRING", SolrTmPluginConstants.WORKGROUP_KEY,
                SolrTmPluginConstants.PUBLIC_WORKGROUP);
        setField(doc, params, "SUBCOLLECTION_ID_STRING", SolrTmPluginConstants.SUBCOLLECTION_ID_KEY, null);
        setField(doc, params, "SL_INTERNAL", SolrTmPluginConstants.SOURCE_LOCALE_KEY, null);
        setField(doc, params, "TL_INTERNAL", SolrTmPluginConstants.TARGET_LOCALE_KEY, null);

        // Values already in the document take precedence over the session parameters.
        if (doc.getFieldValue("MODIFICATION_USER_STRING") == null) {
            setField(doc, params, "MODIFICATION_USER_STRING", SolrTmPluginConstants.SESSION_USER_KEY, null);
        }

        if (doc.getFieldValue("MODIFICATION_DATE_LONG") == null) {
            setField(doc, params, "MODIFICATION_DATE_LONG", SolrTmPluginConstants.SESSION_DATE_KEY, null);
        }

        // Checked again because the session date may also be absent. The processing timestamp is
        // the last fallback.
        if (doc.getFieldValue("MODIFICATION_DATE_LONG") == null) {
            doc.setField("MODIFICATION_DATE_LONG", Long.valueOf(timestamp));
        }
    }
}
