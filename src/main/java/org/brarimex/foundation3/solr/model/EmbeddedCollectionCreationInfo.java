package org.brarimex.foundation3.solr.model;

import java.util.Properties;

/**
 * What the embedded client needs to create a collection: its instance directory, the class path
 * resources of its configuration and schema, and the header stored with it.
 */
public class EmbeddedCollectionCreationInfo {

	private String _path;
	private String _configPath;
	private String _schemaPath;
	private Properties _header;
	private boolean _lockForever;

	public String getConfigPath() {
		return _configPath;
	}

	public Properties getHeader() {
		return _header;
	}

	public String getPath() {
		return _path;
	}

	public String getSchemaPath() {
		return _schemaPath;
	}

	/**
	 * A collection locked forever stays loaded and keeps its file lock until the client closes.
	 */
	public boolean isLockForever() {
		return _lockForever;
	}

	public void setConfigPath(String configPath) {
		_configPath = configPath;
	}

	public void setHeader(Properties header) {
		_header = header;
	}

	public void setLockForever(boolean lockForever) {
		_lockForever = lockForever;
	}

	public void setPath(String path) {
		_path = path;
	}

	public void setSchemaPath(String schemaPath) {
		_schemaPath = schemaPath;
	}
}
