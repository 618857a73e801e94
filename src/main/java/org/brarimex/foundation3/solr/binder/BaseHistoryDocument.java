/*
 * Extends the base search bean with a revision field and folds it into equality, hashing and the
 * string form on top of the inherited ones.
 */
package org.brarimex.foundation3.solr.binder;

import org.apache.solr.client.solrj.beans.Field;

/**
 * A search bean of a collection that keeps history: adds the revision "_revision_".
 */
public abstract class BaseHistoryDocument extends BaseSolrDocument {

	@Field("_revision_")
	private String _revision;

	@Override
	public boolean equals(Object obj) {
		// The cast below is reached only after super.equals returned true.
		if (!super.equals(obj)) {
			return false;
		}
		BaseHistoryDocument other = (BaseHistoryDocument) obj;
		return (_revision == null) ? other._revision == null : _revision.equals(other._revision);
	}

	public String getRevision() {
		return _revision;
	}

	@Override
	public int hashCode() {
		// A null revision adds zero to the inherited hash.
		return 31 * super.hashCode() + ((_revision == null) ? 0 : _revision.hashCode());
	}

	@Override
	public String toString() {
		return "[_revision=" + _revision + ", " + super.toString() + "]";
	}
}
