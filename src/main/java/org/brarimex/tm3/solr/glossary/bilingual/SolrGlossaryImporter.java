/*
 * Deprecated importer that feeds terms from a glossary reader into the Solr glossary through the
 * connector's updater. importTerms rejects a null reader or a read-only adapter by returning a
 * result that carries the exception. Otherwise it passes the adapter's import batch size and an
 * ImportCallback to the inherited importItems. The callback prepares the reader against the
 * connector, reads terms one at a time and commits batches through the updater's addTerms. It also
 * reports the reader's statistics and closes the reader. validateTerms prepares the reader the
 * same way and leaves validation to the reader.
 */
package org.brarimex.tm3.solr.glossary.bilingual;

import java.util.List;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryImporter;
import org.brarimex.tm3.api.glossary.IGlossaryReader;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.impl.AbstractImporter;
import org.brarimex.tm3.solr.glossary.AbstractSolrGlossaryConnector;
import org.brarimex.tm3.solr.glossary.SolrGlossaryAdapter;

@SuppressWarnings("deprecation")
@Deprecated
public class SolrGlossaryImporter extends AbstractImporter<Term> implements IGlossaryImporter
{
    private SolrGlossaryAdapter _adapter;
    private IGlossaryConnector _connector;
    private SolrGlossaryUpdater _updater;

    public SolrGlossaryImporter(AbstractSolrGlossaryConnector<?> connector)
    {
        _connector = connector;
        _adapter = connector.getAdapter();
        // The cast requires the connector's updater to be a SolrGlossaryUpdater; any other
        // implementation fails here with a ClassCastException when the importer is built.
        _updater = (SolrGlossaryUpdater) connector.getUpdater();
    }

    @Override
    public BatchProcessResult importTerms(final IGlossaryReader reader, UpdateOption option,
            ProcessStatusListener listener)
    {
        if (reader == null)
        {
            // Input problems are returned, not thrown, with both counts zero.
            return new BatchProcessResult(0, 0,
                    new TmException(Messages.getString("SolrGlossaryImporter.0"))); //$NON-NLS-1$
        }

        // Checked before any reading, so a read-only glossary never has its reader prepared or
        // opened.
        if (getAdapter().isReadOnly())
        {
            return new BatchProcessResult(0, 0,
                    new TmException(Messages.getString("SolrGlossaryImporter.1"))); //$NON-NLS-1$
        }

        return importItems(listener, option, getAdapter().getImportBatchSize(),
                new ImportCallback<Term>()
                {
                    @Override
                    public void closeReader()
                    {
                        reader.close();
                    }

                    @Override
                    public BatchProcessResult commit(List<Term> items, UpdateOption option)
                    {
                        // The update option is passed through unchanged to the updater, which
                        // decides how each term is added.
                        return _updater.addTerms(items, option);
                    }

                    // Faulty items are dropped here without being recorded or written anywhere.
                    @Override
                    public void handleFaultyItem(Term item)
                    {
                    }

                    @Override
                    public void prepareReader() throws TmException
                    {
                        // The reader is prepared with the connector itself rather than the
                        // adapter.
                        reader.prepareReader(getConnector());
                    }

                    @Override
                    public Term read()
                    {
                        return reader.readTerm();
                    }

                    @Override
                    public ImportStatistics stats()
                    {
                        return reader.getStatistics();
                    }
                });
    }

    @Override
    public void setTermCount(int termCount)
    {
        // The term count is stored through the inherited item counter.
        setItemCount(termCount);
    }

    @Override
    public ImportStatistics validateTerms(final IGlossaryReader reader,
            ProcessStatusListener listener) throws TmException
    {
        if (reader == null)
        {
            // Unlike importTerms, validation throws on a null reader instead of returning a
            // result.
            throw new TmException(Messages.getString("SolrGlossaryImporter.2")); //$NON-NLS-1$
        }

        return validate(listener, new ValidationCallback()
        {
            @Override
            public void prepareReader() throws TmException
            {
                reader.prepareReader(getConnector());
            }

            @Override
            public ImportStatistics validate(ProcessStatusListener listener) throws TmException
            {
                // The reader performs the whole validation and produces the statistics returned to
                // the caller.
                return reader.validateTerms(listener);
            }
        });
    }

    private SolrGlossaryAdapter getAdapter()
    {
        return _adapter;
    }

    private IGlossaryConnector getConnector()
    {
        return _connector;
    }
}
