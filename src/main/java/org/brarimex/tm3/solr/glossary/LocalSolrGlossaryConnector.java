/*
 * Connects to a glossary held in an embedded Solr collection at a local path and runs background
 * synchronization through SynchronizableGlossaryHelper. connectInternal loads the collection,
 * prepares a synch.properties file under the path's files folder, validates the stored header and
 * builds the adapter, optionally with a writer opened on the same path. disconnectInternal and
 * reconnect close that writer and unload the collection. disconnect also cancels the timer and
 * records whether one was running, so the next connect schedules it again.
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
import org.brarimex.tm3.api.TmFatalVersionException;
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
import org.brarimex.tm3.solr.util.FatalVersionExceptionUtil;

public class LocalSolrGlossaryConnector extends AbstractSolrGlossaryConnector<IEmbeddedSolrClient> implements ISynchronizableGlossaryConnector {
	
	private static final String PROPERTIES = ".properties";
	
	private static final String SYNCH_PROPERTIES = "synch.properties";
	
	/**
	 * Resolves the name inside the files subfolder of path, e.g. ("/g", "synch.properties") gives
	 * /g/files/synch.properties.
	 */
	private static Path getFilePath(String path, String name) {
		return (Paths.get(path, "files", name)); //$NON-NLS-1$
	}
	
	private ProcessStatusListener _backgroundListener;
	private GlossarySynchronizerManager _synchronizerManager;
	private Timer _timer;
	/**
	 * Set by disconnectInternal when a timer was active, and read by connectInternal to restart
	 * the schedule.
	 */
	private boolean _resumeSynchronize;
	
	public LocalSolrGlossaryConnector(LocalSolrGlossaryConnectionInfo connectionInfo, IEmbeddedSolrClient client) {
		super(connectionInfo, client);
		_synchronizerManager = connectionInfo.getSynchronizerManager();
	}
	
	/**
	 * This constructor leaves the synchronizer manager null.
	 */
	public LocalSolrGlossaryConnector(SynchronizableGlossaryConnectionInfo connectionInfo, IEmbeddedSolrClient client) {
		super(connectionInfo, client);
	}
	
	public ProcessStatusListener getBackgroundListener() {
		return (_backgroundListener);
	}
	
	public GlossarySynchronizerManager getSynchronizerManager() {
		return (_synchronizerManager);
	}
	
	/**
	 * The writer is closed and the collection unloaded before the state is cleared, so connect()
	 * loads it again from the path; without an adapter there is nothing to close.
	 */
	public void reconnect() throws TmException {
		if (getAdapter() != null) {
			closeAndUnload(getAdapter().getPath());
		}
		setAdapter(null);
		setServerInfo(null);
		connect();
	}
	
	/**
	 * The earlier timer is cancelled first, so this connector runs at most one schedule.
	 */
	public void scheduleSynchronize() {
		discardTimer();
		_timer = SynchronizableGlossaryHelper.scheduleSynchronize(this);
	}
	
	public void setBackgroundListener(ProcessStatusListener backgroundListener) {
		_backgroundListener = backgroundListener;
	}
	
	public List<SynchronizationStatistics> synchronize(ProcessStatusListener backgroundListener) {
		return (SynchronizableGlossaryHelper.synchronize(this, backgroundListener));
	}
	
	/**
	 * The finally block unloads the collection even when closing the writer fails; that failure is
	 * rethrown as an unchecked RuntimeException.
	 */
	private void closeAndUnload(String path) {
		try {
			WfClassicWriter writer = getAdapter().getWriter();
			
			if (writer != null) {
				writer.close();
			}
		} catch(Exception ex) {
			throw (new RuntimeException(Messages.getString("LocalSolrGlossaryConnector.1"), ex)); //$NON-NLS-1$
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
	
	// Loads the synchronization properties, migrating a file with the old naming if present
	private synchronized void makeProperties(String path, String name) throws TmException {
		try {
			File file = getFilePath(path, SYNCH_PROPERTIES).toFile();
			
			// Migration runs only when the new file is missing and the header has a name. For
			// example, with name "terms" and path "/g", /g/terms.properties is moved to
			// /g/files/synch.properties.
			if (!file.exists() && (name != null)) {
				// Support the old naming convention if possible
				File old = Paths.get(path, name.concat(PROPERTIES)).toFile();
				
				if (old.exists()) {
					FileUtils.moveFile(old, file);
				}
			}
			_properties = new XMLConfiguration(file);
		} catch(Exception ex) {
			throw (new TmException(Messages.getString("LocalSolrGlossaryConnector.5"), ex)); //$NON-NLS-1$
		}
	}
	
	protected ServerInfo connectInternal() throws TmException {
		// The cast means only a LocalSolrGlossaryConnectionInfo can be connected here.
		LocalSolrGlossaryConnectionInfo info = (LocalSolrGlossaryConnectionInfo)getConnectionInfo();
		String path = info.getPath();
		WfClassicWriter writer = null;
		IEmbeddedSolrClient client = getClient();
		SolrServerHeader header = new SolrServerHeader();
		SolrGlossaryAdapter adapter = getAdapterInstance(info);
		
		try {
			// The header passed to load supplies the name, locales, version, type and connection
			// name read below.
			adapter.setCollection(client.load(path, header));
		} catch(Exception ex) {
			// A version mismatch becomes a TmFatalVersionException, and any other failure goes
			// through ExceptionHelper; nothing needs unloading because the load did not succeed.
			if (FatalVersionExceptionUtil.checkIsFatalVersionException(ex, path)) {
				throw (new TmFatalVersionException(Messages.getString("LocalSolrGlossaryConnector.6"))); //$NON-NLS-1$
			} else {
				throw (ExceptionHelper.processException(ex, Messages.getString("LocalSolrGlossaryConnector.2"))); //$NON-NLS-1$
			}
		}
		try {
			// This needs the header name for the old-file migration, so it runs after the load.
			makeProperties(path, header.getName());
			// Use a server info to validate the type and locales
			SolrServerInfo result = new SolrServerInfo(header.getConnectionName(), header.getSource(), header.getTarget(), header.getVersion());
			
			result.setReadOnly(info.isReadOnly());
			result.setType(header.getType());
			assertServerInfo(result);
			adapter.setSourceLocale(result.getSourceLocale());
			adapter.setTargetLocale(result.getTargetLocale());
			adapter.setConnectionName(info.getName());
			adapter.setServerName(result.getName());
			adapter.setPath(path);
			// The writer is assigned before open, so the catch below closes it if open throws.
			if (info.isWriteToWf()) {
				writer = new WfClassicWriter();
				adapter.setWriter(writer);
				writer.open(path);
			}
			// The adapter is installed only after every step succeeds; on any failure the catch
			// closes the writer and unloads the collection, and no adapter is set.
			setAdapter(adapter);
			// A schedule stopped by disconnect starts again on connect.
			if (_resumeSynchronize) {
				scheduleSynchronize();
			}
			return (result);
		} catch(Exception ex) {
			if (writer != null) {
				writer.close();
			}
			client.unload(info.getPath());
			throw (ExceptionHelper.processException(ex, Messages.getString("LocalSolrGlossaryConnector.3"))); //$NON-NLS-1$
		}
	}
	
	protected void disconnectInternal() {
		// Safe when never connected. The properties are cleared either way. A scheduled
		// synchronization stops here and starts again on the next connect.
		_resumeSynchronize = (_timer != null);
		discardTimer();
		if (getAdapter() != null) {
			closeAndUnload(getAdapter().getPath());
		}
		_properties = null;
		setAdapter(null);
	}
	
	@Override
	protected SolrServerType getExpectedRepositoryType() {
		return (SolrServerType.LOCAL_GLOSSARY);
	}
}
