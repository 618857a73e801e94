/*
 * Imports translation segments from a reader into a Solr-backed TM in batches, and validates a
 * reader's segments without importing them. `importSegments` hands the inherited `importItems`
 * driver a callback that prepares and reads from the reader, reports faulty items and commits each
 * batch through the connector's updater. `validateSegments` follows the same pattern with a
 * smaller callback that leaves the checking to the reader. The invalid-segments handler is shared
 * state: it is pushed into the reader before work starts, initialized with the same `ServerInfo`
 * as the reader, and receives faulty items. The keep-newer flag decides whether each batch is
 * deduplicated by the import handler before it is sent.
 */
package org.brarimex.tm3.solr.tm;

import java.util.List;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ITmImporter;
import org.brarimex.tm3.api.ITmInvalidSegmentsHandler;
import org.brarimex.tm3.api.ITmReader;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmUpdateRequest;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.commonlayer.impl.AbstractImporter;
import org.brarimex.tm3.solr.tm.util.SolrTmImportHandler;

@Deprecated
public class SolrTmImporter extends AbstractImporter<XliffSegment>
        implements ITmImporter {

    /**
     * Taken from the adapter at construction and replaced by `setInvalidSegmentsHandler` or
     * `setAdapter`; null means faulty items are dropped and readers get no handler.
     */
    private ITmInvalidSegmentsHandler _invalidSegmentsHandler;

    private SolrTmRequestAdapter      _adapter;

    private ISolrClient               _client;

    private SolrTmUpdater             _updater;

    private SolrTmImportHandler       _handler;

    /**
     * Off by default; when true, `commit` deduplicates each batch through `_handler` and marks the
     * update request as keep-newer.
     */
    private boolean                   _keepNewer = false;

    /**
     * The updater is cast to `SolrTmUpdater`, so a connector returning another `ITmUpdater` fails
     * here with a `ClassCastException`. The import handler is built from the schema's overwrite
     * set and the adapter's context mode.
     */
    protected SolrTmImporter(AbstractSolrTmConnector<?> connector) {
        _adapter = connector.getAdapter();
        _client = connector.getClient();
        _invalidSegmentsHandler = _adapter.getInvalidSegmentsHandler();
        _updater = (SolrTmUpdater) connector.getUpdater();
        _handler = SolrTmImportHandler.getInstance(
                _adapter.getOverwriteSetFromSchema() , _adapter.isContextMode());
    }

    @Override
    public BatchProcessResult importSegments(ITmReader reader,
            UpdateOption option, ProcessStatusListener listener) {

        // A read-only TM reports an empty 0/0 result with no error, and the reader is neither
        // prepared nor closed.
        if (getAdapter().isReadOnly()) {
            return new BatchProcessResult(0, 0, null);
        }

        // A null reader is reported inside the result rather than thrown, unlike
        // `validateSegments`, which throws.
        if (reader == null) {
            return new BatchProcessResult(0, 0,
                    new TmException(Messages.getString("SolrTmImporter.0"))); //$NON-NLS-1$
        }

        // The handler goes to the reader before the import starts, so that the reader can report
        // invalid segments it meets while reading.
        if (_invalidSegmentsHandler != null) {
            reader.setInvalidSegmentsHandler(_invalidSegmentsHandler);
        }

        // The batch size comes from the adapter; the inherited driver calls back into the
        // anonymous class below to read, commit and close.
        return importItems(listener, option, getAdapter().getImportBatchSize(),
                new ImportCallback<XliffSegment>() {

                    @Override
                    public void closeReader() {
                        reader.close();
                    }

                    @Override
                    public BatchProcessResult commit(List<XliffSegment> items,
                            UpdateOption option) {
                        // With keep-newer on, attribute comparison is switched on only for the two
                        // `IDENTICAL_ATTRIBUTES` options: for example,
                        // `OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES` gives true and any other option
                        // gives false. The batch is reduced to unique segments, and the request
                        // carries keepNewer true.
                        if (isKeepNewer()) {
                            _handler.setWithAttributes(
                                    option == UpdateOption.OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES
                                    || 
                                    option == UpdateOption.DONTOVERWRITE_WHEN_IDENTICAL_ATTRIBUTES);
                            return _updater.updateSegments(
                                new TmUpdateRequest(
                                    _handler.getUniqueSegments(items), option,
                                    null, null, true));
                        }

                        // Without keep-newer the whole batch is sent unchanged with keepNewer
                        // false, which resets the updater's shared update-handler flag for this
                        // and later calls.
                        return _updater.updateSegments(
                            new TmUpdateRequest(items, option, null, null,
                                false));
                    }

                    @Override
                    public void handleFaultyItem(XliffSegment item) {
                        // The faulty segment is passed with a null first argument; with no handler
                        // set, it is silently discarded.
                        if (_invalidSegmentsHandler != null) {
                            _invalidSegmentsHandler
                                    .handleInvalidSegment(null, item);
                        }
                    }

                    @Override
                    public void prepareReader() throws TmException {
                        // One `ServerInfo` built from the adapter's connection name and locales is
                        // given to both the reader and the handler, so both work against the same
                        // TM context.
                        ServerInfo info = new ServerInfo(
                                getAdapter().getConnectionName(),
                                getAdapter().getSourceLocale(),
                                getAdapter().getTargetLocale(), null);
                        reader.prepareReader(info);
                        if (_invalidSegmentsHandler != null) {
                            _invalidSegmentsHandler.initialize(info);
                        }
                    }

                    @Override
                    public XliffSegment read() {
                        return reader.readSegment();
                    }

                    @Override
                    public ImportStatistics stats() {
                        return reader.getStatistics();
                    }
                });
    }

    @Override
    public void setInvalidSegmentsHandler(
            ITmInvalidSegmentsHandler invalidSegmentsHandler) {
        // A new handler reaches the reader only on the next import or validation call; the running
        // callbacks read this field directly.
        _invalidSegmentsHandler = invalidSegmentsHandler;
    }

    @Override
    public void setKeepNewer(boolean keepNewer) {
        _keepNewer = keepNewer;
    }

    @Override
    public void setSegmentCount(int segmentCount) {
        // Forwards the count to the inherited item count used by the base importer.
        setItemCount(segmentCount);
    }

    @Override
    public ImportStatistics validateSegments(ITmReader reader,
            ProcessStatusListener listener) throws TmException {
        if (reader == null) {
            // Validation throws on a null reader, whereas import returns the error inside its
            // result.
            throw new TmException(Messages.getString("SolrTmImporter.2")); //$NON-NLS-1$
        }

        if (_invalidSegmentsHandler != null) {
            reader.setInvalidSegmentsHandler(_invalidSegmentsHandler);
        }

        return validate(listener, new ValidationCallback() {

            @Override
            public void prepareReader() throws TmException {
                ServerInfo info = new ServerInfo(
                        getAdapter().getConnectionName(),
                        getAdapter().getSourceLocale(),
                        getAdapter().getTargetLocale(), null);
                reader.prepareReader(info);
                if (_invalidSegmentsHandler != null) {
                    _invalidSegmentsHandler.initialize(info);
                }
            }

            @Override
            public ImportStatistics validate(ProcessStatusListener listener)
                    throws TmException {
                // The whole check is delegated to the reader; this class adds only the setup done
                // in `prepareReader`.
                return reader.validateSegments(listener);
            }
        });
    }

    private boolean isKeepNewer() {
        return _keepNewer;
    }

    protected SolrTmRequestAdapter getAdapter() {
        return _adapter;
    }

    protected ISolrClient getClient() {
        return _client;
    }

    protected void setAdapter(SolrTmRequestAdapter adapter) {
        _adapter = adapter;
        // Replacing the adapter also replaces the invalid-segments handler with the new adapter's
        // one, discarding any handler set earlier through `setInvalidSegmentsHandler`; `_handler`
        // and `_updater` are not rebuilt.
        _invalidSegmentsHandler = _adapter.getInvalidSegmentsHandler();
    }

    protected void setClient(ISolrClient client) {
        _client = client;
    }
}
