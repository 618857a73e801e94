package org.brarimex.foundation3.solr.model;

/**
 * Settings of a plain HTTP Solr client: the base URL requests are sent to.
 */
public class BasicHttpConfiguration {

	private String _baseUrl;

	public String getBaseUrl() {
		return _baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		_baseUrl = baseUrl;
	}
}
