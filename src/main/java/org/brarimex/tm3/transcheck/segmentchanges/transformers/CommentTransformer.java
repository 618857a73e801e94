/*
 * Turns a Comment into a HashMap under the keys user, phase, date and value, returned as Object;
 * HashMap keeps no key order and accepts null values from the getters.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.HashMap;
import java.util.Map;

import org.brarimex.tm3.transcheck.segmentchanges.data.Comment;

public class CommentTransformer {

	private static final String DATE = "date";
	private static final String PHASE = "phase";
	private static final String USER = "user";
	private static final String VALUE = "value";

	public Object transform(Comment comment) {
		Map<String, Object> transformedComment = new HashMap<>();
		transformedComment.put(USER, comment.getUsername());
		transformedComment.put(PHASE, comment.getPhaseName());
		transformedComment.put(DATE, comment.getDate());
		transformedComment.put(VALUE, comment.getCommentContent());
		return transformedComment;
	}
}
