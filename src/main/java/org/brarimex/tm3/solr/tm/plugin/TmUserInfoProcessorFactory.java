package org.brarimex.tm3.solr.tm.plugin;

import java.io.IOException;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

public class TmUserInfoProcessorFactory extends UpdateRequestProcessorFactory {
    /**
     * Passes Long and null through unchanged. Any other value is parsed from its string form; a
     * non-numeric value throws NumberFormatException out of processAdd.
     */
    private static Long processLong(Object obj) {
        if ((obj != null) && (!(obj instanceof Long))) {
            String str = obj.toString();

            return Long.parseLong(str);
        }

        return (Long) obj;
    }

    /*
     * - Copies the modification user info to the creation user info if it is
     * not set. - Converts the modification date to a Long. - Sets the creation
     * date to the modification date if it is not set, otherwise converts it to
     * a Long.
     */
    @Override
    public UpdateRequestProcessor getInstance(SolrQueryRequest req, SolrQueryResponse rsp,
            UpdateRequestProcessor next) {
        return new UpdateRequestProcessor(next) {
            @Override
            public void processAdd(AddUpdateCommand cmd) throws IOException {
                SolrInputDocument doc = cmd.getSolrInputDocument();

                if (doc.getFieldValue("CREATION_USER_STRING") == null) {
                    // Stays null when the modification user is also missing.
                    doc.setField("CREATION_USER_STRING", doc.getFieldValue("MODIFICATION_USER_STRING"));
                }

                doc.setField("MODIFICATION_DATE_LONG", processLong(doc.getFieldValue("MODIFICATION_DATE_LONG")));

                if (doc.getFieldValue("CREATION_DATE_LONG") == null) {
                    // Copied after the conversion above, so the creation date is already a Long.
                    doc.setField("CREATION_DATE_LONG", doc.getFieldValue("MODIFICATION_DATE_LONG"));
                } else {
                    doc.setField("CREATION_DATE_LONG", processLong(doc.getFieldValue("CREATION_DATE_LONG")));
                }

                super.processAdd(cmd);
            }
        };
    }
}
