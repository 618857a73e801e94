package org.brarimex.foundation3.solr.impl;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.CoreDescriptor;
import org.apache.solr.core.CorePropertiesLocator;
import org.apache.solr.core.NodeConfig;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.core.SolrXmlConfig;

/** Builds the Solr objects behind EmbeddedSolrClient; the container discovers no cores by itself. */
class SolrComponetsFactory {

	/**
	 * Core name the server falls back to; every request of this package names its collection.
	 */
	private static final String DEFAULT_CORE = "default";

	private static class InstanceDirCoresLocator extends CorePropertiesLocator {

		InstanceDirCoresLocator(Path root) {
			super(root);
		}

		@Override
		public void create(CoreContainer cc, CoreDescriptor... coreDescriptors) {
			persist(cc, coreDescriptors);
		}

		@Override
		public void delete(CoreContainer cc, CoreDescriptor... coreDescriptors) {
			// core.properties stays, so the directory can be loaded again
		}

		@Override
		public List<CoreDescriptor> discover(CoreContainer cc) {
			return Collections.emptyList();
		}
	}

	/**
	 * The container configuration comes from the stream; the solr home is the system temp
	 * directory, since nothing is kept there.
	 */
	CoreContainer createCoreContainer(InputStream solrXml, ClassLoader loader) {
		Path home = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath();
		NodeConfig config = SolrXmlConfig.fromInputStream(new SolrResourceLoader(home, loader), solrXml);
		return new CoreContainer(config, new Properties(), new InstanceDirCoresLocator(home));
	}

	EmbeddedSolrServer createEmbeddedSolrServer(CoreContainer cores) {
		return new EmbeddedSolrServer(cores, DEFAULT_CORE);
	}
}
