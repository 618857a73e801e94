/*
 * Carries an extra input field, updatedHistory, alongside a Solr add command. The copying
 * constructor takes the wrapped command's request, route, version, flags and document state. The
 * document and update term are copied by reference, so both commands share the same document
 * object.
 */
package org.brarimex.foundation3.solr.model.update;

import org.apache.solr.common.SolrInputField;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.update.AddUpdateCommand;

public class ExtendedAddUpdateCommand extends AddUpdateCommand {

    public SolrInputField updatedHistory;

    public ExtendedAddUpdateCommand(AddUpdateCommand cmd,
        SolrInputField uh) {
        super(cmd.getReq());
        setRoute(cmd.getRoute());
        setVersion(cmd.getVersion());
        setFlags(cmd.getFlags());
        this.commitWithin = cmd.commitWithin;
        this.overwrite = cmd.overwrite;
        this.pollQueueTime = cmd.pollQueueTime;
        this.isLastDocInBatch = cmd.isLastDocInBatch;
        this.solrDoc = cmd.solrDoc;
        this.updateTerm = cmd.updateTerm;

        this.updatedHistory = uh;
    }

    /**
     * Builds an empty command on the request; updatedHistory stays null.
     */
    public ExtendedAddUpdateCommand(SolrQueryRequest req) {
        super(req);
    }

}
