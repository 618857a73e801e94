/*
 * Holds one segment's data for the consistency checks. This covers its source and target text, the
 * match state and edit status that decide whether it is checked, and its identifiers, file name,
 * score, notes and revisions. Fields are set through the constructor or setters and read back
 * through getters.
 */
package org.brarimex.tm3.transcheck.consistency;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

public class SegmentBean {

	private String _blockId;

	private String _fileName;

	private String _srcSegment;

	private String _tgtSegment;

	private String _wfpId;

	/**
	 * Stays -1 when the no-argument constructor is used. There is no setter for the score, so only
	 * the full constructor sets it.
	 */
	private int _score = -1;

	private List<XliffSegmentNote> _notes;

	/**
	 * Revisions have no setter and are set only through the full constructor.
	 */
	private List<XliffAltTranslation> _revisions;

	private XliffTargetStateQualifierEnum _stateQualifier;

	private XliffSegmentEditStatus _editStatus;

	public SegmentBean() {
		// Empty constructor
	}

	/**
	 * Stores the given list references as they are, so later changes the caller makes to those
	 * lists show through getNotes and getRevisions.
	 */
	public SegmentBean(String wfpId, String blockId, String fileName,
			String sourceSegment, String targetSegment, int score,
			XliffTargetStateQualifierEnum stateQualifier,
			XliffSegmentEditStatus editStatus, List<XliffSegmentNote> notes,
			List<XliffAltTranslation> revisions) {
		_wfpId = wfpId;
		_blockId = blockId;
		_fileName = fileName;
		_srcSegment = sourceSegment;
		_tgtSegment = targetSegment;
		_score = score;
		_stateQualifier = stateQualifier;
		_editStatus = editStatus;
		_notes = notes;
		_revisions = revisions;
	}

	public String getBlockId() {
		return _blockId;
	}

	public XliffSegmentEditStatus getEditStatus() {
		return _editStatus;
	}

	public String getFileName() {
		return _fileName;
	}

	public List<XliffSegmentNote> getNotes() {
		return _notes;
	}

	public List<XliffAltTranslation> getRevisions() {
		return _revisions;
	}

	public int getScore() {
		return _score;
	}

	public String getSrcSegment() {
		return _srcSegment;
	}

	public XliffTargetStateQualifierEnum getStateQualifier() {
		return _stateQualifier;
	}

	public String getTgtSegment() {
		return _tgtSegment;
	}

	public String getWfpId() {
		return _wfpId;
	}

	public void setBlockId(String id) {
		_blockId = id;
	}

	public void setEditStatus(XliffSegmentEditStatus editStatus) {
		_editStatus = editStatus;
	}

	public void setFileName(String fileName) {
		_fileName = fileName;
	}

	public void setNotes(List<XliffSegmentNote> notes) {
		_notes = notes;
	}

	public void setSrcSegment(String srcSegment) {
		_srcSegment = srcSegment;
	}

	public void setStateQualifier(XliffTargetStateQualifierEnum stateQualifier) {
		_stateQualifier = stateQualifier;
	}

	public void setTgtSegment(String tgtSegment) {
		_tgtSegment = tgtSegment;
	}

	public void setWfpId(String id) {
		_wfpId = id;
	}

}
