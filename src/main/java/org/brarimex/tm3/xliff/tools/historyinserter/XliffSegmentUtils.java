/*
 * Static helpers that move a segment's previous target into a revision (alt-translation) on an
 * output segment, then refresh the output target's user name, timestamp and phase. There are two
 * revision builders. createRevisionAltTranslation reads values from the target model and falls
 * back when they are null. createRevisionAltTranslationWithPreviousAttributes copies a value only
 * when its raw attribute is present on the previous target element, and puts in defaults for score
 * and state-qualifier. updatePhase takes the latest-dated phase from the document header.
 */
package org.brarimex.tm3.xliff.tools.historyinserter;

import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffPhase;
import org.brarimex.foundation3.xliff.model.XliffScore;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

public class XliffSegmentUtils {
	/**
	 * Looked up on the target's seg-info, not on the target element; the other attribute names
	 * below are checked on the raw target element.
	 */
	public static final String SET_ATTRIBUTE = "set";
	public static final String STATE_QUALIFIER = "state-qualifier";
	public static final String EDIT_STATUS = "gs4tr:editStatus";
	public static final String SCORE = "gs4tr:score";
	public static final String ENGINE = "gs4tr:engine";
	public static final String STATE = "state";
	/**
	 * Written as the user name when neither the argument nor the existing target supplies one.
	 */
	public static final String DEFAULT_USERNAME = "client-provided";

	/**
	 * Throwing here keeps the class from being instantiated, even through reflection.
	 */
	private XliffSegmentUtils() {
		throw new IllegalStateException("Utility class");
	}

	// Default values for missing attributes
	public static final XliffScore DEFAULT_SCORE = new XliffScore(0);
	public static final XliffTargetStateQualifierEnum DEFAULT_STATE_QUALIFIER = XliffTargetStateQualifierEnum.NO_MATCH;

	public static final String TARGET_ELEMENT = "target";

	public static boolean targetHasAttributes(final XliffTarget target) {
		// Only whitespace and '/' stand between "<target" and the first '>' when the tag has no
		// attributes, so "<target>x</target>" and "<target/>" give false and "<target state=...>"
		// gives true. The string representation must start with "<target" and contain a '>'.
		final String representation = target.getStringRepresentation();
		return !representation.substring("<target".length(), representation.indexOf('>')).replace("/", "").trim().isEmpty();
	}

	public static void createRevisionAltTranslation(final XliffSegment preModifiedSegment,
			final XliffSegment outputSegment, final XliffTranslatableContentBuilder targetTranslatableContentBuilder) {

		// The revision is attributed to the output target's user, not the previous one.
		final String userName = outputSegment.getTarget().getUserName() != null ? outputSegment.getTarget().getUserName()
				: DEFAULT_USERNAME;
		// With no previous timestamp, the revision is dated 5000 ms before the current time.
		final Date date = preModifiedSegment.getTarget().getTimestamp() != null
				? preModifiedSegment.getTarget().getTimestamp()
				: new Date(new Date().getTime() - 5000);

		final var altTranslation =
				outputSegment.addSegmentRevision(userName, date, null, targetTranslatableContentBuilder.getTranslatableContent(), null);

		final XliffSegmentEditStatus editStatus = preModifiedSegment.getEditStatus();
		if (editStatus != null) {
			altTranslation.setEditStatus(editStatus);
		}

		// When the previous target element has no score attribute, the value on the object
		// returned by getScore is set to 0 before being copied.
		final XliffScore score = preModifiedSegment.getTarget().getScore();
		if (preModifiedSegment.getSegmentElement().element(TARGET_ELEMENT).attribute(SCORE) == null) {
			score.setValue(DEFAULT_SCORE.getValue());
		}
		altTranslation.setScore(score.getValue());

		// -1 means the target has no editing time
		if (preModifiedSegment.getTarget().getSET() > -1) {
			altTranslation.updateSET(preModifiedSegment.getTarget().getSET());
		}

		// A missing qualifier is recorded as NO_MATCH instead of null.
		XliffTargetStateQualifierEnum stateQualifier = preModifiedSegment.getTarget().getStateQualifier();
		if (stateQualifier == null) {
			stateQualifier = DEFAULT_STATE_QUALIFIER;
		}
		altTranslation.updateStateQualifier(stateQualifier);
		// Engine and state are copied as returned, even when null.
		altTranslation.setEngine(preModifiedSegment.getTarget().getEngine());
		altTranslation.updateState(preModifiedSegment.getTarget().getState());
	}

	/**
	 * Unlike createRevisionAltTranslation, user name and timestamp are passed through without
	 * fallbacks, and each attribute is chosen by whether it is present on the previous segment's
	 * target element. That element must have a target child.
	 */
	public static void createRevisionAltTranslationWithPreviousAttributes(final XliffSegment preModifiedSegment,
			final XliffSegment outputSegment, final XliffTranslatableContentBuilder targetTranslatableContentBuilder) {

		final var altTranslation =
				outputSegment.addSegmentRevision(outputSegment.getTarget().getUserName(),
						preModifiedSegment.getTarget().getTimestamp(), null, targetTranslatableContentBuilder.getTranslatableContent(), null);

		if (preModifiedSegment.getSegmentElement().element(TARGET_ELEMENT).attribute(EDIT_STATUS) != null) {
			altTranslation.setEditStatus(preModifiedSegment.getEditStatus());
		}

		if (preModifiedSegment.getSegmentElement().element(TARGET_ELEMENT).attribute(SCORE) != null) {
			altTranslation.setScore(preModifiedSegment.getTarget().getScore().getValue());
		} else {
			altTranslation.setScore(DEFAULT_SCORE.getValue());
		}

		// Presence of SET is tested on the seg-info "set" attribute, not on the target element.
		if (preModifiedSegment.getTarget().getSegInfo().getSegInfoAttribute(SET_ATTRIBUTE) != null) {
			altTranslation.updateSET(preModifiedSegment.getTarget().getSET());
		}

		// An absent state-qualifier attribute becomes NO_MATCH, just as an absent score becomes 0
		// above.
		if (preModifiedSegment.getSegmentElement().element(TARGET_ELEMENT).attribute(STATE_QUALIFIER) != null) {
			altTranslation.updateStateQualifier(preModifiedSegment.getTarget().getStateQualifier());
		} else {
			altTranslation.updateStateQualifier(DEFAULT_STATE_QUALIFIER);
		}

		if (preModifiedSegment.getSegmentElement().element(TARGET_ELEMENT).attribute(ENGINE) != null) {
			altTranslation.setEngine(preModifiedSegment.getTarget().getEngine());
		}
		if (preModifiedSegment.getSegmentElement().element(TARGET_ELEMENT).attribute(STATE) != null) {
			altTranslation.updateState(preModifiedSegment.getTarget().getState());
		}
	}

	/**
	 * Always writes a user name, in this order: the argument if non-null, else the target's
	 * current user name, else DEFAULT_USERNAME.
	 */
	public static void insertUserNameIfNotNull(final String userName, final XliffSegment outputSegment) {

		String finalUserName = userName == null ? outputSegment.getTarget().getUserName() : userName;
		finalUserName = finalUserName == null ? DEFAULT_USERNAME : finalUserName;

		outputSegment.getTarget().updateUserName(finalUserName);
	}

	/**
	 * Sets the user name first, then stamps the target with the current time.
	 */
	public static void updateSegmentAttributes(final XliffSegment outputSegment, final String userName) {
		insertUserNameIfNotNull(userName, outputSegment);
		outputSegment.getTarget().updateTimestamp(new Date());
	}

	/**
	 * Copies the header phases into a list and sorts it by ascending date, so the last element is
	 * the latest. The sort is stable, so among equal dates the phase listed later in the header
	 * wins. With no phases, the target's phase name is left unchanged.
	 */
	public static void updatePhase(final XliffDocument postModifiedDocument, final XliffSegment outputSegment) {
		final List<XliffPhase> phases = Lists.newArrayList(postModifiedDocument.getHeader().getXliffPhaseIterator().iterator());
		phases.sort(Comparator.comparing(XliffPhase::getDate));
		if (!phases.isEmpty()) {
			final XliffPhase lastPhase = phases.get(phases.size() - 1);
			outputSegment.getTarget().updatePhaseName(lastPhase.getPhaseName());
		}
	}
}
