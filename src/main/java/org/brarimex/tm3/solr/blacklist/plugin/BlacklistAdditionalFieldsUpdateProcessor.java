/*
 * Fills derived and default fields on each blacklist document in the postProcess hook of
 * HistoryUpdateProcessor. When LANGUAGE_INTERNAL is present, the language-specific sort text is
 * copied into three language-specific index fields and a checksum field, and the suggestions are
 * copied into a language-specific ngram field. The modification and creation dates are then turned
 * into Long values, and a missing creation date or user is taken from the modification values,
 * which BlacklistPreDistributeUpdateProcessor can fill from request parameters. Both history hooks
 * return false, so no field is added to or reverted from history.
 */
package org.brarimex.tm3.solr.blacklist.plugin;

import java.util.List;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.brarimex.foundation3.solr.history.HistoryUpdateProcessor;
import org.brarimex.tm3.solr.util.ChecksumHelper;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;

public class BlacklistAdditionalFieldsUpdateProcessor
        extends HistoryUpdateProcessor {

    public BlacklistAdditionalFieldsUpdateProcessor(UpdateRequestProcessor next) {
        super(next);
    }

    /**
     * Helper method to process field as Long
     */
    private Long processLong(Object val) {
        // A null value stays null and a Long is returned unchanged; any other value is parsed from
        // its toString form, so the String "123" becomes 123L. A non-numeric value throws
        // NumberFormatException, which escapes postProcess.
        if (val != null && !(val instanceof Long)) {
            String valStr = val.toString();
            return Long.parseLong(valStr);
        }

        return (Long) val;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.foundation3.solr.history.HistoryUpdateProcessor#postProcess(org.apache.
     * solr.update.AddUpdateCommand)
     */
    @Override
    protected void postProcess(AddUpdateCommand cmd) {
        SolrInputDocument doc = cmd.getSolrInputDocument();

        // The cast fails if the value is not a String; without a language, none of the text or
        // suggestion fields are derived.
        String langInternal = (String) doc.getFieldValue("LANGUAGE_INTERNAL");
        if (langInternal != null) {
            String text = (String) doc.getFieldValue(
                    SolrFieldNameHelper.makeFullDynamicFieldName("TEXT",
                            "STRING_BASIC_SORT", langInternal));
            // setField replaces any values already in the three targets, so they always mirror the
            // current sort text.
            if (text != null) {
                doc.setField(
                        SolrFieldNameHelper.makeFullDynamicFieldName("TEXT",
                                "NGRAM_INDEX", langInternal),
                        text);
                doc.setField(
                        SolrFieldNameHelper.makeFullDynamicFieldName("TEXT",
                                "SUB_INDEX", langInternal),
                        text);
                doc.setField(
                        SolrFieldNameHelper.makeFullDynamicFieldName("TEXT",
                                "SUB-STEMMED_INDEX", langInternal),
                        text);

                // The checksum field name has no language part, so it is set the same way whatever
                // LANGUAGE_INTERNAL holds.
                doc.setField("TEXT_STRING_INDEX", ChecksumHelper.makeChecksum(
                        text));
            }

            @SuppressWarnings("unchecked")
            List<Object> suggestions = (List<Object>) doc.getFieldValues(
                    "SUGGESTION_STRING_STORE_MULTI");
            // The whole list is copied into the multi-valued field; an absent or empty list leaves
            // that field as it was.
            if (suggestions != null && !suggestions.isEmpty()) {
                String field = SolrFieldNameHelper.makeFullDynamicFieldName(
                        "SUGGESTION", "NGRAM_INDEX_MULTI", langInternal);
                doc.setField(field, suggestions);
            }
        }

        // Runs before the creation-date check so that a date sent as a String (for example from
        // bl.sd) is already a Long when it is copied.
        doc.setField("MODIFICATION_DATE_LONG", processLong(
                doc.getFieldValue("MODIFICATION_DATE_LONG")));
        // A missing creation date takes the modification date normalized just above.
        if (doc.getFieldValue("CREATION_DATE_LONG") == null) {
            doc.setField("CREATION_DATE_LONG", doc.getFieldValue(
                    "MODIFICATION_DATE_LONG"));
        } else {
            doc.setField("CREATION_DATE_LONG", processLong(
                    doc.getFieldValue("CREATION_DATE_LONG")));
        }
        // A missing creation user falls back to the modification user, which may itself be null.
        if (doc.getFieldValue("CREATION_USER_STRING") == null) {
            doc.setField("CREATION_USER_STRING", doc.getFieldValue(
                    "MODIFICATION_USER_STRING"));
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.brarimex.foundation3.solr.history.HistoryUpdateProcessor#shouldAddToHistoryField(java.
     * lang.String)
     */
    @Override
    protected boolean shouldAddToHistoryField(String field) {
        // Returning false for every field keeps all blacklist fields out of history.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.foundation3.solr.history.HistoryUpdateProcessor#shouldRevertFromHistoryField (java.lang.String)
     */
    @Override
    protected boolean shouldRevertFromHistoryField(String field) {
        return false;
    }

}
