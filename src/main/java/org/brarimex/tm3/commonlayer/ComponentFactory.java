/*
 * Lazily builds and shares heavy components: an embedded Solr client, up to two pooled HTTP
 * clients, a fixed thread pool, and temporary Solr collections for the glossary and translation
 * memories. A single instance lives in a static volatile field, set once through a configure
 * overload or created with defaults by getInstance. Every getter goes through get, which builds
 * its component under LOCK on first request and records anything closeable so close can release
 * it. The first build also registers a JVM shutdown hook unless automatic shutdown was turned off.
 * Temporary collection paths depend on the embedded client, so asking for one also builds that
 * client.
 */
package org.brarimex.tm3.commonlayer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.brarimex.foundation3.httpclient.impl.HttpClientFactory;
import org.brarimex.foundation3.httpclient.model.HttpClientConfiguration;
import org.brarimex.foundation3.solr.IEmbeddedSolrClient;
import org.brarimex.foundation3.solr.impl.EmbeddedSolrClient;
import org.brarimex.foundation3.solr.impl.SolrClientFactory;
import org.brarimex.foundation3.solr.model.EmbeddedCollectionCreationInfo;
import org.brarimex.foundation3.solr.model.EmbeddedConfiguration;
import org.brarimex.tm3.commonlayer.model.SolrServerHeader;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.commonlayer.util.SolrRepositoryVersionHelper;

public class ComponentFactory implements Closeable {

	public static final String SYSTEM_TEMP_DIR_PROPERTY = "java.io.tmpdir";
	public static final String SYSTEM_TEMP_CUSTOM_DIR_PROPERTY = "tm.temp.path";
	public static final String DEFAULT_TEMP_DIR_NAME = "solr-temp-collection";

	private static final String TEMP = "temp";

	private static final SolrClientFactory FACTORY = new SolrClientFactory();

	/**
	 * The pool size comes straight from the configured thread count; get wraps the pool for
	 * shutdown because ExecutorService is not Closeable.
	 */
	private static final InternalBuilder<ExecutorService, Integer> EXECUTOR_BUILDER = new InternalBuilder<ExecutorService, Integer>() {
		@Override
		public ExecutorService build(Integer conf, ComponentFactory factory) {
			return Executors.newFixedThreadPool(conf);
		}
	};

	private static final InternalBuilder<CloseableHttpClient, HttpClientConfiguration> HTTP_CLIENT_BUILDER = //
			new InternalBuilder<CloseableHttpClient, HttpClientConfiguration>() {
				@Override
				public CloseableHttpClient build(HttpClientConfiguration conf, ComponentFactory factory) {
					return HttpClientFactory.getInstance().createHttpClient(conf);
				}
			};

	private static final InternalBuilder<IEmbeddedSolrClient, EmbeddedConfiguration> EMBEDDED_SOLR_CLIENT_BUILDER = //
			new InternalBuilder<IEmbeddedSolrClient, EmbeddedConfiguration>() {
				@Override
				public IEmbeddedSolrClient build(EmbeddedConfiguration conf, ComponentFactory factory) {
					return FACTORY.createEmbedded(conf);
				}
			};

	/**
	 * Creates a fresh collection in a UUID-named folder under the embedded client's temp directory
	 * and returns its path, or returns null when the client reports no temp directory.
	 */
	private static final InternalBuilder<String, SolrServerType> TEMP_PATH_BUILDER = //
			new InternalBuilder<String, SolrServerType>() {
				public String build(SolrServerType type, ComponentFactory factory) {

					// This runs inside get while LOCK is held; ReentrantLock lets the nested get
					// for the embedded client take the same lock again.
					IEmbeddedSolrClient client = factory.getEmbeddedSolrClient();

					Path tempDir = client.tempDirectory();

					if (tempDir != null) {

						EmbeddedCollectionCreationInfo info = new EmbeddedCollectionCreationInfo();

						String dir = newTempCollectionDirectoryPath(tempDir);

						info.setPath(dir);
						// The temp glossary has no temp config of its own: it uses the glossary one.
						boolean glossary = SolrServerType.TEMP_GLOSSARY.equals(type);
						info.setConfigPath(glossary ? SolrRepositoryVersionHelper.getStandardCurrentConfigPath(type)
								: SolrRepositoryVersionHelper.getTempStandardCurrentConfigPath(type));
						info.setSchemaPath(glossary ? SolrRepositoryVersionHelper.getStandardCurrentSchemaPath(type)
								: SolrRepositoryVersionHelper.getTempStandardCurrentSchemaPath(type));

						SolrServerHeader header = new SolrServerHeader();
						header.setConnectionName(TEMP);

						header.setType(type);
						header.setVersion(type.getVersion());
						info.setHeader(header);
						// The header marks the collection with the fixed connection name temp and
						// the type's version, and the collection is kept locked for good.
						info.setLockForever(true);

						// The collection must exist before load opens it from the same directory.
						client.createCollection(info);
						client.load(dir);
						return dir;
					}
					return null;
				}
			};

	/**
	 * The field is volatile so the unsynchronized first check in getInstance sees a fully
	 * published instance.
	 */
	private static volatile ComponentFactory _componentFactory;

	public static void configure(ClassLoader loader) {
		synchronized (ComponentFactory.class) {
			if (_componentFactory != null) {
				// configure may only run once, and not after getInstance has already created the
				// default instance.
				throw new IllegalStateException();
			}
			_componentFactory = getWithDefaultValues(loader);
		}
	}

	public static void configure(EmbeddedConfiguration embeddedConfiguration,
			HttpClientConfiguration httpClientConfiguration, HttpClientConfiguration batchHttpClientConfiguration,
			int threadPoolSize, boolean autoShutdown) {
		synchronized (ComponentFactory.class) {
			if (_componentFactory != null) {
				throw new IllegalStateException();
			}
			_componentFactory = new ComponentFactory(embeddedConfiguration, httpClientConfiguration,
					batchHttpClientConfiguration, threadPoolSize, autoShutdown);
		}
	}

	public static void configure(EmbeddedConfiguration embeddedConfiguration,
			HttpClientConfiguration httpClientConfiguration, int threadPoolSize, boolean autoShutdown) {
		synchronized (ComponentFactory.class) {
			if (_componentFactory != null) {
				throw new IllegalStateException();
			}
			_componentFactory = new ComponentFactory(embeddedConfiguration, httpClientConfiguration, threadPoolSize,
					autoShutdown);
		}
	}

	public static ComponentFactory getInstance() {
		if (_componentFactory == null) {
			synchronized (ComponentFactory.class) {
				if (_componentFactory == null) {
					// The second null test stops two racing threads from each building a default
					// factory.
					_componentFactory = getWithDefaultValues(Thread.currentThread().getContextClassLoader());
				}
			}
		}
		return _componentFactory;
	}

	public static String getTempDirectoryPath() {
		// The custom property wins over java.io.tmpdir; with only java.io.tmpdir set to /tmp, the
		// result is /tmp/solr-temp-collection.
		String property = System.getProperty(SYSTEM_TEMP_CUSTOM_DIR_PROPERTY,
				System.getProperty(SYSTEM_TEMP_DIR_PROPERTY));
		return Paths.get(property, DEFAULT_TEMP_DIR_NAME).toAbsolutePath().toString();
	}

	private static ComponentFactory getWithDefaultValues(ClassLoader loader) {
		EmbeddedConfiguration embeddedConfiguration = new EmbeddedConfiguration(loader, "config");
		embeddedConfiguration.setTempDir(getTempDirectoryPath());
		HttpClientConfiguration httpClientConfiguration = new HttpClientConfiguration();
		// The pool gets eight threads per processor, e.g. 32 on a 4-processor machine. No batch
		// configuration is given, so batch calls share the main HTTP client.
		int threadPoolSize = Runtime.getRuntime().availableProcessors() * 8;
		return new ComponentFactory(embeddedConfiguration, httpClientConfiguration, threadPoolSize, true);
	}

	private static String newTempCollectionDirectoryPath(Path tempDir) {
		return Paths.get(tempDir.toString(), UUID.randomUUID().toString()).toAbsolutePath().toString();
	}

	/**
	 * Each reference caches one component, and null means it has not been built yet.
	 */
	private final AtomicReference<IEmbeddedSolrClient> _embeddedSolrClient = new AtomicReference<>();
	private final AtomicReference<String> _tempGlossaryPath = new AtomicReference<>();
	private final AtomicReference<String> _tempTmPath = new AtomicReference<>();
	private final AtomicReference<String> _tempTmInRam = new AtomicReference<>();
	private final AtomicReference<CloseableHttpClient> _closeableHttpClient = new AtomicReference<>();
	private final AtomicReference<CloseableHttpClient> _batchCloseableHttpClient = new AtomicReference<>();
	private final AtomicReference<ExecutorService> _executor = new AtomicReference<>();
	/**
	 * LOCK guards building, setting and closing; shouldCreateBatchHttpClient uses the object
	 * monitor instead.
	 */
	private final ReentrantLock LOCK = new ReentrantLock();
	private final EmbeddedConfiguration _embeddedConfiguration;
	private final HttpClientConfiguration _httpClientConfiguration;
	private final HttpClientConfiguration _batchHttpClientConfiguration;
	private final List<Closeable> _closeables = new LinkedList<Closeable>();
	private final int _threadPoolSize;
	/**
	 * This flag is set by close. Afterwards get no longer builds anything and returns whatever the
	 * reference already holds, possibly null.
	 */
	private boolean _done = false;
	private boolean _hooked = false;

	private ComponentFactory(EmbeddedConfiguration embeddedConfiguration,
			HttpClientConfiguration httpClientConfiguration, HttpClientConfiguration batchHttpClientConfiguration,
			int thredPoolSize, boolean autoShutdown) {
		_embeddedConfiguration = embeddedConfiguration;
		_httpClientConfiguration = httpClientConfiguration;
		_batchHttpClientConfiguration = batchHttpClientConfiguration;
		_threadPoolSize = thredPoolSize;
		// With autoShutdown false the factory counts as already hooked, so addShutdownHook never
		// registers a hook.
		_hooked = !autoShutdown;
	}

	private ComponentFactory(EmbeddedConfiguration embeddedConfiguration,
			HttpClientConfiguration httpClientConfiguration, int thredPoolSize, boolean autoShutdown) {
		_embeddedConfiguration = embeddedConfiguration;
		_httpClientConfiguration = httpClientConfiguration;
		// Without a batch configuration, shouldCreateBatchHttpClient is false and
		// getBatchHttpClient falls back to getHttpClient.
		_batchHttpClientConfiguration = null;
		_threadPoolSize = thredPoolSize;
		_hooked = !autoShutdown;
	}

	@Override
	public void close() throws IOException {
		LOCK.lock();
		try {
			if (!_done) {
				// Components are closed in the order they were built. If one close throws, _done
				// stays false and a later close starts over from the first entry.
				for (Closeable c : _closeables) {
					c.close();
				}
				_done = true;
			}
		} finally {
			LOCK.unlock();
		}
	}

	public CloseableHttpClient getBatchHttpClient(final String userAgent) {
		if (shouldCreateBatchHttpClient()) {
			HttpClientConfiguration conf = _batchHttpClientConfiguration;
			// The user agent is written into the shared batch configuration, but it only shapes
			// the client if this call is the one that builds it. Later calls get the cached client
			// whatever agent they pass.
			if (StringUtils.isNotEmpty(userAgent)) {
				conf.setUserAgent(userAgent);
			}
			return get(_batchCloseableHttpClient, HTTP_CLIENT_BUILDER, conf);
		} else {
			return getHttpClient();
		}
	}

	public IEmbeddedSolrClient getEmbeddedSolrClient() {
		return get(_embeddedSolrClient, EMBEDDED_SOLR_CLIENT_BUILDER, _embeddedConfiguration);
	}

	public ExecutorService getExecutorService() {
		return get(_executor, EXECUTOR_BUILDER, _threadPoolSize);
	}

	public CloseableHttpClient getHttpClient() {
		return get(_closeableHttpClient, HTTP_CLIENT_BUILDER, _httpClientConfiguration);
	}

	public CloseableHttpClient getHttpClientWithUserAgent(final String userAgent) {
		// This shares the cached main client with getHttpClient, so whichever of the two builds it
		// first fixes its user agent.
		HttpClientConfiguration config = _httpClientConfiguration;
		if (StringUtils.isNotEmpty(userAgent)) {
			config.setUserAgent(userAgent);
		}
		return get(_closeableHttpClient, HTTP_CLIENT_BUILDER, config);
	}

	public SolrClientFactory getSolrClientFactory() {
		return FACTORY;
	}

	public String getTempGlossaryPath() {
		return get(_tempGlossaryPath, TEMP_PATH_BUILDER, SolrServerType.TEMP_GLOSSARY);
	}

	public String getTempTmPath(SolrServerType type) {
		// Only DISK_TEMP_TM has its own cache. Every other type shares _tempTmInRam, so the first
		// such type requested decides which collection it holds.
		if (SolrServerType.DISK_TEMP_TM.equals(type))
			return get(_tempTmPath, TEMP_PATH_BUILDER, type);
		else
			return get(_tempTmInRam, TEMP_PATH_BUILDER, type);
	}

	/**
	 * Setters only work before the reference is filled and before close, otherwise they throw
	 * IllegalStateException. Objects set here are not added to the closeables, so close does not
	 * close them.
	 */
	public void setEmbeddedSolrClient(EmbeddedSolrClient obj) {
		set(_embeddedSolrClient, obj);
	}

	public void setExecutorService(ExecutorService obj) {
		set(_executor, obj);
	}

	public void setHttpClient(CloseableHttpClient obj) {
		set(_closeableHttpClient, obj);
	}

	public void setTempGlossaryPath(String obj) {
		set(_tempGlossaryPath, obj);
	}

	/**
	 * This only fills the on-disk temp TM reference; the in-RAM one has no setter.
	 */
	public void setTempTmPath(String obj) {
		set(_tempTmPath, obj);
	}

	private void addShutdownHook() {
		if (!_hooked) {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						ComponentFactory.this.close();
					} catch (IOException e) {
						// The hook cannot throw a checked exception, so an IOException from close
						// is rethrown unchecked.
						throw new RuntimeException(e);
					}
				}
			});
			_hooked = true;
		}
	}

	/**
	 * Returns the cached component, building it with builder and conf under LOCK when the
	 * reference is empty and the factory is still open. The check is repeated after locking so
	 * threads that waited do not build a second instance.
	 */
	private <T, G> T get(AtomicReference<T> ref, InternalBuilder<T, G> builder, G conf) {

		if (shouldMakeNewInstance(ref)) {
			LOCK.lock();
			try {
				if (shouldMakeNewInstance(ref)) {
					addShutdownHook();
					final T result = builder.build(conf, this);
					// Closeable results are closed directly. An executor is wrapped so that close
					// stops its tasks with shutdownNow and then waits in one-second steps until
					// they end. Other results, such as paths, are not registered.
					if (result instanceof Closeable) {
						_closeables.add((Closeable) result);
					} else {
						if (result instanceof ExecutorService) {
							_closeables.add(new Closeable() {
								public void close() throws IOException {
									final ExecutorService exe = (ExecutorService) result;
									exe.shutdownNow();
									try {
										while (!exe.awaitTermination(1000L, TimeUnit.MILLISECONDS)) {
											// wait until all tasks have terminated
										}
									} catch (InterruptedException e) {
										throw new RuntimeException(e);
									}
								}
							});
						}
					}
					// A null result leaves the reference empty, so the next call tries to build
					// again.
					ref.set(result);
				}
			} finally {
				LOCK.unlock();
			}
		}
		return ref.get();

	}

	private <T> void set(AtomicReference<T> ref, T obj) {
		LOCK.lock();
		try {
			if (!shouldMakeNewInstance(ref)) {
				throw new IllegalStateException();
			}
			ref.set(obj);
		} finally {
			LOCK.unlock();
		}
	}

	private synchronized boolean shouldCreateBatchHttpClient() {
		// A batch client is only built when its configuration exists and differs from the main one
		// by equals; otherwise both uses share one client.
		return _batchHttpClientConfiguration != null
				&& !_batchHttpClientConfiguration.equals(_httpClientConfiguration);
	}

	private <T> boolean shouldMakeNewInstance(AtomicReference<T> ref) {
		return ref.get() == null && !_done;
	}

	private static interface InternalBuilder<T, G> {
		/**
		 * The factory argument lets a builder fetch other components, as the temp path builder
		 * does with the embedded client.
		 */
		public T build(G conf, ComponentFactory factory);
	}

}
