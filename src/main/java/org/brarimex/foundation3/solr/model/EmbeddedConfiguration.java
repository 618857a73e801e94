package org.brarimex.foundation3.solr.model;

/** Settings of the embedded Solr container: class loader, solr.xml folder and temp directory. */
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
