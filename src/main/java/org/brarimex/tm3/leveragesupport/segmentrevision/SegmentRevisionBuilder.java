/*
 * Records the state a segment's target had before it changed as a new revision (an alt
 * translation) on that segment. Callers set the segment with setXliffSegment and fill the captured
 * values, either through the chained setters or through the public updateAttributes(segment,
 * oldTarget). They then call build, which adds the revision and copies the captured scores and
 * flags onto it through the private updateAttributes(revision). The builder is mutable, so values
 * not overwritten by a later call stay from the earlier one.
 */
package org.brarimex.tm3.leveragesupport.segmentrevision;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

public class SegmentRevisionBuilder extends AbstractRevisionBuilder {

	private String _creationUser;

	private Date _currentTime;

	/**
	 * Engine, both scores, SET and SET breaks hold -1 when updateAttributes runs without an old
	 * target.
	 */
	private int _engine;

	private boolean _locked;

	private List<TextHolder> _oldContent;

	private XliffSegmentEditStatus _oldEditStatus;

	private Map<String, String> _oldSegmentInfo;

	private String _phaseName;

	private int _repScore;

	private List<XliffTargetReplacement> _replacements;

	/**
	 * Unlike the other numbers, the score is written to the revision as is, including -1.
	 */
	private int _score;

	private boolean _secondary;

	private int _set;

	private short _setBreaks;

	private XliffTargetStateEnum _state;

	private XliffTargetStateQualifierEnum _stateQualifierEnum;

	private String _toolName;

	private boolean _unconfirmed;

	private String _version;

	private XliffSegment _xliffSegment;

	/**
	 * Build revision object if content or {@code oldSegmentInfo} is not empty. The
	 * builder should contains list of {@link TextHolder} for revision, or segment
	 * info for empty segment.
	 */
	public void build() {
		if (CollectionUtils.isNotEmpty(getOldContent()) || MapUtils.isNotEmpty(getOldSegmentInfo())) {

			// The third argument is null, so only the old target content is recorded, with no
			// source; a null content list is replaced by an empty one before conversion.
			XliffAltTranslation revision = getXliffSegment().addSegmentRevision(getCreationUser(), getCurrentTime(),
					null, getTranslatableContent(getOldContent() != null ? getOldContent() : List.<TextHolder>of()),
					getPhaseName());
			// An emptied target keeps only its old segment info, while a target with text gets the
			// tool name and version instead; the two are never both written here.
			if (CollectionUtils.isEmpty(getOldContent())) {
				if (getOldSegmentInfo() != null) {
					revision.getSegInfo().addSegInfoAttributes(getOldSegmentInfo());
				}
			} else {
				revision.updateToolName(getToolName());
				revision.updateToolVersion(getVersion());
			}
			// Runs for both kinds of revision, so flags and scores are copied even when only
			// segment info was kept.
			updateAttributes(revision);
		}
	}

	public List<XliffTargetReplacement> getReplacements() {
		return _replacements;
	}

	public SegmentRevisionBuilder setCreationUser(String creationUser) {
		_creationUser = creationUser;
		return this;
	}

	public SegmentRevisionBuilder setCurrentTime(Date currentTime) {
		_currentTime = currentTime;
		return this;
	}

	public SegmentRevisionBuilder setEngine(int engine) {
		_engine = engine;
		return this;
	}

	public SegmentRevisionBuilder setLocked(boolean locked) {
		_locked = locked;
		return this;
	}

	public SegmentRevisionBuilder setOldContent(List<TextHolder> oldContent) {
		_oldContent = oldContent;
		return this;
	}

	public SegmentRevisionBuilder setOldEditStatus(XliffSegmentEditStatus oldEditStatus) {
		_oldEditStatus = oldEditStatus;
		return this;
	}

	public SegmentRevisionBuilder setOldSegmentInfo(Map<String, String> oldSegmentInfo) {
		_oldSegmentInfo = oldSegmentInfo;
		return this;
	}

	public SegmentRevisionBuilder setPhaseName(String phaseName) {
		_phaseName = phaseName;
		return this;
	}

	public SegmentRevisionBuilder setRepScore(int repScore) {
		_repScore = repScore;
		return this;
	}

	public SegmentRevisionBuilder setReplacements(List<XliffTargetReplacement> replacements) {
		_replacements = replacements;
		return this;
	}

	public SegmentRevisionBuilder setScore(int score) {
		_score = score;
		return this;
	}

	public SegmentRevisionBuilder setSecondary(boolean secondary) {
		_secondary = secondary;
		return this;
	}

	public SegmentRevisionBuilder setSet(int set) {
		_set = set;
		return this;
	}

	public SegmentRevisionBuilder setSetBreaks(short setBreaks) {
		_setBreaks = setBreaks;
		return this;
	}

	public SegmentRevisionBuilder setState(XliffTargetStateEnum state) {
		_state = state;
		return this;
	}

	public SegmentRevisionBuilder setStateQualifierEnum(XliffTargetStateQualifierEnum stateQualifierEnum) {
		_stateQualifierEnum = stateQualifierEnum;
		return this;
	}

	public SegmentRevisionBuilder setToolName(String toolName) {
		_toolName = toolName;
		return this;
	}

	public SegmentRevisionBuilder setUnconfirmed(boolean unconfirmed) {
		_unconfirmed = unconfirmed;
		return this;
	}

	public SegmentRevisionBuilder setVersion(String version) {
		_version = version;
		return this;
	}

	public SegmentRevisionBuilder setXliffSegment(XliffSegment xliffSegment) {
		_xliffSegment = xliffSegment;
		return this;
	}

	/**
	 * Update information by given Segment and Target
	 * 
	 * @param segment
	 *            Xliff Segment
	 * @param oldTarget
	 *            Xliff Target
	 * @return this
	 */
	public SegmentRevisionBuilder updateAttributes(XliffSegment segment, XliffTarget oldTarget) {
		// Edit status, unconfirmed and locked come from the segment itself and are captured
		// whether or not a target exists.
		setOldEditStatus(segment.getEditStatus());
		setUnconfirmed(segment.isUnconfirmed());
		setLocked(segment.isLocked());
		if (oldTarget != null) {
			setState(oldTarget.getState());
			setStateQualifierEnum(oldTarget.getStateQualifier());
			setSecondary(oldTarget.isSecondaryTmMatch());
			setEngine(oldTarget.getEngine());
			setScore(oldTarget.getScore().getValue());
			setRepScore(oldTarget.getRepScore().getValue());
			setSet(oldTarget.getSET());
			setSetBreaks(oldTarget.getSETBreaks());
			// Content is flattened into text holders so that build can rebuild it with
			// getTranslatableContent.
			setOldContent(XliffUtils.getContentAsList(oldTarget));
			setReplacements(oldTarget.getReplacementTypes());
			// Copied into a new map so later edits to the target's segment info don't change what
			// build writes.
			setOldSegmentInfo(new HashMap<>(oldTarget.getSegInfo().getSegInfoAttributes()));
			// The revision is dated with the old target's timestamp, falling back to now when the
			// target has none.
			if (oldTarget.getTimestamp() != null) {
				setCurrentTime(oldTarget.getTimestamp());
			} else {
				setCurrentTime(new Date());
			}
			setCreationUser(oldTarget.getUserName());
		} else {
			// No previous target: -1 sentinels and nulls, plus empty content and null segment
			// info, so a following build adds no revision.
			setState(null);
			setStateQualifierEnum(null);
			setSecondary(false);
			setEngine(-1);
			setScore(-1);
			setRepScore(-1);
			setSet(-1);
			setSetBreaks((short) -1);
			setOldContent(List.of());
			setOldSegmentInfo(null);
			setCurrentTime(new Date());
			setCreationUser(null);
		}
		return this;
	}

	private String getCreationUser() {
		return _creationUser;
	}

	private Date getCurrentTime() {
		return _currentTime;
	}

	private int getEngine() {
		return _engine;
	}

	private List<TextHolder> getOldContent() {
		return _oldContent;
	}

	private XliffSegmentEditStatus getOldEditStatus() {
		return _oldEditStatus;
	}

	private Map<String, String> getOldSegmentInfo() {
		return _oldSegmentInfo;
	}

	private String getPhaseName() {
		return _phaseName;
	}

	private int getRepScore() {
		return _repScore;
	}

	private int getScore() {
		return _score;
	}

	private int getSet() {
		return _set;
	}

	private short getSetBreaks() {
		return _setBreaks;
	}

	private XliffTargetStateEnum getState() {
		return _state;
	}

	private XliffTargetStateQualifierEnum getStateQualifierEnum() {
		return _stateQualifierEnum;
	}

	private String getToolName() {
		return _toolName;
	}

	private String getVersion() {
		return _version;
	}

	private XliffSegment getXliffSegment() {
		return _xliffSegment;
	}

	private boolean isLocked() {
		return _locked;
	}

	private boolean isSecondary() {
		return _secondary;
	}

	private boolean isUnconfirmed() {
		return _unconfirmed;
	}

	/**
	 * Only the score is copied unconditionally. Other numbers must be above zero, flags must be
	 * true, and the state, qualifier, edit status and replacements must be present before they are
	 * set. For example, a repetition score of 0 or -1 leaves the revision's own value untouched.
	 */
	private void updateAttributes(XliffAltTranslation revision) {
		revision.setScore(getScore());
		if (getRepScore() > 0) {
			revision.setRepetitionScore(getRepScore());
		}
		if (getEngine() > 0) {
			revision.setEngine(getEngine());
		}
		if (isUnconfirmed()) {
			revision.setUnconfirmed(true);
		}
		if (getSet() > 0) {
			revision.updateSET(getSet());
		}
		if (getSetBreaks() > 0) {
			revision.updateSETBreaks(getSetBreaks());
		}
		if (getStateQualifierEnum() != null) {
			revision.updateStateQualifier(getStateQualifierEnum());
		}
		if (isSecondary()) {
			revision.updateSecondary(true);
		}
		if (isLocked()) {
			revision.updateLocked(true);
		}
		if (getState() != null) {
			revision.updateState(getState());
		}
		if (getOldEditStatus() != null) {
			revision.setEditStatus(getOldEditStatus());
		}
		if (CollectionUtils.isNotEmpty(getReplacements())) {
			revision.updateReplacement(getReplacements());
		}
	}
}
