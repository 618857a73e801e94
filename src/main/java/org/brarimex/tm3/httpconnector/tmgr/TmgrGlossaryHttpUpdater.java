/*
 * Sends glossary term additions and deletions to the remote server through the connector's client
 * adapter and executor, doing nothing when the adapter context is marked read-only. addTerm wraps
 * one term in a list and delegates to addTerms, which sends a single UPDATE command and returns a
 * BatchProcessResult even when that command fails with a TmException, carrying the error and the
 * timing. removeTerm sends a DELETE command, and removeAllTerms sends nothing and returns false.
 */
package org.brarimex.tm3.httpconnector.tmgr;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.httpclient.impl.StreamingExecutor;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.httpconnector.client.ClientAdapter;
import org.brarimex.tm3.httpconnector.client.JSONCommand;
import org.brarimex.tm3.httpconnector.resolver.impl.BatchProcessResultResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.GlossaryUpdateRequestResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TermResolver;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.resolver.model.GlossaryUpdateRequest;
import org.brarimex.tm3.httpconnector.util.ExecutionTimeExtractor;

public class TmgrGlossaryHttpUpdater implements IGlossaryUpdater {

    private final ClientAdapter          _adapter;
    private final StreamingExecutor      _executor;
    private final TmgrGlossaryHttpConnector _connector;

    TmgrGlossaryHttpUpdater(TmgrGlossaryHttpConnector connector) {
        _adapter = connector.getAdapter();
        _executor = connector.getExecutor();
        _connector = connector;
    }

    @Override
    public boolean addTerm(Term term, UpdateOption option) throws TmException {
        List<Term> segments = new ArrayList<>();
        segments.add(term);

        // The batch error is turned back into an exception here, and success means exactly one
        // committed item.
        BatchProcessResult res = addTerms(segments, option);

        if (res.getError() != null) {
            throw res.getError();
        }

        return res.getCommittedItems() == 1;
    }

    @Override
    public BatchProcessResult addTerms(List<Term> terms, UpdateOption option) {

        // In read-only mode no command is sent and the returned result has no error and no timing.
        if (readOnly()) {
            return new BatchProcessResult(0, 0, null);
        }

        long start = System.currentTimeMillis();

        GlossaryUpdateRequest req = new GlossaryUpdateRequest(terms.size());
        req.setOption(option);
        req.addAll(terms);

        TmException error = null;
        BatchProcessResult batchProcessResult = null;
        // Stays -1 when the command fails before the server time can be read, and that -1 is what
        // goes into the reported ExecutionTime.
        long serverExecution = -1;
        try {
            JSONCommand cmd = _adapter.createCommand(Command.UPDATE);
            _adapter.addToCommand(cmd, GlossaryUpdateRequestResolver.class, req);
            _adapter.executeLogged(_executor, cmd);
            batchProcessResult = _adapter.getFromCommand(cmd, BatchProcessResultResolver.class);
            serverExecution = ExecutionTimeExtractor.getExecutionTimeOnServer(cmd);
        } catch (TmException e) {
            error = e;
        }

        // A fresh result is created when the failure came before the response was resolved, so the
        // error and timing still have somewhere to go.
        if (batchProcessResult == null) {
            batchProcessResult = new BatchProcessResult();
        }
        batchProcessResult.setError(error);
        // Timing is attached on success and failure alike, keyed by the connected server's name.
        batchProcessResult.addExecutionTime(_connector.getServerInfo().getName(),
                new ExecutionTime(System.currentTimeMillis() - start, serverExecution));

        return batchProcessResult;
    }

    @Override
    public boolean removeAllTerms() throws TmException {
        // Not supported.
        return false;
    }

    @Override
    public boolean removeTerm(Term term) throws TmException {
        // Read-only mode reports false without contacting the server.
        if (readOnly()) {
            return false;
        }

        JSONCommand cmd = _adapter.createCommand(Command.DELETE);
        _adapter.addToCommand(cmd, TermResolver.class, term);
        _adapter.executeLogged(_executor, cmd);
        // True only means the DELETE command ran without throwing; the response body is not
        // examined.
        return true;
    }

    private boolean readOnly() {
        return _adapter.getContext().getReadOnly();
    }

}
