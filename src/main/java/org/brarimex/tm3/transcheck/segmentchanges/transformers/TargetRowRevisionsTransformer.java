/*
 * Turns one segment's data into a row map holding its ordinal, its converted source content, its
 * notes and the list of its target revisions. Each list is converted element by element into a new
 * LinkedList in input order, delegating to the note, content holder and target revision
 * transformers. The hideMtScore flag is passed unchanged to every target revision.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.transcheck.segmentchanges.data.ContentHolder;
import org.brarimex.tm3.transcheck.segmentchanges.data.SegmentData;
import org.brarimex.tm3.transcheck.segmentchanges.data.SegmentNote;
import org.brarimex.tm3.transcheck.segmentchanges.data.TargetRevision;

@SuppressWarnings("unchecked")
public class TargetRowRevisionsTransformer {
	private static final String NOTES = "notes";
	private static final String ORDINAL = "ordinal";
	private static final String SOURCE = "source";
	private static final String TARGET_REVISIONS = "targetRevisions";

	private final ContentHolderTransformer _contentHolderTransformer;
	private final NoteTransformer _noteTransformer = new NoteTransformer();
	private final TargetRevisionTransformer _targetRevisionTransformer;

	/**
	 * One content holder transformer is shared with the target revision transformer, so source and
	 * target content are converted by the same instance.
	 */
	public TargetRowRevisionsTransformer() {
		_contentHolderTransformer = new ContentHolderTransformer();
		_targetRevisionTransformer = new TargetRevisionTransformer(_contentHolderTransformer);
	}

	/**
	 * Returns a new map per call with all four keys always present; the segment's source, notes
	 * and target revision lists must not be null, as forEach is called on each.
	 */
	public Object transform(SegmentData segmentRevisionsData, boolean hideMtScore) {
		Map<String, Object> transformedTargetRevisions = 
				new HashMap<String, Object>();
		transformedTargetRevisions.put(ORDINAL, segmentRevisionsData.getOrdinal());
		transformedTargetRevisions.put(SOURCE, transformSourceContent(segmentRevisionsData.getSource()));
		transformedTargetRevisions.put(NOTES, transformNotes(segmentRevisionsData.getNotes()));
		transformedTargetRevisions
				.put(TARGET_REVISIONS, transformRevisions(segmentRevisionsData.getTargetRevisions(), hideMtScore));
		return transformedTargetRevisions;
	}

	private ContentHolderTransformer getContentHolderTransformer() {
		return _contentHolderTransformer;
	}

	private NoteTransformer getNoteTransformer() {
		return _noteTransformer;
	}

	private TargetRevisionTransformer getTargetRevisionTransformer() {
		return _targetRevisionTransformer;
	}

	private List<Object> transformNotes(List<SegmentNote> notes) {
		List<Object> transformedNotes = new LinkedList<Object>();
		notes.forEach(note -> transformedNotes.add(getNoteTransformer().transform(note)));
		return transformedNotes;
	}

	private List<Object> transformRevisions(List<TargetRevision> revisions, boolean hideMtScore) {
		List<Object> transformedRevisions = new LinkedList<Object>();
		revisions.forEach(revision -> transformedRevisions
				.add(getTargetRevisionTransformer().transform(revision, hideMtScore)));
		return transformedRevisions;
	}

	private List<Object> transformSourceContent(List<ContentHolder> sourceContent) {
		List<Object> transformedSource = new LinkedList<Object>();
		sourceContent.forEach(content -> transformedSource.add(getContentHolderTransformer().transform(content)));
		return transformedSource;
	}
}
