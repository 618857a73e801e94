package org.brarimex.tm3.commonlayer.impl;

import java.io.IOException;
import java.util.List;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.util.ProgressListenerUtils;

/**
 * The Class AbstractExporter.
 *
 * @param <T>
 *        the generic type
 */
public abstract class AbstractExporter<T> {

    /**
     * Instantiates a new abstract exporter.
     */
    protected AbstractExporter() {
        super();
    }

    /**
     * Export.
     *
     * @param listener
     *        the listener
     * @param callback
     *        the callback
     *
     * @return the batch process result
     */
    protected final BatchProcessResult export(ProcessStatusListener listener, ExportCallback<T> callback) {
        // This method never throws. Failures go into the result's error, and the counts still show
        // the items written up to that point.
        BatchProcessResult ret = new BatchProcessResult();
        int position = 0;
        try {
            // The callback is reset before the first progress report and before any batch is read.
            callback.reset();

            try {
                ProgressListenerUtils.notifyListener(listener, position, 0, Messages.getString("AbstractExporter.0")); //$NON-NLS-1$
            } catch (IOException e) {
                // A cancel here returns zero counts and no error.
                return ret; // cancelled by the listener
            }

            final int total = callback.totalNumber();
            // A total below 1 returns an empty result without calling nextBatch.
            if (total < 1) {
                return ret;
            }

            List<T> terms;

            // A null batch ends the export. An empty list only skips to the next progress report.
            while ((terms = callback.nextBatch()) != null) {

                for (T term : terms) {
                    // Only items that write accepts are counted. That one figure is used for both
                    // processed and committed items.
                    if (callback.write(term)) {
                        position++;
                    }
                }

                try {
                    // The total is read again after every batch, so a total that changes while
                    // exporting is reported as it changes.
                    ProgressListenerUtils.notifyListener(listener, position, callback.totalNumber(),
                            Messages.getString("AbstractExporter.1")//$NON-NLS-1$
                    );

                } catch (IOException e) {
                    // Cancelled?
                    ret.setProcessedItems(position);
                    // On cancel, the counts so far are kept and no error is set.
                    ret.setCommittedItems(position);
                    return ret;
                }
            }

        } catch (TmException e) {
            ret.setError(e);
        } catch (Throwable e) {
            // Any other throwable is wrapped, so callers only ever see a TmException.
            ret.setError(new TmException(e.getMessage(), e));
        }

        ret.setProcessedItems(position);
        ret.setCommittedItems(position);

        return ret;
    }

    /**
     * The Interface ExportCallback.
     *
     * @param <T>
     *        the generic type
     */
    protected interface ExportCallback<T> {

        /**
         * Next batch.
         *
         * @return the list
         *
         * @throws TmException
         *         the tm exception
         */
        List<T> nextBatch() throws TmException;

        /**
         * Reset.
         *
         * @throws TmException
         *         the tm exception
         */
        void reset() throws TmException;

        /**
         * Total number.
         *
         * @return the int
         *
         * @throws TmException
         *         the tm exception
         */
        int totalNumber() throws TmException;

        /**
         * Write.
         *
         * @param item
         *        the item
         *
         * @return true, if successful
         *
         * @throws TmException
         *         the tm exception
         */
        boolean write(T item) throws TmException;
    }
}
