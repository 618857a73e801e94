/*
 * Sends blacklist term changes to a server over HTTP, using the adapter and executor taken from
 * the TmgrBlacklistHttpConnector that creates it. Adding a single term wraps it in a one-element
 * list and goes through the batch path. The batch path builds an UPDATE command, executes it,
 * reads the batch result and attaches client and server timings to it. Both adding and removing
 * check the adapter context's read-only flag first and skip the server when it is set.
 */
package org.brarimex.tm3.httpconnector.tmgr;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.httpclient.impl.StreamingExecutor;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistUpdater;
import org.brarimex.tm3.httpconnector.client.ClientAdapter;
import org.brarimex.tm3.httpconnector.client.JSONCommand;
import org.brarimex.tm3.httpconnector.resolver.impl.BatchProcessResultResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.BlacklistTermResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.BlacklistUpdateRequestResolver;
import org.brarimex.tm3.httpconnector.resolver.model.BlacklistUpdateRequest;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.util.ExecutionTimeExtractor;

public class TmgrBlacklistHttpUpdater implements IBlacklistUpdater {

	private final ClientAdapter _adapter;

	private final StreamingExecutor _executor;

	private final TmgrBlacklistHttpConnector _connector;

	/**
	 * The adapter and executor are read once here, so this updater keeps whatever the connector
	 * returned at construction time.
	 */
	TmgrBlacklistHttpUpdater(TmgrBlacklistHttpConnector connector) {
		_adapter = connector.getAdapter();
		_executor = connector.getExecutor();
		_connector = connector;
	}

	@Override
	public boolean addTerm(final BlacklistTerm term, final UpdateOption option) throws TmException {
		List<BlacklistTerm> segments = new ArrayList<BlacklistTerm>();
		segments.add(term);

		// An error carried in the batch result is rethrown, and the method returns true only when
		// exactly one item was committed.
		BatchProcessResult res = addTerms(segments, option);
		if (res.getError() != null) {
			throw res.getError();
		} else {
			return res.getCommittedItems() == 1;
		}
	}

	@Override
	public BatchProcessResult addTerms(final List<BlacklistTerm> terms, final UpdateOption option) {
		if (readOnly()) {
			// In read-only mode the caller gets an empty result with no error rather than a
			// failure.
			return new BatchProcessResult(0, 0, null);
		}

		long start = System.currentTimeMillis();

		BlacklistUpdateRequest req = new BlacklistUpdateRequest(terms.size());
		req.setOption(option);
		req.addAll(terms);

		TmException error = null;
		BatchProcessResult batchProcessResult = null;
		// A value of -1 marks the server time as unknown when the command fails before the time is
		// extracted.
		long serverExecution = -1;

		try {
			JSONCommand cmd = _adapter.createCommand(Command.UPDATE);
			_adapter.addToCommand(cmd, BlacklistUpdateRequestResolver.class, req);
			_adapter.executeLogged(_executor, cmd);

			batchProcessResult = _adapter.getFromCommand(cmd, BatchProcessResultResolver.class);
			serverExecution = ExecutionTimeExtractor.getExecutionTimeOnServer(cmd);

		} catch (TmException e) {
			// A failure is stored in the result instead of thrown, so addTerms itself never throws
			// TmException.
			error = e;
		}

		if (batchProcessResult == null) {
			// When the command failed or no result was resolved, an empty result is created so the
			// error and timing can still be attached.
			batchProcessResult = new BatchProcessResult();
		}

		batchProcessResult.setError(error);

		long end = System.currentTimeMillis();
		// Client time is wall-clock milliseconds for the whole call: a start of 1000 and an end of
		// 1250 give 250, paired with the server's own figure.
		ExecutionTime time = new ExecutionTime(end - start, serverExecution);
		batchProcessResult.addExecutionTime(_connector.getServerInfo().getName(), time);

		return batchProcessResult;
	}

	@Override
	public boolean removeAllTerms() throws TmException {
		// not implemented yet
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeTerm(final BlacklistTerm term) throws TmException {
		if (readOnly()) {
			// In read-only mode this returns false without contacting the server.
			return false;
		}

		JSONCommand cmd = _adapter.createCommand(Command.DELETE);
		_adapter.addToCommand(cmd, BlacklistTermResolver.class, term);
		_adapter.executeLogged(_executor, cmd);
		// Returns true whenever execution does not throw; the response body is not inspected.
		return true;
	}

	private boolean readOnly() {
		// The adapter's context must already be set, so this depends on the connector having
		// connected.
		return _adapter.getContext().getReadOnly();
	}
}
