/*
 * Keeps a process-wide singleton that builds shared components lazily, caches them, and closes
 * them together: an embedded Solr client, a main and a batch HTTP client, a fixed thread pool, and
 * paths of temporary Solr collections. Every getter goes through get(), which checks an
 * AtomicReference twice around a ReentrantLock, runs an InternalBuilder, and registers closeable
 * results. The first build also installs a JVM shutdown hook, unless auto-shutdown was turned off.
 * A configure overload must run before getInstance creates the default instance. After close(),
 * nothing new is built, and a component that was never built comes back as null.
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
import org.apache.http.impl.client.CloseableHttpClient;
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

    public static final String DEFAULT_TEMP_DIR_NAME = "solr-temp-collection";

    /**
     * getTempDirectoryPath reads this property first and uses java.io.tmpdir only when it is
     * unset.
     */
    public static final String SYSTEM_TEMP_CUSTOM_DIR_PROPERTY = "tm.temp.path";

    public static final String SYSTEM_TEMP_DIR_PROPERTY = "java.io.tmpdir";

    /**
     * Connection name written into the header of every temporary collection.
     */
    private static final String TEMP = "temp";

    /**
     * A single static Solr client factory serves every instance, and getSolrClientFactory returns
     * the same object.
     */
    private static final SolrClientFactory FACTORY = new SolrClientFactory();

    /**
     * The pool size comes from _threadPoolSize; Executors.newFixedThreadPool throws
     * IllegalArgumentException for zero or a negative size.
     */
    private static final InternalBuilder<ExecutorService, Integer> EXECUTOR_BUILDER = new InternalBuilder<ExecutorService, Integer>() {

        @Override
        public ExecutorService build(Integer conf, ComponentFactory factory) {
            return Executors.newFixedThreadPool(conf.intValue());
        }
    };

    private static final InternalBuilder<CloseableHttpClient, HttpClientConfiguration> HTTP_CLIENT_BUILDER = new InternalBuilder<CloseableHttpClient, HttpClientConfiguration>() {

        @Override
        public CloseableHttpClient build(HttpClientConfiguration conf, ComponentFactory factory) {
            return HttpClientFactory.getInstance().createHttpClient(conf);
        }
    };

    private static final InternalBuilder<IEmbeddedSolrClient, EmbeddedConfiguration> EMBEDDED_SOLR_CLIENT_BUILDER = new InternalBuilder<IEmbeddedSolrClient, EmbeddedConfiguration>() {

        @Override
        public IEmbeddedSolrClient build(EmbeddedConfiguration conf, ComponentFactory factory) {
            return FACTORY.createEmbedded(conf);
        }

    };

    /**
     * Creates a temporary collection in a new UUID-named folder under the embedded client's temp
     * directory. It uses the temp config and schema for the server type and a header holding the
     * "temp" name, the type and the type's version, loads the collection and returns its folder.
     * When the client has no temp directory it returns null, which get() does not cache, so the
     * next call tries again.
     */
    private static final InternalBuilder<String, SolrServerType> TEMP_PATH_BUILDER = new InternalBuilder<String, SolrServerType>() {

        @Override
        public String build(SolrServerType type, ComponentFactory factory) {
            // This runs inside get() while LOCK is held, and it calls get() again for the embedded
            // client; that nested call works because a ReentrantLock can be taken again by the
            // thread that holds it.
            IEmbeddedSolrClient client = factory.getEmbeddedSolrClient();
            Path tempDir = client.tempDirectory();

            if (tempDir != null) {
                EmbeddedCollectionCreationInfo info = new EmbeddedCollectionCreationInfo();

                String dir = newTempCollectionDirectoryPath(tempDir);

                info.setPath(dir);
                info.setConfigPath(SolrRepositoryVersionHelper.getTempStandardCurrentConfigPath(type));
                info.setSchemaPath(SolrRepositoryVersionHelper.getTempStandardCurrentSchemaPath(type));

                SolrServerHeader header = new SolrServerHeader();
                header.setConnectionName(TEMP);
                header.setType(type);
                header.setVersion(type.getVersion());

                info.setHeader(header);
                info.setLockForever(true);

                client.createCollection(info);
                // The folder is loaded only after createCollection has put the collection there.
                client.load(dir);

                return dir;
            } else {
                return null;
            }
        }
    };

    /**
     * volatile makes the double-checked read in getInstance see a fully built instance.
     */
    private static volatile ComponentFactory _componentFactory;

    /**
     * Throws IllegalStateException if an instance already exists, including one that getInstance
     * built with defaults, so it must be called first.
     */
    public static void configure(ClassLoader loader) {
        synchronized (ComponentFactory.class) {
            if (_componentFactory != null) {
                throw new IllegalStateException();
            }

            _componentFactory = getWithDefaultValues(loader);
        }
    }

    public static void configure(EmbeddedConfiguration embeddedConfiguration,
            HttpClientConfiguration httpClientConfiguration,
            HttpClientConfiguration batchHttpClientConfiguration,
            int threadPoolSize,
            boolean autoShutdown) {
        synchronized (ComponentFactory.class) {
            if (_componentFactory != null) {
                throw new IllegalStateException();
            }

            _componentFactory = new ComponentFactory(embeddedConfiguration,
                                                     httpClientConfiguration,
                                                     batchHttpClientConfiguration,
                                                     threadPoolSize,
                                                     autoShutdown);
        }
    }

    /**
     * This overload sets no batch configuration, so getBatchHttpClient always falls back to the
     * main client.
     */
    public static void configure(EmbeddedConfiguration embeddedConfiguration,
            HttpClientConfiguration httpClientConfiguration,
            int threadPoolSize,
            boolean autoShutdown) {
        synchronized (ComponentFactory.class) {
            if (_componentFactory != null) {
                throw new IllegalStateException();
            }

            _componentFactory = new ComponentFactory(embeddedConfiguration,
                                                     httpClientConfiguration,
                                                     threadPoolSize,
                                                     autoShutdown);
        }
    }

    /**
     * Double-checked lazy start: when no configure call came first, the defaults are built with
     * the current thread's context class loader.
     */
    public static ComponentFactory getInstance() {
        if (_componentFactory == null) {
            synchronized (ComponentFactory.class) {
                if (_componentFactory == null) {
                    _componentFactory = getWithDefaultValues(Thread.currentThread().getContextClassLoader());
                }
            }
        }

        return _componentFactory;
    }

    /**
     * For example, with tm.temp.path set to /data the result is /data/solr-temp-collection, made
     * absolute.
     */
    public static String getTempDirectoryPath() {
        String property = System.getProperty(SYSTEM_TEMP_CUSTOM_DIR_PROPERTY,
                                             System.getProperty(SYSTEM_TEMP_DIR_PROPERTY));

        return Paths.get(property, DEFAULT_TEMP_DIR_NAME).toAbsolutePath().toString();
    }

    /**
     * Defaults use eight threads per available processor, for example 4 processors give 32
     * threads, with auto-shutdown on and no batch HTTP configuration.
     */
    private static ComponentFactory getWithDefaultValues(ClassLoader loader) {
        EmbeddedConfiguration embeddedConfiguration = new EmbeddedConfiguration(loader, "config");
        embeddedConfiguration.setTempDir(getTempDirectoryPath());

        HttpClientConfiguration httpClientConfiguration = new HttpClientConfiguration();

        int threadPoolSize = Runtime.getRuntime().availableProcessors() * 8;

        return new ComponentFactory(embeddedConfiguration, httpClientConfiguration, threadPoolSize, true);
    }

    /**
     * A random UUID gives each temporary collection its own folder under tempDir.
     */
    private static String newTempCollectionDirectoryPath(Path tempDir) {
        return Paths.get(tempDir.toString(), UUID.randomUUID().toString()).toAbsolutePath().toString();
    }

    private final AtomicReference<IEmbeddedSolrClient> _embeddedSolrClient = new AtomicReference<IEmbeddedSolrClient>();

    private final AtomicReference<String> _tempGlossaryPath = new AtomicReference<String>();

    private final AtomicReference<String> _tempTmPath = new AtomicReference<String>();

    /**
     * Shared by every temp TM type other than DISK_TEMP_TM, see getTempTmPath.
     */
    private final AtomicReference<String> _tempTmInRam = new AtomicReference<String>();

    private final AtomicReference<CloseableHttpClient> _closeableHttpClient = new AtomicReference<CloseableHttpClient>();

    private final AtomicReference<CloseableHttpClient> _batchCloseableHttpClient = new AtomicReference<CloseableHttpClient>();

    private final AtomicReference<ExecutorService> _executor = new AtomicReference<ExecutorService>();

    /**
     * Guards building in get(), every set() call, _closeables, _done and _hooked.
     */
    private final ReentrantLock LOCK = new ReentrantLock();

    private final EmbeddedConfiguration _embeddedConfiguration;

    private final HttpClientConfiguration _httpClientConfiguration;

    private final HttpClientConfiguration _batchHttpClientConfiguration;

    /**
     * Filled in build order by get(); close() shuts the components down in that same order.
     */
    private final List<Closeable> _closeables = new LinkedList<>();

    private final int _threadPoolSize;

    /**
     * Set by close(); from then on get() builds nothing and set() throws.
     */
    private boolean _done = false;

    /**
     * True means no hook remains to install; it starts true when auto-shutdown is off, so no hook
     * is ever added.
     */
    private boolean _hooked = false;

    private ComponentFactory(EmbeddedConfiguration embeddedConfiguration,
            HttpClientConfiguration httpClientConfiguration,
            HttpClientConfiguration batchHttpClientConfiguration,
            int thredPoolSize,
            boolean autoShutdown) {
        _embeddedConfiguration = embeddedConfiguration;
        _httpClientConfiguration = httpClientConfiguration;
        _batchHttpClientConfiguration = batchHttpClientConfiguration;

        _threadPoolSize = thredPoolSize;

        _hooked = !autoShutdown;
    }

    private ComponentFactory(EmbeddedConfiguration embeddedConfiguration,
            HttpClientConfiguration httpClientConfiguration,
            int thredPoolSize,
            boolean autoShutdown) {
        _embeddedConfiguration = embeddedConfiguration;
        _httpClientConfiguration = httpClientConfiguration;
        // A null batch configuration makes shouldCreateBatchHttpClient false.
        _batchHttpClientConfiguration = null;

        _threadPoolSize = thredPoolSize;

        _hooked = !autoShutdown;
    }

    /**
     * Closes each registered component once. An IOException from one of them ends the loop with
     * _done still false, so a later call starts again from the first component.
     */
    @Override
    public void close() throws IOException {
        LOCK.lock();

        try {
            if (!_done) {
                for (Closeable c : _closeables) {
                    c.close();
                }

                _done = true;
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * A separate batch client is used only when a batch configuration exists and is not equal to
     * the main one; otherwise the main client is returned and userAgent is ignored. The agent is
     * written into the shared configuration object, and a client that is already cached is
     * returned without change.
     */
    public CloseableHttpClient getBatchHttpClient(String userAgent) {
        if (shouldCreateBatchHttpClient()) {
            HttpClientConfiguration conf = _batchHttpClientConfiguration;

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

    /**
     * The agent is written into the shared main configuration, but an HTTP client that is already
     * cached is returned as it is, so the agent reaches only a client built after this point.
     */
    public CloseableHttpClient getHttpClientWithUserAgent(String userAgent) {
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

    /**
     * DISK_TEMP_TM has its own cache. Every other type shares _tempTmInRam, so the first non-disk
     * type requested decides the collection that all the others get.
     */
    public String getTempTmPath(SolrServerType type) {
        if (SolrServerType.DISK_TEMP_TM.equals(type)) {
            return get(_tempTmPath, TEMP_PATH_BUILDER, type);
        } else {
            return get(_tempTmInRam, TEMP_PATH_BUILDER, type);
        }
    }

    /**
     * Accepted only before that component is built and before close(); otherwise
     * IllegalStateException. Objects passed in through any setter are not registered for close().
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

    public void setTempTmPath(String obj) {
        set(_tempTmPath, obj);
    }

    /**
     * Called from get() while LOCK is held, so the hook goes in at most once. An IOException
     * thrown while the hook closes the factory becomes a RuntimeException.
     */
    private void addShutdownHook() {
        if (!_hooked) {
            Runtime.getRuntime().addShutdownHook(new Thread() {

                @Override
                public void run() {
                    try {
                        ComponentFactory.this.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }

            });

            _hooked = true;
        }
    }

    /**
     * The first check skips the lock once the component exists, and the second check under LOCK
     * stops two threads from both building it.
     */
    private <T, G> T get(AtomicReference<T> ref, InternalBuilder<T, G> builder, G conf) {
        if (shouldMakeNewInstance(ref)) {
            LOCK.lock();

            try {
                if (shouldMakeNewInstance(ref)) {
                    addShutdownHook();

                    final T result = builder.build(conf, this);

                    // ExecutorService is not Closeable, so a pool is wrapped in a Closeable that
                    // shuts it down. Other results, such as path strings, are not registered.
                    if (result instanceof Closeable) {
                        _closeables.add((Closeable) result);
                    } else if (result instanceof ExecutorService) {
                        _closeables.add(new Closeable() {

                            @Override
                            public void close() throws IOException {
                                ExecutorService exe = (ExecutorService) result;

                                // shutdownNow interrupts running tasks, then the loop waits in
                                // one-second slices until the pool has terminated; an interrupt
                                // during that wait becomes a RuntimeException.
                                exe.shutdownNow();

                                try {
                                    // CHECKSTYLE:OFF
                                    while (!exe.awaitTermination(1000, TimeUnit.MILLISECONDS))
                                        ; // waits until all tasks have terminated
                                    // CHECKSTYLE:ON
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                    }

                    // A null result leaves the reference empty, so a later call builds again.
                    ref.set(result);
                }
            } finally {
                LOCK.unlock();
            }
        }

        return ref.get();
    }

    /**
     * Equal configurations mean the batch work shares the main client rather than getting a second
     * one.
     */
    private synchronized boolean shouldCreateBatchHttpClient() {
        return _batchHttpClientConfiguration != null
               && !_batchHttpClientConfiguration.equals(_httpClientConfiguration);
    }

    private <T> boolean shouldMakeNewInstance(AtomicReference<T> ref) {
        return ref.get() == null && !_done;
    }

    private <T> void set(AtomicReference<T> ref, T obj) {
        LOCK.lock();

        try {
            if (shouldMakeNewInstance(ref)) {
                ref.set(obj);
            } else {
                throw new IllegalStateException();
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * The builder receives the factory so that it can fetch other components, as the temp path
     * builder does with the embedded client.
     */
    private interface InternalBuilder<T, G> {

        T build(G conf, ComponentFactory factory);
    }
}
