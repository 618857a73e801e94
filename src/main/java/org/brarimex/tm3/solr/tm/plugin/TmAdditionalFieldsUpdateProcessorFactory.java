/*
 * Rewrites each added translation unit before indexing. The raw source and target texts sit under
 * locale-specific STRING_STORE_SORT fields named by SL_INTERNAL and TL_INTERNAL; they are removed,
 * run through the shared text formatter, and written back as formatted stored text plus cleaned
 * text in several index fields. processSource runs before processTarget, and both append to one
 * builder per document, so GROUP_UUID_FIELD holds the tag-stripped source followed by the raw
 * target. The document then continues down the chain.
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

public class TmAdditionalFieldsUpdateProcessorFactory extends UpdateRequestProcessorFactory {

    /**
     * Always sets GROUP_UUID_FIELD; when neither source nor target was appended, the value is an
     * empty string.
     */
    private static void fillGroupField(SolrInputDocument doc, StringBuilder builder) {
        String valueGroup = builder.toString();
        BytesRef ref = new BytesRef(valueGroup);
        // values too long to be indexed as a single term are replaced by a random UUID
        if (ref.length > 32764) {
            valueGroup = UUID.randomUUID().toString();
        }

        doc.setField("GROUP_UUID_FIELD", valueGroup);
    }

    private static void fillSourceFields(SolrInputDocument doc, String xliffLocale, String source, String sourceWithStop,
            String attributeString, StringBuilder builder) {
        // formatString stores its result in the helper, so the getters below read the text
        // formatted just before; the target pass reformats it afterwards.
        TextFormatterHelper textFormatterHelper = TextFormatterHelper.get();

        textFormatterHelper.formatString(source);
        // Puts the formatted text back under the same field processSource removed, so that stored
        // field survives only when both source and locale are present.
        doc.setField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "STRING_STORE_SORT", xliffLocale),
                textFormatterHelper.getFormattedText());
        doc.setField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "SUB_INDEX", xliffLocale),
                textFormatterHelper.getCleanText());
        doc.setField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "TU_SINGLE_INDEX", xliffLocale),
                textFormatterHelper.getCleanText());
        doc.setField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "TU_FULL_INDEX", xliffLocale),
                textFormatterHelper.getCleanText());
        doc.setField("SOURCE_TU_LENGTH", textFormatterHelper.getCleanText().length());
        doc.setField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "NGRAM_INDEX", xliffLocale),
                textFormatterHelper.getCleanText());

        doc.setField("ATTRIBUTE_STRING_INDEX_MULTI", SolrFieldNameHelper.tokenizeAttributes(attributeString));

        // The tag-stripped source is removed from the document in every case and is used only to
        // derive the checksum and the group value.
        SolrInputField sif = doc.removeField("SOURCE_WITHOUT_TAG_ID_RID_STRING");

        if ((sif != null) && (sif.getValue() != null)) {
            String cleanedSource = String.valueOf(sif.getValue());
            String checksum = ChecksumHelper.makeChecksum(cleanedSource);
            doc.setField("SOURCE_STRING_INDEX", checksum);
            builder.append(cleanedSource);
        }
    }

    private static void fillTargetFields(SolrInputDocument doc, String xliffLocale, String target) {
        TextFormatterHelper textFormatterHelper = TextFormatterHelper.get();
        textFormatterHelper.formatString(target);
        doc.setField(SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "STRING_STORE_SORT", xliffLocale),
                textFormatterHelper.getFormattedText());
        doc.setField(SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "NGRAM_INDEX", xliffLocale),
                textFormatterHelper.getCleanText());
    }

    private static void processSource(SolrInputDocument doc, StringBuilder builder) {
        String normalizedXliffLocale = (String) doc.getFieldValue("SL_INTERNAL");
        String source = (String) doc.getFieldValue(
                SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "STRING_STORE_SORT", normalizedXliffLocale));
        // The raw field is removed before the emptiness check, so if either the source or the
        // locale is empty, the field is dropped without being written back.
        doc.removeField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "STRING_STORE_SORT", normalizedXliffLocale));

        if ((StringUtils.isNotEmpty(source)) && (StringUtils.isNotEmpty(normalizedXliffLocale))) {
            fillSourceFields(doc, normalizedXliffLocale, source, source,
                    (String) doc.getFieldValue("ATTRIBUTE_STRING_STORE"), builder);
        }
    }

    private static void processTarget(SolrInputDocument doc, StringBuilder builder) {
        String normalizedXliffLocale = (String) doc.getFieldValue("TL_INTERNAL");
        String target = (String) doc.getFieldValue(
                SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "STRING_STORE_SORT", normalizedXliffLocale));
        doc.removeField(SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "STRING_STORE_SORT", normalizedXliffLocale));

        if (StringUtils.isNotEmpty(target) && StringUtils.isNotEmpty(normalizedXliffLocale)) {
            // Unlike the source part, which appends the tag-stripped field, the target is appended
            // as received.
            builder.append(target);
            fillTargetFields(doc, normalizedXliffLocale, target);
        }
    }

    @Override
    public UpdateRequestProcessor getInstance(SolrQueryRequest req, SolrQueryResponse rsp,
            UpdateRequestProcessor next) {
        return new UpdateRequestProcessor(next) {
            @Override
            public void processAdd(AddUpdateCommand cmd) throws IOException {
                // A new builder for each document keeps group values from leaking between adds.
                StringBuilder builder = new StringBuilder();
                SolrInputDocument doc = cmd.getSolrInputDocument();

                processSource(doc, builder);
                processTarget(doc, builder);

                fillGroupField(doc, builder);
                // Passes the command on only after all derived fields are set.
                super.processAdd(cmd);
            }
        };
    }
}
