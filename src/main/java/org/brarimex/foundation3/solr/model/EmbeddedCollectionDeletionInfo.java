package org.brarimex.foundation3.solr.model;

/**
 * The instance directory to delete; with force, a collection still loaded is unloaded first.
 */
public class EmbeddedCollectionDeletionInfo {

	private String _path;
	private boolean _force;

	public String getPath() {
		return _path;
	}

	public boolean isForce() {
		return _force;
	}

	public void setForce(boolean force) {
		_force = force;
	}

	public void setPath(String path) {
		_path = path;
	}
}
