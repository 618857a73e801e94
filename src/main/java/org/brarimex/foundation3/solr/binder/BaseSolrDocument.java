/*
 * Holds the "_id_" field shared by the bound Solr beans, and bases equality, hashing and the
 * string form on that id alone.
 */
package org.brarimex.foundation3.solr.binder;

import org.apache.solr.client.solrj.beans.Field;

/**
 * Base of the bound Solr beans: the unique id "_id_".
 */
public abstract class BaseSolrDocument {

	@Field("_id_")
	private String _id;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Classes must match exactly, so beans of two different subclasses with the same id are
		// never equal.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		BaseSolrDocument other = (BaseSolrDocument) obj;
		return (_id == null) ? other._id == null : _id.equals(other._id);
	}

	public String getId() {
		return _id;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 31, which agrees with equals treating two null ids as equal.
		return 31 + ((_id == null) ? 0 : _id.hashCode());
	}

	public void setId(String id) {
		_id = id;
	}

	@Override
	public String toString() {
		return "[_id=" + _id + "]";
	}
}
