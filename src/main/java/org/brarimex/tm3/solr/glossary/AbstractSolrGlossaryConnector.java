/*
 * Base for Solr glossary connectors. It holds a SolrGlossaryAdapter and an XMLConfiguration of
 * properties, both filled in by subclasses, and each getter call hands out a new browser,
 * exporter, importer, searcher or updater bound to this connector. getAdapterInstance builds an
 * adapter from the connection info's batch sizes, read-only flag and session user, and a subclass
 * installs it through setAdapter once connected. isUpdateable reads that adapter, so it is false
 * until one is set.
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

public abstract class AbstractSolrGlossaryConnector<M extends ISolrClient> extends BaseSolrConnector<M> implements IGlossaryConnector {

	/**
	 * Null until a subclass calls setAdapter; isUpdateable treats null as not updateable.
	 */
	private SolrGlossaryAdapter _adapter = null;
	/**
	 * Assigned by subclasses; getProperty and setProperty dereference it, so it must be set before
	 * either is called.
	 */
	protected XMLConfiguration _properties;
	
	protected AbstractSolrGlossaryConnector(ConnectionInfo connectionInfo, M client) {
		super(connectionInfo, client);
	}
	
	public SolrGlossaryAdapter getAdapter() {
		return (_adapter);
	}
	
	public IGlossaryBrowser getBrowser() throws TmException {
		return (new SolrGlossaryBrowser(this));
	}
	
	public IGlossaryExporter getExporter() {
		return (new SolrGlossaryExporter(this));
	}
	
	public IGlossaryImporter getImporter() {
		return (new SolrGlossaryImporter(this));
	}
	
	@Override
	public String getProperty(String name) throws TmException {
		return (_properties.getString(name));
	}
	
	public IGlossarySearcher getSearcher() {
		return (new SolrGlossarySearcher(this));
	}
	
	@Override
	public IGlossaryUpdater getUpdater() {
		return (new SolrGlossaryUpdater(this));
	}
	
	public boolean isUpdateable() {
		return ((_adapter != null) && !_adapter.isReadOnly());
	}
	
	public void setAdapter(SolrGlossaryAdapter adapter) {
		_adapter = adapter;
	}
	
	@Override
	public void setProperty(String name, String value) throws TmException {
		// Locking on the configuration keeps the set and save of one call from interleaving with
		// another setProperty on the same object; if the save fails, the value stays set in memory
		// and a TmException naming the property is thrown.
		synchronized(_properties) {
			_properties.setProperty(name, value);
			try {
				_properties.save();
			} catch(ConfigurationException ex) {
				throw (new TmException(String.format(Messages.getString("AbstractSolrGlossaryConnector.0"), name), ex)); //$NON-NLS-1$
			}
		}
	}
	
	protected SolrGlossaryAdapter getAdapterInstance(AbstractSolrGlossaryConnectionInfo info) {
		SolrGlossaryAdapter adapter = new SolrGlossaryAdapter();
		
		adapter.setExportBatchSize(info.getExportBatchSize());
		adapter.setImportBatchSize(info.getImportBatchSize());
		adapter.setRollbackBatchSize(info.getRollbackBatchSize());
		adapter.setReadOnly(info.isReadOnly());
		adapter.setSessionUser(info.getSessionUser());
		// The session date is taken when the adapter is built, and only when the info asks for
		// session time; otherwise it is left unset.
		if (info.isUseSessionTime()) {
			adapter.setSessionDate(new Date());
		}
		return (adapter);
	}
}
