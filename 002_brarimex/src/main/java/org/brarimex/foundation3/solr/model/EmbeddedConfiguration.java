package org.brarimex.foundation3.solr.model;

/**
 * Settings of the embedded Solr container: the class loader that serves the configuration
 * resources, the class path folder holding the container configuration (solr.xml) and an
 * optional directory for temporary collections.
 */
public class EmbeddedConfiguration {

	private final ClassLoader _classLoader;
	private final String _solrConfPath;
	private String _tempDir;

	public EmbeddedConfiguration(ClassLoader classLoader, String solrConfPath) {
		_classLoader = classLoader;
		_solrConfPath = solrConfPath;
	}

	public ClassLoader getClassLoader() {
		return _classLoader;
	}

	public String getSolrConfPath() {
		return _solrConfPath;
	}

	public String getTempDir() {
		return _tempDir;
	}

	public void setTempDir(String tempDir) {
		_tempDir = tempDir;
	}
}
