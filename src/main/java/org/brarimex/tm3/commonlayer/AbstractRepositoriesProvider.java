/*
 * Runs one operation on every configured connector in parallel, merges what each connector
 * returns, and hands out per-connector component providers as dynamic proxies. Each operation is a
 * callback: doForAllQuiet takes the lock and asks init whether to run. It then submits one task
 * per holder to the shared executor and feeds each result or exception back to the callback in
 * holder order. Finally it calls finish, and doForAll throws the merged exception or returns the
 * merged result. A counting lock lets optimistic callbacks overlap, while exclusive work, which
 * changes the holder list or the connected flag, runs alone.
 */
package org.brarimex.tm3.commonlayer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.IRepositoriesProvider;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmInterruptedException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmMultiException;
import org.brarimex.tm3.commonlayer.model.IConnectorHolder;

/**
 * T is the subclass's holder type wrapping one connector each. A is the interface returned by
 * getComponentProvider, backed by a proxy that forwards calls to a single matching connector.
 */
public abstract class AbstractRepositoriesProvider<T extends IConnectorHolder<T, ? extends IConnector>, A> implements IRepositoriesProvider<A> {

    /**
     * Protocol driven by doForAllQuiet: init decides whether anything runs, and execute runs
     * concurrently once per holder. collectValue or collectException is then called on the calling
     * thread in holder order, and finish is called exactly once. Only after finish are
     * getException and getResult meaningful.
     */
    private interface ICallback<V, R, H extends IConnectorHolder<H, ? extends IConnector>> extends IExecutor<R, H> {

        void collectException(H connectorHolder, Exception exception);

        void collectValue(H connectorHolder, R value);

        void finish(TmException exception);

        TmException getException();

        V getResult();

        boolean init() throws TmException;

        boolean isOptimistic();
    }

    /**
     * Gathers every value, nulls included, into a list in holder order. It does not override
     * isOptimistic, so it runs under the exclusive lock.
     */
    private class SimpleListCollectorCallback<R> extends BaseCallback<List<R>, R> {

        private final List<R> _list;

        @SuppressWarnings("unused")
        public SimpleListCollectorCallback(int size) {
            _list = new ArrayList<>(size);
        }

        @Override
        public void collectValue(T connectorHolder, R value) {
            _list.add(value);
        }

        @Override
        public List<R> getResult() {
            return _list;
        }
    }

    /**
     * Default callback: ignores values, returns null from execute and getResult, requires a
     * connected provider and runs exclusively. Subclasses override only the steps they need.
     */
    protected class BaseCallback<V, R> implements ICallback<V, R, T> {

        /**
         * Created on the first failure, so null means no connector has failed; keys are connection
         * names.
         */
        private Map<String, TmException> _excMap = null;
        private TmException _exception = null;

        @Override
        public void collectException(T connectorHolder, Exception exception) {
            if (_excMap == null) {
                _excMap = new HashMap<String, TmException>();
            }
            // Walks the cause chain to the first TmException, so an ExecutionException wrapping a
            // TmException from a task stores that TmException itself; any other exception is
            // wrapped in a new one.
            TmException ex = null;
            Throwable temp = exception;
            while (temp != null) {
                if (temp instanceof TmException) {
                    ex = (TmException) temp;
                    break;
                }
                temp = temp.getCause();
            }
            if (ex == null) {
                ex = new TmException(Messages.getString("AbstractRepositoriesProvider.16"), exception);
            }
            // Two connectors with the same connection name share a key, so only the later failure
            // is kept.
            _excMap.put(connectorHolder.getConnector()
                    .getConnectionInfo()
                    .getName(), ex);
        }

        @Override
        public void collectValue(T connectorHolder, R value) {
        }

        @Override
        public R execute(T connectorHolder) throws TmException {
            return null;
        }

        @Override
        public void finish(TmException exception) {
            // A failure of the whole run, passed in by doForAllQuiet, replaces any per-connector
            // failures; otherwise those failures are bundled into one multi-exception.
            if (exception != null) {
                _exception = exception;
            } else if (_excMap != null) {
                // With failures from two connectors the plural header is chosen; with one, the
                // singular.
                String messageHeader = _excMap.size() > 1 ? Messages.getString("AbstractRepositoriesProvider.3") : Messages.getString("AbstractRepositoriesProvider.2");
                _exception = new TmMultiException(messageHeader, _excMap);
            }
        }

        @Override
        public TmException getException() {
            return _exception;
        }

        @Override
        public V getResult() {
            return null;
        }

        @Override
        public boolean init() throws TmException {
            // Default precondition: operations refuse to run before connect; subclasses such as
            // getConnectionInfos relax this by overriding init.
            if (!_connected) {
                throw new TmException(Messages.getString("AbstractRepositoriesProvider.17"));
            }
            return true;
        }

        @Override
        public boolean isOptimistic() {
            return false;
        }
    }

    /**
     * Folds non-null values into one result through collect, which subclasses override. It is
     * optimistic, so several collectors may run at once with each other.
     */
    protected class BaseCollector<R> extends BaseCallback<R, R> {

        private R _result;

        public BaseCollector(R init) {
            _result = init;
        }

        public void collect(R value) {
        }

        @Override
        public void collectValue(T connectorHolder, R value) {
            // Filtering nulls here means collect implementations never receive null.
            if (value != null) {
                collect(value);
            }
        }

        @Override
        public R getResult() {
            return _result;
        }

        @Override
        public boolean isOptimistic() {
            return true;
        }

        public void setResult(R result) {
            _result = result;
        }
    }

    /**
     * Sums counts across connectors: results of 2/3 and 4/5 committed/processed give 6/8. Timing
     * maps are merged, and a later key overwrites an earlier one.
     */
    protected class BatchProcessResultCollector extends BaseCallback<BatchProcessResult, BatchProcessResult> {

        private BatchProcessResult _result = new BatchProcessResult(0, 0, null);

        protected BatchProcessResultCollector() {
            super();
        }

        @Override
        public void collectValue(T connectorHolder, BatchProcessResult value) {
            if (value != null) {
                _result.setCommittedItems(value.getCommittedItems() + _result.getCommittedItems());
                _result.setProcessedItems(value.getProcessedItems() + _result.getProcessedItems());
                if (value.getError() != null) {
                    // An error reported inside a result is recorded the same way as a thrown
                    // exception, so it ends up in the merged failure.
                    collectException(connectorHolder, value.getError());
                }
                if (value.getExecutionTimes() != null) {
                    _result.getExecutionTimes()
                            .putAll(value.getExecutionTimes());
                }
            }
        }

        @Override
        public void finish(TmException exception) {
            super.finish(exception);
            // The merged failure is also stored on the returned result, because doForAllQuiet
            // callers get the result without the exception being thrown.
            if (getException() != null) {
                _result.setError(getException());
            }
        }

        @Override
        public BatchProcessResult getResult() {
            return _result;
        }

        @Override
        public boolean isOptimistic() {
            return true;
        }
    }

    /**
     * Logical OR over connectors: true if any connector returned true, false when none did or none
     * ran.
     */
    protected class BooleanCollector extends BaseCollector<Boolean> {

        public BooleanCollector() {
            super(Boolean.FALSE);
        }

        @Override
        public void collect(Boolean value) {
            setResult(getResult() || value);
        }
    }

    protected interface IExecutor<R, H extends IConnectorHolder<H, ? extends IConnector>> {

        R execute(H connectorHolder) throws TmException;
    }

    /**
     * Concatenates lists in holder order up to the limit. With limit 5, a first list of 3 adds all
     * 3 and a second list of 4 adds only its first 2.
     */
    protected class LimitedListCollector<R> extends BaseCollector<List<R>> {

        private final int _limit;

        public LimitedListCollector(int limit) {
            super(new ArrayList<R>(limit));
            _limit = limit;
        }

        @Override
        public void collect(List<R> value) {
            if (value != null) {
                List<R> result = getResult();
                Iterator<R> ite = value.iterator();
                while (result.size() < _limit && ite.hasNext()) {
                    result.add(ite.next());
                }
            }
        }
    }

    /**
     * Concatenates every connector's list in holder order, with no limit.
     */
    protected class ListCollector<R> extends BaseCollector<List<R>> {

        public ListCollector() {
            super(new ArrayList<R>(50));
        }

        @Override
        public void collect(List<R> value) {
            getResult().addAll(value);
        }
    }

    /**
     * Sums the connectors' counts, starting at zero.
     */
    protected class LongCollector extends BaseCollector<Long> {

        public LongCollector() {
            super(0L);
        }

        @Override
        public void collect(Long value) {
            setResult(getResult() + value.longValue());
        }
    }

    /**
     * Merges pages by appending each connector's results in holder order and adding the total
     * counts. Page-level errors are collected like thrown exceptions and written back onto the
     * merged page in finish.
     */
    protected class PageCollector<R> extends BaseCallback<Page<R>, Page<R>> {

        private Page<R> _result = new Page<R>(0, 0, 0, new ArrayList<R>());

        @SuppressWarnings("unused")
        public PageCollector() {
            super();
        }

        @Override
        public void collectValue(T connectorHolder, Page<R> value) {
            if (value != null) {
                List<R> valList = value.getResults();
                List<R> resultList = _result.getResults();
                resultList.addAll(valList);
                _result.setTotalResults(_result.getTotalResults() + value.getTotalResults());
                if (value.getError() != null) {
                    collectException(connectorHolder, value.getError());
                }
                if (value.getExecutionTimes() != null) {
                    _result.getExecutionTimes()
                            .putAll(value.getExecutionTimes());
                }
            }
        }

        @Override
        public void finish(TmException exception) {
            super.finish(exception);
            if (getException() != null) {
                _result.setError(getException());
            }
        }

        @Override
        public Page<R> getResult() {
            return _result;
        }

        @Override
        public boolean isOptimistic() {
            return true;
        }
    }

    /**
     * Appends every result list from each connector into one search result and merges the timing
     * maps. It keeps the base callback's exclusive locking.
     */
    protected class SegmentSearchCollector<R> extends BaseCallback<SegmentSearchResult<R>, SegmentSearchResult<R>> {

        private SegmentSearchResult<R> _result = new SegmentSearchResult<R>();

        @SuppressWarnings("unused")
        public SegmentSearchCollector() {
            super();
        }

        @Override
        public void collectValue(T connectorHolder, SegmentSearchResult<R> value) {
            if (value != null) {
                Iterator<List<R>> iterator = value.iterator();
                while (iterator.hasNext()) {
                    List<R> next = iterator.next();
                    _result.add(next);
                }

                if (value.getExecutionTimes() != null) {
                    _result.getExecutionTimes()
                            .putAll(value.getExecutionTimes());
                }
            }
        }

        @Override
        public SegmentSearchResult<R> getResult() {
            return _result;
        }
    }

    private final static Log LOG = LogFactory.getLog(AbstractRepositoriesProvider.class);

    /**
     * Builds the dispatch table for a component provider proxy. Each eligible accessor of clazz
     * maps to the marker none, and each method of the accessor's return type maps to that
     * accessor. clazzSet collects the interfaces the proxy must implement.
     */
    static void fillProxy(Class<?> clazz, Map<Method, Object> map, Set<Class<?>> clazzSet, Object none) {
        Method[] providerMethods = clazz.getMethods();
        clazzSet.add(clazz);
        for (Method top : providerMethods) {
            Class<?> returnType = top.getReturnType();
            // Only no-argument accessors returning an object type can act as component getters;
            // any other method of clazz is not registered.
            if (returnType.isPrimitive() || returnType.equals(void.class) || returnType.isArray() || top.getParameterCount() != 0) {
                continue;
            }
            clazzSet.add(returnType);
            map.put(top, none);
            Method[] componentMethods = returnType.getMethods();
            for (Method method : componentMethods) {
                // A component method may belong to only one accessor, otherwise dispatch would be
                // ambiguous, so a method reachable through two component types aborts proxy
                // creation.
                if (map.put(method, top) != null) {
                    throw new RuntimeException(String.format(Messages.getString("AbstractRepositoriesProvider.23"),
                            method.toString()));
                }
            }
        }
    }

    private final Class<? extends ConnectionInfo> _connectionInfoClass;
    private final ComponentFactory _factory;

    /**
     * Gates most operations through BaseCallback.init. It is set by connect and reconnect, cleared
     * by disconnect, and changed only under the exclusive lock.
     */
    private boolean _connected = false;

    /**
     * Kept sorted and changed only under the exclusive lock, so optimistic runs can rely on its
     * size and order staying fixed.
     */
    private final List<T> _connectorHolders;
    /**
     * Exclusive holders keep _lock for their whole operation. Optimistic holders take it only to
     * bump _softCount, and _soft wakes exclusive waiters once that count drops to zero.
     */
    private final ReentrantLock _lock = new ReentrantLock();
    private final Condition _soft = _lock.newCondition();
    private int _softCount = 0;

    private final ConnectorProvider _provider;

    /**
     * These four levels default to EXACT; this class only stores and returns them.
     */
    private LocaleAcceptanceLevel _sourceWriteLocaleAcceptanceLevel = LocaleAcceptanceLevel.EXACT;

    private LocaleAcceptanceLevel _sourceReadLocaleAcceptanceLevel = LocaleAcceptanceLevel.EXACT;

    private LocaleAcceptanceLevel _targetWriteLocaleAcceptanceLevel = LocaleAcceptanceLevel.EXACT;

    private LocaleAcceptanceLevel _targetReadLocaleAcceptanceLevel = LocaleAcceptanceLevel.EXACT;

    public AbstractRepositoriesProvider(ConnectorProvider provider, List<ConnectionInfo> connectionInfos,
            Class<? extends ConnectionInfo> connectionInfoClass) throws TmException {
        if (provider == null) {
            throw new TmException(Messages.getString("AbstractRepositoriesProvider.6"));
        }
        if (connectionInfos == null) {
            throw new TmException(Messages.getString("AbstractRepositoriesProvider.5"));
        }
        _factory = ComponentFactory.getInstance();
        _provider = provider;
        _connectionInfoClass = connectionInfoClass;
        _connectorHolders = new ArrayList<T>(connectionInfos.size());
        // Infos of another ConnectionInfo type are skipped silently here, whereas addConnector
        // rejects them.
        for (ConnectionInfo info : connectionInfos) {
            if (connectionInfoClass.isAssignableFrom(info.getClass())) {
                _connectorHolders.add(createConnectorHolder(provider.getConnector(info)));
            }
        }
        // Sorting by the holders' natural order fixes the order in which tasks are submitted and
        // results are merged.
        Collections.sort(_connectorHolders); // arrange in configured order
    }

    public boolean addConnector(ConnectionInfo connectionInfo) throws TmException {
        // Takes the exclusive lock because the holder list is modified and re-sorted.
        lock(false);
        try {
            if (connectionInfo == null || !_connectionInfoClass.isAssignableFrom(connectionInfo.getClass())) {
                throw new TmException(Messages.getString("AbstractRepositoriesProvider.7"));
            }

            IConnector connector = _provider.getConnector(connectionInfo);
            // A connector added after connect is connected at once. If that fails, the exception
            // propagates and the connector is not added.
            if (_connected) {
                connector.connect();
            }
            _connectorHolders.add(createConnectorHolder(connector));
            Collections.sort(_connectorHolders); // arrange in configured order
            return true;
        } finally {
            unlock(false);
        }
    }

    /**
     * Checks every connector concurrently. Because the base init is used, calling it before
     * connect fails too.
     */
    public void assertConnection() throws TmIoException {
        try {
            doForAll(new BaseCallback<Void, Void>() {

                @Override
                public Void execute(T connectorHolder) throws TmException {
                    connectorHolder.getConnector()
                            .assertConnection();
                    return null;
                }
            });
        } catch (TmIoException e) {
            throw e;
        } catch (TmException e) {
            // Other failures, including the not-connected case, are rethrown as TmIoException with
            // the same message and cause, to fit the declared signature.
            throw new TmIoException(e.getMessage(), e.getCause());
        }

    }

    /**
     * Connects every connector concurrently; connectors that fail are dropped from the provider
     * and reported in the thrown exception.
     */
    public void connect() throws TmException {
        final List<T> failed = new LinkedList<T>();
        doForAll(new BaseCallback<Void, Void>() {

            @Override
            public void collectException(T connectorHolder, Exception exception) {
                failed.add(connectorHolder);
                super.collectException(connectorHolder, exception);
            }

            @Override
            public Void execute(T connectorHolder) throws TmException {
                connectorHolder.getConnector()
                        .connect();
                return null;
            }

            @Override
            public void finish(TmException exception) {
                // remove failed connections
                _connectorHolders.removeAll(failed);
                _connected = true;
                super.finish(exception);
            }

            @Override
            public boolean init() throws TmException {
                // Skips the connect calls when already connected, instead of raising the base
                // not-connected error.
                return !_connected;
            }
        });
    }

    /**
     * Disconnects every connector; failures are only logged, and the flag is cleared regardless.
     */
    public void disconnect() {
        doForAllQuiet(new BaseCallback<Void, Void>() {

            @Override
            public Void execute(T connectorHolder) throws TmException {
                connectorHolder.getConnector()
                        .disconnect();
                return null;
            }

            @Override
            public void finish(TmException exc) {
                _connected = false;
                super.finish(exc);
                if (getException() != null) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error(Messages.getString("AbstractRepositoriesProvider.4"));
                    }
                }
            }

            @Override
            public boolean init() throws TmException {
                // Nothing runs when already disconnected, and finish still clears the flag.
                return _connected;
            }
        });
    }

    public A getComponentProvider(ConnectionInfo info) {
        return getComponentProviderProxyInternal(info);
    }

    public A getComponentProvider(ServerInfo info) {
        return getComponentProviderProxyInternal(info);
    }

    /**
     * Lists each connector's ConnectionInfo in holder order. Sizing the list from
     * _connectorHolders outside the lock only affects the initial capacity.
     */
    public List<ConnectionInfo> getConnectionInfos() throws TmException {
        SimpleListCollectorCallback<ConnectionInfo> callback = new SimpleListCollectorCallback<ConnectionInfo>(
                _connectorHolders.size()) {

            @Override
            public ConnectionInfo execute(T connectorHolder) throws TmException {
                return connectorHolder.getConnector()
                        .getConnectionInfo();
            }

            @Override
            public boolean init() throws TmException {
                // Allowed before connect, unlike most operations.
                return true;
            }

            @Override
            public boolean isOptimistic() {
                // Runs exclusively, so the list cannot change while the infos are read.
                return false;
            }
        };
        return doForAll(callback);
    }

    /**
     * Linear search under the exclusive lock; returns null for a null or unknown info.
     */
    public ServerInfo getServerInfo(ConnectionInfo info) {
        lock(false);
        try {
            if (info != null) {
                for (T holder : _connectorHolders) {
                    IConnector connector = holder.getConnector();
                    if (info.equals(connector.getConnectionInfo())) {
                        return connector.getServerInfo();
                    }
                }
            }
            return null;
        } finally {
            unlock(false);
        }
    }

    /**
     * Returns an empty list instead of failing when not connected, because init returning false
     * skips execution and leaves no exception.
     */
    public List<ServerInfo> getServerInfos() throws TmException {
        SimpleListCollectorCallback<ServerInfo> callback = new SimpleListCollectorCallback<ServerInfo>(
                _connectorHolders.size()) {

            @Override
            public ServerInfo execute(T connectorHolder) throws TmException {
                return connectorHolder.getConnector()
                        .getServerInfo();
            }

            @Override
            public boolean init() throws TmException {
                return _connected;
            }

            @Override
            public boolean isOptimistic() {
                return false;
            }
        };
        return doForAll(callback);
    }

    @Override
    public LocaleAcceptanceLevel getSourceReadLocaleAcceptanceLevel() {
        return _sourceReadLocaleAcceptanceLevel;
    }

    @Override
    public LocaleAcceptanceLevel getSourceWriteLocaleAcceptanceLevel() {
        return _sourceWriteLocaleAcceptanceLevel;
    }

    @Override
    public LocaleAcceptanceLevel getTargetReadLocaleAcceptanceLevel() {
        return _targetReadLocaleAcceptanceLevel;
    }

    @Override
    public LocaleAcceptanceLevel getTargetWriteLocaleAcceptanceLevel() {
        return _targetWriteLocaleAcceptanceLevel;
    }

    /**
     * Reconnects every connector whether or not the provider was connected; like connect, it drops
     * failed connectors and marks the provider connected.
     */
    public void reconnect() throws TmException {
        final List<T> failed = new LinkedList<T>();
        doForAll(new BaseCallback<Void, Void>() {

            @Override
            public void collectException(T connectorHolder, Exception exception) {
                failed.add(connectorHolder);
                super.collectException(connectorHolder, exception);
            }

            @Override
            public Void execute(T connectorHolder) throws TmException {
                connectorHolder.getConnector()
                        .reconnect();
                return null;
            }

            @Override
            public void finish(TmException exc) {
                // remove failed connections
                _connectorHolders.removeAll(failed);
                _connected = true;
                super.finish(exc);
            }

            @Override
            public boolean init() throws TmException {
                return true;
            }
        });
    }

    public boolean removeConnector(ConnectionInfo info) throws TmException {
        return removeConnectorInternal(info);
    }

    public boolean removeConnector(ServerInfo info) throws TmException {
        return removeConnectorInternal(info);
    }

    public void setSourceReadLocaleAcceptanceLevel(LocaleAcceptanceLevel sourceReadLocaleAcceptanceLevel) {
        _sourceReadLocaleAcceptanceLevel = sourceReadLocaleAcceptanceLevel;
    }

    public void setSourceWriteLocaleAcceptanceLevel(LocaleAcceptanceLevel sourceWriteLocaleAcceptanceLevel) {
        _sourceWriteLocaleAcceptanceLevel = sourceWriteLocaleAcceptanceLevel;
    }

    public void setTargetReadLocaleAcceptanceLevel(LocaleAcceptanceLevel targetReadLocaleAcceptanceLevel) {
        _targetReadLocaleAcceptanceLevel = targetReadLocaleAcceptanceLevel;
    }

    public void setTargetWriteLocaleAcceptanceLevel(LocaleAcceptanceLevel targetWriteLocaleAcceptanceLevel) {
        _targetWriteLocaleAcceptanceLevel = targetWriteLocaleAcceptanceLevel;
    }

    protected abstract T createConnectorHolder(IConnector connector);

    /**
     * Runs the callback, then throws the merged failure if there is one; otherwise returns the
     * callback's result.
     */
    protected <V, R, C extends ICallback<V, R, T>> V doForAll(C callback) throws TmException {
        doForAllQuiet(callback);
        if (callback.getException() != null) {
            throw callback.getException();
        }
        return callback.getResult();
    }

    /**
     * Returns the callback after finish instead of throwing, so callers decide what to do with
     * getException.
     */
    protected <V, R, C extends ICallback<V, R, T>> C doForAllQuiet(final C callback) {
        lock(callback.isOptimistic());
        try {
            TmException failure = null;
            try {
                if (callback.init()) {
                    List<Callable<R>> tasks = new ArrayList<Callable<R>>(_connectorHolders.size());
                    // Captured on the calling thread and installed on each pool thread for the
                    // task, then restored. Connector code therefore resolves classes as the caller
                    // would.
                    final ClassLoader loader = Thread.currentThread()
                            .getContextClassLoader();
                    for (final T holder : _connectorHolders) {
                        tasks.add(new Callable<R>() {

                            @Override
                            public R call() throws Exception {
                                ClassLoader current = Thread.currentThread()
                                        .getContextClassLoader();
                                Thread.currentThread()
                                        .setContextClassLoader(loader);
                                try {
                                    return callback.execute(holder);
                                } finally {
                                    Thread.currentThread()
                                            .setContextClassLoader(current);
                                }
                            }
                        });
                    }
                    // Blocks until every task has finished, whether it succeeded or failed.
                    List<Future<R>> futures = _factory.getExecutorService()
                            .invokeAll(tasks);
                    // Futures come back in task order, and tasks were built from the same list, so
                    // index i pairs each result with its holder; the lock keeps the list unchanged
                    // meanwhile.
                    for (int i = 0; i < _connectorHolders.size(); i++) {
                        T holder = _connectorHolders.get(i);
                        try {
                            R result = futures.get(i)
                                    .get();
                            callback.collectValue(holder, result);
                        } catch (Exception e) {
                            LOG.error(Messages.getString("AbstractRepositoriesProvider.25"), e);
                            callback.collectException(holder, e);
                        }
                    }
                }
            } catch (TmException e) {
                failure = e;
            } catch (InterruptedException e) {
                failure = new TmInterruptedException(Messages.getString("AbstractRepositoriesProvider.21"), e);
            } catch (Exception e) {
                failure = new TmException(Messages.getString("AbstractRepositoriesProvider.22"), e);
            }
            // finish is always called, with null when the run itself did not fail, so
            // per-connector failures are turned into the final exception.
            callback.finish(failure);
            return callback;
        } finally {
            unlock(callback.isOptimistic());
        }
    }

    protected abstract Class<A> getComponentProviderInteface();

    /**
     * Matches info against each connector's ConnectionInfo or ServerInfo, and returns null when
     * nothing matches.
     */
    private A getComponentProviderProxyInternal(final Object info) {
        lock(false);
        try {
            if (info != null) {
                for (T holder : _connectorHolders) {
                    IConnector connector = holder.getConnector();
                    if (info.equals(connector.getConnectionInfo()) || info.equals(connector.getServerInfo())) {
                        Object proxy = holder.getComponentProviderProxy();
                        Class<A> clazz = getComponentProviderInteface();
                        // The proxy is created once per holder and then reused on later calls for
                        // the same connector.
                        if (proxy == null) {
                            proxy = newComponentProviderProxy(info, clazz);
                            holder.setComponentProviderProxy(proxy);
                        }
                        return clazz.cast(proxy);
                    }
                }
            }
            return null;
        } finally {
            unlock(false);
        }
    }

    /**
     * Optimistic callers increment the count and release _lock at once, so they only wait while an
     * exclusive holder has it. Exclusive callers keep _lock and wait until no optimistic section
     * is active.
     */
    private void lock(boolean optimistic) {
        try {
            _lock.lock();
            if (optimistic) {
                _softCount++;
                _lock.unlock();
            } else {
                while (_softCount > 0) {
                    // await releases _lock while waiting, so optimistic callers can still enter
                    // unlock and decrement the count.
                    _soft.await();
                }
            }
        } catch (Exception e) {
            // On interruption the lock is released before failing, so a failed acquire never
            // leaves it held.
            if (_lock.isHeldByCurrentThread()) {
                _lock.unlock();
            }
            throw new RuntimeException(Messages.getString("AbstractRepositoriesProvider.18"), e);
        }
    }

    /**
     * Builds a proxy implementing clazz and every component type from fillProxy. Calling an
     * accessor returns the proxy itself, and a component method is forwarded to the real component
     * of the matching connector.
     */
    private Object newComponentProviderProxy(final Object info, Class<?> clazz) {
        final Object none = new Object();
        final Map<Method, Object> map = new HashMap<Method, Object>();
        Set<Class<?>> clazzSet = new HashSet<Class<?>>();
        fillProxy(clazz, map, clazzSet, none);
        InvocationHandler providerHandler = new InvocationHandler() {

            @Override
            public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
                final Object top = map.get(method);
                if (top == null) {
                    throw new RuntimeException(String.format(Messages.getString("AbstractRepositoriesProvider.24"),
                            method));
                }
                // Accessor calls need no connector, so provider.getX().doY() works: getX yields
                // the proxy and doY is dispatched below.
                if (none.equals(top)) {
                    return proxy;
                }
                // Each forwarded call takes the shared lock, so it can overlap other optimistic
                // work but not holder-list changes.
                lock(true);
                try {
                    if (info != null) {
                        for (T holder : _connectorHolders) {
                            IConnector connector = holder.getConnector();
                            if (info.equals(connector.getConnectionInfo()) || info.equals(connector.getServerInfo())) {
                                // First calls the accessor on the connector to get its real
                                // component, then invokes the requested method on that component
                                // with the caller's arguments.
                                return method.invoke(((Method) top).invoke(connector), args);
                            }
                        }
                    }
                    // Reached when the connector this proxy was made for has been removed.
                    throw new IllegalArgumentException(Messages.getString("AbstractRepositoriesProvider.19"));
                } finally {
                    unlock(true);
                }
            }
        };
        // The proxy implements clazz plus each component type collected in clazzSet, so it can be
        // cast to any of them.
        return Proxy.newProxyInstance(AbstractRepositoriesProvider.class.getClassLoader(),
                clazzSet.toArray(new Class[clazzSet.size()]), providerHandler);
    }

    /**
     * Removes every connector whose ConnectionInfo or ServerInfo equals info and disconnects each.
     * The result is true if at least one was removed, and false for null or no match.
     */
    private boolean removeConnectorInternal(Object info) throws TmException {
        lock(false);
        try {
            if (info == null) {
                return false;
            }
            boolean result = false;
            Iterator<T> ite = _connectorHolders.iterator();
            try {
                while (ite.hasNext()) {
                    T holder = ite.next();
                    IConnector connector = holder.getConnector();
                    if (info.equals(connector.getConnectionInfo()) || info.equals(connector.getServerInfo())) {
                        ite.remove();
                        result = true;
                        // If disconnect throws, the exception propagates and later matches are
                        // left in place. Any removal already made is kept and the list is still
                        // re-sorted.
                        connector.disconnect();
                    }
                }
            } finally {
                // Re-sorted only when something changed, so the list keeps its configured order
                // after a removal.
                if (result) {
                    Collections.sort(_connectorHolders); // arrange in configured order
                }
            }
            return result;
        } finally {
            unlock(false);
        }
    }

    /**
     * Optimistic callers re-acquire _lock to decrement the count, then release it; exclusive
     * callers simply release the lock they have held since lock.
     */
    private void unlock(boolean optimistic) {
        try {
            if (optimistic) {
                _lock.lock();
                _softCount--;
                // Wakes waiting exclusive callers once the last optimistic section ends; while
                // others remain active, they keep waiting.
                if (_softCount < 1) {
                    _soft.signalAll();
                }
            }
            _lock.unlock();
        } catch (Exception e) {
            throw new RuntimeException(Messages.getString("AbstractRepositoriesProvider.20"), e);
        }
    }

}
