/*
 * Holds one segment's snapshot for the source-changes side of the report: ids, score, state
 * qualifier and edit status, the phase, author and date of the current target, both texts, the
 * source revisions and the notes. Every value comes in through the constructor. Later only phase,
 * creator, creation date, state qualifier and edit status can be replaced; ids, texts, score and
 * both lists stay as given. FileBean keeps these beans in its source list and counts them by that
 * list's size.
 */
package org.brarimex.tm3.transcheckext.segmentchanges;

import java.util.Date;
import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

/**
 * This bean is for source changes.
 *
 */
public class SegmentSourceChangeBean {

	private String _wfpId;

	private String _blockId;

	/**
	 * Starts at -1, the value the reporter's score lookup returns when a target or its score is
	 * missing. The constructor always overwrites it, so a caller must pass -1 itself to mean no
	 * score.
	 */
	private int _score = -1;

	private XliffTargetStateQualifierEnum _stateQualifier;

	private XliffSegmentEditStatus _editStatus;

	private String _phaseName;

	private String _creator;

	private Date _creationDate;

	private String _srcSegment;

	private String _tgtSegment;

	/**
	 * The list reference is stored exactly as passed and returned unchanged, so edits made through
	 * either reference are visible through the other.
	 */
	private List<XliffAltTranslation> _srcRevisions;

	private List<XliffSegmentNote> _segmentNotes;

	/**
	 * The argument order differs from the field order: score follows blockId, while stateQualifier
	 * and editStatus come last, so positional calls must follow this signature.
	 */
	public SegmentSourceChangeBean(String wfpId, String blockId, int score, String phaseName, String creator,
			Date creationDate, String sourceSegment, String targetSegment, List<XliffAltTranslation> srcRevisions,
			List<XliffSegmentNote> segmentNotes, XliffTargetStateQualifierEnum stateQualifier,
			XliffSegmentEditStatus editStatus) {
		_wfpId = wfpId;
		_blockId = blockId;
		_score = score;
		_phaseName = phaseName;
		_creator = creator;
		_creationDate = creationDate;
		_srcSegment = sourceSegment;
		_tgtSegment = targetSegment;
		_srcRevisions = srcRevisions;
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

	public List<XliffAltTranslation> getSrcRevisions() {
		return _srcRevisions;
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

}
