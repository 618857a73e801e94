/*
 * Sends translation-memory segment deletions and updates to a remote server as JSON commands,
 * using the connector's ClientAdapter and StreamingExecutor. Every write first checks the adapter
 * context's read-only flag, and does nothing when it is set. Single-segment updates, list updates
 * and TmUpdateRequest updates all go through updateInternal. That method wraps plain XliffSegments
 * as XliffTmSegments, packs them into the resolver-model request, runs an UPDATE command and reads
 * back a BatchProcessResult stamped with client and server timings. Deletion builds a DELETE
 * command the same way but only returns a boolean.
 */
package org.brarimex.tm3.httpconnector.tms;

import java.util.Arrays;
import java.util.List;

import org.brarimex.foundation3.httpclient.impl.StreamingExecutor;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmUpdateRequest;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.httpconnector.client.ClientAdapter;
import org.brarimex.tm3.httpconnector.client.JSONCommand;
import org.brarimex.tm3.httpconnector.resolver.impl.BatchProcessResultResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmUpdateRequestResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.XliffTmSegmentResolver;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.util.ExecutionTimeExtractor;

public class TmsHttpUpdater implements ITmUpdater {

  private final ClientAdapter _adapter;

  private final StreamingExecutor _executor;

  /**
   * Package-private: the adapter and executor are taken once from the owning connector and shared
   * by every call on this updater.
   */
  TmsHttpUpdater(TmsHttpConnector connector) {
    _adapter = connector.getAdapter();
    _executor = connector.getExecutor();
  }

  @Override
  public boolean removeSegment(XliffSegment segment) throws TmException {
    // In read-only mode nothing is sent, and false reports that no removal happened.
    if (readOnly()) {
      return false;
    }

    JSONCommand cmd = _adapter.createCommand(Command.DELETE);

    // The resolver takes an XliffTmSegment, so any other segment type is wrapped in a new one.
    XliffTmSegment seg = null;
    if (segment instanceof XliffTmSegment) {
      seg = (XliffTmSegment) segment;
    } else {
      seg = new XliffTmSegment(segment);
    }

    _adapter.addToCommand(cmd, XliffTmSegmentResolver.class, seg);
    // True is returned once executeLogged returns; no result is read back from the command.
    _adapter.executeLogged(_executor, cmd);

    return true;
  }

  @Override
  public boolean removeSegments(TmConcordanceQuery query) throws TmException {
    return false;
  }

  @Override
  public boolean updateSegment(XliffSegment segment, UpdateOption option)
      throws TmException {
    BatchProcessResult res =
        updateSegments(Arrays.asList(segment), option);
    // Errors that updateInternal captured in the result are rethrown here, so a single update
    // throws where a batch update would only report.
    if (res.getError() != null) {
      throw res.getError();
    }

    // Success means exactly one committed item; in read-only mode the empty result (0, 0, null)
    // gives 0 and so false.
    return res.getCommittedItems() == 1;
  }

  @Override
  public BatchProcessResult updateSegments(
      final List<XliffSegment> segments, final UpdateOption option) {
    return updateInternal(segments, option);
  }

  @Override
  public BatchProcessResult updateSegments(TmUpdateRequest request) {
    return updateInternal(request.getElements(), request.getOption());
  }

  private boolean readOnly() {
    return _adapter.getContext().getReadOnly();
  }

  private BatchProcessResult updateInternal(
      final List<XliffSegment> segments, final UpdateOption option) {
    if (readOnly()) {
      // Read-only mode returns an empty result with no error rather than throwing.
      return new BatchProcessResult(0, 0, null);
    }

    long startTime = System.currentTimeMillis();

    // The fully qualified name keeps this wire-model request apart from the api TmUpdateRequest
    // imported above; it is sized to the segment count.
    org.brarimex.tm3.httpconnector.resolver.model.TmUpdateRequest req =
        new org.brarimex.tm3.httpconnector.resolver.model.TmUpdateRequest(
            segments.size());
    req.setOption(option);
    for (XliffSegment segment : segments) {
      if (segment instanceof XliffTmSegment) {
        req.add((XliffTmSegment) segment);
      } else {
        XliffTmSegment seg = new XliffTmSegment(segment);
        req.add(seg);
      }
    }

    TmException error = null;
    BatchProcessResult batchProcessResult = null;
    // Stays -1 when the command fails before the server timing is extracted.
    long executionTimeOnServer = -1;
    try {
      JSONCommand cmd = _adapter.createCommand(Command.UPDATE);

      _adapter.addToCommand(
          cmd, TmUpdateRequestResolver.class, req);
      _adapter.executeLogged(_executor, cmd);

      batchProcessResult =
          _adapter.getFromCommand(
              cmd, BatchProcessResultResolver.class);

      executionTimeOnServer = ExecutionTimeExtractor
          .getExecutionTimeOnServer(cmd);
    } catch (TmException e) {
      // the error is reported through the result instead of being thrown
      error = e;
    }

    // A failure leaves the result null, so a default one is created to carry the error and the
    // timings.
    if (batchProcessResult == null) {
      batchProcessResult = new BatchProcessResult();
    }
    batchProcessResult.setError(error);

    // Timings are keyed by connection name; the client time covers building the request, the round
    // trip and parsing the result.
    batchProcessResult.addExecutionTime(
        _adapter.getContext().getConnectionName(),
        new ExecutionTime(
            System.currentTimeMillis() - startTime,
            executionTimeOnServer));

    return batchProcessResult;
  }
}
