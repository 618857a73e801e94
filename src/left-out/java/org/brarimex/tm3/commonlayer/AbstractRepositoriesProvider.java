/*
 * Fans each operation out to a sorted list of connector holders, one task per connector on a
 * shared executor, and merges the per-connector results and failures through callback objects.
 * doForAllQuiet takes the lock in the mode the callback asks for, calls init to decide whether to
 * run at all, runs execute for every holder, feeds each outcome to collectValue or
 * collectException in list order, and ends with finish. doForAll then throws any collected
 * exception or returns getResult. A hand-made lock lets optimistic callers run side by side, while
 * exclusive callers, including every change to the holder list, wait until no optimistic caller is
 * active. Component providers for one connector are exposed as dynamic proxies that find the
 * matching connector on each call and forward to the component it returns.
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
 * T is the concrete holder type created by createConnectorHolder, and A is the component provider
 * interface that getComponentProviderInteface returns and the proxies implement.
 */
public abstract class AbstractRepositoriesProvider<T extends IConnectorHolder<T, ? extends IConnector>, A>
        implements IRepositoriesProvider<A> {
    /**
     * Contract used by doForAllQuiet: init first, then execute once per holder on pool threads,
     * then collectValue or collectException per holder on the calling thread in list order, then
     * finish exactly once, then getException and getResult.
     */
    private interface ICallback<V, R, H extends IConnectorHolder<H, ? extends IConnector>>
            extends IExecutor<R, H> {
        void collectException(H holder, Exception exception);

        void collectValue(H holder, R value);

        void finish(TmException exception);

        TmException getException();

        V getResult();

        /**
         * Returning false skips every execute call but still leads to finish, so the callback
         * yields its initial result; throwing makes finish receive that exception.
         */
        boolean init() throws TmException;

        /**
         * Chooses the lock mode: true lets the call run alongside other optimistic calls, false
         * waits until no optimistic call is active and holds the lock throughout.
         */
        boolean isOptimistic();
    }

    /**
     * Collects one value per holder, nulls included, in holder order; the constructor size is only
     * the initial capacity.
     */
    private class SimpleListCollectorCallback<R> extends BaseCallback<List<R>, R> {
        private final List<R> _list;

        public SimpleListCollectorCallback(int size) {
            _list = new ArrayList<>(size);
        }

        @Override
        public void collectValue(T holder, R value) {
            _list.add(value);
        }

        @Override
        public List<R> getResult() {
            return _list;
        }
    }

    /**
     * Default callback: execute and getResult return null, values are ignored, init requires a
     * connected provider, and failures are gathered per connection name into one multi-exception.
     */
    protected class BaseCallback<V, R> implements ICallback<V, R, T> {
        /**
         * Created lazily, so it stays null when every connector succeeded and finish then leaves
         * _exception null.
         */
        private Map<String, TmException> _excMap = null;
        private TmException _exception = null;

        @Override
        public void collectException(T holder, Exception exception) {
            if (_excMap == null) {
                _excMap = new HashMap<>();
            }
            TmException ex = null;
            // Walks the cause chain so that a TmException thrown by execute is found even though
            // Future.get wraps it in an ExecutionException; the first TmException met wins, and
            // anything without one is wrapped.
            for (Throwable temp = exception; temp != null; temp = temp.getCause()) {
                if (temp instanceof TmException) {
                    ex = (TmException) temp;
                    break;
                }
            }
            if (ex == null) {
                ex = new TmException(
                        Messages.getString("AbstractRepositoriesProvider.16"), //$NON-NLS-1$
                        exception);
            }

            // Keyed by connection name, so two holders with the same name keep only the later
            // failure.
            _excMap.put(holder.getConnector().getConnectionInfo().getName(), ex);
        }

        @Override
        public void collectValue(T holder, R value) {
        }

        @Override
        public R execute(T connectorHolder) throws TmException {
            return null;
        }

        @Override
        public void finish(TmException exception) {
            // A failure of the whole run, passed in by doForAllQuiet, takes precedence and the
            // per-connector failures are then not reported.
            if (exception != null) {
                _exception = exception;
            } else if (_excMap != null) {
                // The header text depends on how many connectors failed: one entry picks one
                // message, two or more pick the other.
                String messageHeader = _excMap.size() > 1
                        ? Messages.getString("AbstractRepositoriesProvider.3") //$NON-NLS-1$
                        : Messages.getString("AbstractRepositoriesProvider.2"); //$NON-NLS-1$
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
            // Uses the outer provider's flag, so any callback that does not override init fails
            // with an exception when the provider is not connected.
            if (!_connected) {
                throw new TmException(
                        Messages.getString("AbstractRepositoriesProvider.17")); //$NON-NLS-1$
            }

            return true;
        }

        @Override
        public boolean isOptimistic() {
            return false;
        }
    }

    /**
     * Optimistic collector holding a single running result; collectValue drops null values and
     * hands others to collect, which subclasses override to merge them into the result.
     */
    protected class BaseCollector<R> extends BaseCallback<R, R> {
        private R _result;

        public BaseCollector(R init) {
            _result = init;
        }

        public void collect(R value) {
        }

        @Override
        public void collectValue(T holder, R value) {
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
     * Optimistic collector that adds up batch counts from all connectors; for example committed
     * counts of 3 and 5 give 8.
     */
    protected class BatchProcessResultCollector
            extends BaseCallback<BatchProcessResult, BatchProcessResult> {
        private BatchProcessResult _result = new BatchProcessResult(0, 0, null);

        protected BatchProcessResultCollector() {
        }

        @Override
        public void collectValue(T holder, BatchProcessResult value) {
            if (value != null) {
                // Counts are summed on a result created with zeros, so connectors that return null
                // add nothing.
                _result.setCommittedItems(
                        value.getCommittedItems() + _result.getCommittedItems());
                _result.setProcessedItems(
                        value.getProcessedItems() + _result.getProcessedItems());
                if (value.getError() != null) {
                    // An error inside a partial result is recorded like a thrown failure, so it
                    // ends up in the multi-exception for that connection.
                    collectException(holder, value.getError());
                }
                if (value.getExecutionTimes() != null) {
                    // putAll means that when two connectors report the same timing key, the holder
                    // later in the list overwrites the earlier value.
                    _result.getExecutionTimes().putAll(value.getExecutionTimes());
                }
            }
        }

        @Override
        public void finish(TmException exception) {
            super.finish(exception);
            // The merged failure is attached to the returned result as well as being available
            // from getException, which doForAll throws.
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
     * Logical OR over all non-null answers, starting from false; answers false and true give true,
     * and no answers at all give false.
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
     * Concatenates lists in holder order but stops adding once the limit is reached; with limit 10
     * and lists of 7 and 6 items, all 7 and the first 3 of the second are kept.
     */
    protected class LimitedListCollector<R> extends BaseCollector<List<R>> {
        private final int _limit;

        public LimitedListCollector(int limit) {
            super(new ArrayList<>(limit));
            _limit = limit;
        }

        @Override
        public void collect(List<R> value) {
            if (value != null) {
                List<R> result = getResult();
                Iterator<R> ite = value.iterator();
                // The limit is checked before each add, so a limit of zero keeps nothing and later
                // lists are skipped item by item.
                while (result.size() < _limit && ite.hasNext()) {
                    result.add(ite.next());
                }
            }
        }
    }

    /**
     * Concatenates every connector's list with no limit, in holder order; 50 is only the starting
     * capacity.
     */
    protected class ListCollector<R> extends BaseCollector<List<R>> {
        public ListCollector() {
            super(new ArrayList<R>(50));
        }

        @Override
        public void collect(List<R> value) {
            // Null lists never reach this point because collectValue filters them.
            getResult().addAll(value);
        }
    }

    /**
     * Sums the non-null numbers from all connectors starting at zero; values 4 and 6 give 10.
     */
    protected class LongCollector extends BaseCollector<Long> {
        public LongCollector() {
            super(Long.valueOf(0));
        }

        @Override
        public void collect(Long value) {
            setResult(getResult() + value.longValue());
        }
    }

    /**
     * Optimistic collector merging pages: results are appended in holder order, total counts are
     * added, and per-page errors become per-connector failures.
     */
    protected class PageCollector<R> extends BaseCallback<Page<R>, Page<R>> {
        private Page<R> _result = new Page<>(0, 0, 0, new ArrayList<R>());

        public PageCollector() {
        }

        @Override
        public void collectValue(T holder, Page<R> value) {
            if (value != null) {
                List<R> valList = value.getResults();
                List<R> resultList = _result.getResults();
                resultList.addAll(valList);

                // Totals are summed, not recomputed from the list, so pages of 2 shown out of 20
                // and 3 shown out of 15 give 5 results and a total of 35.
                _result.setTotalResults(_result.getTotalResults() + value.getTotalResults());

                if (value.getError() != null) {
                    collectException(holder, value.getError());
                }

                if (value.getExecutionTimes() != null) {
                    _result.getExecutionTimes().putAll(value.getExecutionTimes());
                }
            }
        }

        /**
         * Like the batch collector, the final failure is copied into the page's error so callers
         * reading only the page still see it.
         */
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
     * Merges search results by appending each inner list from every connector; unlike the page and
     * batch collectors it keeps the exclusive lock mode and does not read errors from the values.
     */
    protected class SegmentSearchCollector<R>
            extends BaseCallback<SegmentSearchResult<R>, SegmentSearchResult<R>> {
        private SegmentSearchResult<R> _result = new SegmentSearchResult<>();

        public SegmentSearchCollector() {
        }

        @Override
        public void collectValue(T holder, SegmentSearchResult<R> value) {
            if (value != null) {
                // Inner lists are added as whole entries, one per list, in the order each result
                // iterates them.
                Iterator<List<R>> iterator = value.iterator();
                while (iterator.hasNext()) {
                    List<R> next = iterator.next();
                    _result.add(next);
                }
                if (value.getExecutionTimes() != null) {
                    _result.getExecutionTimes().putAll(value.getExecutionTimes());
                }
            }
        }

        @Override
        public SegmentSearchResult<R> getResult() {
            return _result;
        }
    }

    private static final Log LOG = LogFactory.getLog(AbstractRepositoriesProvider.class);

    /**
     * Builds the method table for a component provider proxy: each no-argument provider method
     * that returns an object type is treated as a getter of a component interface. The getter maps
     * to the marker none, every method of the returned interface maps to that getter, and each
     * such interface is added to the set the proxy will implement.
     */
    static void fillProxy(Class<?> clazz, Map<Method, Object> map, Set<Class<?>> clazzSet, Object none) {
        Method[] providerMethods = clazz.getMethods();
        // include the provider interface itself
        clazzSet.add(clazz);
        for (Method top : providerMethods) {
            Class<?> c = top.getReturnType();
            // Methods returning primitives, void or arrays, and getters that take arguments, are
            // left out of the map, so calling them on the proxy reaches the unknown-method branch.
            if (!c.isPrimitive() && !c.equals(Void.TYPE) && !c.isArray()) {
                if (top.getParameterCount() == 0) {
                    clazzSet.add(c);
                    map.put(top, none);
                    Method[] componentMethods = c.getMethods();
                    for (Method method : componentMethods) {
                        // A method reachable through two getters would be ambiguous, so a second
                        // mapping fails with a RuntimeException that names the method.
                        if (map.put(method, top) != null) {
                            throw new RuntimeException(
                                    String.format(Messages.getString("AbstractRepositoriesProvider.23"), //$NON-NLS-1$
                                            method.toString()));
                        }
                    }
                }
            }

        }
    }

    /**
     * Only connection infos of this class or a subclass are accepted by the constructor and
     * addConnector.
     */
    private final Class<? extends ConnectionInfo> _connectionInfoClass;
    private final ConnectorProvider _provider;

    private final ComponentFactory _factory;
    /**
     * Read and written by init and finish overrides while the lock is held, and by
     * BaseCallback.init.
     */
    private boolean _connected = false;
    private final List<T> _connectorHolders;
    /**
     * _lock guards the holder list and _softCount; exclusive users hold it for their whole
     * operation, optimistic users hold it only while changing the count.
     */
    private final ReentrantLock _lock = new ReentrantLock();

    /**
     * Signalled when the last optimistic user leaves, waking exclusive users waiting in lock.
     */
    private final Condition _soft = _lock.newCondition();
    /**
     * Number of optimistic operations currently running; exclusive users proceed only when it is
     * zero.
     */
    private int _softCount = 0;

    /**
     * All four levels start at EXACT and are plain fields that are read and set without the lock.
     */
    private LocaleAcceptanceLevel _sourceWriteLocaleAcceptanceLevel = LocaleAcceptanceLevel.EXACT;
    private LocaleAcceptanceLevel _sourceReadLocaleAcceptanceLevel = LocaleAcceptanceLevel.EXACT;
    private LocaleAcceptanceLevel _targetWriteLocaleAcceptanceLevel = LocaleAcceptanceLevel.EXACT;
    private LocaleAcceptanceLevel _targetReadLocaleAcceptanceLevel = LocaleAcceptanceLevel.EXACT;

    public AbstractRepositoriesProvider(ConnectorProvider provider,
            List<ConnectionInfo> connectionInfos,
            Class<? extends ConnectionInfo> connectionInfoClass) throws TmException {
        // Both checks run before any field is set, so a null provider or a null list fails
        // construction with an exception.
        if (provider == null) {
            throw new TmException(Messages.getString("AbstractRepositoriesProvider.6")); //$NON-NLS-1$
        }

        if (connectionInfos == null) {
            throw new TmException(Messages.getString("AbstractRepositoriesProvider.5")); //$NON-NLS-1$
        }

        _factory = ComponentFactory.getInstance();
        _provider = provider;
        _connectionInfoClass = connectionInfoClass;
        _connectorHolders = new ArrayList<>(connectionInfos.size());

        for (ConnectionInfo info : connectionInfos) {
            // Infos of another class are skipped without an error, so the holder list can be
            // shorter than the given list.
            if (connectionInfoClass.isAssignableFrom(info.getClass())) {
                _connectorHolders.add(createConnectorHolder(provider.getConnector(info)));
            }
        }

        // Holders are kept in their natural order; addConnector and removeConnectorInternal sort
        // again after changing the list, so the fan-out order and the order of collected results
        // follow that ordering.
        Collections.sort(_connectorHolders);
    }

    @Override
    public boolean addConnector(ConnectionInfo connectionInfo) throws TmException {
        // Exclusive mode, so the list is not changed while any optimistic fan-out is indexing into
        // it.
        lock(false);
        try {
            if (connectionInfo == null
                    || !_connectionInfoClass.isAssignableFrom(connectionInfo.getClass())) {
                throw new TmException(Messages.getString("AbstractRepositoriesProvider.7")); //$NON-NLS-1$
            }

            IConnector connector = _provider.getConnector(connectionInfo);
            // A connector added after connect is connected at once; if that throws, the holder is
            // not added and the exception propagates.
            if (_connected) {
                connector.connect();
            }
            _connectorHolders.add(createConnectorHolder(connector));
            Collections.sort(_connectorHolders);
            return true;
        } finally {
            unlock(false);
        }
    }

    @Override
    public void assertConnection() throws TmIoException {
        try {
            // BaseCallback.init is kept here, so an unconnected provider fails with a TmException
            // that is turned into a TmIoException below.
            doForAll(new BaseCallback<Void, Void>() {
                @Override
                public Void execute(T connectorHolder) throws TmException {
                    connectorHolder.getConnector().assertConnection();
                    return null;
                }
            });
        } catch (TmIoException e) {
            throw e;
        } catch (TmException e) {
            // The new exception keeps the message but takes the cause of the caught exception
            // rather than the exception itself; a multi-exception built from per-connector
            // failures is converted this way too.
            throw new TmIoException(e.getMessage(), e.getCause());
        }
    }

    @Override
    public void connect() throws TmException {
        final List<T> failed = new LinkedList<>();
        // Connectors that fail to connect are dropped from the list, while the rest stay, and the
        // provider is marked connected even if some failed.
        doForAll(new BaseCallback<Void, Void>() {
            @Override
            public void collectException(T holder, Exception exception) {
                failed.add(holder);
                super.collectException(holder, exception);
            }

            @Override
            public Void execute(T connectorHolder) throws TmException {
                connectorHolder.getConnector().connect();
                return null;
            }

            @Override
            public void finish(TmException exception) {
                // Runs in finish, still under the exclusive lock and after every result has been
                // collected by index, so removing holders cannot shift the indexes used in the
                // collection loop.
                _connectorHolders.removeAll(failed);

                _connected = true;

                // Called after the removal, so doForAll still throws the multi-exception naming
                // the dropped connections.
                super.finish(exception);
            }

            @Override
            public boolean init() throws TmException {
                // Connecting twice does nothing: init returns false, every connector is skipped,
                // and finish runs with no failures.
                return !_connected;
            }
        });
    }

    @Override
    public void disconnect() {
        // Uses the quiet variant, so failures to disconnect are only logged and never thrown to
        // the caller.
        doForAllQuiet(new BaseCallback<Void, Void>() {
            @Override
            public Void execute(T connectorHolder) throws TmException {
                connectorHolder.getConnector().disconnect();
                return null;
            }

            @Override
            public void finish(TmException exc) {
                // The flag is cleared even when some connectors failed to disconnect; those
                // failures are logged once, not per connector.
                _connected = false;
                super.finish(exc);

                if (getException() != null) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error(
                                Messages.getString(
                                        "AbstractRepositoriesProvider.4")); //$NON-NLS-1$
                    }
                }
            }

            @Override
            public boolean init() throws TmException {
                // Skips all work when the provider is not connected.
                return _connected;
            }
        });
    }

    @Override
    public A getComponentProvider(ConnectionInfo info) {
        return getComponentProviderProxyInternal(info);
    }

    @Override
    public A getComponentProvider(ServerInfo info) {
        return getComponentProviderProxyInternal(info);
    }

    @Override
    public List<ConnectionInfo> getConnectionInfos() throws TmException {
        // The collector's capacity is read from the list before the lock is taken; it only sizes
        // the list.
        SimpleListCollectorCallback<ConnectionInfo> callback = new SimpleListCollectorCallback<ConnectionInfo>(
                _connectorHolders.size()) {
            @Override
            public ConnectionInfo execute(T connectorHolder) throws TmException {
                return connectorHolder.getConnector().getConnectionInfo();
            }

            @Override
            public boolean init() throws TmException {
                return true;
            }

            @Override
            public boolean isOptimistic() {
                return false;
            }
        };

        return doForAll(callback);
    }

    @Override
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

    @Override
    public List<ServerInfo> getServerInfos() throws TmException {
        SimpleListCollectorCallback<ServerInfo> callback = new SimpleListCollectorCallback<ServerInfo>(
                _connectorHolders.size()) {
            @Override
            public ServerInfo execute(T connectorHolder) throws TmException {
                return connectorHolder.getConnector().getServerInfo();
            }

            @Override
            public boolean init() throws TmException {
                // When not connected, init returns false, nothing runs, and the result is an empty
                // list rather than an exception.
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

    @Override
    public void reconnect() throws TmException {
        // Same flow as connect, except that init always returns true, so reconnect runs whether or
        // not the provider is connected and then marks it connected.
        final List<T> failed = new LinkedList<>();
        doForAll(new BaseCallback<Void, Void>() {
            @Override
            public void collectException(T holder, Exception exception) {
                failed.add(holder);
                super.collectException(holder, exception);
            }

            @Override
            public Void execute(T connectorHolder) throws TmException {
                connectorHolder.getConnector().reconnect();
                return null;
            }

            @Override
            public void finish(TmException exc) {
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

    @Override
    public boolean removeConnector(ConnectionInfo info) throws TmException {
        return removeConnectorInternal(info);
    }

    @Override
    public boolean removeConnector(ServerInfo info) throws TmException {
        return removeConnectorInternal(info);
    }

    @Override
    public void setSourceReadLocaleAcceptanceLevel(
            LocaleAcceptanceLevel sourceReadLocaleAcceptanceLevel) {
        _sourceReadLocaleAcceptanceLevel = sourceReadLocaleAcceptanceLevel;
    }

    @Override
    public void setSourceWriteLocaleAcceptanceLevel(
            LocaleAcceptanceLevel sourceWriteLocaleAcceptanceLevel) {
        _sourceWriteLocaleAcceptanceLevel = sourceWriteLocaleAcceptanceLevel;
    }

    @Override
    public void setTargetReadLocaleAcceptanceLevel(
            LocaleAcceptanceLevel targetReadLocaleAcceptanceLevel) {
        _targetReadLocaleAcceptanceLevel = targetReadLocaleAcceptanceLevel;
    }

    @Override
    public void setTargetWriteLocaleAcceptanceLevel(
            LocaleAcceptanceLevel targetWriteLocaleAcceptanceLevel) {
        _targetWriteLocaleAcceptanceLevel = targetWriteLocaleAcceptanceLevel;
    }

    /**
     * Supplied by subclasses to wrap each connector; the holders must be comparable because the
     * list is sorted with their natural order.
     */
    protected abstract T createConnectorHolder(IConnector connector);

    /**
     * Runs the callback through doForAllQuiet and turns its collected failure into a thrown
     * exception, so a caller gets either the merged result or one exception.
     */
    protected <V, R, C extends ICallback<V, R, T>> V doForAll(C callback) throws TmException {
        doForAllQuiet(callback);

        // getException is called twice, so it must keep returning the same value after finish.
        if (callback.getException() != null) {
            throw callback.getException();
        }

        return callback.getResult();
    }

    /**
     * Never throws TmException itself: failures from init, the executor or the interrupt are
     * passed to finish, and the callback is returned for inspection.
     */
    protected <V, R, C extends ICallback<V, R, T>> C doForAllQuiet(final C callback) {
        // The lock mode is read twice, here and at unlock, so isOptimistic must return the same
        // value both times or the soft count goes out of step.
        lock(callback.isOptimistic());
        try {
            TmException exception = null;

            try {
                if (callback.init()) {
                    List<Callable<R>> tasks = new ArrayList<>(_connectorHolders.size());
                    // The caller's context class loader is captured and installed on each pool
                    // thread for the duration of execute, then the pool thread's own loader is
                    // restored.
                    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    for (T h : _connectorHolders) {
                        final T holder = h;
                        tasks.add(new Callable<R>() {
                            @Override
                            public R call() throws Exception {
                                ClassLoader current = Thread.currentThread()
                                                            .getContextClassLoader();
                                Thread.currentThread().setContextClassLoader(loader);
                                try {
                                    return callback.execute(holder);
                                } finally {
                                    Thread.currentThread().setContextClassLoader(current);
                                }
                            }
                        });
                    }

                    // invokeAll waits for every task and returns futures in task order, which is
                    // the holder order, so index i of the futures matches index i of the list.
                    List<Future<R>> futures = _factory.getExecutorService()
                                                      .invokeAll(tasks);
                    R value;
                    // Reading the list by index is consistent with the tasks because exclusive
                    // callers, which alone change the list, wait while this run holds its
                    // optimistic count or the lock.
                    for (int i = 0; i < _connectorHolders.size(); i++) {
                        T holder = _connectorHolders.get(i);
                        try {
                            value = futures.get(i).get();
                            callback.collectValue(holder, value);
                        } catch (Exception e) {
                            LOG.error(Messages.getString("AbstractRepositoriesProvider.25"), e); //$NON-NLS-1$
                            callback.collectException(holder, e);
                        }
                    }
                }
            } catch (TmException e) {
                exception = e;
            } catch (InterruptedException e) {
                exception = new TmInterruptedException(
                        Messages.getString("AbstractRepositoriesProvider.21"), e); //$NON-NLS-1$
            } catch (Exception e) {
                exception = new TmException(Messages.getString("AbstractRepositoriesProvider.22"), //$NON-NLS-1$
                                            e);
            }
            // finish runs on every path inside the lock, including when init returned false or
            // threw.
            callback.finish(exception);
        } finally {
            unlock(callback.isOptimistic());
        }

        return callback;
    }

    protected abstract Class<A> getComponentProviderInteface();

    /**
     * Matches either the connection info or the server info of each holder, and caches the created
     * proxy on the holder so later calls for the same connector return the same instance.
     */
    private A getComponentProviderProxyInternal(Object info) {
        lock(false);
        try {
            if (info != null) {
                for (T h : _connectorHolders) {
                    T connectorHolder = h;
                    IConnector connector = connectorHolder.getConnector();
                    if (info.equals(connector.getConnectionInfo())
                            || info.equals(connector.getServerInfo())) {
                        Object proxy = connectorHolder.getComponentProviderProxy();
                        Class<A> clazz = getComponentProviderInteface();
                        // The proxy is created under the exclusive lock, so two callers cannot
                        // both create one for the same holder.
                        if (proxy == null) {
                            proxy = newComponentProviderProxy(info, clazz);
                            connectorHolder.setComponentProviderProxy(proxy);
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
     * Optimistic mode takes the lock only long enough to raise the count, so many optimistic
     * callers can proceed together. Exclusive mode keeps the lock and waits on the condition,
     * which releases it while waiting, until the count falls to zero.
     */
    private void lock(boolean optimistic) {
        try {
            _lock.lock();

            if (optimistic) {
                _softCount++;

                _lock.unlock();
            } else {
                while (_softCount > 0) {
                    _soft.await();
                }
            }
        } catch (Exception e) {
            // An interrupt during await ends up here; the lock is released if still held and the
            // failure surfaces as a RuntimeException.
            if (_lock.isHeldByCurrentThread()) {
                _lock.unlock();
            }
            throw new RuntimeException(
                    Messages.getString("AbstractRepositoriesProvider.18"), e); //$NON-NLS-1$
        }
    }

    /**
     * Creates a proxy implementing the provider interface and every component interface found by
     * fillProxy. It stores no connector, so each component call looks the connector up again and
     * fails when it has since been removed.
     */
    private Object newComponentProviderProxy(final Object info, Class<?> clazz) {

        // A fresh private object marks getter entries in the map, so it cannot be mistaken for a
        // Method value.
        final Object none = new Object();
        final Map<Method, Object> map = new HashMap<>();
        final Set<Class<?>> clazzSet = new HashSet<>();

        fillProxy(clazz, map, clazzSet, none);

        InvocationHandler providerHandler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Object top = map.get(method);
                if (top != null) {
                    // Calling a getter on the proxy returns the proxy itself, which already
                    // implements the component interface the getter returns.
                    if (none.equals(top)) {
                        // provider method: the proxy itself implements the component interface
                        return proxy;
                    } else {
                        // Component calls run as optimistic operations, so they do not block each
                        // other but keep the holder list from being changed while they run.
                        lock(true);
                        try {
                            if (info != null) {
                                for (T h : _connectorHolders) {
                                    T connectorHolder = h;
                                    IConnector connector = connectorHolder.getConnector();
                                    if (info.equals(connector.getConnectionInfo())
                                            || info.equals(connector.getServerInfo())) {
                                        // Calls the getter on the matching connector, which
                                        // therefore has to implement the interface declaring that
                                        // getter, then calls the component method on the returned
                                        // object with the original arguments.
                                        return method.invoke(((Method) top).invoke(connector),
                                                             args);
                                    }
                                }
                            }

                            // Reached when info is null or no holder matches any more, for example
                            // after removeConnector for that connector.
                            throw new IllegalArgumentException(
                                    Messages.getString("AbstractRepositoriesProvider.19")); //$NON-NLS-1$
                        } finally {
                            unlock(true);
                        }
                    }
                } else {
                    // Any method not in the table lands here, including those declared by Object
                    // that the proxy machinery routes to this handler.
                    throw new RuntimeException(String.format(
                            Messages.getString("AbstractRepositoriesProvider.24"), //$NON-NLS-1$
                            method));
                }
            }
        };
        // The proxy is defined in this class's class loader, so every interface in clazzSet must
        // be visible from it.
        return Proxy.newProxyInstance(AbstractRepositoriesProvider.class.getClassLoader(),
                clazzSet.toArray(new Class[clazzSet.size()]), providerHandler);
    }

    /**
     * Removes every holder whose connection info or server info equals info, disconnecting each
     * one, and reports whether any was removed; a null info returns false.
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
                    if (info.equals(connector.getConnectionInfo())
                            || info.equals(connector.getServerInfo())) {
                        // The holder is removed before disconnect is called, so it stays removed
                        // even if disconnect throws.
                        ite.remove();
                        result = true;
                        connector.disconnect();
                    }
                }
            } finally {
                // Sorting happens in finally so the list is re-sorted even when a disconnect
                // failure propagates out of the loop.
                if (result) {
                    Collections.sort(_connectorHolders);
                }
            }

            return result;
        } finally {
            unlock(false);
        }
    }

    /**
     * Must be called with the same mode that was passed to lock: optimistic mode takes the lock
     * again to lower the count and wake exclusive waiters at zero, then releases it.
     */
    private void unlock(boolean optimistic) {
        try {
            if (optimistic) {
                _lock.lock();

                _softCount--;

                // The check is less than one rather than equal to zero, so waiters are also woken
                // if the count ever drops below zero.
                if (_softCount < 1) {
                    _soft.signalAll();
                }
            }

            _lock.unlock();
        } catch (Exception e) {
            throw new RuntimeException(
                    Messages.getString("AbstractRepositoriesProvider.20"), e); //$NON-NLS-1$
        }
    }
}
