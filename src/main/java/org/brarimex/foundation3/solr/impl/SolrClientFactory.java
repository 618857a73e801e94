package org.brarimex.foundation3.solr.impl;

import java.io.IOException;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.brarimex.foundation3.solr.IEmbeddedSolrClient;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.BasicHttpConfiguration;
import org.brarimex.foundation3.solr.model.EmbeddedConfiguration;

/**
 * Creates the clients of this package: the embedded client over an in-process container and a
 * plain HTTP client for one Solr base URL.
 */
public class SolrClientFactory {

	private final SolrComponetsFactory _components = new SolrComponetsFactory();

	/**
	 * The HTTP client sends updates as javabin, like the embedded one.
	 */
	public ISolrClient createBasicHttp(BasicHttpConfiguration config) {
		final HttpSolrClient http = new HttpSolrClient(config.getBaseUrl());
		http.setRequestWriter(new BinaryRequestWriter());
		return new AbstractSolrClient() {

			@Override
			public SolrClient client() {
				return http;
			}

			@Override
			public void close() {
				try {
					http.close();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	public IEmbeddedSolrClient createEmbedded(EmbeddedConfiguration config) {
		return new EmbeddedSolrClient(config, _components);
	}
}
