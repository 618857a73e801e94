/*
 * Base for Solr-backed glossary connectors, generic over the Solr client type. It holds two pieces
 * of shared state that subclasses fill during connection: the SolrGlossaryAdapter, which carries
 * batch sizes, locales and session data, and the XML properties store. Each getter for the
 * browser, exporter, importer, searcher or updater builds a new component around this connector.
 * isUpdateable depends on the adapter being present and writable. getAdapterInstance builds an
 * adapter from connection settings but does not attach it; subclasses call setAdapter.
 */
package org.brarimex.tm3.solr.glossary;

import java.util.Date;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.IGlossaryBrowser;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryExporter;
import org.brarimex.tm3.api.glossary.IGlossaryImporter;
import org.brarimex.tm3.api.glossary.IGlossarySearcher;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.solr.BaseSolrConnector;
import org.brarimex.tm3.solr.glossary.bilingual.SolrGlossaryBrowser;
import org.brarimex.tm3.solr.glossary.bilingual.SolrGlossaryExporter;
import org.brarimex.tm3.solr.glossary.bilingual.SolrGlossaryImporter;
import org.brarimex.tm3.solr.glossary.bilingual.SolrGlossarySearcher;
import org.brarimex.tm3.solr.glossary.bilingual.SolrGlossaryUpdater;
import org.brarimex.tm3.solr.glossary.info.AbstractSolrGlossaryConnectionInfo;

public abstract class AbstractSolrGlossaryConnector<M extends ISolrClient> extends BaseSolrConnector<M>
		implements IGlossaryConnector {

	/**
	 * Null until a subclass attaches one; while it is null, isUpdateable returns false.
	 */
	private SolrGlossaryAdapter _adapter = null;

	/**
	 * Must be assigned by a subclass before getProperty or setProperty is called, since both
	 * dereference it.
	 */
	protected XMLConfiguration _properties;

	protected AbstractSolrGlossaryConnector(ConnectionInfo connectionInfo, M client) {
		super(connectionInfo, client);
	}

	public SolrGlossaryAdapter getAdapter() {
		return _adapter;
	}

	@Override
	public IGlossaryBrowser getBrowser() throws TmException {
		return new SolrGlossaryBrowser(this);
	}

	@Override
	public IGlossaryExporter getExporter() {
		return new SolrGlossaryExporter(this);
	}

	@Override
	public IGlossaryImporter getImporter() {
		return new SolrGlossaryImporter(this);
	}

	@Override
	public String getProperty(String property) throws TmException {
		return _properties.getString(property);
	}

	@Override
	public IGlossarySearcher getSearcher() {
		return new SolrGlossarySearcher(this);
	}

	@Override
	public IGlossaryUpdater getUpdater() {
		return new SolrGlossaryUpdater(this);
	}

	@Override
	public boolean isUpdateable() {
		return _adapter != null && !_adapter.isReadOnly();
	}

	public void setAdapter(SolrGlossaryAdapter adapter) {
		_adapter = adapter;
	}

	@Override
	public void setProperty(String property, String value) throws TmException {
		// Locking on the configuration object serializes concurrent set-and-save calls. Each
		// change is saved to its file at once, and a save failure becomes a TmException naming the
		// property.
		synchronized (_properties) {
			_properties.setProperty(property, value);
			try {
				_properties.save();
			} catch (ConfigurationException e) {
				throw new TmException(String.format(Messages.getString("AbstractSolrGlossaryConnector.0"), property), //$NON-NLS-1$
						e);
			}
		}
	}

	/**
	 * Copies export, import and rollback batch sizes, the read-only flag and the session user from
	 * the connection info into a fresh adapter.
	 */
	protected SolrGlossaryAdapter getAdapterInstance(AbstractSolrGlossaryConnectionInfo connectionInfo) {
		SolrGlossaryAdapter adapter = new SolrGlossaryAdapter();
		adapter.setExportBatchSize(connectionInfo.getExportBatchSize());
		adapter.setImportBatchSize(connectionInfo.getImportBatchSize());
		adapter.setRollbackBatchSize(connectionInfo.getRollbackBatchSize());
		adapter.setReadOnly(connectionInfo.isReadOnly());
		adapter.setSessionUser(connectionInfo.getSessionUser());
		// The session date is stamped with the current time only when session time is enabled;
		// otherwise it is left unset here.
		if (connectionInfo.isUseSessionTime()) {
			adapter.setSessionDate(new Date());
		}

		return adapter;
	}
}
