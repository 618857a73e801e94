/*
 * Derives indexing fields for a translation-memory document during an add. The source and target
 * store fields for each locale are read, removed and rewritten with formatted text. Clean text
 * fills the index, n-gram, length and attribute fields. processAdd runs processSource, then
 * processTarget, then fillGroupField, and all three share one StringBuilder: the first two fill it
 * and the last reads it, so that order must hold. The group field ends up holding the tag-stripped
 * source text followed directly by the target text, or a random UUID when that text is too long.
 */
package org.brarimex.tm3.solr.tm.plugin;

import java.io.IOException;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;
import org.brarimex.tm3.solr.tm.util.TextFormatterHelper;
import org.brarimex.tm3.solr.util.ChecksumHelper;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;

public class TmAdditionalFieldsUpdateProcessorFactory extends
                                                     UpdateRequestProcessorFactory {

    @Override
    public UpdateRequestProcessor getInstance(SolrQueryRequest req,
                                              SolrQueryResponse rsp,
                                              UpdateRequestProcessor next) {
        return new UpdateRequestProcessor(next) {

            @Override
            public void processAdd(AddUpdateCommand cmd) throws IOException {
                // One builder is used per added document; equal collected text gives an equal
                // group value unless the UUID branch applies.
                StringBuilder builder = new StringBuilder();
                SolrInputDocument doc = cmd.getSolrInputDocument();
                processSource(doc, builder);
                processTarget(doc, builder);
                fillGroupField(doc, builder);
                // Forwarding only after the rewrite means later processors see the derived fields
                // rather than the raw store values.
                super.processAdd(cmd);
            }
        };
    }

    /**
     * Sets the group field to the collected text, or to a random UUID when
     * the text is too long to be indexed as a single term.
     */
    private static void fillGroupField(SolrInputDocument doc,
                                       StringBuilder builder) {
        String val = builder.toString();
        // BytesRef encodes the string as UTF-8, so the limit is on bytes, not characters: 20,000
        // two-byte characters give 40,000 bytes and take the UUID branch, although the string has
        // fewer than 32,764 characters.
        BytesRef bref = new BytesRef(val);
        if (bref.length > 32764) {
            // A fresh random UUID makes an over-long document almost surely share its group with
            // no other document.
            doc.setField("GROUP_UUID_FIELD", UUID.randomUUID()
                                                 .toString());
        } else {
            // When neither source nor target added text, this stores an empty string rather than
            // removing the field.
            doc.setField("GROUP_UUID_FIELD", val);
        }
    }

    private static void fillSourceFields(SolrInputDocument doc,
                                         String localeCode,
                                         String xliffSource,
                                         String rawSource, String attributes,
                                         StringBuilder builder) {
        final TextFormatterHelper formatterHelper = TextFormatterHelper.get();

        // The getters below take no argument, so they report on the string passed in this call;
        // this call must come before them.
        formatterHelper.formatString(xliffSource);
        // The formatted text replaces the raw store field that processSource removed, so the
        // stored, sortable field keeps formatted text while the index fields below get the clean
        // text.
        doc.setField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE",
                                                                  "STRING_STORE_SORT",
                                                                  localeCode),
                     formatterHelper.getFormattedText());
        doc.setField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE",
                                                                  "SUB_INDEX",
                                                                  localeCode),
                     formatterHelper.getCleanText());
        doc.setField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE",
                                                                  "TU_SINGLE_INDEX",
                                                                  localeCode),
                     formatterHelper.getCleanText());
        doc.setField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE",
                                                                  "TU_FULL_INDEX",
                                                                  localeCode),
                     formatterHelper.getCleanText());

        // The length is counted in chars of the clean text; for example, clean text "Hello" gives
        // 5.
        doc.setField("SOURCE_TU_LENGTH",
                     formatterHelper.getCleanText().length());

        doc.setField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE",
                                                                  "NGRAM_INDEX",
                                                                  localeCode),
                     formatterHelper.getCleanText());

        doc.setField("ATTRIBUTE_STRING_INDEX_MULTI",
                     SolrFieldNameHelper.tokenizeAttributes(attributes));

        // The tag-stripped source is used up here: the field is removed so it does not travel on,
        // its checksum goes to SOURCE_STRING_INDEX, and its text starts the group builder. This is
        // reached only for a non-empty source, so otherwise the field stays on the document.
        SolrInputField sif = doc.removeField("SOURCE_WITHOUT_TAG_ID_RID_STRING");
        if (sif != null) {
            Object object = sif.getValue();
            if (object != null) {
                String withoutTagIdRid = String.valueOf(object);
                doc.setField("SOURCE_STRING_INDEX",
                             ChecksumHelper.makeChecksum(withoutTagIdRid));
                builder.append(withoutTagIdRid);
            }
        }
    }

    /**
     * The target side sets only the sortable store field and the n-gram field, with no length or
     * attribute fields; processTarget adds the target's text to the builder itself.
     */
    private static void fillTargetFields(SolrInputDocument doc,
                                         String localeCode, String xliffTarget) {
        final TextFormatterHelper formatterHelper = TextFormatterHelper.get();

        formatterHelper.formatString(xliffTarget);
        doc.setField(SolrFieldNameHelper.makeFullDynamicFieldName("TARGET",
                                                                  "STRING_STORE_SORT",
                                                                  localeCode),
                     formatterHelper.getFormattedText());
        doc.setField(SolrFieldNameHelper.makeFullDynamicFieldName("TARGET",
                                                                  "NGRAM_INDEX",
                                                                  localeCode),
                     formatterHelper.getCleanText());
    }

    /**
     * Populates doc with the fields derived from the source string field, if
     * the source string and the source locale are not empty.
     */
    private static void processSource(SolrInputDocument doc,
                                      StringBuilder builder) {
        String sourceLocaleCode = (String) doc.getFieldValue("SL_INTERNAL");
        String f = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE",
                                                                "STRING_STORE_SORT",
                                                                sourceLocaleCode);
        String source = (String) doc.getFieldValue(f);
        // The raw field is removed whether or not it is used, so with an empty source or a missing
        // locale the document leaves with no source store field at all.
        doc.removeField(f);

        if (StringUtils.isNotEmpty(source) &&
            StringUtils.isNotEmpty(sourceLocaleCode)) {
            String attributes = (String) doc.getFieldValue("ATTRIBUTE_STRING_STORE");

            fillSourceFields(doc, sourceLocaleCode, source, source, attributes,
                             builder);
        }

    }

    /**
     * Populates doc with the fields derived from the target string field, if
     * the target string and the target locale are not empty.
     */
    private static void processTarget(SolrInputDocument doc,
                                      StringBuilder builder) {
        String targetLocaleCode = (String) doc.getFieldValue("TL_INTERNAL");
        String f = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET",
                                                                "STRING_STORE_SORT",
                                                                targetLocaleCode);
        String target = (String) doc.getFieldValue(f);
        doc.removeField(f);

        if (StringUtils.isNotEmpty(target) &&
            StringUtils.isNotEmpty(targetLocaleCode)) {
            // Unlike the source side, the raw target text, before formatting, goes into the
            // builder, appended after any source text with no separator: source "ab" and target
            // "cd" give "abcd".
            builder.append(target);
            fillTargetFields(doc, targetLocaleCode, target);
        }
    }
}
