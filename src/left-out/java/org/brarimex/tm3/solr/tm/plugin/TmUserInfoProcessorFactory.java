/*
 * Fills the creation user and date from the modification values when a document lacks them, and
 * turns the date fields into Long values before passing the add on. The modification date is
 * normalized before it is copied, so a copied creation date is a Long too.
 */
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
     * Converts a non-Long value to Long by parsing its string form.
     */
    private static Long processLong(Object obj) {
        // null and Long pass through unchanged; anything else is parsed from its string form, so
        // "12345" gives 12345, while "12.5" or "" throws NumberFormatException and fails the add.
        if (obj != null && !(obj instanceof Long)) {
            String str = obj.toString();
            return Long.parseLong(str);
        }
        return (Long) obj;
    }

    @Override
    public UpdateRequestProcessor getInstance(SolrQueryRequest req,
                                              SolrQueryResponse rsp,
                                              UpdateRequestProcessor next) {
        return new UpdateRequestProcessor(next) {

            @Override
            public void processAdd(AddUpdateCommand cmd) throws IOException {
                SolrInputDocument doc = cmd.getSolrInputDocument();

                // An existing creation user is kept; otherwise the modification user is copied,
                // and that value may itself be null.
                if (doc.getFieldValue("CREATION_USER_STRING") == null) {
                    doc.setField("CREATION_USER_STRING",
                                 doc.getFieldValue("MODIFICATION_USER_STRING"));
                }

                doc.setField("MODIFICATION_DATE_LONG",
                             processLong(doc.getFieldValue("MODIFICATION_DATE_LONG")));

                if (doc.getFieldValue("CREATION_DATE_LONG") == null) {
                    doc.setField("CREATION_DATE_LONG",
                                 doc.getFieldValue("MODIFICATION_DATE_LONG"));
                } else {
                    doc.setField("CREATION_DATE_LONG",
                                 processLong(doc.getFieldValue("CREATION_DATE_LONG")));
                }

                super.processAdd(cmd);
            }
        };
    }

}
