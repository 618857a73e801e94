/*
 * Writes and deletes segments in a WFA translation memory through WfaTmConnector. Before each
 * update, the UpdateOption decides whether the segment is written. Some options first search for
 * stored segments scoring 100 and may require matching attributes. Depending on the option, such
 * matches either block the write or are deleted before it. Batch updates apply the single-segment
 * path in order and stop at the first TmException, reporting the counts reached so far.
 */
package org.brarimex.tm3.wfa;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmUpdateRequest;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.wfa.util.IHttpMethodBuilder;
import org.brarimex.tm3.wfa.util.IHttpResponseParserFactory;

public class WfaTmUpdater implements ITmUpdater {

  /**
   * Upper limit passed to the search parser when getMatches looks for already stored segments.
   */
  private static final int DEFAULT_MATCH_SIZE = 50;

  private WfaTmConnector _connector;

  public WfaTmUpdater(WfaTmConnector connector) {
    this._connector = connector;
  }

  @Override
  public boolean removeSegment(XliffSegment segment) throws TmException {
    getConnector().assertConnection();

    IHttpMethodBuilder adapter = getConnector().getAdapter();
    IHttpResponseParserFactory factory = getConnector().getParserFactory();

    // Once execute returns, this method always reports true; failures surface only as a
    // TmException.
    getConnector().execute(adapter.buildRemoveSegmentHttpMethod(segment), factory.createSimpleValidationParser());

    return true;
  }

  @Override
  public boolean removeSegments(TmConcordanceQuery query) {
    // TODO not implemented yet
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean updateSegment(XliffSegment segment, UpdateOption option) throws TmException {
    getConnector().assertConnection();

    IHttpMethodBuilder adapter = getConnector().getAdapter();
    IHttpResponseParserFactory factory = getConnector().getParserFactory();

    // processOption decides whether the write happens and may itself send search and delete
    // requests first. As a result, an overwrite update can remove segments even if the later
    // update request fails.
    boolean result = processOption(segment, option);
    if (result) {
      getConnector().execute(adapter.buildUpdateHttpMethod(segment), factory.createSimpleValidationParser());
      return true;
    }
    return false;
  }

  @Override
  public BatchProcessResult updateSegments(List<XliffSegment> segments, UpdateOption option) {
    long startTime = System.currentTimeMillis();
    int processed = 0;
    int committed = 0;

    // The loop stops at the first TmException and returns the counts reached so far together with
    // it. For example, with three segments where the second throws, processed is 1 and committed
    // is 0 or 1. processed counts segments handled without error; committed counts only those
    // actually written.
    for (XliffSegment segment : segments) {
      try {
        if (updateSegment(segment, option)) {
          committed++;
        }
        processed++;
      } catch (TmException e) {
        return new BatchProcessResult(processed, committed, e);
      }
    }
    ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);
    BatchProcessResult res = new BatchProcessResult(processed, committed, null);
    res.addExecutionTime(getConnector().getServerInfo().getName(), time);
    return res;
  }

  @Override
  public BatchProcessResult updateSegments(TmUpdateRequest request) {
    int processed = 0;
    int committed = 0;

    for (XliffSegment segment : request.getElements()) {

      try {
        if (updateSegment(segment, request.getOption())) {
          committed++;
        }
        processed++;
      } catch (TmException e) {
        return new BatchProcessResult(processed, committed, e);
      }
    }
    return new BatchProcessResult(processed, committed, null);

  }

  private List<XliffTmSegment> getMatches(XliffSegment segment) throws TmException {
    IHttpMethodBuilder adapter = getConnector().getAdapter();
    IHttpResponseParserFactory factory = getConnector().getParserFactory();

    return getConnector().execute(
            adapter.buildSearchHttpMethod(segment),
            factory.createTmSearchParser(DEFAULT_MATCH_SIZE));
  }

  private boolean handleSameSegments(XliffSegment segment, boolean matchAttributes, boolean deleteSame)
          throws TmException {
    List<XliffTmSegment> segments = getMatches(segment);
    boolean sameFound = false;
    for (XliffTmSegment tu : segments) {
      // Only stored matches scoring 100 or more count as the same segment.
      if (tu.getTarget().getScore().getValue() < 100) {
        continue;
      }

      // Attributes are compared only when the incoming segment is an XliffTmSegment; otherwise an
      // exact score is enough even when matchAttributes is set.
      if ((matchAttributes) && (segment instanceof XliffTmSegment)) {
        XliffTmSegment tmSegment = (XliffTmSegment) segment;
        if (!tu.getAttributeMap().equals(tmSegment.getAttributeMap())) {
          continue;
        }
      }
      sameFound = true;

      // Without deletion, the first same match settles the answer; with deletion, every same match
      // among the fetched ones is removed.
      if (!deleteSame) {
        break;
      }

      removeSegment(tu);
    }

    return sameFound;
  }

  /**
   * Returns whether the segment should be written. For example, with DONTOVERWRITE and an exact
   * match already stored, handleSameSegments returns true, so this returns false, and
   * updateSegment sends nothing and reports false. OVERWRITE deletes exact matches first and then
   * always returns true.
   */
  private boolean processOption(XliffSegment segment, UpdateOption option) throws TmException {
    switch (option) {
    case SKIP:
      return false;
    case APPEND:
      return true;
    case DONTOVERWRITE:
      return !handleSameSegments(segment, false, false);
    case DONTOVERWRITE_WHEN_IDENTICAL_ATTRIBUTES:
      return !handleSameSegments(segment, true, false);
    case OVERWRITE:
      handleSameSegments(segment, false, true);
      return true;
    case OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES:
      handleSameSegments(segment, true, true);
      return true;
    }
    return false;
  }

  protected WfaTmConnector getConnector() {
    return _connector;
  }

  protected void setConnector(WfaTmConnector connector) {
    this._connector = connector;
  }

}
