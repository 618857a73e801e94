package org.brarimex.tm3.api;

import java.util.List;
import java.util.Map;

/**
 * Interface implemented to browse the segments in a TM.
 */
public interface ITmBrowser {

	/**
	 * Returns one page of segments ordered by sortField, descending when sortDescending is true,
	 * and limited to those matching filterQuery. Unlike the single-segment methods below, the
	 * batch methods removeSegmentsByIds, updateSegmentsByIds and rollbackSession declare no
	 * TmException and report their outcome through BatchProcessResult.
	 */
	public Page<XliffTmSegment> browseSegments(TmField sortField, boolean sortDescending, TmConcordanceQuery filterQuery) throws TmException;

	/**
	 * Clear history entry with specified {@code segmentId} in TM.
	 *
	 * @param segmentId unique identifier of segment in TM
	 * @return the operation result
	 * @throws TmException in case of TM errors
	 */
	public boolean clearHistoryById(String segmentId) throws TmException;

	/**
	 * Count the number of all the segments in the TM.
	 *
	 * @return the number of segments in the TM
	 * @throws TmException in case of TM errors
	 */
	public long countSegments() throws TmException;

	/**
	 * Count the number of segments in the TM matching the given <code>query</code>.
	 *
	 * @param query the search query
	 * @return the number of segments in the TM matching the search query
	 * @throws TmException in case of TM errors
	 */
	public long countSegments(TmConcordanceQuery query) throws TmException;

	/**
	 * Retrieve segment attributes from TM.
	 *
	 * @param segmentId unique identifier of segment in TM
	 * @return the segment attributes
	 * @throws TmException in case of TM errors
	 */
	public Map<String, String> findAttributesBySegmentId(String segmentId) throws TmException;

	/**
	 * Retrieve segment history from TM.
	 *
	 * @param segmentId unique identifier of segment in TM
	 * @return the segment history list
	 * @throws TmException in case of TM errors
	 */
	public List<XliffTmSegment> findHistoryBySegmentId(String segmentId) throws TmException;

	/**
	 * Retrieve the segment with specified {@code segmentId} from TM storage.
	 *
	 * @param segmentId the segment unique identifier
	 * @return the found segment (may be {@code null})
	 * @throws TmException in case of TM errors
	 */
	public XliffTmSegment findSegmentById(String segmentId) throws TmException;

	/**
	 * Remove the segment with specified {@code segmentId} from TM storage.
	 *
	 * @param segmentId the segment unique identifier
	 * @return the operation result
	 * @throws TmException in case of TM errors
	 */
	public boolean removeSegmentById(String segmentId) throws TmException;

	/**
	 * Remove list of segments with specified {@code segmentIds} from TM storage
	 * in one batch operation.
	 *
	 * @param segmentIds list of segment unique identifier
	 * @return {@link BatchProcessResult} of wrapped operation results
	 */
	public BatchProcessResult removeSegmentsByIds(List<String> segmentIds);

	/**
	 * Revert segment with specified {@code segmentId} in TM to specified
	 * {@code historyId}.
	 *
	 * @param segmentId unique identifier of segment in TM
	 * @param historyId unique identifier of history entry in TM
	 * @return the operation result
	 * @throws TmException in case of TM errors
	 */
	public boolean revertSegmentById(String segmentId, Integer historyId) throws TmException;

	/**
	 * Rollback the session in case of any errors.
	 *
	 * @param sessionId the session identifier
	 * @return the operation result
	 */
	public BatchProcessResult rollbackSession(String sessionId);

	/**
	 * Updates the TM segment identified by the given segment.
	 *
	 * @param xliffSegment a {@link XliffTmSegment} object.
	 * @return the operation result
	 * @throws TmException in case of TM errors
	 */
	public boolean updateSegmentById(XliffTmSegment xliffSegment) throws TmException;

	/**
	 * Updates the given list of TM segments in one batch operation.
	 *
	 * @param xliffSegments list of {@link XliffTmSegment}
	 * @return a {@link BatchProcessResult} for wrapped operation results
	 */
	public BatchProcessResult updateSegmentsByIds(List<XliffTmSegment> xliffSegments);
}
