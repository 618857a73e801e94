/*
 * Carries one input file's result from SegmentReviewsReporter to the report writer. After a
 * successful parse it holds the segment counts and the change lists. When parsing fails it holds
 * only the file name and the thrown error, so every count reads 0 and both lists are null.
 */
package org.brarimex.tm3.transcheckext.segmentchanges;

import java.util.List;

public class FileBean {

	private String _fileName;

	/**
	 * In case of an error the exception will contain the throwable thrown by the
	 * parser layer
	 */
	private Throwable _exception;

	/**
	 * Number of segments read from the file; it stays 0 in a bean made by the error constructor.
	 */
	private int _segmentCount;

	/**
	 * The reporter sets this to the number of target change beans it added, so it matches the
	 * target list size until a setter changes either one.
	 */
	private int _segmentWithChangesCount;

	private List<SegmentSourceChangeBean> _sourceChanges;

	private List<SegmentTargetChangeBean> _targetChanges;

	public FileBean() {
		// default ctor
	}

	public FileBean(String fileName, int segmentCount, int segmentWithChangesCount,
			List<SegmentSourceChangeBean> sourceBeans, List<SegmentTargetChangeBean> targetBeans) {
		_fileName = fileName;
		_segmentCount = segmentCount;
		_segmentWithChangesCount = segmentWithChangesCount;
		_sourceChanges = sourceBeans;
		_targetChanges = targetBeans;
	}

	public FileBean(String fileName, Throwable exception) {
		_fileName = fileName;
		_exception = exception;
	}

	public Throwable getException() {
		return _exception;
	}

	public String getFileName() {
		return _fileName;
	}

	public int getSegmentCount() {
		return _segmentCount;
	}

	public int getSegmentWithChangesCount() {
		return _segmentWithChangesCount;
	}

	/**
	 * Derived from the list size rather than stored, so a null list, as in the error form, gives
	 * 0.
	 */
	public int getSegmentWithSourceChangesCount() {
		return _sourceChanges != null ? _sourceChanges.size() : 0;
	}

	public int getSegmentWithTargetChangesCount() {
		return _targetChanges != null ? _targetChanges.size() : 0;
	}

	public List<SegmentSourceChangeBean> getSourceSegmentsWithChanges() {
		return _sourceChanges;
	}

	public List<SegmentTargetChangeBean> getTargetSegmentsWithChanges() {
		return _targetChanges;
	}

	public void setSegmentWithChangesCount(int count) {
		_segmentWithChangesCount = count;
	}

	public void setSourceSegmentsWithChanges(List<SegmentSourceChangeBean> beans) {
		_sourceChanges = beans;
	}

	public void setTargetSegmentsWithChanges(List<SegmentTargetChangeBean> beans) {
		_targetChanges = beans;
	}
}
