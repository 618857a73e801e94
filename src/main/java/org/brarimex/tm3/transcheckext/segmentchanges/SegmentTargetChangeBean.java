/*
 * Holds one segment that has target or review changes to report. SegmentReviewsReporter builds one
 * of these for each segment whose filtered revision list is not empty. It fills the bean with the
 * segment's ids, the current target's score, phase, author and date, the source and target texts,
 * any segment review, the filtered revisions and the notes. FileBean collects these beans in its
 * target list. The report writer then reads them through the getters, and only the phase, author,
 * date, state, edit status and revisions can be changed after construction.
 */
package org.brarimex.tm3.transcheckext.segmentchanges;

import java.util.Date;
import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffReview;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

public class SegmentTargetChangeBean {

	/**
	 * The reporter stores the running segment count here as text, restarting at 1 for each file;
	 * for example, the third segment read in a file gets "3".
	 */
	private String _wfpId;

	private String _blockId;

	/**
	 * Set to -1 when the segment has no target or the target carries no score; otherwise it is the
	 * target's score value.
	 */
	private int _score;

	private XliffTargetStateQualifierEnum _stateQualifier;

	private XliffSegmentEditStatus _editStatus;

	/**
	 * When the segment has no target, the reporter passes an empty string rather than null for
	 * phaseName and creator, and null for creationDate.
	 */
	private String _phaseName;

	private String _creator;

	private Date _creationDate;

	private String _srcSegment;

	/**
	 * Set to an empty string when the segment has no target.
	 */
	private String _tgtSegment;

	/**
	 * May be null. The reporter's filter keeps a revision with a blank phase only when this review
	 * is present.
	 */
	private XliffReview _segmentReview;

	/**
	 * Never empty when built by the reporter, which only creates a bean for a non-empty filtered
	 * list; setTgtRevisions can still replace it with any list.
	 */
	private List<XliffAltTranslation> _tgtRevisions;

	private List<XliffSegmentNote> _segmentNotes;

	public SegmentTargetChangeBean(String wfpId, String blockId, int score, String phaseName, String creator,
			Date creationDate, String sourceSegment, String targetSegment, XliffReview segmentReview,
			List<XliffAltTranslation> tgtRevisions, List<XliffSegmentNote> segmentNotes,
			XliffTargetStateQualifierEnum stateQualifier, XliffSegmentEditStatus editStatus) {
		_wfpId = wfpId;
		_blockId = blockId;
		_score = score;
		_phaseName = phaseName;
		_creator = creator;
		_creationDate = creationDate;
		_srcSegment = sourceSegment;
		_tgtSegment = targetSegment;
		_segmentReview = segmentReview;
		_tgtRevisions = tgtRevisions;
		_segmentNotes = segmentNotes;
		_stateQualifier = stateQualifier;
		_editStatus = editStatus;
	}

	public String getBlockId() {
		return _blockId;
	}

	public Date getCreationDate() {
		return _creationDate;
	}

	public String getCreator() {
		return _creator;
	}

	public XliffSegmentEditStatus getEditStatus() {
		return _editStatus;
	}

	public String getPhaseName() {
		return _phaseName;
	}

	public int getScore() {
		return _score;
	}

	public List<XliffSegmentNote> getSegmentNotes() {
		return _segmentNotes;
	}

	public XliffReview getSegmentReview() {
		return _segmentReview;
	}

	public String getSrcSegment() {
		return _srcSegment;
	}

	public XliffTargetStateQualifierEnum getStateQualifier() {
		return _stateQualifier;
	}

	public List<XliffAltTranslation> getTgtRevisions() {
		return _tgtRevisions;
	}

	public String getTgtSegment() {
		return _tgtSegment;
	}

	public String getWfpId() {
		return _wfpId;
	}

	public void setCreationDate(Date creationDate) {
		_creationDate = creationDate;
	}

	public void setCreator(String creator) {
		_creator = creator;
	}

	public void setEditStatus(XliffSegmentEditStatus editStatus) {
		_editStatus = editStatus;
	}

	public void setPhaseName(String phaseName) {
		_phaseName = phaseName;
	}

	public void setStateQualifier(XliffTargetStateQualifierEnum stateQualifier) {
		_stateQualifier = stateQualifier;
	}

	public void setTgtRevisions(List<XliffAltTranslation> revs) {
		_tgtRevisions = revs;
	}

}
