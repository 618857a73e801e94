/*
 * Mutable bean that pairs a revision number and a RevisionCommand with a visibility flag, a
 * session identifier and an untyped payload. The five-argument constructor sets every field at
 * once, or each can be set through its setter. The no-argument constructor leaves the revision at
 * zero, visibility false and the references null.
 */
package org.brarimex.foundation3.solr.model.update;

import org.brarimex.foundation3.solr.util.UniqueIdentifier;

public class RevisionDocumentHolder {

    private int _revision;

    private RevisionCommand _type;

    /**
     * Typed as Object, so readers must check its runtime type before casting it.
     */
    private Object _payload;

    private boolean _visible;

    private UniqueIdentifier _session;

    public RevisionDocumentHolder() {
    }

    public RevisionDocumentHolder(int revision, RevisionCommand type, boolean visible, UniqueIdentifier session, Object payload) {
        _revision = revision;
        _type = type;
        _payload = payload;
        _visible = visible;
        _session = session;
    }

    public Object getPayload() {
        return _payload;
    }

    public int getRevision() {
        return _revision;
    }

    public UniqueIdentifier getSession() {
        return _session;
    }

    public boolean isVisible() {
        return _visible;
    }

    public void setPayload(Object payload) {
        _payload = payload;
    }

    public void setRevision(int revision) {
        _revision = revision;
    }

    public void setSession(UniqueIdentifier session) {
        _session = session;
    }

    public RevisionCommand getType() {
        return _type;
    }

    public void setType(RevisionCommand type) {
        _type = type;
    }

    public void setVisible(boolean visible) {
        _visible = visible;
    }

}
