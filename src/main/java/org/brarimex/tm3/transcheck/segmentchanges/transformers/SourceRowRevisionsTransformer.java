/*
 * Builds one row of the source revisions table from a segment: its ordinal, transformed target
 * content, score, status and state qualifier, notes and source revisions. Target content and the
 * content inside each source revision pass through the same ContentHolderTransformer, which is
 * shared with the SourceRevisionTransformer at construction. The hideMtScore flag is applied in
 * two places: it masks an MT score and recasts a leveraged MT suggestion, so neither the score nor
 * the status shows machine translation.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.transcheck.segmentchanges.data.ContentHolder;
import org.brarimex.tm3.transcheck.segmentchanges.data.EditStatusType;
import org.brarimex.tm3.transcheck.segmentchanges.data.SegmentData;
import org.brarimex.tm3.transcheck.segmentchanges.data.SegmentNote;
import org.brarimex.tm3.transcheck.segmentchanges.data.SourceRevision;
import org.brarimex.tm3.transcheck.segmentchanges.data.StateQualifierType;

public class SourceRowRevisionsTransformer {

	protected static final String NOTES = "notes";
	protected static final String ORDINAL = "ordinal";
	protected static final String SCORE = "score";
	protected static final String SOURCE_REVISIONS = "sourceRevisions";
	protected static final String STATE_QUALIFIER = "stateQualifier";
	protected static final String STATUS = "status";
	protected static final String TARGET = "target";

	/**
	 * Replacement shown for the score when hideMtScore is set and the segment's score equals
	 * MT_SCORE.
	 */
	protected static final String NO_SCORE = "-";
	protected static final String MT_SCORE = "MT";

	private final ContentHolderTransformer _contentHolderTransformer;
	private final NoteTransformer _noteTransformer = new NoteTransformer();
	private final SourceRevisionTransformer _sourceRevisionTransformer;

	public SourceRowRevisionsTransformer() {
		_contentHolderTransformer = new ContentHolderTransformer();
		_sourceRevisionTransformer = new SourceRevisionTransformer(_contentHolderTransformer);
	}

	public Object transform(SegmentData segmentRevision, boolean hideMtScore) {
		Map<String, Object> transformedSourceRevisionsData = new HashMap<>();
		transformedSourceRevisionsData.put(ORDINAL, segmentRevision.getOrdinal());
		transformedSourceRevisionsData.put(TARGET, transformTarget(segmentRevision.getTarget()));
		transformedSourceRevisionsData.put(SCORE, provideSegmentScore(segmentRevision, hideMtScore));

		// With a null status, neither the status key nor the state qualifier key is written to the
		// row.
		EditStatusType status = segmentRevision.getStatus();
		if (status != null) {
			tranfromStatus(transformedSourceRevisionsData, segmentRevision, status, hideMtScore);
		}

		transformedSourceRevisionsData.put(NOTES, transformNotes(segmentRevision.getNotes()));
		transformedSourceRevisionsData.put(SOURCE_REVISIONS, transformRevisions(segmentRevision.getSourceRevisions()));

		return transformedSourceRevisionsData;
	}

	/**
	 * For example, score "MT" becomes "-" when hideMtScore is true and stays "MT" when it is
	 * false; any other score, including null, passes through.
	 */
	private Object provideSegmentScore(SegmentData segmentRevision, boolean hideMtScore) {
		String score = segmentRevision.getScore();
		return hideMtScore && MT_SCORE.equals(score) ? NO_SCORE : score;
	}

	private ContentHolderTransformer getContentHolderTransformer() {
		return _contentHolderTransformer;
	}

	private NoteTransformer getNoteTransformer() {
		return _noteTransformer;
	}

	private SourceRevisionTransformer getSourceRevisionTransformer() {
		return _sourceRevisionTransformer;
	}

	/**
	 * Writes the status type string; only LEVERAGED segments also get a state qualifier key, which
	 * is empty when the segment has no qualifier.
	 */
	private void tranfromStatus(Map<String, Object> transformedSourceRevisionsData, SegmentData segmentRevision,
			EditStatusType statusType, boolean hideMtScore) {
		String status = statusType.getType();
		String stateQualifier = "";

		StateQualifierType stateQualifierType = segmentRevision.getStateQualifier();
		if (statusType == EditStatusType.LEVERAGED) {
			if (stateQualifierType != null) {
				// With MT scores hidden, an MT suggestion is reported as a modified segment with no match
				if (hideMtScore && stateQualifierType == StateQualifierType.MT_SUGGESTION) {
					stateQualifier = StateQualifierType.NO_MATCH.getType();
					status = EditStatusType.MODIFIED.getType();
				} else {
					stateQualifier = stateQualifierType.getType();
				}
			}
			transformedSourceRevisionsData.put(STATE_QUALIFIER, stateQualifier);
		}

		// For a leveraged MT suggestion with scores hidden, the status written here is MODIFIED's
		// type, not LEVERAGED's.
		transformedSourceRevisionsData.put(STATUS, status);
	}

	/**
	 * Notes, revisions and target content each keep their input order; every list must be
	 * non-null, and an empty one yields an empty list.
	 */
	private List<Object> transformNotes(List<SegmentNote> notes) {
		List<Object> transformedNotes = new LinkedList<>();
		notes.forEach(note -> {
			transformedNotes.add(getNoteTransformer().transform(note));
		});

		return transformedNotes;
	}

	private List<Object> transformRevisions(List<SourceRevision> revisions) {
		List<Object> transformedRevisions = new LinkedList<>();
		revisions.forEach(revision -> {
			transformedRevisions.add(getSourceRevisionTransformer().transform(revision));
		});

		return transformedRevisions;
	}

	private Object transformTarget(List<ContentHolder> contentHolders) {
		List<Object> transformedContent = new LinkedList<>();
		contentHolders.forEach(contentHolder -> {
			transformedContent.add(getContentHolderTransformer().transform(contentHolder));
		});

		return transformedContent;
	}

}
