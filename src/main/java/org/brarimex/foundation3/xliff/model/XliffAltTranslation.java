/*
 * Wraps one alternate-translation dom4j element and keeps typed fields that mirror its attributes.
 * The parsing constructor reads the element once, in this order: the required target child, the
 * optional source and review children, the other attributes through fillAltTransAttributes, and
 * finally the state and state qualifier. Most update methods write both the field and the
 * attribute, so the object and the XML stay in step. Seg-info values (timestamp, tool, user name,
 * SET counts, split/merge type) are not cached: they are read from and written to the element
 * through the shared XliffSegInfoAttributeHelper. getStringRepresentation rebuilds the markup as
 * the open tag, source, target, review and close tag.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.splitmerge.SegmentSplitMergeType;

/**
 * XliffAltTranslation represents altTrans element of an XLIFF document, i.e., it
 * represents alternate translation unit.
 *
 */
public class XliffAltTranslation {

	private static final Log _logger = LogFactory.getLog(XliffAltTranslation.class);

	private String _altTransType;

	private Element _altTranslationElement;

	private XliffSegmentEditStatus _editStatus;

	private int _engine;

	private boolean _locked;

	private XliffScore _matchQuality;

	private String _phaseName;

	private Integer _replacementValue;

	private List<XliffTargetReplacement> _replacementTypes;

	private XliffScore _repscore;

	private XliffReview _review;

	private XliffScore _score;

	private boolean _secondary;

	private XliffSegInfoAttributeHelper _segInfo;

	private XliffSource _source;

	private boolean _sourceRevision;

	private XliffTargetStateEnum _state;

	private XliffTargetStateQualifierEnum _stateQualifier;

	private XliffTarget _target;

	private boolean _unconfirmed;

	public XliffAltTranslation(TranslatableContentBuilder.TranslatableContent sourceContent,
			TranslatableContentBuilder.TranslatableContent targetContent, XliffParagraph paragraph) {
		// Builds a fresh element from both contents in the namespace of the paragraph's element,
		// then parses it through the protected constructor.
		this(XliffUtils.createAltTransElement(sourceContent.getContent(), targetContent.getContent(), paragraph.getXmlElement()
				.getNamespace()), paragraph);
	}

	public XliffAltTranslation(TranslatableContentBuilder.TranslatableContent targetContent, XliffParagraph paragraph) {
		// Same path as the constructor above, with null passed as the source content.
		this(XliffUtils.createAltTransElement(null, targetContent.getContent(), paragraph.getXmlElement().getNamespace()),
				paragraph);
	}

	protected XliffAltTranslation(Element altTranslationElement, XliffParagraph paragraph) {

		_altTranslationElement = altTranslationElement;
		// The helper must exist before fillAltTransAttributes runs, because
		// checkRevisionAttributes reads the user name and timestamp through it.
		_segInfo = new XliffSegInfoAttributeHelper(_altTranslationElement);

		Element targetElement = altTranslationElement.element(XliffTag.TARGET.tag());
		if (targetElement == null) {
			// The target is mandatory, so an element without a target child fails here before any
			// attribute is read.
			throw new RuntimeException(Messages.getString("XliffAltTranslation.1"));
		}
		_target = new XliffTarget(targetElement, paragraph);

		Element sourceElement = altTranslationElement.element(XliffTag.SOURCE.tag());
		// The source is optional; _source stays null when there is no source child, and
		// getStringRepresentation then skips it.
		if (sourceElement != null) {
			_source = new XliffSource(altTranslationElement, paragraph);
		}

		Element reviewElement = altTranslationElement.element(XliffTag.REVIEW.tag());
		if (reviewElement != null) {
			_review = new XliffReview(reviewElement);
		}

		// Can throw NumberFormatException on non-integer numeric attributes, or RuntimeException
		// for a previous-source-version entry that lacks a user name or timestamp.
		fillAltTransAttributes(altTranslationElement);

		// This default applies only when the state attribute is absent.
		_state = XliffTargetStateEnum.NEEDS_TRANSLATION;
		Attribute stateAttribute = altTranslationElement.attribute(XliffAttribute.GS4TR_STATE.attribute());
		if (stateAttribute != null) {
			String state = stateAttribute.getValue();
			// Every "x-" is removed, not only a leading one, then hyphens become underscores; for
			// example "x-foo-bar" becomes "FOO_BAR" before the valueOf lookup.
			state = state.replace("x-", "").toUpperCase(Locale.ROOT).replaceAll("-", "_");
			try {
				_state = XliffTargetStateEnum.valueOf(state);
			} catch (IllegalArgumentException e) {
				if (_logger.isDebugEnabled()) {
					_logger.debug(String.format(Messages.getString("XliffAltTranslation.10"), state));
				}
				// An unrecognised value leaves the state null, which differs from a missing
				// attribute (NEEDS_TRANSLATION); normalizeTargetStateName returns "" in the null
				// case.
				_state = null;
			}
		}

		Attribute stateQualifierAttribute = altTranslationElement.attribute(XliffAttribute.GS4TR_STATE_QUALIFIER
				.attribute());
		if (stateQualifierAttribute != null) {
			String stateQualifierValue = stateQualifierAttribute.getValue();
			stateQualifierValue = stateQualifierValue.replace("x-", "").toUpperCase(Locale.ROOT)
					.replaceAll("-", "_");
			try {
				// An unrecognised qualifier is only logged, so _stateQualifier keeps its initial
				// null.
				_stateQualifier = XliffTargetStateQualifierEnum.valueOf(stateQualifierValue);
			} catch (IllegalArgumentException e) {
				if (_logger.isDebugEnabled()) {
					_logger.debug(String.format(Messages.getString("XliffAltTranslation.11"), stateQualifierValue));
				}
			}
		}
	}

	public String getAltTransType() {
		return _altTransType;
	}

	public XliffSegmentEditStatus getEditStatus() {
		return _editStatus;
	}

	public int getEngine() {
		return _engine;
	}

	public XliffScore getMatchQuality() {
		return _matchQuality;
	}

	public String getPhaseName() {
		return _phaseName;
	}

	public XliffScore getRepScore() {
		return _repscore;
	}

	public XliffReview getReview() {
		return _review;
	}

	public int getSET() {
		return _segInfo.getSET();
	}

	public short getSETBreaks() {
		return _segInfo.getSetBreaks();
	}

	public XliffScore getScore() {
		return _score;
	}

	public XliffSegInfoAttributeHelper getSegInfo() {
		return _segInfo;
	}

	public XliffSource getSource() {
		return _source;
	}

	public SegmentSplitMergeType getSplitMergeType() {
		return getSegInfo().getSplitMergeType();
	}

	public XliffTargetStateEnum getState() {
		return _state;
	}

	public XliffTargetStateQualifierEnum getStateQualifier() {
		return _stateQualifier;
	}

	public XliffTarget getTarget() {
		return _target;
	}

	/**
	 * Tries the no-separator format that updateTimestamp writes, and falls back to the no-timezone
	 * format when the first parse yields null.
	 */
	public Date getTimestamp() {
		Date date = null;
		String dateValue = _segInfo.getSegInfoAttribute(XliffSegInfoEnum.TIMESTAMP.getName());
		date = UTC.parseNoSeparators(dateValue);
		if (date == null) {
			date = UTC.parseNoTimezone(dateValue);
		}
		return date;
	}

	public String getToolName() {
		return _segInfo.getSegInfoAttribute(XliffSegInfoEnum.TOOLNAME.getName());
	}

	public String getToolVersion() {
		return _segInfo.getSegInfoAttribute(XliffSegInfoEnum.TOOLVERSION.getName());
	}

	public String getUserName() {
		return _segInfo.getSegInfoAttribute(XliffSegInfoEnum.USERNAME.getName());
	}

	public boolean isLocked() {
		return _locked;
	}

	public boolean isSecondary() {
		return _secondary;
	}

	public boolean isReplacement() {
		// A null value (no attribute) and zero both count as not a replacement.
		if (_replacementValue != null && _replacementValue.intValue() > 0) {
			return true;
		}
		return false;
	}

	public List<XliffTargetReplacement> getReplacementTypes() {
		// Re-parsed on every call from the cached replacement value.
		if (isReplacement()) {
			_replacementTypes = XliffTargetReplacement.parseReplacementValue(_replacementValue);
		}
		// When isReplacement is false, this is the empty list assigned by the constructor or by
		// updateReplacement, not null.
		return _replacementTypes;
	}

	public boolean isSourceRevision() {
		return _sourceRevision;
	}

	public boolean isUnconfirmed() {
		return _unconfirmed;
	}

	public String normalizeTargetStateName() {
		// Applies the same transform the constructor uses for parsing, so a state string
		// "x-foo-bar" gives "FOO_BAR"; a null state gives "".
		return _state == null ? "" : _state.getState().replaceAll("x-", "").toUpperCase(Locale.ROOT)
				.replaceAll("-", "_");
	}

	public void removeState() {
		// In dom4j, adding an attribute with a null value removes it. Without the attribute the
		// state reads as NEEDS_TRANSLATION, as in the constructor.
		getAltTransElement().addAttribute(XliffAttribute.GS4TR_STATE.attribute(), null);
		_state = XliffTargetStateEnum.NEEDS_TRANSLATION;
	}

	public void removeStateQualifier() {
		Attribute stateQualifierAttribute = getAltTransElement()
				.attribute(XliffAttribute.GS4TR_STATE_QUALIFIER.attribute());
		if (stateQualifierAttribute != null) {
			// The field is cleared even when no attribute was present.
			stateQualifierAttribute.detach();
		}
		_stateQualifier = null;
	}

	public void setEditStatus(XliffSegmentEditStatus editStatus) {
		// The null check comes before any change, so a rejected call leaves both the field and the
		// attribute untouched.
		if (editStatus == null) {
			throw new RuntimeException(Messages.getString("XliffAltTranslation.6"));
		}

		_editStatus = editStatus;
		String editStatusValue = editStatus.value();

		Element altTransElement = getAltTransElement();
		Attribute editStatusAttribute = altTransElement.attribute(XliffAttribute.EDIT_STATUS.attribute());
		if (editStatusAttribute == null) {
			altTransElement.addAttribute(XliffAttribute.EDIT_STATUS.attribute(), editStatusValue);
		} else {
			editStatusAttribute.setValue(editStatusValue);
		}
	}

	public void setEngine(int engine) {
		_engine = engine;
		// dom4j's addAttribute replaces an existing attribute of the same name, so repeated calls
		// keep a single engine attribute.
		getAltTransElement().addAttribute(XliffAttribute.ENGINE.attribute(), Integer.toString(engine));
	}

	public void setRepetitionScore(int score) {
		// Accepts 0–100, plus -1, which the constructor uses when the attribute is missing; for
		// example 101 or -2 throws and changes nothing.
		if ((score >= 0 && score <= 100) || score == -1) {
			_repscore = new XliffScore(score);
			Element altTransElement = getAltTransElement();
			altTransElement.addAttribute(XliffAttribute.REPSCORE.attribute(), String.valueOf(score));
		} else {
			throw new RuntimeException(String.format(Messages.getString("XliffAltTranslation.9"), score));
		}
	}

	public void setScore(int score) {
		// Same range rule as setRepetitionScore: 0–100 or -1.
		if ((score >= 0 && score <= 100) || score == -1) {
			_score = new XliffScore(score);
			Element altTransElement = getAltTransElement();
			altTransElement.addAttribute(XliffAttribute.SCORE.attribute(), String.valueOf(score));
		} else {
			throw new RuntimeException(String.format(Messages.getString("XliffAltTranslation.9"), score));
		}
	}

	public void setUnconfirmed(boolean unconfirmed) {
		_unconfirmed = unconfirmed;

		Element altTranslationElement = getAltTransElement();
		Attribute unconfirmedAttribute = altTranslationElement.attribute(XliffAttribute.UNCONFIRMED.attribute());
		if (unconfirmedAttribute == null) {
			altTranslationElement.addAttribute(XliffAttribute.UNCONFIRMED.attribute(),
					String.valueOf(unconfirmed));
		} else {
			unconfirmedAttribute.setValue(String.valueOf(unconfirmed));
		}
	}

	public void updateAltTransType(String altTransType) {
		// Only non-blank values are normalised; a null value reaches addAttribute and removes the
		// attribute.
		if(StringUtils.isNotBlank(altTransType)) {
			altTransType = XliffAltTransTypeEnum.normalizeAltTransType(altTransType);
		}
		
		_altTransType = altTransType;

		Element altTransElement = getAltTransElement();
		altTransElement.addAttribute(XliffAttribute.ALT_TRANS_TYPE.attribute(), altTransType);
	}

	public void updateLocked(boolean locked) {
		_locked = locked;

		Element altTranslationElement = getAltTransElement();
		Attribute lockedAttribute = altTranslationElement.attribute(XliffAttribute.LOCKED.attribute());
		// The attribute is written only for true and removed for false, so absence means unlocked,
		// which matches the false default in fillAltTransAttributes.
		if (lockedAttribute == null) {
			if (locked) {
				altTranslationElement.addAttribute(XliffAttribute.LOCKED.attribute(), String.valueOf(locked));
			}
		} else {
			lockedAttribute.setValue(String.valueOf(locked));
			if (!locked) {
				altTranslationElement.remove(lockedAttribute);
			}
		}
	}

	public void updateMatchQuality(int matchQuality) {
		// Unlike the score setters, this does not accept -1, although the constructor assigns -1
		// when the attribute is missing.
		if (matchQuality >= 0 && matchQuality <= 100) {
			_matchQuality = new XliffScore(matchQuality);
			Element altTransElement = getAltTransElement();
			altTransElement.addAttribute(XliffAttribute.MATCH_QUALITY.attribute(), String.valueOf(matchQuality));
		} else {
			throw new RuntimeException(String.format(Messages.getString("XliffAltTranslation.2"), matchQuality));
		}
	}

	public void updatePhaseName(String phaseName) {
		_phaseName = phaseName;

		Element altTransElement = getAltTransElement();
		// A null phase name removes the attribute.
		altTransElement.addAttribute(XliffAttribute.PHASE_NAME.attribute(), phaseName);
	}

	public void updateReplacement(List<XliffTargetReplacement> replacementTypes) {
		int replacementValue = XliffTargetReplacement.generateReplacementValue(replacementTypes);
		// The negative check comes before any field is assigned; a value of zero then removes the
		// attribute, so isReplacement reads false.
		if (replacementValue < 0) {
			throw new IllegalArgumentException(Messages.getString("XliffTarget.6"));
		}
		_replacementValue = replacementValue;
		// The list is reset to empty because getReplacementTypes re-derives the types from the
		// stored value.
		_replacementTypes = new ArrayList<>();
		Element altTranslationElement = getAltTransElement();
		altTranslationElement.addAttribute(XliffAttribute.REPLACEMENT.attribute(),
				replacementValue > 0 ? String.valueOf(replacementValue) : null);
	}

	public void updateSET(int targetSET) {
		// updateSET and updateSETBreaks both reject negatives with the same message key.
		if (targetSET < 0) {
			throw new IllegalArgumentException(Messages.getString("XliffAltTranslation.5"));
		}

		_segInfo.updateSET(targetSET);
	}

	public void updateSETBreaks(short targetSETBreaks) {
		if (targetSETBreaks < 0) {
			throw new IllegalArgumentException(Messages.getString("XliffAltTranslation.5"));
		}

		_segInfo.updateSETBreaks(targetSETBreaks);
	}

	public void updateSecondary(boolean secondary) {
		_secondary = secondary;

		Element altTransElement = getAltTransElement();
		// Always written as "true" or "false", unlike the locked attribute, which is removed when
		// false.
		altTransElement.addAttribute(XliffAttribute.SECONDARY.attribute(), String.valueOf(secondary));
	}

	public void updateSplitMergeType(SegmentSplitMergeType type) {
		getSegInfo().updateSplitMergeType(type);
	}

	public void updateState(XliffTargetStateEnum stateType) {
		if (stateType == null) {
			throw new RuntimeException(Messages.getString("XliffAltTranslation.7"));
		}

		_state = stateType;
		// The written string is what the constructor parses back through its x-/hyphen
		// normalisation.
		getAltTransElement().addAttribute(XliffAttribute.GS4TR_STATE.attribute(), stateType.getState());
	}

	public void updateStateQualifier(XliffTargetStateQualifierEnum stateQualifier) {
		if (stateQualifier == null) {
			throw new RuntimeException(Messages.getString("XliffAltTranslation.8"));
		}

		_stateQualifier = stateQualifier;
		getAltTransElement().addAttribute(XliffAttribute.GS4TR_STATE_QUALIFIER.attribute(), getStateQualifier()
				.getQualifier());
	}

	public void updateTimestamp(Date date) {
		// Stored in the no-separator format that getTimestamp tries first.
		_segInfo.addSegInfoAttribute(XliffSegInfoEnum.TIMESTAMP.getName(), UTC.valueOfNoSeparators(date));
	}

	public void updateToolName(String name) {
		_segInfo.addSegInfoAttribute(XliffSegInfoEnum.TOOLNAME.getName(), name);
	}

	public void updateToolVersion(String version) {
		_segInfo.addSegInfoAttribute(XliffSegInfoEnum.TOOLVERSION.getName(), version);
	}

	public void updateUserName(String creationId) {
		_segInfo.addSegInfoAttribute(XliffSegInfoEnum.USERNAME.getName(), creationId);
	}

	/**
	 * Called only while parsing a previous-source-version entry; it requires a non-blank user name
	 * and a timestamp that one of the two formats can parse.
	 */
	private void checkRevisionAttributes() {
		String userName = getUserName();
		Date timeStamp = getTimestamp();

		if (StringUtils.isBlank(userName)) {
			throw new RuntimeException(Messages.getString("XliffAltTranslation.3"));
		}

		if (timeStamp == null) {
			throw new RuntimeException(Messages.getString("XliffAltTranslation.4"));
		}
	}

	private void fillAltTransAttributes(final Element altTranslationElement) {
		Attribute matchAttribute = altTranslationElement.attribute(XliffAttribute.MATCH_QUALITY.attribute());
		if (matchAttribute == null) {
			// A missing match quality becomes -1; a present but non-numeric value throws
			// NumberFormatException from parseInt.
			_matchQuality = new XliffScore(-1);
		} else {
			int matchQuality = Integer.parseInt(matchAttribute.getValue());
			_matchQuality = new XliffScore(matchQuality);
		}

		_phaseName = altTranslationElement.attributeValue(XliffAttribute.PHASE_NAME.attribute());
		// parseBoolean gives false for null, so a missing attribute means not secondary, and only
		// "true" in any case gives true.
		_secondary = Boolean.parseBoolean(altTranslationElement.attributeValue(XliffAttribute.SECONDARY.attribute()));
		_altTransType = altTranslationElement.attributeValue(XliffAttribute.ALT_TRANS_TYPE.attribute());
		Attribute editStatus = altTranslationElement.attribute(XliffAttribute.EDIT_STATUS.attribute());
		if (editStatus != null) {
			_editStatus = XliffSegmentEditStatus.get(editStatus.getValue());
		}

		Attribute lockedAttribute = altTranslationElement.attribute(XliffAttribute.LOCKED.attribute());
		if (lockedAttribute != null) {
			_locked = Boolean.parseBoolean(lockedAttribute.getValue());
		}

		Attribute replacementAttribute = altTranslationElement.attribute(XliffAttribute.REPLACEMENT.attribute());
		if (replacementAttribute != null) {
			_replacementValue = Integer.parseInt(replacementAttribute.getValue());
		}
		_replacementTypes = new ArrayList<>();

		Attribute unconfirmed = altTranslationElement.attribute(XliffAttribute.UNCONFIRMED.attribute());
		if (unconfirmed != null) {
			_unconfirmed = Boolean.parseBoolean(unconfirmed.getValue());
		}

		_score = new XliffScore(-1);
		Attribute scoreAttribute = altTranslationElement.attribute(XliffAttribute.SCORE.attribute());
		if (scoreAttribute != null) {
			int score = Integer.parseInt(scoreAttribute.getValue());
			_score = new XliffScore(score);
		}

		_repscore = new XliffScore(-1);
		Attribute repscoreAttribute = altTranslationElement.attribute(XliffAttribute.REPSCORE.attribute());
		if (repscoreAttribute != null) {
			int repscore = Integer.parseInt(repscoreAttribute.getValue());
			_repscore = new XliffScore(repscore);
		}

		Attribute engineAttribute = altTranslationElement.attribute(XliffAttribute.ENGINE.attribute());
		if (engineAttribute != null) {
			_engine = Integer.parseInt(engineAttribute.getValue());
		}

		// Compares the raw attribute value, not a normalised one, so only an exact match with the
		// previous-source-version type string marks a source revision.
		if (getAltTransType() != null) {
			if (getAltTransType().equals(XliffAltTransTypeEnum.PREVIOUS_SOURCE_VERSION.getType())) {
				setSourceRevision(true);
			}
			if (isSourceRevision()) {
				checkRevisionAttributes();
			}
		}
	}

	protected void addReview(XliffReview review) {

		// The review's element is cloned so that the caller's element stays where it is; its
		// attributes are stripped before the clone is appended, and _review then points at the
		// clone.
		Element reviewElement = (Element) review.getXmlElement().clone();

		reviewElement.attributes().clear();

		getAltTransElement().add(reviewElement);

		_review = new XliffReview(reviewElement);
	}

	protected Element getAltTransElement() {
		return _altTranslationElement;
	}

	protected void setSourceRevision(boolean sourceRevision) {
		_sourceRevision = sourceRevision;
	}

	/**
	 * Each part ends with '\n' except the close tag, so the result has no trailing newline.
	 */
	String getStringRepresentation() {
		StringBuilder builder = new StringBuilder();
		builder.append(XliffUtils.getOpenStringRepresentation(getAltTransElement()));
		builder.append('\n');
		if (getSource() != null) {
			builder.append(getSource().getStringRepresentation());
			builder.append('\n');
		}
		builder.append(getTarget().getStringRepresentation());
		builder.append('\n');
		XliffReview review = getReview();
		if (review != null) {
			builder.append(review.getXmlElement().asXML());
			builder.append('\n');
		}
		builder.append(XliffUtils.getCloseStringRepresentation(getAltTransElement()));
		return builder.toString();
	}
}
