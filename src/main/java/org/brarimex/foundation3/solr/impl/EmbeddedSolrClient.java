/*
 * Manages embedded Solr cores, each in its own instance directory, behind one SolrJ client. Every
 * admin call synchronizes on the _lock map and takes a per-directory LoadInfo through lock(),
 * which holds an OS file lock and a load count. The call then hands it back to unlock(), which
 * releases the file lock and drops the entry only once the count is below one. Loaded cores keep
 * their lock between calls, so another process cannot open the same directory meanwhile. close()
 * sets _done, after which the lock-taking methods return early or report false, and it shuts down
 * any ForkJoinPool a reindex is using.
 */
package org.brarimex.foundation3.solr.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CloseHook;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.CoreDescriptor;
import org.apache.solr.core.SolrCore;
import org.apache.solr.update.UpdateLog;
import org.brarimex.foundation3.solr.IEmbeddedSolrClient;
import org.brarimex.foundation3.solr.IReindexHandler;
import org.brarimex.foundation3.solr.IReindexHandlerFactory;
import org.brarimex.foundation3.solr.model.AdminAction;
import org.brarimex.foundation3.solr.model.EmbeddedCollectionCreationInfo;
import org.brarimex.foundation3.solr.model.EmbeddedCollectionDeletionInfo;
import org.brarimex.foundation3.solr.model.EmbeddedConfiguration;
import org.brarimex.foundation3.solr.model.LoadInfo;
import org.brarimex.foundation3.solr.model.SolrAdminException;
import org.brarimex.foundation3.solr.processor.IUniqueIdentifierRangeProcessor;
import org.brarimex.foundation3.solr.processor.UniqueIdentifierRangeExecutor;
import org.brarimex.foundation3.solr.util.UniqueIdentifierRange;

public class EmbeddedSolrClient extends AbstractSolrClient implements IEmbeddedSolrClient {

	private static final Log LOG = LogFactory.getLog(EmbeddedSolrClient.class);

	/**
	 * Core container built once in the constructor and shut down by close().
	 */
	private final CoreContainer _cores;

	private final EmbeddedSolrServer _server;

	/**
	 * Per-directory lock records keyed by absolute instance path, and also the monitor every admin
	 * method synchronizes on. An entry exists only while its file lock is held. Access order means
	 * iteration runs from least to most recently used.
	 */
	private final Map<String, LoadInfo> _lock = new LinkedHashMap<String, LoadInfo>(16, 0.75f, true);

	/**
	 * Set once by close() and read only under the _lock monitor.
	 */
	private boolean _done = false;

	/**
	 * Absolute scratch directory whose children are wiped at construction and at close; null when
	 * the configuration gives none.
	 */
	private final Path _tempDir;

	/**
	 * Pool for the current reindex; it exists only inside executeReindex.
	 */
	private ForkJoinPool _pool;

	/**
	 * True while the client is open for pool use. close() sets it to false under its own monitor,
	 * after which executeReindex neither creates nor shuts down a pool.
	 */
	private final AtomicBoolean _poolLock = new AtomicBoolean(true);

	/**
	 * Holds the _lock monitor while the fields are set, so any thread that later synchronizes on
	 * it sees them. The temp directory is cleared before the core container loads.
	 */
	EmbeddedSolrClient(EmbeddedConfiguration config, SolrComponetsFactory creator) {
		synchronized (_lock) {
			if (config.getTempDir() != null) {
				_tempDir = Paths.get(config.getTempDir()).toAbsolutePath();
				// _tempDir has to be assigned first, because clearTempDir reads it.
				clearTempDir();
			} else {
				_tempDir = null;
			}
			_cores = initCoreContainer(config, creator);
			_server = creator.createEmbeddedSolrServer(_cores);
		}
		debug(Messages.getString("EmbeddedSolrClientManager.21")); //$NON-NLS-1$
	}

	@Override
	public boolean canLoad(String path) {
		synchronized (_lock) {
			if (_done) {
				return false;
			}
			try {
				assertDirectoryLoadable(path, AdminAction.LOCK);
				LoadInfo lock = lock(path);
				unlock(lock);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	@Override
	public SolrClient client() {
		return _server;
	}

	@Override
	public void close() {
		synchronized (_poolLock) {
			if (_poolLock.get()) {
				if (_pool != null) {
					_pool.shutdownNow();
				}
				_poolLock.set(false);
			}
		}
		synchronized (_lock) {
			if (_done) {
				return;
			}
			Exception exc = null;
			try {
				if (_cores != null) {
					_cores.shutdown();
				}
			} catch (Exception e) {
				if (exc == null) {
					exc = e;
				}
			}
			try {
				clearTempDir();
			} catch (Exception e) {
				if (exc == null) {
					exc = e;
				}
			}
			try {
				// Copied first, because unlock removes entries from _lock during the loop.
				List<LoadInfo> values = new ArrayList<LoadInfo>(_lock.values());
				for (LoadInfo info : values) {
					// Zeroing the count, including a lock-forever MAX_VALUE, makes unlock release
					// the file lock and delete the lock file.
					info.setCount(0);
					unlock(info);
				}
			} catch (Exception e) {
				if (exc == null) {
					exc = e;
				}
			}
			_done = true;
			if (exc != null) {
				throw newError(exc, AdminAction.SHUTDOWN, Messages.getString("EmbeddedSolrClientManager.58")); //$NON-NLS-1$
			}
		}
	}

	@Override
	public void createCollection(EmbeddedCollectionCreationInfo info) {
		synchronized (_lock) {
			if (_done) {
				return;
			}
			String instanceDir = info.getPath();
			assertDirectoryEmpty(instanceDir, AdminAction.CREATE);
			LoadInfo lock = lock(instanceDir);
			try {
				if (lock.getCount() > 0) {
					throw newError(AdminAction.CREATE, Messages.getString("EmbeddedSolrClientManager.22"), //$NON-NLS-1$
							lock.getPath());
				}
				CoreDescriptor des = SolrConfigurationHelper.createCoreDescriptor(_cores, lock.getPath(),
						info.getConfigPath(), info.getSchemaPath(), "data", info.getHeader()); //$NON-NLS-1$
				_cores.getCoresLocator().create(_cores, des);
				if (info.isLockForever()) {
					lock.setCount(Integer.MAX_VALUE);
				}
				debug(Messages.getString("EmbeddedSolrClientManager.25"), des.getName(), lock.getPath()); //$NON-NLS-1$
			} catch (Exception e) {
				throw newError(e, AdminAction.CREATE, Messages.getString("EmbeddedSolrClientManager.26"), //$NON-NLS-1$
						lock.getPath());
			} finally {
				unlock(lock);
			}
		}
	}

	@Override
	public void deleteCollection(EmbeddedCollectionDeletionInfo info) {
		synchronized (_lock) {
			if (_done) {
				return;
			}
			String instanceDir = info.getPath();
			File dir = new File(instanceDir).getAbsoluteFile();
			if (!dir.exists()) {
				return;
			}
			LoadInfo lock = lock(instanceDir);
			try {
				if (lock.getCount() > 0) {
					if (!info.isForce()) {
						throw newError(AdminAction.DELETE, Messages.getString("EmbeddedSolrClientManager.27"), //$NON-NLS-1$
								lock.getPath(), lock.getCount());
					}
					lock.setCount(0);
					unloadInternal(lock.getCollectionName());
				}
				deleteCollectionDir(dir, SolrConfigurationHelper.getLockFilePath(lock.getPath()).toString());
				debug(Messages.getString("EmbeddedSolrClientManager.28"), lock.getPath()); //$NON-NLS-1$
			} catch (Exception e) {
				throw newError(e, AdminAction.DELETE, Messages.getString("EmbeddedSolrClientManager.29"), //$NON-NLS-1$
						lock.getPath());
			} finally {
				unlock(lock);
			}
			if (dir.exists()) {
				if (!dir.delete()) {
					throw newError(AdminAction.DELETE, Messages.getString("EmbeddedSolrClientManager.29"), //$NON-NLS-1$
							lock.getPath());
				}
			}
		}
	}

	@Override
	public <T> T executeCallback(String instanceDir, Callable<T> callback) {
		synchronized (_lock) {
			if (_done) {
				return null;
			}
			assertDirectoryLoadable(instanceDir, AdminAction.CUSTOM);
			LoadInfo lock = lock(instanceDir);
			try {
				return callback.call();
			} catch (Exception e) {
				throw newError(e, AdminAction.CUSTOM, Messages.getString("EmbeddedSolrClientManager.59"), //$NON-NLS-1$
						lock.getPath());
			} finally {
				unlock(lock);
			}
		}
	}

	@Override
	public boolean exists(String path) {
		return exists(path, null);
	}

	@Override
	public boolean exists(String path, Properties header) {
		try {
			synchronized (_lock) {
				if (_done)
					return false;
				Validate.notNull(path);
				LoadInfo loadInfo = _lock.get(new File(path).getAbsolutePath());
				if (loadInfo != null && loadInfo.getCollectionName() != null && loadInfo.getCount() > 0) {
					// getCore takes a reference on the core, which the finally block gives back
					// with close.
					SolrCore core = _cores.getCore(loadInfo.getCollectionName());
					if (core == null) {
						throw newError(AdminAction.EXISTS, Messages.getString("EmbeddedSolrClientManager.60"));
					}
					try {
						SolrConfigurationHelper.fillHeaderFromCoreDescriptor(core.getCoreDescriptor(), header);
					} finally {
						core.close();
					}
					return true;
				}
				return false;
			}
		} catch (Exception e) {
			throw newError(e, AdminAction.EXISTS, Messages.getString("EmbeddedSolrClientManager.51"), path);
		}
	}

	@Override
	public String load(String path) {
		return load(path, null);
	}

	@Override
	public String load(String instanceDir, Properties header) {
		synchronized (_lock) {
			if (_done) {
				return null;
			}
			assertDirectoryLoadable(instanceDir, AdminAction.LOAD);
			LoadInfo lock = lock(instanceDir);
			try {
				if (lock.getCollectionName() == null) {
					CoreDescriptor des = SolrConfigurationHelper.getCoreDescriptor(lock.getPath(), _cores);
					if (des == null) {
						throw newError(AdminAction.LOAD, Messages.getString("EmbeddedSolrClientManager.30"), //$NON-NLS-1$
								lock.getPath());
					}

					SolrConfigurationHelper.clearInvalidFilesAndDirectories(des);

					String name = loadInternal(des);
					lock.setCollectionName(name);
				}
				// A lock-forever count stays at MAX_VALUE.
				if (lock.getCount() != Integer.MAX_VALUE) {
					lock.setCount(lock.getCount() + 1);
				}
				// Optionally copies the core's descriptor properties into the caller's header.
				if (header != null) {
					SolrCore core = _cores.getCore(lock.getCollectionName());
					try {
						SolrConfigurationHelper.fillHeaderFromCoreDescriptor(core.getCoreDescriptor(), header);
					} finally {
						core.close();
					}
				}
				debug(Messages.getString("EmbeddedSolrClientManager.31"), lock.getCollectionName(), //$NON-NLS-1$
						lock.getPath(), lock.getCount());
				return lock.getCollectionName();
			} catch (Exception e) {
				throw newError(e, AdminAction.LOAD, Messages.getString("EmbeddedSolrClientManager.32"), //$NON-NLS-1$
						lock.getPath());
			} finally {
				unlock(lock);
			}
		}
	}

	@Override
	public void overwriteHeader(String instanceDir, Properties header) {
		synchronized (_lock) {
			if (_done || header == null || header.isEmpty()) {
				return;
			}
			assertDirectoryLoadable(instanceDir, AdminAction.HEADER);
			LoadInfo lock = lock(instanceDir);
			try {
				CoreDescriptor des = null;
				if (lock.getCount() > 0) {
					SolrCore core = _cores.getCore(lock.getCollectionName());
					try {
						des = core.getCoreDescriptor();
					} finally {
						core.close();
					}
				} else {
					des = SolrConfigurationHelper.getCoreDescriptor(lock.getPath(), _cores);
				}
				if (des == null) {
					throw newError(AdminAction.HEADER, Messages.getString("EmbeddedSolrClientManager.65"), //$NON-NLS-1$
							lock.getPath());
				}
				SolrConfigurationHelper.addPropertiesToCoreDescriptor(des, header);
				_cores.getCoresLocator().persist(_cores, des);
				debug(Messages.getString("EmbeddedSolrClientManager.33"), lock.getPath()); //$NON-NLS-1$
			} catch (Exception e) {
				throw newError(e, AdminAction.HEADER, Messages.getString("EmbeddedSolrClientManager.34"), lock.getPath()); //$NON-NLS-1$
			} finally {
				unlock(lock);
			}
		}
	}

	@Override
	public Path tempDirectory() {
		return _tempDir;
	}

	@Override
	public void unload(String instanceDir) {
		synchronized (_lock) {
			if (_done) {
				return;
			}
			assertDirectoryLoadable(instanceDir, AdminAction.UNLOAD);
			LoadInfo lock = lock(instanceDir);
			try {
				if (lock.getCount() != Integer.MAX_VALUE) {
					lock.setCount(lock.getCount() - 1);
				}
				if (lock.getCount() == 0) {
					unloadInternal(lock.getCollectionName());
				}
				debug(Messages.getString("EmbeddedSolrClientManager.36"), lock.getCollectionName(), lock.getPath(), //$NON-NLS-1$
						lock.getCount());
			} catch (Exception e) {
				throw newError(e, AdminAction.UNLOAD, Messages.getString("EmbeddedSolrClientManager.37"), //$NON-NLS-1$
						lock.getPath());
			} finally {
				unlock(lock);
			}
		}
	}

	@Override
	public void unloadForced(String instanceDir) {
		synchronized (_lock) {
			if (_done) {
				return;
			}
			assertDirectoryLoadable(instanceDir, AdminAction.UNLOAD);
			LoadInfo lock = lock(instanceDir);
			try {
				int count = lock.getCount();
				if (count > 0) {
					lock.setCount(0);
					unloadInternal(lock.getCollectionName());
				}
				debug(Messages.getString("EmbeddedSolrClientManager.38"), lock.getCollectionName(), lock.getPath(), //$NON-NLS-1$
						count);
			} catch (Exception e) {
				throw newError(e, AdminAction.UNLOAD, Messages.getString("EmbeddedSolrClientManager.39"), //$NON-NLS-1$
						lock.getPath());
			} finally {
				unlock(lock);
			}
		}
	}

	@Override
	public void updateCollection(String instanceDir, final IReindexHandlerFactory factory) {
		synchronized (_lock) {
			if (_done || factory == null) {
				return;
			}
			assertDirectoryLoadable(instanceDir, AdminAction.REINDEX);
			LoadInfo lock = lock(instanceDir);
			try {
				// A loaded collection can't be reindexed, so callers have to unload it first.
				if (lock.getCount() > 0) {
					throw newError(AdminAction.REINDEX, Messages.getString("EmbeddedSolrClientManager.61"), //$NON-NLS-1$
							lock.getPath());
				}
				CoreDescriptor sourceDescriptor = SolrConfigurationHelper.getCoreDescriptor(lock.getPath(), _cores);
				if (sourceDescriptor == null) {
					throw newError(AdminAction.REINDEX, Messages.getString("EmbeddedSolrClientManager.64"), //$NON-NLS-1$
							lock.getPath());
				}
				SolrConfigurationHelper.clearInvalidFilesAndDirectories(sourceDescriptor);
				Properties factoryProps = new Properties();
				factoryProps.putAll(sourceDescriptor.getPersistableStandardProperties());
				factoryProps.putAll(sourceDescriptor.getPersistableUserProperties());
				final IReindexHandler handler = factory.createHandler(factoryProps);
				// A collection already at the current version gets no handler and is left as it is.
				if (handler == null) {
					return;
				}
				boolean success = true;
				if (handler.reindex()) {
					// The target core shares the instance directory but writes into the next data
					// directory.
					String nextDataDir = SolrConfigurationHelper.getNextDataDir(sourceDescriptor);
					CoreDescriptor targetDescriptor = SolrConfigurationHelper.createCoreDescriptor(_cores,
							lock.getPath(), handler.config(), handler.schema(), nextDataDir, handler.header());
					String sourceName = loadInternal(sourceDescriptor);
					try {
						String targetName = loadInternal(targetDescriptor);
						try {
							success = executeReindex(handler, sourceName, targetName);
						} finally {
							unloadInternal(targetName);
						}
					} finally {
						unloadInternal(sourceName);
					}

					// Both cores are unloaded by now; the new data directory, schema and config
					// are set in the source descriptor's standard properties.
					Properties props = sourceDescriptor.getPersistableStandardProperties();
					props.setProperty(CoreDescriptor.CORE_DATADIR, nextDataDir);
					props.setProperty(CoreDescriptor.CORE_SCHEMA, handler.schema());
					props.setProperty(CoreDescriptor.CORE_CONFIG, handler.config());
				}
				if (success) {
					SolrConfigurationHelper.addPropertiesToCoreDescriptor(sourceDescriptor, handler.header());
					_cores.getCoresLocator().persist(_cores, sourceDescriptor);
					// Runs a second time now that the descriptor has changed.
					SolrConfigurationHelper.clearInvalidFilesAndDirectories(sourceDescriptor);
				}
				debug(Messages.getString("EmbeddedSolrClientManager.62"), lock.getPath()); //$NON-NLS-1$
			} catch (Exception e) {
				throw newError(e, AdminAction.REINDEX, Messages.getString("EmbeddedSolrClientManager.63"), //$NON-NLS-1$
						lock.getPath());
			} finally {
				unlock(lock);
			}
		}
	}

	/**
	 * Accepts a missing path or an empty directory. A path that exists but can't be listed, such
	 * as a plain file, gives null from list() and is rejected like a non-empty directory.
	 */
	private void assertDirectoryEmpty(String instanceDir, AdminAction action) {
		Validate.notNull(instanceDir);
		File dir = new File(instanceDir);
		if (dir.exists()) {
			String[] children = dir.list();
			if (children == null || children.length > 0) {
				throw newError(action, Messages.getString("EmbeddedSolrClientManager.41"), dir.getAbsolutePath()); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Requires an existing directory that holds either the core properties file or its unloaded
	 * counterpart; the file contents are not checked.
	 */
	private void assertDirectoryLoadable(String instanceDir, AdminAction action) {
		Validate.notNull(instanceDir);
		File dir = new File(instanceDir);
		if (!dir.exists() || !dir.isDirectory()) {
			throw newError(action, Messages.getString("EmbeddedSolrClientManager.54"), dir.getAbsolutePath()); //$NON-NLS-1$
		}
		File coreFile = SolrConfigurationHelper.getCorePropertyPath(instanceDir).toFile();
		File unloadedCore = SolrConfigurationHelper.getUnloadedCorePropertyPath(instanceDir).toFile();
		if (!coreFile.exists() && !unloadedCore.exists()) {
			throw newError(action, Messages.getString("EmbeddedSolrClientManager.56"), //$NON-NLS-1$
					coreFile.getAbsolutePath());
		}
	}

	/**
	 * Each child is locked before its contents are deleted. A child still locked by another
	 * process fails in lock(), is logged and left in place. The count is zeroed so unlock always
	 * releases the lock and removes the lock file, letting the child itself be deleted. Failing to
	 * delete the temp directory is only logged.
	 */
	private void clearTempDir() {
		if (_tempDir == null) {
			return;
		}
		File dir = _tempDir.toFile();
		if (dir.exists()) {
			File[] paths = dir.listFiles();
			if (paths != null) {
				for (File path : paths) {
					try {
						if (path.exists()) {
							LoadInfo lock = lock(path.toString());
							try {
								deleteCollectionDir(path,
										SolrConfigurationHelper.getLockFilePath(lock.getPath()).toString());
								debug(Messages.getString("EmbeddedSolrClientManager.28"), lock.getPath()); //$NON-NLS-1$
							} finally {
								lock.setCount(0);
								unlock(lock);
								if (!path.delete()) {
									debug(Messages.getString("EmbeddedSolrClientManager.67"), path.getPath()); //$NON-NLS-1$
								}
							}
						}
					} catch (Exception e) {
						debug(Messages.getString("EmbeddedSolrClientManager.68"), path.getPath()); //$NON-NLS-1$
					}
				}
			}
			if (!dir.delete()) {
				debug(Messages.getString("EmbeddedSolrClientManager.57"), dir.getPath()); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Formats only when debug logging is on, which skips String.format otherwise.
	 */
	private void debug(String format, Object... args) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format(format, args));
		}
	}

	/**
	 * Depth-first delete that skips the one path equal to the lock file, so the held lock file
	 * survives. A directory containing it silently fails to delete. Matching is by exact path
	 * string, so both sides have to be in the same absolute form.
	 */
	private void deleteCollectionDir(File file, String lock) {
		if (file.exists()) {
			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					deleteCollectionDir(f, lock);
				}
			}
			if (!lock.equals(file.getPath())) {
				file.delete();
			}
		}
	}

	/**
	 * Removes the update log directory of a closed core; it is registered as a post-close hook in
	 * loadInternal.
	 */
	private void deleteLogs(SolrCore core) {
		String logDir = core.getUpdateHandler().getUpdateLog().getLogDir();
		if (logDir != null) {
			FileUtils.deleteQuietly(new File(logDir));
		}
	}

	/**
	 * A negative total from the handler means failure, and zero means there is nothing to copy;
	 * both return without a pool. Otherwise the executor splits the total into ranges of batchSize
	 * and calls the handler for each range with the source and target names. The pool is sized by
	 * the handler.
	 */
	private boolean executeReindex(final IReindexHandler handler, final String source, final String target)
			throws InterruptedException {
		boolean success = true;
		long total = handler.total(this, source);
		int batchSize = handler.batchSize();
		if (total < 1) {
			if (total < 0) {
				return false;
			} else {
				return true;
			}
		}
		// Created only while _poolLock shows the client as open.
		synchronized (_poolLock) {
			if (_poolLock.get()) {
				_pool = new ForkJoinPool(handler.poolSize());
			}
		}
		try {
			final UniqueIdentifierRangeExecutor exe = new UniqueIdentifierRangeExecutor(_pool);
			success = exe.execute(total, batchSize, new IUniqueIdentifierRangeProcessor() {

				@Override
				public boolean process(UniqueIdentifierRange range) {
					return handler.process(EmbeddedSolrClient.this, source, target, range);
				}
			});
		} finally {
			// Skipped once close() has already shut the pool down and cleared _poolLock.
			synchronized (_poolLock) {
				if (_poolLock.get()) {
					_pool.shutdownNow();
					_pool = null;
				}
			}
		}
		return success;
	}

	/**
	 * The container may require a different unique name; if so, a renamed descriptor is persisted
	 * first. The create map puts name, data directory, schema and config on top of the user
	 * properties. The close hook waits for update-log replay before close and deletes the logs
	 * after it. The load waits for any replay to finish before returning the name.
	 */
	private String loadInternal(CoreDescriptor des) {
		String name = SolrConfigurationHelper.makeCollectionName(_cores, des.getName());
		if (!name.equals(des.getName())) {
			des = new CoreDescriptor(name, des);
			_cores.getCoresLocator().persist(_cores, des);
		}
		Map<String, String> map = SolrConfigurationHelper.createMapFromProperties(null,
				des.getPersistableUserProperties());
		map.put(CoreDescriptor.CORE_NAME, des.getName());
		map.put(CoreDescriptor.CORE_DATADIR, des.getDataDir());
		map.put(CoreDescriptor.CORE_SCHEMA, des.getSchemaName());
		map.put(CoreDescriptor.CORE_CONFIG, des.getConfigName());
		// Solr 5 has no instance directory property; the directory is create's second argument.
		_cores.create(name, des.getInstanceDir(), map);
		// try-with-resources gives back the reference taken by getCore; the core itself stays
		// loaded.
		try (SolrCore core = _cores.getCore(name)) {
			CloseHook hook = new CloseHook() {

				@Override
				public void postClose(SolrCore core) {
					deleteLogs(core);
				}

				@Override
				public void preClose(SolrCore core) {
					waitForActive(core);
				}
			};
			core.addCloseHook(hook);
			waitForActive(core);
			return name;
		}
	}

	/**
	 * If this client already holds the directory, returns the existing entry unchanged without
	 * touching the file. Otherwise it opens, creating if needed, the lock file and tries a
	 * non-blocking OS lock. The entry is stored in _lock with count zero only once the lock is
	 * held.
	 */
	private LoadInfo lock(String instanceDir) {
		Validate.notNull(instanceDir);
		File dir = new File(instanceDir);
		String key = dir.getAbsolutePath();
		LoadInfo loadInfo = _lock.get(key);
		if (loadInfo == null) {
			loadInfo = new LoadInfo();
			loadInfo.setCount(0);
			loadInfo.setPath(key);
			Path lockPath = SolrConfigurationHelper.getLockFilePath(key);
			FileChannel channel = null;
			FileLock lock = null;
			Exception exc = null;
			boolean obtained = false;
			// Retry budget: up to 20 extra attempts when the file or its parent vanishes between
			// mkdirs and open (NoSuchFileException). Any other failure ends the loop.
			int index = 20;
			while (true) {
				try {
					File file = lockPath.toFile();
					// A directory at the lock path can't be locked, so obtained stays false and
					// the error below is thrown.
					if (file.exists() && file.isDirectory()) {
						exc = new IOException(Messages.getString("EmbeddedSolrClientManager.66")); //$NON-NLS-1$
					} else {
						file.getParentFile().mkdirs();
						channel = FileChannel.open(lockPath, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
						// tryLock returns null when another process holds the lock, which leaves
						// obtained false.
						lock = channel.tryLock();
						obtained = (lock != null);
					}
				} catch (Exception e) {
					if (e instanceof NoSuchFileException) {
						if (index > 0) {
							--index;
							continue;
						}
					}
					exc = e;
				}
				// On any failure the half-opened channel is closed and an error thrown; the
				// earlier cause wins over a close error.
				if (!obtained) {
					if (channel != null) {
						try {
							channel.close();
						} catch (IOException e) {
							if (exc == null) {
								exc = e;
							}
						}
					}
					throw newError(exc, AdminAction.LOCK, Messages.getString("EmbeddedSolrClientManager.44"), key); //$NON-NLS-1$
				}
				loadInfo.setChannel(channel);
				loadInfo.setLock(lock);
				_lock.put(key, loadInfo);
				break;
			}
		}
		return loadInfo;
	}

	private SolrAdminException newError(AdminAction action, String format, Object... args) {
		return newError(null, action, format, args);
	}

	/**
	 * An exception that is already a SolrAdminException passes through unchanged. Errors thrown
	 * inside a try block and caught by its own catch therefore keep their first message and
	 * action. Anything else is wrapped with the formatted message.
	 */
	private SolrAdminException newError(Exception exception, AdminAction action, String format, Object... args) {
		if (exception != null && exception instanceof SolrAdminException) {
			return (SolrAdminException) exception;
		}
		return new SolrAdminException(String.format(format, args), exception, action);
	}

	/**
	 * A null name means no core was started, as for a directory never loaded. The three false
	 * flags keep the index, data and instance directories on disk.
	 */
	private void unloadInternal(String collectionName) {
		if (collectionName != null) {
			_cores.unload(collectionName, false, false, false);
		}
	}

	/**
	 * Does nothing while the count is at least one, so loaded or lock-forever directories stay
	 * locked. At zero or below it drops the map entry, deletes the lock file, then releases the
	 * lock and closes the channel. A close failure replaces a release failure as the reported
	 * cause.
	 */
	private void unlock(LoadInfo loadInfo) {
		Exception exc = null;
		if (loadInfo != null && loadInfo.getCount() < 1) {
			_lock.remove(loadInfo.getPath());
			SolrConfigurationHelper.getLockFilePath(loadInfo.getPath()).toFile().delete();
			FileChannel channel = loadInfo.getChannel();
			FileLock lock = loadInfo.getLock();
			try {
				lock.release();
			} catch (Exception e) {
				exc = e;
			} finally {
				try {
					channel.close();
				} catch (IOException e) {
					exc = e;
				}
			}
		}
		if (exc != null) {
			throw newError(exc, AdminAction.LOCK, Messages.getString("EmbeddedSolrClientManager.48"), //$NON-NLS-1$
					loadInfo.getPath());
		}
	}

	/**
	 * Polls every 200 ms while the update log is replaying, logging the start and the end once
	 * each. An interrupt stops the wait with a warning, and the core may then still be replaying.
	 */
	private void waitForActive(SolrCore core) {
		boolean flag = true;
		while (core.getUpdateHandler().getUpdateLog().getState() == UpdateLog.State.REPLAYING) {
			if (flag) {
				debug(Messages.getString("EmbeddedSolrClient.0")); //$NON-NLS-1$
				flag = false;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				warn(e, Messages.getString("EmbeddedSolrClientManager.49")); //$NON-NLS-1$
				break;
			}
		}
		if (!flag) {
			debug(Messages.getString("EmbeddedSolrClient.1")); //$NON-NLS-1$
		}
	}

	private void warn(Exception e, String format, Object... args) {
		if (LOG.isWarnEnabled()) {
			LOG.warn(String.format(format, args), e);
		}
	}

	/**
	 * Runs from the constructor, where _done is still false. A class loader is required: the Solr
	 * config is read as a stream through it, and the container is built and loaded. Without a
	 * class loader, or when the config can't be found, construction fails with SolrAdminException.
	 */
	protected CoreContainer initCoreContainer(EmbeddedConfiguration config, SolrComponetsFactory creator) {
		if (_done) {
			return null;
		} else if (config.getClassLoader() != null) {
			InputStream stream = SolrConfigurationHelper.makeSolrConfigStream(config.getSolrConfPath(),
					config.getClassLoader());
			if (stream == null) {
				throw newError(AdminAction.INIT, Messages.getString("EmbeddedSolrClientManager.8")); //$NON-NLS-1$
			}
			try {
				CoreContainer cores = creator.createCoreContainer(stream, config.getClassLoader());
				cores.load();
				return cores;
			} catch (Exception e) {
				throw newError(e, AdminAction.INIT, Messages.getString("EmbeddedSolrClientManager.0")); //$NON-NLS-1$
			}
		}

		throw newError(AdminAction.INIT, Messages.getString("EmbeddedSolrClientManager.52")); //$NON-NLS-1$

	}
}
