/*
 * Imports segments from an ITmReader into the Solr TM. It hands reader-backed callbacks, plus the
 * adapter's import batch size, to the inherited importItems, and each committed batch goes through
 * the connector's SolrTmUpdater as a TmUpdateRequest. The constructor takes the adapter, client,
 * invalid-segments handler and updater from the connector, and builds a SolrTmImportHandler from
 * the adapter's schema overwrite set and context mode. When keep-newer is on, each batch is first
 * reduced to unique segments by that handler. Validation prepares the reader the same way but only
 * runs the reader's own validateSegments, so it writes nothing.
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
public class SolrTmImporter extends AbstractImporter<XliffSegment> implements ITmImporter
{
    private ITmInvalidSegmentsHandler _invalidSegmentsHandler;

    private SolrTmRequestAdapter _adapter;

    private ISolrClient _client;

    private boolean _keepNewer;

    private SolrTmUpdater _updater;

    private SolrTmImportHandler _handler;

    protected SolrTmImporter(AbstractSolrTmConnector<?> connector)
    {
        // Keep-newer starts off, so commits send each batch whole until setKeepNewer(true) is
        // called.
        _keepNewer = Boolean.FALSE;
        _adapter = connector.getAdapter();
        _client = connector.getClient();
        _invalidSegmentsHandler = _adapter.getInvalidSegmentsHandler();
        // The connector's updater must be a SolrTmUpdater; any other ITmUpdater fails here with a
        // ClassCastException.
        _updater = (SolrTmUpdater) connector.getUpdater();
        // The import handler is built once from the adapter present at construction; setAdapter
        // later does not rebuild it or the updater.
        _handler = SolrTmImportHandler.getInstance(this._adapter.getOverwriteSetFromSchema(), this._adapter.isContextMode());
    }

    @Override
    public BatchProcessResult importSegments(final ITmReader reader, UpdateOption updateOption,
            ProcessStatusListener listener)
    {
        // A read-only adapter yields an empty result with no error, and the reader is neither
        // prepared nor closed.
        if (getAdapter().isReadOnly())
        {
            return new BatchProcessResult(0, 0, null);
        }

        // A null reader is reported as the error inside the result rather than thrown, unlike
        // validateSegments.
        if (reader == null)
        {
            return new BatchProcessResult(0, 0, new TmException(Messages.getString("SolrTmImporter.0"))); //$NON-NLS-1$
        }

        // Installing the handler on the reader lets the reader report invalid segments it meets
        // while reading.
        if (_invalidSegmentsHandler != null)
        {
            reader.setInvalidSegmentsHandler(_invalidSegmentsHandler);
        }

        return importItems(listener, updateOption, getAdapter().getImportBatchSize(),
                new AbstractImporter.ImportCallback<XliffSegment>()
                {

                    @Override
                    public void closeReader()
                    {
                        reader.close();
                    }

                    @Override
                    public BatchProcessResult commit(List<XliffSegment> itemList, UpdateOption updateOption)
                    {
                        // On the keep-newer path duplicates are dropped before sending, and the
                        // request carries keepNewer=true, which SolrTmUpdater copies onto its
                        // update handler.
                        if (isKeepNewer())
                        {
                            // Attributes take part in the duplicate check only for the two
                            // IDENTICAL_ATTRIBUTES options; every other option compares without
                            // them.
                            _handler.setWithAttributes(updateOption == UpdateOption.OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES
                                    || updateOption == UpdateOption.DONTOVERWRITE_WHEN_IDENTICAL_ATTRIBUTES);

                            TmUpdateRequest uq = new TmUpdateRequest(_handler.getUniqueSegments(itemList),
                                    updateOption, null, null, true);

                            return _updater.updateSegments(uq);
                        }
                        else
                        {
                            // Sending keepNewer=false also resets the updater's shared handler,
                            // because updateSegments(TmUpdateRequest) sets the flag from every
                            // request.
                            TmUpdateRequest uq = new TmUpdateRequest(itemList, updateOption, null, null, false);
                            return _updater.updateSegments(uq);
                        }
                    }

                    @Override
                    public void handleFaultyItem(XliffSegment faultyItem)
                    {
                        // Without a handler a faulty item is dropped with no report.
                        if (_invalidSegmentsHandler != null)
                        {
                            _invalidSegmentsHandler.handleInvalidSegment(null, faultyItem);
                        }
                    }

                    @Override
                    public void prepareReader() throws TmException
                    {
                        // One ServerInfo, from the adapter's connection name and locales, serves
                        // both the reader and the handler; the reader is prepared before the
                        // handler is initialized.
                        ServerInfo info = new ServerInfo(getAdapter().getConnectionName(),
                                getAdapter().getSourceLocale(), getAdapter().getTargetLocale(), null);
                        reader.prepareReader(info);

                        if (_invalidSegmentsHandler != null)
                        {
                            _invalidSegmentsHandler.initialize(info);
                        }
                    }

                    @Override
                    public XliffSegment read()
                    {
                        return reader.readSegment();
                    }

                    @Override
                    public ImportStatistics stats()
                    {
                        return reader.getStatistics();
                    }
                });
    }

    /**
     * A handler set here reaches the reader only on the next importSegments or validateSegments
     * call, since both install it at their start.
     */
    public void setInvalidSegmentsHandler(ITmInvalidSegmentsHandler invalidSegmentsHandler)
    {
        _invalidSegmentsHandler = invalidSegmentsHandler;
    }

    public void setKeepNewer(boolean keepNewer)
    {
        _keepNewer = keepNewer;
    }

    public void setSegmentCount(int segmentCount)
    {
        setItemCount(segmentCount);
    }

    @Override
    public ImportStatistics validateSegments(final ITmReader reader, ProcessStatusListener context) throws TmException
    {
        // Validation throws on a null reader instead of returning an error, and skips the
        // read-only check since it writes nothing.
        if (reader == null)
        {
            throw new TmException(Messages.getString("SolrTmImporter.2")); //$NON-NLS-1$
        }

        if (_invalidSegmentsHandler != null)
        {
            reader.setInvalidSegmentsHandler(_invalidSegmentsHandler);
        }

        return validate(context, new AbstractImporter.ValidationCallback()
        {

            @Override
            public void prepareReader() throws TmException
            {
                ServerInfo info = new ServerInfo(getAdapter().getConnectionName(), getAdapter().getSourceLocale(),
                        getAdapter().getTargetLocale(), null);
                reader.prepareReader(info);

                if (_invalidSegmentsHandler != null)
                {
                    _invalidSegmentsHandler.initialize(info);
                }
            }

            @Override
            public ImportStatistics validate(ProcessStatusListener context) throws TmException
            {
                return reader.validateSegments(context);
            }

        });
    }

    private boolean isKeepNewer()
    {
        return _keepNewer;
    }

    protected SolrTmRequestAdapter getAdapter()
    {
        return _adapter;
    }

    protected ISolrClient getClient()
    {
        return _client;
    }

    /**
     * Replacing the adapter also resets the invalid-segments handler from it, discarding one set
     * through setInvalidSegmentsHandler.
     */
    protected void setAdapter(SolrTmRequestAdapter adapter)
    {
        _adapter = adapter;
        _invalidSegmentsHandler = _adapter.getInvalidSegmentsHandler();
    }

    protected void setClient(ISolrClient client)
    {
        _client = client;
    }
}
