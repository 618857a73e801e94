/*
 * Turns one TargetRevision into a string-keyed map for a report, with one entry per field and
 * nested lists built by the comment, content holder and rating transformers. The transform method
 * reads the revision once, copies the plain fields, then chooses the status and state qualifier
 * entries from the revision's status and qualifier types. The hideMtScore flag masks machine
 * translation in two places: an MT score becomes a dash, and a leveraged MT suggestion is reported
 * as a modified no-match. The helper transformers are created once per instance and reused on
 * every call.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.transcheck.segmentchanges.XliffTargetStateReportEnumParser;
import org.brarimex.tm3.transcheck.segmentchanges.data.Comment;
import org.brarimex.tm3.transcheck.segmentchanges.data.EditStatusType;
import org.brarimex.tm3.transcheck.segmentchanges.data.HighlightedContentHolder;
import org.brarimex.tm3.transcheck.segmentchanges.data.Rating;
import org.brarimex.tm3.transcheck.segmentchanges.data.StateQualifierType;
import org.brarimex.tm3.transcheck.segmentchanges.data.TargetRevision;

@SuppressWarnings("unchecked")
public class TargetRevisionTransformer {
	/**
	 * Exact score strings, markup included, that transformClientStateQualifier compares against to
	 * pick a client-provided qualifier; any other text falls back to no-match.
	 */
	protected static final String CLIENT_SCORE_0 = "Client<br/>0";
	protected static final String CLIENT_SCORE_75 = "Client<br/>75";
	protected static final String CLIENT_SCORE_100 = "Client<br/>100";

	/**
	 * Keys of the map built by transform.
	 */
	protected static final String COMMENT = "comment";
	protected static final String DATE = "date";
	protected static final String EDIT_DISTANCE = "editDistance";

	protected static final String PHASE = "phase";
	protected static final String RATINGS = "ratings";

	protected static final String SEGMENT_STATE = "segmentState";
	protected static final String SCORE = "score";
	protected static final String STATE_QUALIFIER = "stateQualifier";
	protected static final String STATUS = "status";
	protected static final String TARGET = "target";
	protected static final String USER = "user";
	/**
	 * NO_SCORE replaces a score equal to MT_SCORE when MT scores are hidden.
	 */
	protected static final String NO_SCORE = "-";
	protected static final String MT_SCORE = "MT";

	private final CommentTransformer _commentTransformer;
	private final ContentHolderTransformer _contentHolderTransformer;
	private final XliffTargetStateReportEnumParser _targetStateEnumParser;
	private final RatingTransformer _ratingTransformer;

	public TargetRevisionTransformer() {
		this(null);
	}

	/**
	 * Lets a caller pass a shared content holder transformer; null, as from the public
	 * constructor, makes a new one. The comment transformer, rating transformer and state parser
	 * are always created here.
	 */
	protected TargetRevisionTransformer(ContentHolderTransformer contentHolderTransformer) {
		_contentHolderTransformer = contentHolderTransformer != null ? contentHolderTransformer : new ContentHolderTransformer();
		_commentTransformer = new CommentTransformer();
		_ratingTransformer = new RatingTransformer();
		_targetStateEnumParser = new XliffTargetStateReportEnumParser();
	}

	/**
	 * Returns a new HashMap on every call. The editDistance key is present only for distances
	 * above zero, comment only when the revision has one, and status only when the revision status
	 * is set; target and ratings are always lists, empty when the revision has none.
	 */
	public Object transform(TargetRevision targetRevision, boolean hideMtScore) {
		Map<String, Object> transformedTargetRevision = 
				new HashMap<String, Object>();
		String username = targetRevision.getUsername();
		transformedTargetRevision.put(USER, username);
		transformedTargetRevision.put(PHASE, targetRevision.getPhaseName());
		int editDistance = targetRevision.getEditDistance();
		if (editDistance > 0) {
			transformedTargetRevision.put(EDIT_DISTANCE, editDistance);
		}

		transformedTargetRevision.put(DATE, targetRevision.getDate());

		transformedTargetRevision.put(SCORE, provideSegmentScore(targetRevision, hideMtScore));

		EditStatusType status = targetRevision.getStatus();
		// A null status takes a separate path that can set a state qualifier but never writes the
		// status key.
		if (status != null) {
			transformStatus(targetRevision, hideMtScore, transformedTargetRevision, status);
		} 
		else {
			transformNullStatus(targetRevision, transformedTargetRevision);
		}

		transformedTargetRevision.put(TARGET, transformTargetContent(targetRevision.getTarget()));

		Comment comment = targetRevision.getComment();
		if (comment != null) {
			transformedTargetRevision.put(COMMENT, getCommentTransformer().transform(comment));
		}

		transformedTargetRevision.put(RATINGS, transformRatings(targetRevision.getRatings()));

		// The target state is stored as returned by the XLIFF state parser, not as the raw value
		// from the revision.
		transformedTargetRevision.put(SEGMENT_STATE, getTargetStateEnumParser().parse(targetRevision.getTargetState()));
		return transformedTargetRevision;
	}

	/**
	 * With no status, only an aligned or client-provided qualifier is reported; any other
	 * qualifier type, or none, leaves the stateQualifier key out. The blank check keeps an empty
	 * qualifier from being written.
	 */
	private void transformNullStatus(TargetRevision targetRevision, Map<String, Object> transformedTargetRevision) {
		String stateQualifier = "";
		String score = targetRevision.getScore();
		StateQualifierType stateQualifierType = targetRevision.getStateQualifier();
		if (stateQualifierType == StateQualifierType.ALIGNED) {
			stateQualifier = StateQualifierType.ALIGNED.getType();
		} 
		else if (stateQualifierType == StateQualifierType.CLIENT_PROVIDED) {
			stateQualifier = transformClientStateQualifier(score);
		}
		if (StringUtils.isNotBlank(stateQualifier)) {
			transformedTargetRevision.put(STATE_QUALIFIER, stateQualifier);
		}
	}

	/**
	 * Aligned and client-provided qualifiers take precedence, so a leveraged revision with one of
	 * them gets that qualifier and skips the MT handling. For a LEVERAGED status the key is
	 * written even when the qualifier type is null, then holding an empty string; for other
	 * statuses with other qualifier types no stateQualifier key is written. The status string may
	 * be rewritten below before it is stored.
	 */
	private void transformStatus(TargetRevision targetRevision, boolean hideMtScore,
	                             Map<String, Object> transformedTargetRevision, EditStatusType statusType) {
		String status = statusType.getType();

		String stateQualifier = "";
		String score = targetRevision.getScore();
		StateQualifierType stateQualifierType = targetRevision.getStateQualifier();
		boolean alignedStateQualifier = stateQualifierType == StateQualifierType.ALIGNED;
		boolean clientProvidedStateQualifier = stateQualifierType == StateQualifierType.CLIENT_PROVIDED;
		if (alignedStateQualifier) {
			stateQualifier = StateQualifierType.ALIGNED.getType();
		} 
		else if (clientProvidedStateQualifier) {
			stateQualifier = transformClientStateQualifier(score);
		} 
		else if (statusType == EditStatusType.LEVERAGED) {
			if (stateQualifierType != null) {
				// When MT scores are hidden, an MT suggestion is reported as a modified no-match
				if (hideMtScore && (stateQualifierType == StateQualifierType.MT_SUGGESTION)) {
					stateQualifier = StateQualifierType.NO_MATCH.getType();
					status = EditStatusType.MODIFIED.getType();

				} else {
					stateQualifier = stateQualifierType.getType();
				}
			}
			transformedTargetRevision.put(STATE_QUALIFIER, stateQualifier);
		}
		// Writes the qualifier chosen in the first two branches; the leveraged branch has already
		// written its own.
		if (alignedStateQualifier || clientProvidedStateQualifier) {
			transformedTargetRevision.put(STATE_QUALIFIER, stateQualifier);
		}
		transformedTargetRevision.put(STATUS, status);
	}

	/**
	 * Maps a client score to a qualifier by exact, case-sensitive text match: "Client<br/>75"
	 * yields CLIENT_PROVIDED_75, while "Client 75" or null yields NO_MATCH.
	 */
	private String transformClientStateQualifier(String score) {
		String stateQualifier;
		if (StringUtils.equals(score, CLIENT_SCORE_0)) {
			stateQualifier = StateQualifierType.CLIENT_PROVIDED_0.getType();
		} 
		else if (StringUtils.equals(score, CLIENT_SCORE_75)) {
			stateQualifier = StateQualifierType.CLIENT_PROVIDED_75.getType();
		} 
		else if (StringUtils.equals(score, CLIENT_SCORE_100)) {
			stateQualifier = StateQualifierType.CLIENT_PROVIDED_100.getType();
		} 
		else {
			stateQualifier = StateQualifierType.NO_MATCH.getType();
		}
		return stateQualifier;
	}

	/**
	 * Returns the stored score unchanged, null included, except that "MT" becomes "-" when
	 * hideMtScore is true; with hideMtScore false, "MT" is kept.
	 */
	private String provideSegmentScore(TargetRevision targetRevision, boolean hideMtScore) {
		String score = targetRevision.getScore();
		return hideMtScore && StringUtils.equals(score, MT_SCORE) ? NO_SCORE : score;
	}

	private CommentTransformer getCommentTransformer() {
		return _commentTransformer;
	}

	private ContentHolderTransformer getContentHolderTransformer() {
		return _contentHolderTransformer;
	}

	private RatingTransformer getRatingTransformer() {
		return _ratingTransformer;
	}

	/**
	 * Keeps the input order; the list must not be null, since forEach is called on it directly.
	 */
	private List<Object> transformRatings(List<Rating> ratings) {
		List<Object> transformedRatings = new LinkedList<Object>();
		ratings.forEach(rating -> transformedRatings.add(getRatingTransformer().transform(rating)));
		return transformedRatings;
	}

	/**
	 * Each content holder goes through the injected or own content holder transformer, in input
	 * order; a null list fails with a NullPointerException.
	 */
	private List<Object> transformTargetContent(List<HighlightedContentHolder> contentHolders) {
		List<Object> transformedContentHolders = new LinkedList<Object>();
		contentHolders.forEach(
				contentHolder -> transformedContentHolders.add(getContentHolderTransformer().transform(contentHolder)));
		return transformedContentHolders;
	}

	private XliffTargetStateReportEnumParser getTargetStateEnumParser() {
		return _targetStateEnumParser;
	}
}
