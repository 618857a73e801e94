/*
 * Connects to a glossary stored in an embedded Solr core at a local path and supports scheduled
 * synchronization. connectInternal loads the core, reads its header into server info, sets up the
 * properties file under the path, fills and attaches the adapter, and optionally opens a Wordfast
 * writer; any failure after loading closes the writer and unloads the core again.
 * disconnectInternal and reconnect both close the writer and unload the core through
 * closeAndUnload, using the path stored on the adapter. The timer and _resumeSynchronize carry the
 * synchronization schedule across a disconnect and the next connect.
 */
package org.brarimex.tm3.solr.glossary;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Timer;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.io.FileUtils;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.solr.IEmbeddedSolrClient;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.GlossarySynchronizerManager;
import org.brarimex.tm3.api.glossary.ISynchronizableGlossaryConnector;
import org.brarimex.tm3.api.glossary.SynchronizableGlossaryConnectionInfo;
import org.brarimex.tm3.api.glossary.SynchronizationStatistics;
import org.brarimex.tm3.commonlayer.model.SolrServerHeader;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.commonlayer.util.SynchronizableGlossaryHelper;
import org.brarimex.tm3.solr.SolrServerInfo;
import org.brarimex.tm3.solr.glossary.bilingual.wf.WfClassicWriter;
import org.brarimex.tm3.solr.glossary.info.LocalSolrGlossaryConnectionInfo;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class LocalSolrGlossaryConnector extends AbstractSolrGlossaryConnector<IEmbeddedSolrClient>
		implements ISynchronizableGlossaryConnector {

	private static final String PROPERTIES = ".properties"; //$NON-NLS-1$

	private static final String SYNCH_PROPERTIES = "synch.properties"; //$NON-NLS-1$

	/**
	 * Example: path "/g" with "synch.properties" gives "/g/files/synch.properties".
	 */
	private static Path getFilePath(String path, String fileName) {
		return Paths.get(path, "files", fileName); //$NON-NLS-1$
	}

	private ProcessStatusListener _backgroundListener;

	private GlossarySynchronizerManager _synchronizerManager;

	/**
	 * The single pending synchronization timer held by this connector; discardTimer cancels and
	 * clears it.
	 */
	private Timer _timer;

	/**
	 * Set by disconnectInternal when a timer was active, and read by connectInternal to schedule
	 * again.
	 */
	private boolean _resumeSynchronize;

	public LocalSolrGlossaryConnector(LocalSolrGlossaryConnectionInfo connectionInfo, IEmbeddedSolrClient client) {
		super(connectionInfo, client);

		_synchronizerManager = connectionInfo.getSynchronizerManager();
	}

	/**
	 * This constructor leaves _synchronizerManager null.
	 */
	public LocalSolrGlossaryConnector(SynchronizableGlossaryConnectionInfo connectionInfo, IEmbeddedSolrClient client) {
		super(connectionInfo, client);
	}

	@Override
	public ProcessStatusListener getBackgroundListener() {
		return _backgroundListener;
	}

	@Override
	public GlossarySynchronizerManager getSynchronizerManager() {
		return _synchronizerManager;
	}

	@Override
	public void reconnect() throws TmException {
		// Unloads before clearing the adapter, because the path comes from it. Without an
		// adapter there is nothing to unload.
		if (getAdapter() != null) {
			closeAndUnload(getAdapter().getPath());
		}
		setAdapter(null);
		setServerInfo(null);
		connect();
	}

	@Override
	public void scheduleSynchronize() {
		// Cancelling any existing timer first ensures the connector holds at most one schedule.
		discardTimer();

		_timer = SynchronizableGlossaryHelper.scheduleSynchronize(this);
	}

	@Override
	public void setBackgroundListener(ProcessStatusListener listener) {
		_backgroundListener = listener;
	}

	@Override
	public List<SynchronizationStatistics> synchronize(ProcessStatusListener listener) {
		return SynchronizableGlossaryHelper.synchronize(this, listener);
	}

	/**
	 * The core is unloaded in finally, so it is released even when closing the writer fails; that
	 * failure is rethrown unchecked. The core to unload is taken from the adapter's path.
	 */
	private void closeAndUnload(String path) {
		try {
			WfClassicWriter writer = getAdapter().getWriter();
			if (writer != null) {
				writer.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("LocalSolrGlossaryConnector.1"), e); //$NON-NLS-1$
		} finally {
			getClient().unload(getAdapter().getPath());
		}
	}

	private void discardTimer() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}

	/**
	 * Synchronized on the connector so that two callers do not move or open the same file at the
	 * same time.
	 */
	private synchronized void makeProperties(String path, String sharedName) throws TmException {
		try {
			File synchFile = getFilePath(path, SYNCH_PROPERTIES).toFile();
			// If synch.properties is missing, a properties file named after the header is moved
			// into its place, e.g. "/g/terms.properties" for the name "terms". Otherwise, the
			// configuration is read from the existing synch.properties.
			if (!synchFile.exists() && sharedName != null) {
				File propertiesFile = Paths.get(path, sharedName.concat(PROPERTIES)).toFile();
				if (propertiesFile.exists()) {
					FileUtils.moveFile(propertiesFile, synchFile);
				}
			}

			_properties = new XMLConfiguration(synchFile);
		} catch (Exception e) {
			throw new TmException(Messages.getString("LocalSolrGlossaryConnector.5"), e); //$NON-NLS-1$
		}
	}

	@Override
	protected ServerInfo connectInternal() throws TmException {
		LocalSolrGlossaryConnectionInfo connectionInfo = (LocalSolrGlossaryConnectionInfo) getConnectionInfo();

		String path = connectionInfo.getPath();
		WfClassicWriter writer = null;
		IEmbeddedSolrClient client = getClient();
		SolrServerHeader header = new SolrServerHeader();
		SolrGlossaryAdapter adapter = getAdapterInstance(connectionInfo);

		try {
			// The client fills the header while loading, and the fields read below come from it; a
			// load failure leaves nothing to unload.
			adapter.setCollection(client.load(path, header));
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("LocalSolrGlossaryConnector.2")); //$NON-NLS-1$
		}

		try {
			makeProperties(path, header.getName());

			SolrServerInfo serverInfo = new SolrServerInfo(header.getConnectionName(), header.getSource(),
					header.getTarget(), header.getVersion());

			serverInfo.setReadOnly(connectionInfo.isReadOnly());
			serverInfo.setType(header.getType());

			// The check runs before the adapter is attached, so a rejected server leaves the
			// current adapter unchanged.
			assertServerInfo(serverInfo);

			adapter.setSourceLocale(serverInfo.getSourceLocale());
			adapter.setTargetLocale(serverInfo.getTargetLocale());
			adapter.setConnectionName(connectionInfo.getName());
			adapter.setServerName(serverInfo.getName());
			adapter.setPath(path);

			// create the writer
			if (connectionInfo.isWriteToWf()) {
				writer = new WfClassicWriter();
				// The writer is attached to the adapter before opening, so closeAndUnload can find
				// and close it later.
				adapter.setWriter(writer);
				writer.open(path);
			}

			// The adapter is attached only after every step above succeeds, so a failed connection
			// never attaches this adapter.
			setAdapter(adapter);

			// A schedule stopped by disconnect starts again on connect.
			if (_resumeSynchronize) {
				scheduleSynchronize();
			}

			return serverInfo;
		} catch (Exception e) {
			// The cleanup undoes the load and closes any writer that was created before the error
			// is rethrown.
			if (writer != null) {
				writer.close();
			}
			client.unload(connectionInfo.getPath());

			throw ExceptionHelper.processException(e, Messages.getString("LocalSolrGlossaryConnector.3")); //$NON-NLS-1$
		}
	}

	@Override
	protected void disconnectInternal() {
		// A scheduled synchronization stops here and starts again on the next connect.
		_resumeSynchronize = (_timer != null);
		discardTimer();
		if (getAdapter() != null) {
			closeAndUnload(getAdapter().getPath());
		}

		// Clearing the properties and the adapter leaves getProperty unusable and isUpdateable
		// false until the next connect.
		_properties = null;
		setAdapter(null);
	}

	@Override
	protected SolrServerType getExpectedRepositoryType() {
		return SolrServerType.LOCAL_GLOSSARY;
	}
}
