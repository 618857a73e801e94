/*
 * Holds one version of a segment's content and metadata: source, target, review, score, target
 * state and qualifier, edit status, phase name, timestamp, user name, source word count and
 * editing time. SegmentDataHelper and SETDataProvider work with `ReviewXliffRevision` and
 * `TargetXliffRevisions` through this type. Every field has a public setter, so a revision can be
 * built first and completed later. SegmentDataHelper does this when it copies the preceding
 * target's data into review revisions after sorting.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import org.brarimex.foundation3.xliff.model.XliffReview;
import org.brarimex.foundation3.xliff.model.XliffScore;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

/**
 * Abstract base that every revision kind in these lists extends; it adds no behaviour beyond
 * storing and exposing its fields.
 */
public abstract class Revision {

    /**
     * Shared user-name value exposed to callers as a constant; nothing in this class assigns it to
     * `_username`.
     */
    public static final String UNKNOWN_USERNAME = "unknown";

    private XliffSegmentEditStatus _editStatus;
    private String _phaseName;
    private XliffReview _review;
    private XliffScore _score;
    private XliffSource _source;
    private XliffTargetStateQualifierEnum _stateQualifier;
    private XliffTarget _target;
    private XliffTargetStateEnum _targetState;
    /**
     * Milliseconds-style ordering key; SegmentDataHelper sorts revisions newest first by comparing
     * this value, and equal values keep their earlier relative order.
     */
    private long _timestamp;
    private String _username;
    /**
     * Stored as long though the constructor receives an int, so the value is widened once on
     * construction and the setter may later store larger counts.
     */
    private long _sourceWordCount;
    /**
     * SETDataProvider adds this per phase into DirtinessStatus, and SegmentDataHelper overwrites
     * it on review revisions with the preceding target's SET divided by 10.
     */
    private long _editingTime;

    /**
     * Assigns all twelve fields as given without checks, so any reference argument may be null and
     * stay null until a setter replaces it.
     */
    public Revision(String phaseName, XliffReview review, XliffScore score, XliffSource source,
        XliffTargetStateQualifierEnum stateQualifier, XliffSegmentEditStatus editStatus, int sourceWordCount,
        XliffTarget target, long timestamp, String username, long editingTime, XliffTargetStateEnum targetState) {
        super();
        _phaseName = phaseName;
        _review = review;
        _score = score;
        _source = source;
        _stateQualifier = stateQualifier;
        _editStatus = editStatus;
        _sourceWordCount = sourceWordCount;
        _target = target;
        _timestamp = timestamp;
        _username = username;
        _editingTime = editingTime;
        _targetState = targetState;
    }

    public long getEditingTime() {
        return _editingTime;
    }

    public XliffSegmentEditStatus getEditStatus() {
        return _editStatus;
    }

    public String getPhaseName() {
        return _phaseName;
    }

    public XliffReview getReview() {
        return _review;
    }

    public XliffScore getScore() {
        return _score;
    }

    public XliffSource getSource() {
        return _source;
    }

    public long getSourceWordCount() {
        return _sourceWordCount;
    }

    public XliffTargetStateQualifierEnum getStateQualifier() {
        return _stateQualifier;
    }

    /**
     * Returns the same `_editStatus` field as getEditStatus; SegmentDataHelper reads edit status
     * through this name when carrying data forward to review revisions.
     */
    public XliffSegmentEditStatus getStatus() {
        return _editStatus;
    }

    public XliffTarget getTarget() {
        return _target;
    }

    public XliffTargetStateEnum getTargetState() {
        return _targetState;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public String getUsername() {
        return _username;
    }

    /**
     * The setters below replace fields in place with no validation; callers rely on this
     * mutability to enrich revisions after they were sorted into a list.
     */
    public void setEditingTime(long editingTime) {
        _editingTime = editingTime;
    }

    public void setEditStatus(XliffSegmentEditStatus editStatus) {
        _editStatus = editStatus;
    }

    public void setPhaseName(String phaseName) {
        _phaseName = phaseName;
    }

    public void setReview(XliffReview review) {
        _review = review;
    }

    public void setScore(XliffScore score) {
        _score = score;
    }

    public void setSource(XliffSource source) {
        _source = source;
    }

    public void setSourceWordCount(long sourceWordCount) {
        _sourceWordCount = sourceWordCount;
    }

    public void setStateQualifier(XliffTargetStateQualifierEnum stateQualifier) {
        _stateQualifier = stateQualifier;
    }

    public void setTarget(XliffTarget target) {
        _target = target;
    }

    public void setTargetState(XliffTargetStateEnum targetState) {
        _targetState = targetState;
    }

    public void setTimestamp(long timestamp) {
        _timestamp = timestamp;
    }

    public void setUsername(String username) {
        _username = username;
    }
}
