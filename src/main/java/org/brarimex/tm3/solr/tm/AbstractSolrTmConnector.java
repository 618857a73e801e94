/*
 * Base class for Solr-backed translation memory connectors. It holds the request adapter that
 * subclasses build and install, and it hands the adapter and client to each helper it creates.
 * initAdapter copies batch sizes and session settings from the connection info. A subclass then
 * finishes the adapter and installs it with setAdapter. The browser and exporter copy the adapter
 * in their constructors, so one made before connecting holds null, and one made before a reconnect
 * keeps the old adapter.
 */
package org.brarimex.tm3.solr.tm;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.ITmBrowser;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmExporter;
import org.brarimex.tm3.api.ITmImporter;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.solr.BaseSolrConnector;
import org.brarimex.tm3.solr.tm.model.BaseSolrTmConnectionInfo;

public abstract class AbstractSolrTmConnector<T extends ISolrClient> extends BaseSolrConnector<T> implements
		ITmConnector {

	/**
	 * Stays null until a subclass calls setAdapter, and null again after it clears it;
	 * isUpdateable treats null as not updateable.
	 */
	private SolrTmRequestAdapter _adapter = null;

	protected AbstractSolrTmConnector(ConnectionInfo connectionInfo, T client) {
		super(connectionInfo, client);
	}

	public SolrTmRequestAdapter getAdapter() {
		return _adapter;
	}

	public ITmBrowser getBrowser() {
		return new SolrTmBrowser(this);
	}

	public ITmExporter getExporter() {
		return new SolrTmExporter(this);
	}

	public ITmImporter getImporter() {
		return new SolrTmImporter(this);
	}

	public ITmSearcher getSearcher() {
		return new SolrTmSearcher(this);
	}

	public ITmUpdater getUpdater() {
		return new SolrTmUpdater(this);
	}

	public boolean isMt() {
		return false;
	}

	public boolean isUpdateable() {
		// No adapter gives false; an adapter with readOnly true also gives false; only a
		// read-write adapter gives true.
		return (_adapter != null) ? !_adapter.isReadOnly() : false;
	}

	protected SolrTmRequestAdapter initAdapter(BaseSolrTmConnectionInfo info) {
		SolrTmRequestAdapter adapter = new SolrTmRequestAdapter();
		adapter.setExportBatchSize(info.getExportBatchSize());
		adapter.setImportBatchSize(info.getImportBatchSize());
		adapter.setRollbackBatchSize(info.getRollbackBatchSize());

		adapter.setKeepHistory(info.isKeepHistory());
		adapter.setSecondary(info.isSecondary());
		adapter.setSessionUser(info.getSessionUser());
		// The session date is the time this adapter is built, not the time of each request;
		// without useSessionTime it is left unset.
		if (info.isUseSessionTime()) {
			adapter.setSessionDate(new Date());
		}
		// Cleanup is on only when the comment has non-whitespace text, so a comment of "  " turns
		// it off.
		adapter.setCleanup(StringUtils.isNotBlank(info.getComment()));
		return adapter;
	}

	protected void setAdapter(SolrTmRequestAdapter adapter) {
		_adapter = adapter;
	}

}
