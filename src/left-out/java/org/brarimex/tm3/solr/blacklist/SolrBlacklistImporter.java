/*
 * Imports blacklist terms from a reader into a Solr collection by driving AbstractImporter with
 * callbacks. importItems receives the adapter's import batch size and a callback that reads single
 * terms from the reader and hands each committed list of terms to the updater's addTerms.
 * Validation uses the same reader through a separate callback that has no commit step. Both paths
 * prepare the reader with a ServerInfo that carries only the adapter's target locale.
 */
package org.brarimex.tm3.solr.blacklist;

import java.util.List;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistImporter;
import org.brarimex.tm3.api.blacklist.IBlacklistReader;
import org.brarimex.tm3.api.blacklist.IBlacklistUpdater;
import org.brarimex.tm3.commonlayer.impl.AbstractImporter;

@Deprecated
public class SolrBlacklistImporter extends AbstractImporter<BlacklistTerm> implements IBlacklistImporter {

    private SolrBlacklistRequestAdapter _adapter;
    private ISolrClient _client;
    private IBlacklistUpdater _updater;

    public SolrBlacklistImporter(SolrBlacklistRequestAdapter adapter, ISolrClient client, IBlacklistUpdater updater) {
        _adapter = adapter;
        _client = client;
        _updater = updater;
    }

    @Override
    public BatchProcessResult importTerms(final IBlacklistReader reader, UpdateOption option,
            ProcessStatusListener callback) {
        // A null reader or a read-only adapter ends the import before anything is read, reporting
        // 0 for both counts and putting the exception inside the result rather than throwing it.
        if (reader == null) {
            return new BatchProcessResult(0, 0, new TmException(Messages.getString("SolrBlacklistImporter.0"))); //$NON-NLS-1$
        }
        if (getAdapter().isReadOnly()) {
            return new BatchProcessResult(0, 0, new TmException(Messages.getString("SolrBlacklistImporter.1"))); //$NON-NLS-1$
        }

        return importItems(callback, option, getAdapter().getImportBatchSize(),
                new ImportCallback<BlacklistTerm>() {
                    @Override
                    public void closeReader() {
                        reader.close();
                    }

                    @Override
                    public BatchProcessResult commit(List<BlacklistTerm> items, UpdateOption option) {
                        // The update option given to this callback, not the one passed to
                        // importTerms, goes to addTerms.
                        return _updater.addTerms(items, option);
                    }

                    @Override
                    public void handleFaultyItem(BlacklistTerm faulty) {
                    }

                    @Override
                    public void prepareReader() throws TmException {
                        // Only the third argument is set, to the target locale; the other fields
                        // stay null.
                        ServerInfo info = new ServerInfo(null, null, getAdapter().getTargetLocale(), null);
                        reader.prepareReader(info);
                    }

                    @Override
                    public BlacklistTerm read() {
                        return reader.readTerm();
                    }

                    @Override
                    public ImportStatistics stats() {
                        return reader.getStatistics();
                    }

                });
    }

    @Override
    public void setTermCount(int count) {
        // Forwards the count to the base class's item count.
        super.setItemCount(count);
    }

    @Override
    public ImportStatistics validateTerms(final IBlacklistReader reader, ProcessStatusListener listener)
            throws TmException {
        // Unlike importTerms, a null reader throws here. There is also no read-only check, because
        // the validation callback never commits.
        if (reader == null) {
            throw new TmException(Messages.getString("SolrBlacklistImporter.2")); //$NON-NLS-1$
        }

        return validate(listener,
                new ValidationCallback() {

                    @Override
                    public void prepareReader() throws TmException {
                        ServerInfo info = new ServerInfo(null, null, getAdapter().getTargetLocale(), null);
                        reader.prepareReader(info);
                    }

                    @Override
                    public ImportStatistics validate(ProcessStatusListener listener) throws TmException {
                        return reader.validateTerms(listener);
                    }
                });
    }

    protected SolrBlacklistRequestAdapter getAdapter() {
        return _adapter;
    }

    protected ISolrClient getClient() {
        return _client;
    }

    protected IBlacklistUpdater getUpdater() {
        return _updater;
    }

    protected void setAdapter(SolrBlacklistRequestAdapter adapter) {
        _adapter = adapter;
    }

    protected void setClient(ISolrClient client) {
        _client = client;
    }

    protected void setUpdater(IBlacklistUpdater updater) {
        _updater = updater;
    }
}
