/*
 * Copies a segment note's content, username and timestamp into an unordered map under the keys
 * note, user and date, passing the values through unconverted.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.HashMap;
import java.util.Map;

import org.brarimex.tm3.transcheck.segmentchanges.data.SegmentNote;

public class NoteTransformer {

	private static final String USER = "user";
	private static final String DATE = "date";
	private static final String NOTE = "note";

	public Object transform(SegmentNote note) {
		Map<String, Object> transformedNote = new HashMap<>();
		transformedNote.put(NOTE, note.getContent());
		transformedNote.put(USER, note.getUsername());
		transformedNote.put(DATE, note.getTimestamp());

		return transformedNote;
	}
}
