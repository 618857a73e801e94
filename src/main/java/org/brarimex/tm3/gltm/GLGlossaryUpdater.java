package org.brarimex.tm3.gltm;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.api.glossary.Term;

/**
 * The Class GLGlossaryUpdater supports updating remote glossaries through a glossary connector.
 */
public class GLGlossaryUpdater implements IGlossaryUpdater {

    private GLGlossaryConnector _connector;

    /**
     * Instantiates a new glossary updater.
     */
    public GLGlossaryUpdater(GLGlossaryConnector connector) {
        // Rejects a null connector or one without a target, so every method below can call
        // getConnector().getTarget() without a null check.
        if (connector == null || connector.getTarget() == null) {
            throw new RuntimeException("huh?");
        }

        _connector = connector;
    }

    /**
     * Gets the connector.
     */
    public GLGlossaryConnector getConnector() {
        return _connector;
    }

    /**
     * Adds a term to the remote glossary.
     */
    public boolean addTerm(Term term, UpdateOption updateOption) throws TmException {
        // The update option is not passed on; the target's addTerm receives only the term.
        return _connector.getTarget().addTerm(term);
    }

    /**
     * Add a list of terms to a remote glossary and report how many were processed and committed.
     */
    public BatchProcessResult addTerms(List<Term> terms, UpdateOption updateOption) {
        // Terms are sent one at a time, and the first TmException stops the loop. Terms already
        // added stay added, and the error is stored in the result instead of being thrown.
        long before = System.currentTimeMillis();
        int count = 0;
        int processed = 0;
        BatchProcessResult result = new BatchProcessResult();
        try {
            int maxSegments = terms.size();
            for (int i = 0; i < maxSegments; i++) {
                Term term = terms.get(i);
                // Counted before the call, so a term whose add throws is still counted as
                // processed. For example, with 5 terms where the third throws and the first two
                // succeed, processed is 3 and committed is 2. An empty list gives 0 and 0.
                processed++;
                boolean done = addTerm(term, updateOption);
                if (done) {
                    count++;
                }
            }
        }
        catch (TmException e) {
            result.setError(e);
            result.addErrorMessage(e.getMessage());
        }
        result.setProcessedItems(processed);
        result.setCommittedItems(count);
        // Elapsed time is recorded under the server name from the connector's server info.
        result.addExecutionTime(getConnector().getServerInfo().getName(),
                                new ExecutionTime(System.currentTimeMillis() - before, -1L));
        return result;
    }

    /**
     * Removes all terms.
     */
    public boolean removeAllTerms() throws TmException {
        return _connector.getTarget().deleteTerms();
    }

    /**
     * Removes the term.
     */
    public boolean removeTerm(Term term) throws TmException {
        return _connector.getTarget().deleteTerm(term);
    }
}
