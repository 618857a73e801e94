/*
 * Result record for one update command: its payload, an error text, a version and a skip flag. The
 * payload is untyped. The two conversion methods act only when it is a SolrInputDocument and
 * return null for any other value, including null.
 */
package org.brarimex.foundation3.solr.model.update;

import org.apache.solr.common.SolrInputDocument;
import org.brarimex.foundation3.solr.util.BinderHolder;
import org.brarimex.foundation3.solr.util.SolrDocumentBuilder;

public class UpdateProcessorCommandInfo {

    private Object _payload;

    private String _error;

    private long _version;

    private boolean _skip;

    public String getError() {
        return _error;
    }

    public Object getPayload() {
        return _payload;
    }

    public long getVersion() {
        return _version;
    }

    public boolean isSkip() {
        return _skip;
    }

    /**
     * Converts the input document into a SolrDocument, then hands it with the target class to the
     * binder from BinderHolder, which builds the bean.
     */
    @SuppressWarnings("unchecked")
    public <T> T payloadToBean(Class<T> type) {
        if (_payload instanceof SolrInputDocument) {
            SolrInputDocument solrInputDoc = (SolrInputDocument) _payload;
            return BinderHolder.get().getBean(type, SolrDocumentBuilder.toSolrDocument(solrInputDoc));
        }

        return null;
    }

    /**
     * Returns the payload itself rather than a copy, so changes to the returned document alter
     * this record's payload.
     */
    public SolrInputDocument payloadToDocument() {
        if (_payload instanceof SolrInputDocument) {
            return (SolrInputDocument) _payload;
        }

        return null;
    }

    public void setError(String error) {
        _error = error;
    }

    public void setPayload(Object payload) {
        _payload = payload;
    }

    public void setSkip(boolean skip) {
        _skip = skip;
    }

    public void setVersion(long version) {
        _version = version;
    }

    @Override
    public String toString() {
        return "UpdateProcessorCommandInfo [_payload=" + _payload + ", _error=" + _error + ", _version=" + _version + ", _skip=" + _skip
            + "]";
    }

}
