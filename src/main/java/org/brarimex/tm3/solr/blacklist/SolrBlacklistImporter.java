/*
 * Loads blacklist terms from a reader into the store by driving the inherited import and
 * validation routines through callbacks. importTerms first rejects a missing reader or a read-only
 * adapter by returning a failed result. It then lets importItems read terms one by one, passing it
 * the adapter's import batch size and a commit callback. That callback hands each list of terms to
 * the updater's addTerms with the given update option. validateTerms prepares the reader the same
 * way and asks it to check its own content.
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
    public BatchProcessResult importTerms(final IBlacklistReader reader, UpdateOption option, ProcessStatusListener listener) {
        // Both guards return a result with zero counts and an exception instead of throwing, so
        // these two cases never throw.
        if (reader == null) {
            return new BatchProcessResult(0, 0, new TmException(Messages.getString("SolrBlacklistImporter.0")));
        }
        if (getAdapter().isReadOnly()) {
            return new BatchProcessResult(0, 0, new TmException(Messages.getString("SolrBlacklistImporter.1")));
        }
        return importItems(listener, option, getAdapter().getImportBatchSize(), new AbstractImporter.ImportCallback<BlacklistTerm>() {
            @Override
            public void closeReader() {
                reader.close();
            }

            @Override
            public BatchProcessResult commit(List<BlacklistTerm> items, UpdateOption option) {
                // The update option is forwarded unchanged to the updater given at construction;
                // this importer adds no handling of its own.
                return _updater.addTerms(items, option);
            }

            @Override
            public void handleFaultyItem(BlacklistTerm term) {

            }

            @Override
            public void prepareReader() throws TmException {
                // Only the target locale is filled in; the other three server info fields stay
                // null.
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

    /**
     * Sets the item count kept by the base importer.
     */
    public void setTermCount(int count) {
        setItemCount(count);
    }

    @Override
    public ImportStatistics validateTerms(final IBlacklistReader reader, ProcessStatusListener listener) throws TmException {
        // Unlike importTerms, a missing reader throws here instead of coming back inside a result.
        if (reader == null) {
            throw new TmException(Messages.getString("SolrBlacklistImporter.2"));
        }
        return validate(listener, new AbstractImporter.ValidationCallback() {

            @Override
            public void prepareReader() throws TmException {
                ServerInfo info = new ServerInfo(null, null, getAdapter().getTargetLocale(), null);
                reader.prepareReader(info);
            }

            @Override
            public ImportStatistics validate(ProcessStatusListener listener) throws TmException {
                // The reader performs the validation itself and gets the listener for its own
                // progress reporting.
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
