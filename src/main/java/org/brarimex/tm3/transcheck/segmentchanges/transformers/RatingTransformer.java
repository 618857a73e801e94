/*
 * Copies a rating's username, timestamp, phase, grade and score into an unordered map, passing
 * each value through unconverted.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.HashMap;
import java.util.Map;

import org.brarimex.tm3.transcheck.segmentchanges.data.Rating;

public class RatingTransformer {

	private static final String PHASE = "phase";
	private static final String TYPE = "type";
	private static final String VALUE = "value";
	private static final String USER = "user";
	private static final String DATE = "date";

	public Object transform(Rating rating) {
		Map<String, Object> transformedRating = new HashMap<>();

		transformedRating.put(USER, rating.getUsername());
		transformedRating.put(DATE, rating.getTimestamp());
		transformedRating.put(PHASE, rating.getPhase());
		// The grade is stored under type and the score under value, so readers of the map must use
		// those keys.
		transformedRating.put(TYPE, rating.getGrade());
		transformedRating.put(VALUE, rating.getScore());

		return transformedRating;
	}
}
