package org.brarimex.tm3.commonlayer.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmBatchOperationException;
import org.brarimex.tm3.api.TmBatchOperationSubException;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.util.ProgressListenerUtils;

/**
 * The Class AbstractImporter.
 *
 * @param <T>
 *        the generic type
 */
public class AbstractImporter<T> {

    /**
     * The Interface BaseCallback.
     */
    protected interface BaseCallback {

        /**
         * Prepare reader.
         *
         * @throws TmException
         *         the tm exception
         */
        void prepareReader() throws TmException;
    }

    /**
     * The Interface ValidationCallback.
     */
    public interface ValidationCallback extends BaseCallback {

        /**
         * Validate.
         *
         * @param listener
         *        the listener
         *
         * @return the import statistics
         *
         * @throws TmException
         *         the tm exception
         */
        ImportStatistics validate(ProcessStatusListener listener) throws TmException;
    }

    /**
     * The Interface ImportCallback.
     *
     * @param <T>
     *        the generic type
     */
    public interface ImportCallback<T> extends BaseCallback {

        /**
         * Close reader.
         */
        void closeReader();

        /**
         * Commit.
         *
         * @param items
         *        the items
         * @param updateOption
         *        the update option
         *
         * @return the batch process result
         */
        BatchProcessResult commit(List<T> items, UpdateOption updateOption);

        /**
         * Handle faulty item.
         *
         * @param item
         *        the item
         */
        void handleFaultyItem(T item);

        /**
         * Read.
         *
         * @return the t
         */
        T read();

        /**
         * Stats.
         *
         * @return the import statistics
         */
        ImportStatistics stats();
    }

    /**
     * Instantiates a new abstract importer.
     */
    protected AbstractImporter() {
        super();
    }

    /**
     * Sets whether file errors should be reported on import.
     */
    public void setFileErrorsOnImport(boolean fileErrorsOnImport) {
        _fileErrorsOnImport = fileErrorsOnImport;
    }

    /**
     * Adds the error message.
     *
     * @param ret
     *        the ret
     * @param e
     *        the e
     */
    protected void addErrorMessage(BatchProcessResult ret, TmException e) {
        // Error messages are capped. The first 100 calls add full text. The call made when 100
        // messages are present adds one overflow note, and every later call adds nothing.
        List<String> errorMessages = ret.getErrorMessages();
        final int errors = errorMessages != null ? errorMessages.size() : 0;
        if (errors < 100) {
            StringBuilder sb = new StringBuilder();
            String message = e.getMessage();
            String causeMessage = null;
            Throwable cause = e.getCause();
            if (cause != null) {
                causeMessage = cause.getMessage();
            }
            // The text is the message plus a space and the cause's message. Failing that, the
            // cause's message alone. Failing both, the exception's toString.
            if (StringUtils.isNotBlank(message)) {
                sb.append(message);
                if (StringUtils.isNotBlank(causeMessage)) {
                    sb.append(' ').append(causeMessage);
                }
            } else if (StringUtils.isNotBlank(causeMessage)) {
                sb.append(causeMessage);
            } else {
                sb.append(e.toString());
            }
            ret.addErrorMessage(sb.toString());
        } else if (errors == 100) {
            ret.addErrorMessage(Messages.getString("AbstractImporter.4")); //$NON-NLS-1$
        }
    }

    /**
     * Gets the item count.
     *
     * @return the item count
     */
    protected final int getItemCount() {
        return _itemCount;
    }

    /**
     * Import items.
     *
     * @param listener
     *        the listener
     * @param updateOption
     *        the update option
     * @param batchSize
     *        the batch size
     * @param callback
     *        the callback
     *
     * @return the batch process result
     */
    protected BatchProcessResult importItems(ProcessStatusListener listener, UpdateOption updateOption, int batchSize,
            ImportCallback<T> callback) {

        // Elapsed time is logged only when the import runs to the end. Cancels and fatal errors
        // return before the log line.
        StopWatch watch = new StopWatch();
        watch.start();

        BatchProcessResult ret = new BatchProcessResult();
        TmException tme = null;
        int processedCount = 0;
        int committedCount = 0;
        int position = 0;
        // A negative count, including the default -1 used before validate sets it, selects the
        // other status message.
        int itemCount = getItemCount();

        try {

            // A null update option fails before prepareReader. closeReader still runs in the
            // finally block.
            if (updateOption == null) {
                throw new TmException(Messages.getString("AbstractImporter.5")); //$NON-NLS-1$
            }

            callback.prepareReader();

            String status = (itemCount < 0) ? Messages.getString("AbstractImporter.6") //$NON-NLS-1$
                    : Messages.getString("AbstractImporter.7"); //$NON-NLS-1$

            try {
                ProgressListenerUtils.notifyListener(listener, 0, itemCount, status);
            } catch (IOException e) {
                // A cancel before any read returns zero counts and no error. The reader is still
                // closed.
                return ret; // cancelled by the listener
            }

            // With batchSize 0, the size check never matches after an item is added, so everything
            // goes in one final commit. A negative batchSize makes the ArrayList constructor
            // throw, and that is reported as the result's error.
            List<T> terms = new ArrayList<>(batchSize);
            T term = null;

            // The loop runs once more after read returns null, so the partial batch at the end is
            // committed. For example, 120 items with batchSize 50 commit 50, 50, then 20.
            do {

                if ((term = callback.read()) != null) {
                    terms.add(term);
                    position++;
                }

                if (terms.size() == batchSize || (term == null && !terms.isEmpty())) {

                    // We are sure that list length is less or equal to
                    // batchSize so we don't need to split it.
                    BatchProcessResult temp = callback.commit(terms, updateOption);
                    processedCount += temp.getProcessedItems();
                    committedCount += temp.getCommittedItems();

                    if ((tme = temp.getError()) != null) {

                        // Consider any non batch error fatal
                        boolean isFatal = true;
                        // Errors other than TmBatchOperationException are always fatal. For batch
                        // errors, each sub-exception's count indexes into the current batch, so
                        // this must run before terms.clear(). Faulty items are handled even when
                        // the error is fatal.
                        if (tme instanceof TmBatchOperationException) {
                            // Considering TmBatchOperationException fatality.
                            isFatal = ((TmBatchOperationException) tme).isFatal();
                            // Process the subexceptions
                            for (TmBatchOperationSubException tmbe : ((TmBatchOperationException) tme).getCauses()) {
                                // get corresponding faulty item
                                T failedItem = terms.get(tmbe.getCount());
                                // handle it
                                callback.handleFaultyItem(failedItem);
                                addErrorMessage(ret, tmbe);
                            }
                        }

                        // A fatal error returns the counts summed so far, including this batch's.
                        if (isFatal) {
                            // Preserve error types
                            ret.setProcessedItems(processedCount);
                            ret.setCommittedItems(committedCount);
                            ret.setError(tme);
                            return ret;
                        }
                    }

                    // Report back
                    try {
                        // Position counts items read, not items committed. Progress is reported
                        // only after each commit.
                        ProgressListenerUtils.notifyListener(listener, position, itemCount, status);

                    } catch (IOException e) {
                        // cancelled by the listener
                        ret.setProcessedItems(processedCount);
                        ret.setCommittedItems(committedCount);
                        return ret;
                    }

                    // The same list passed to commit is cleared and reused. Anything commit keeps
                    // a reference to will be emptied.
                    terms.clear();
                }
            } while (term != null);

            // Reader statistics are reported only when file errors are enabled. A parse exception
            // becomes the result's error. Each non-null cause goes through the 100-message cap.
            if (_fileErrorsOnImport) {
                ImportStatistics stats = callback.stats();

                if (stats != null) {

                    if (StringUtils.isNotEmpty(stats.getParseException())) {

                        ret.setError(new TmParseException(stats.getParseException()));
                    }

                    if (ArrayUtils.isNotEmpty(stats.getErrorCauses())) {

                        for (String err : stats.getErrorCauses()) {
                            if (err != null) {
                                addErrorMessage(ret, new TmException(err));
                            }
                        }
                    }
                }
            }

        } catch (TmException e) {
            ret.setError(e);
        } catch (Throwable e) {

            // A throwable with no message gets a default text, so the wrapped TmException always
            // carries one.
            String message = e.getMessage();
            if (message == null) {
                message = Messages.getString("AbstractImporter.8"); //$NON-NLS-1$
            }
            ret.setError(new TmException(message, e));
        } finally {
            // The reader is closed on every exit, including early returns and failures in
            // prepareReader.
            callback.closeReader();
        }

        // This is also reached after a caught exception, so the counts reflect the commits done
        // before the failure.
        ret.setProcessedItems(processedCount);
        ret.setCommittedItems(committedCount);

        watch.stop();

        if (_logger.isInfoEnabled()) {
            _logger.info(String.format(Messages.getString("AbstractImporter.9"), watch.toString())); //$NON-NLS-1$
        }
        return ret;
    }

    /**
     * Sets the item count.
     *
     * @param itemCount
     *        the new item count
     */
    protected final void setItemCount(int itemCount) {
        _itemCount = itemCount;
    }

    /**
     * Validate.
     *
     * @param listener
     *        the listener
     * @param callback
     *        the callback
     *
     * @return the import statistics
     *
     * @throws TmException
     *         the tm exception
     */
    protected final ImportStatistics validate(ProcessStatusListener listener, ValidationCallback callback)
            throws TmException {

        StopWatch watch = new StopWatch();
        watch.start();

        callback.prepareReader();

        // The total is read before this validation runs. It is -1, or the count stored by an
        // earlier validate.
        final int totalNum = getItemCount();
        final String counterMessage = Messages.getString("AbstractImporter.1"); //$NON-NLS-1$;
        final String percentMessage = Messages.getString("AbstractImporter.2"); //$NON-NLS-1$;

        // With no listener, validate receives null rather than a proxy.
        ProcessStatusListener listenerProxy = null;

        if (listener != null) {
            listenerProxy = new ProcessStatusListener() {

                @Override
                public void listen(int count, int percent, String statusMessage) throws IOException {
                    // A percent from the validator is used as given, capped at 100. Otherwise it
                    // is computed from the stored total: 250 of 1000 gives 25, and 1500 of 1000 is
                    // capped at 100. With no total, only the counter is reported, with percent -1.
                    if (percent >= 0) {
                        if (percent > 100) {
                            percent = 100;
                        }
                        listener.listen(count, percent, String.format(percentMessage, percent));
                    } else if (totalNum > 0) {
                        int perc = (int) ((double) count / (double) totalNum * 100.0);
                        if (perc > 100) {
                            perc = 100;
                        }
                        listener.listen(count, perc, String.format(percentMessage, perc));
                    } else {
                        listener.listen(count, -1, String.format(counterMessage, count));
                    }
                }
            };
        }

        ImportStatistics ret = callback.validate(listenerProxy);

        if (ret != null) {
            // The count stored here drives the progress total for importItems and for any later
            // validate.
            setItemCount(ret.getItemsToImportCount());
        }

        watch.stop();

        if (_logger.isInfoEnabled()) {
            _logger.info(String.format(Messages.getString("AbstractImporter.3"), watch.toString())); //$NON-NLS-1$
        }

        return ret;
    }

    /**
     * The logger.
     */
    private static final Log _logger = LogFactory.getLog(AbstractImporter.class);

    /**
     * The itemCount.
     */
    private int _itemCount = -1;

    private boolean _fileErrorsOnImport = false;

}
