/*
 * Extends the shared Solr connection settings with where and how a TM is reached: a collection
 * name, a route, a sub-collection id, a context-mode flag and a custom attribute schema. It only
 * stores these values, and each is set and read as given, with null allowed for the object fields.
 * equals and hashCode call the base versions first, so the batch sizes, the history flag and the
 * session key also take part, and a call to initSession changes both results.
 */
package org.brarimex.tm3.solr.tm.model;

import org.brarimex.tm3.api.CustomAttributeSchema;

public class StandardSolrTmConnectionInfo extends BaseSolrTmConnectionInfo {

    private static final long serialVersionUID = 1L;

    private String _subCollectionId;

    private boolean _contextMode;

    private CustomAttributeSchema _schema;

    private String _collection;

    private String _route;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // This is an exact class match, so this type never equals another subclass of the base
        // class that has the same base fields.
        if (getClass() != obj.getClass())
            return false;
        StandardSolrTmConnectionInfo other = (StandardSolrTmConnectionInfo) obj;
        if (_collection == null) {
            if (other._collection != null)
                return false;
        } else if (!_collection.equals(other._collection))
            return false;
        if (_contextMode != other._contextMode)
            return false;
        if (_route == null) {
            if (other._route != null)
                return false;
        } else if (!_route.equals(other._route))
            return false;
        // The schema is compared through CustomAttributeSchema.equals, and hashCode uses its
        // hashCode, so two infos match only as far as those methods say.
        if (_schema == null) {
            if (other._schema != null)
                return false;
        } else if (!_schema.equals(other._schema))
            return false;
        if (_subCollectionId == null) {
            if (other._subCollectionId != null)
                return false;
        } else if (!_subCollectionId.equals(other._subCollectionId))
            return false;
        return true;
    }

    public String getCollection() {
        return _collection;
    }

    public String getRoute() {
        return _route;
    }

    public CustomAttributeSchema getSchema() {
        return _schema;
    }

    public String getSubCollectionId() {
        return _subCollectionId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((_collection == null) ? 0 : _collection.hashCode());
        // 1231 and 1237 are the Boolean.hashCode values for true and false, as in the base class.
        result = prime * result + (_contextMode ? 1231 : 1237);
        result = prime * result + ((_route == null) ? 0 : _route.hashCode());
        result = prime * result + ((_schema == null) ? 0 : _schema.hashCode());
        result = prime * result + ((_subCollectionId == null) ? 0 : _subCollectionId.hashCode());
        return result;
    }

    public boolean isContextMode() {
        return _contextMode;
    }

    public void setCollection(final String collection) {
        _collection = collection;
    }

    public void setContextMode(final boolean contextMode) {
        _contextMode = contextMode;
    }

    public void setRoute(final String route) {
        _route = route;
    }

    public void setSchema(final CustomAttributeSchema schema) {
        _schema = schema;
    }

    public void setSubCollectionId(final String subCollectionId) {
        _subCollectionId = subCollectionId;
    }

}
