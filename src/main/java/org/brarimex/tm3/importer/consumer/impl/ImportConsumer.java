/*
 * Gathers items from incoming holders into a pending list and, each time the count of accepted
 * items reaches a multiple of the batch size, sends that list through the preprocessor and then
 * the connector. It also sends any remainder when a FINISH holder arrives. update() adds each
 * connector result's counts to running totals and copies them, with any error, into one
 * ImportResult that getResult and getError expose. process is called once per item with status OK.
 * When run as a consumer of ParallelExecutor, it is called once more with the executor's final
 * status, and the holder status it sets tells that executor whether to go on, fail or interrupt.
 */
package org.brarimex.tm3.importer.consumer.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.tm3.importer.ImportConnector;
import org.brarimex.tm3.importer.ImportListener;
import org.brarimex.tm3.importer.consumer.IImportConsumer;
import org.brarimex.tm3.importer.executor.CommandHolder;
import org.brarimex.tm3.importer.executor.CommandHolder.HolderStatus;
import org.brarimex.tm3.importer.handler.UpdateErrorHandler;
import org.brarimex.tm3.importer.model.ImportResult;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ImporterConfiguration;
import org.brarimex.tm3.importer.model.ImporterOptions;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.solr.importer.model.ItemStatus;
import org.brarimex.tm3.importer.preprocessor.UpdatePreprocessor;
import org.brarimex.tm3.importer.util.ListenerHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class consumer.
 *
 */
public class ImportConsumer<T> implements IImportConsumer<T>
{
    private static final Logger LOG = LoggerFactory.getLogger(ImportConsumer.class);

    /**
     * Used as the modulus in process, so a batch size of zero makes every OK holder throw
     * ArithmeticException.
     */
    private final int _batchSize;

    /**
     * Running total over all batches, summed from each connector result.
     */
    private int _commitedItems = 0;

    /**
     * Holds the totals and last error for the whole import, not for one batch; it is the object
     * returned by getResult.
     */
    private ImportResult _currentBatch;

    /**
     * Counts only non-null items; it sets the batch boundary and is the progress value passed to
     * the listener.
     */
    private int _currentItem;

    private ImportConnector<T> _importConnector;

    /**
     * set when the error handler reports a fatal error;
     * the error is then logged when the import fails
     */
    private boolean _importError;
    private ImporterOptions _importerOptions;
    private final int _itemsToImport;

    private boolean _keepNewer;

    private final ImportListener _listener;
    private int _processedItems = 0;
    /**
     * Items waiting for the next update; emptied only after a successful or non-fatal update.
     */
    private List<T> _segments;
    private final ImportStatistics _stats;

    /**
     * May be null, which makes update stop at the first connector error.
     */
    private final UpdateErrorHandler _updateErrorHandler;

    private final UpdatePreprocessor<T> _updaterPreprocessor;

    /**
     * Instantiates a new consumer.
     *
     * @param configuration the configuration
     */
    public ImportConsumer(ImporterConfiguration configuration)
    {
    	_updateErrorHandler = configuration.getUpdateErrorHandler();
        _itemsToImport = configuration.getItemsToImport();        
        _batchSize = configuration.getBatchSize();
        // Unchecked casts: a connector or preprocessor for another item type fails only when
        // update first calls it.
        _importConnector = (ImportConnector<T>) configuration.getConnector();
        _updaterPreprocessor = (UpdatePreprocessor<T>) configuration.getUpdatePreprocessor();
        _stats = new ImportStatistics();
        _currentBatch = new ImportResult();
        _listener = configuration.getListener();
        _currentItem = 0;
        _segments = new ArrayList<T>();
        _keepNewer = configuration.isKeepNewer();
        _importerOptions = configuration.getImporterOptions();
    }

    @Override
    public int getCommitedItems()
    {
        return _commitedItems;
    }

    @Override
    public Exception getError()
    {
        return _currentBatch.getError();
    }

    /**
     * Gets the import statistics.
     *
     * @return the import statistics
     */
    public ImportStatistics getImportStatistics()
    {
        return _stats;
    }

    @Override
    public int getProcessedItems()
    {
        return _processedItems;
    }

    @Override
    public ImportResult getResult()
    {
        return _currentBatch;
    }

    /**
     * Checks if is keeps newer.
     *
     * @return true, if is keeps newer
     */
    public boolean isKeepNewer()
    {
        return _keepNewer;
    }

    @Override
    public void process(CommandHolder<ItemHolder<T>> holder)
    {
        // OK holders carry one item each; FINISH, INTERRUPT and FAIL arrive once, when processing
        // ends.
        switch(holder.getStatus())
        {
            case OK:
                if (holder.getPayload().getItem() != null) 
                {
                    _segments.add(holder.getPayload().getItem()); 
                    ++_currentItem;
                }

                // With batch size 100, the 100th non-null item flushes. A null item does not
                // advance the counter, so while it sits on a multiple, including 0, the flush runs
                // again, possibly with an empty list.
                if (_currentItem % _batchSize == 0) 
                {
                    try
                    {
                        if (!update())
                        {
                            // ParallelExecutor reads this status on its next poll: FAIL raises its
                            // fail signal and INTERRUPT its interrupt signal.
                            holder.setStatus(HolderStatus.FAIL);
                        }
                    }
                    catch (IOException e)
                    {                        
                        holder.setStatus(HolderStatus.INTERRUPT);                        
                    }
                }
                
                // Checked after the flush, so an item marked FAIL sets FAIL even when the flush
                // succeeded or set INTERRUPT.
                if (holder.getPayload().getStatus() == ItemStatus.FAIL) {
                    holder.setStatus(HolderStatus.FAIL);
                }
                else if (holder.getPayload().getStatus() == ItemStatus.SKIP)
                {
                    // A skipped item does not stop the import; its message is only recorded on the
                    // result and logged.
                    if (holder.getPayload().getErrorMessage() != null)
                    {
                        _currentBatch.addErrorMessage(ListenerHelper.getErrorText(new Exception(holder
                                .getPayload().getErrorMessage())));
                        LOG.warn(Messages.getString("ImportConsumer.0") + holder.getPayload().getErrorMessage()); //$NON-NLS-1$
                    }                        
                    else
                    {
                        LOG.warn(Messages.getString("ImportConsumer.1")); //$NON-NLS-1$
                    }

                }
                break;
            case FINISH:
                // Sends the remainder: 250 items with batch size 100 leave 50 here after two full
                // flushes.
                if (!_segments.isEmpty())
                {
                    try
                    {
                        if (!update()) {
                            holder.setStatus(HolderStatus.FAIL);
                        }
                    }
                    catch (IOException e)
                    {                        
                        holder.setStatus(HolderStatus.INTERRUPT);
                    }
                }
                break;
            case INTERRUPT:
                // Items still pending are not sent on interrupt.
                LOG.warn(Messages.getString("ImportConsumer.2")); //$NON-NLS-1$
                break;
            case FAIL:
                _currentBatch.setCommittedItems(_commitedItems);
                _currentBatch.setProcessedItems(_processedItems);
                // Set only on the fatal error-handler path, where the result holds an error to
                // log.
                if (_importError)
                {
                    LOG.error(_currentBatch.getError().getMessage());
                }
                
                break;
        }

    }

    /**
     * Sets the keep newer.
     *
     * @param keepNewer the new keep newer
     */
    public void setKeepNewer(boolean keepNewer)
    {
        _keepNewer = keepNewer;
    }
    
    /**
     * Preprocesses the collected items and passes them to the connector.
     * 
     * @return true, if successful
     * @throws IOException 
     */
    private boolean update() throws IOException
    {
        try
        {
            Exception error = null;

            // The preprocessor gets the whole pending list, and only its output reaches the
            // connector.
            List<T> preprocessedSegments = _updaterPreprocessor.preprocess(_segments);

            ImportResult tempBatch = _importConnector.addItems(preprocessedSegments, _importerOptions);
            // Counts are added before the error check, so a batch that fails partway still adds
            // its partial progress.
            _processedItems += tempBatch.getProcessedItems();
            _commitedItems += tempBatch.getCommittedItems();
            // Without an error handler, any connector error is kept with the counts so far and
            // returns false at once, leaving _segments uncleared.
            if ((error = tempBatch.getError()) != null)
            {
                // checks if the user specified non-fatal error handling
                if (_updateErrorHandler != null)
                {
                    // The handler decides whether the error is fatal. A fatal result's own counts
                    // replace the running totals on the result.
                    ImportResult errorHandlerResult = _updateErrorHandler.handle(error);
                    if (errorHandlerResult.isFatalError())
                    {
                        _currentBatch.setCommittedItems(errorHandlerResult.getCommittedItems());
                        _currentBatch.setProcessedItems(errorHandlerResult.getProcessedItems());
                        _currentBatch.setError(tempBatch.getError());
                        _importError = true;
                        return false;
                    }
                    else
                    {
                        // dont throw, just capture the error
                        _currentBatch.setError(tempBatch.getError());
                    }
                }
                else
                {
                    _currentBatch.setError(error);
                    _currentBatch.setCommittedItems(_commitedItems);
                    _currentBatch.setProcessedItems(_processedItems);
                    return false;
                }
            }
            // Reached when there is no error or when the handler judged the error non-fatal. In
            // the non-fatal case the recorded error stays on the result while the import goes on.
            _currentBatch.setCommittedItems(_commitedItems);
            _currentBatch.setProcessedItems(_processedItems);
            _segments.clear();
            // Reports progress as items accepted so far against the configured total.
            ListenerHelper.notifyListener(_listener, _currentItem, _itemsToImport,
                    Messages.getString("ImportConsumer.3")); //$NON-NLS-1$
        }
        catch (IOException e)
        {
            // Rethrown before the catch below can wrap it, so process can turn an I/O failure into
            // INTERRUPT rather than FAIL.
            throw e;
        }
        catch (Throwable e)
        {
            // Any other throwable, Errors included, becomes a FAIL result. A null message is
            // replaced with a fixed text.
            String message = e.getMessage();
            if (message == null)
            {
                message = Messages.getString("ImportConsumer.4"); //$NON-NLS-1$
            }
            // The original throwable is kept as the cause.
            _currentBatch.setError(new Exception(message, e));
            _currentBatch.setCommittedItems(_commitedItems);
            _currentBatch.setProcessedItems(_processedItems);
            return false;
        }

        return true;
    }
}
