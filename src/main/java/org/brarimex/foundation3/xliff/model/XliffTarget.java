/*
 * Wraps one XLIFF target element with its paragraph, and reads the state, state qualifier, match
 * and repetition scores, replacement flags, engine, phase name and secondary flag into fields when
 * constructed. Update methods write the field and the matching attribute together, after range
 * checks where they have them, so getters and the XML agree. SET, timestamp, tool, user and
 * split/merge values live only in a seg info helper built over the same element. update swaps the
 * element's children for new translatable content. It also keeps the paragraph's
 * translated-segment count in line with whether the target turns from empty to filled or back.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.placeables.MergedParagraphPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.splitmerge.SegmentSplitMergeType;

public class XliffTarget extends AbstractXliffContent {

    private static final Log _logger = LogFactory.getLog(XliffTarget.class);

    /**
     * Engine number from the engine attribute; it stays 0 when the attribute is absent.
     */
    private int _engine;

    private String _phaseName;

    /**
     * Packed sum of XliffTargetReplacement codes, or null when the replacement attribute is
     * absent.
     */
    private Integer _replacementValue;

    /**
     * getReplacementTypes returns this list unchanged only while no positive replacement value is
     * set; otherwise it rebuilds and overwrites it from the value.
     */
    private List<XliffTargetReplacement> _replacementTypes;

    /**
     * -1 marks no repetition score, both when the attribute is absent and when
     * updateRepetitionScore is given -1.
     */
    private XliffScore _repscore;

    private XliffScore _score;

    private boolean _secondary;

    private XliffSegInfoAttributeHelper _segInfo;

    /**
     * Null only when the state attribute holds a value with no matching constant; an absent
     * attribute gives NEEDS_TRANSLATION.
     */
    private XliffTargetStateEnum _state;

    /**
     * Null when the attribute is absent, holds an unknown value, or was removed.
     */
    private XliffTargetStateQualifierEnum _stateQualifier;

    private Element _targetContentElement;

    public XliffTarget(Element targetContentElement, XliffParagraph paragraph) {
        super(paragraph);

        // Unsupported tags are stripped before the element is stored and the seg info helper is
        // built over it, so all later reads see the cleaned element.
        super.removeUnsupportedTags(targetContentElement);

        _targetContentElement = targetContentElement;
        _segInfo = new XliffSegInfoAttributeHelper(_targetContentElement);

        _state = XliffTargetStateEnum.NEEDS_TRANSLATION;
        Attribute stateAttribute = targetContentElement.attribute(XliffAttribute.STATE.attribute());
        if (stateAttribute != null) {
            String state = stateAttribute.getValue();
            // Turns the attribute value into a constant name by dropping every "x-", upper-casing
            // and turning hyphens into underscores, so "x-my-state" becomes "MY_STATE".
            // Locale.ROOT keeps the upper-casing independent of the default locale.
            state = state.replace("x-", "").toUpperCase(Locale.ROOT).replaceAll("-", "_");
            try {
                _state = XliffTargetStateEnum.valueOf(state);
            } catch (IllegalArgumentException e) {  // Unknown state in XLIFF. State is left unset.
                if (_logger.isDebugEnabled()) {
                    _logger.debug(String.format(Messages.getString("XliffTarget.4"), state)); //$NON-NLS-1$
                }
                _state = null;
            }
        }

        Attribute replacementAttribute = targetContentElement.attribute(XliffAttribute.REPLACEMENT.attribute());
        if (replacementAttribute != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, so a malformed
            // replacement, score, repscore or engine attribute fails the whole construction.
            _replacementValue = Integer.parseInt(replacementAttribute.getValue());
        }

        _replacementTypes = new ArrayList<>();

        _score = new XliffScore(-1); // default value for MatchScore
        Attribute scoreAttribute = targetContentElement.attribute(XliffAttribute.SCORE.attribute());
        if (scoreAttribute != null) {
            int score = Integer.parseInt(scoreAttribute.getValue());
            _score = new XliffScore(score);
        }

        _repscore = new XliffScore(-1);
        Attribute repscoreAttribute = targetContentElement.attribute(XliffAttribute.REPSCORE.attribute());
        if (repscoreAttribute != null) {
            int repscore = Integer.parseInt(repscoreAttribute.getValue());
            _repscore = new XliffScore(repscore);
        }

        Attribute stateQualifierAttribute = targetContentElement.attribute(XliffAttribute.STATE_QUALIFIER.attribute());
        if (stateQualifierAttribute != null) {
            String stateQualifierValue = stateQualifierAttribute.getValue();
            // Same normalization as the state; an unknown constant leaves the qualifier null.
            stateQualifierValue = stateQualifierValue.replace("x-", "").toUpperCase(Locale.ROOT).replaceAll("-", "_");
            try {
                _stateQualifier = XliffTargetStateQualifierEnum.valueOf(stateQualifierValue);
            } catch (IllegalArgumentException e) {  // Wrong qualifier in XLIFF. Leave qualifier empty
                if (_logger.isDebugEnabled()) {
                    _logger.debug(String.format(Messages.getString("XliffTarget.5"), stateQualifierValue)); //$NON-NLS-1$
                }
            }
        }

        _phaseName = targetContentElement.attributeValue(XliffAttribute.PHASE_NAME.attribute());

        // Boolean.parseBoolean is true only for "true" in any case, so an absent or other value
        // reads as false.
        _secondary = Boolean.parseBoolean(targetContentElement.attributeValue(XliffAttribute.SECONDARY.attribute()));

        Attribute engineAttribute = targetContentElement.attribute(XliffAttribute.ENGINE.attribute());
        if (engineAttribute != null) {
            _engine = Integer.parseInt(engineAttribute.getValue());
        }
    }

    public int getEngine() {
        return _engine;
    }

    public String getPhaseName() {
        return _phaseName;
    }

    public boolean isReplacement() {
        // Null and 0 both mean no replacement; updateReplacement removes the attribute when the
        // sum is 0.
        if (_replacementValue != null && _replacementValue.intValue() > 0) {
            return true;
        }

        return false;
    }

    public List<XliffTargetReplacement> getReplacementTypes() {
        if (isReplacement()) {
            // The list is rebuilt from the packed value, so it comes back in descending code
            // order, not in the order given to updateReplacement: [TAG, URL] is stored as 5 and
            // returned as [URL, TAG].
            _replacementTypes = XliffTargetReplacement.parseReplacementValue(_replacementValue);
        }

        return _replacementTypes;
    }

    public XliffScore getRepScore() {
        return _repscore;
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

    public SegmentSplitMergeType getSplitMergeType() {
        return getSegInfo().getSplitMergeType();
    }

    public XliffTargetStateEnum getState() {
        return _state;
    }

    public XliffTargetStateQualifierEnum getStateQualifier() {
        return _stateQualifier;
    }

    public Date getTimestamp() {
        Date date = null;

        // Tries the no-separator parser first, matching the writer used in updateTimestamp, and
        // falls back to the no-timezone parser when that gives null.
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

    /**
     * Empty means the text holder iterator yields nothing. recountNumberOfTranslatedSegment relies
     * on this reading of the current content.
     */
    public boolean isEmpty() {
        TextHolderIterator textHolderIterator = getTextHolderIterator();

        if (textHolderIterator.hasNext()) {
            return false;
        }

        return true;
    }

    public boolean isSecondaryTmMatch() {
        return _secondary;
    }

    public String normalizeTargetStateName() {
        // Gives "" instead of null for an unknown state, and applies the constructor's
        // normalization to the state's attribute string.
        return _state == null ? ""
                : _state.getState().replaceAll("x-", "").toUpperCase(Locale.ROOT).replaceAll("-", "_");
    }

    public void removeState() {
        Element targetElement = provideXliffContent();

        // With dom4j a null value removes the attribute instead of writing an empty one.
        targetElement.addAttribute(XliffAttribute.STATE.attribute(), null);
        // Without the attribute the state reads as NEEDS_TRANSLATION, as in the constructor.
        _state = XliffTargetStateEnum.NEEDS_TRANSLATION;
    }

    public void removeStateQualifier() {
        Element targetElement = provideXliffContent();
        Attribute stateQualifierAttribute = targetElement.attribute(XliffAttribute.STATE_QUALIFIER.attribute());
        if (stateQualifierAttribute != null) {
            // If the attribute is absent, only the field is cleared.
            stateQualifierAttribute.detach();
        }
        _stateQualifier = null;
    }

    @Override
    public void update(TranslatableContentBuilder.TranslatableContent content) {
        Element newTarget = XliffUtils.createTargetElement(content.getContent());
        List<Node> targetContent = provideXliffContent().content();

        // Must run before the content is cleared, because isEmpty reads the current content. After
        // clearing, the old target would always look empty.
        recountNumberOfTranslatedSegment(content);

        // content() is the element's live child list, so this replaces the text in place and keeps
        // the element and its attributes.
        targetContent.clear();
        targetContent.addAll(newTarget.content());
    }

    public void updateEngine(int engine) {
        // Field and attribute are written together so getEngine and the XML agree.
        _engine = engine;
        provideXliffContent().addAttribute(XliffAttribute.ENGINE.attribute(), Integer.toString(engine));
    }

    public void updatePhaseName(String phaseName) {
        _phaseName = phaseName;

        Element targetElement = provideXliffContent();

        targetElement.addAttribute(XliffAttribute.PHASE_NAME.attribute(), phaseName);
    }

    public void updateRepetitionScore(int score) {
        // Accepts 0 to 100 or -1. 101 or -5 throws; -1 is written as "-1" rather than removing the
        // attribute.
        if ((score < 0 || score > 100) && score != -1) {
            throw new RuntimeException(String.format(Messages.getString("XliffTarget.0"), score));
        }
        _repscore = new XliffScore(score);

        Element targetElement = provideXliffContent();
        targetElement.addAttribute(XliffAttribute.REPSCORE.attribute(), String.valueOf(score));
    }

    public void updateReplacement(List<XliffTargetReplacement> replacementTypes) {
        // An empty list sums to 0, which removes the attribute below.
        int replacementValue = XliffTargetReplacement.generateReplacementValue(replacementTypes);
        if (replacementValue < 0) {
            throw new IllegalArgumentException(Messages.getString("XliffTarget.6")); //$NON-NLS-1$
        }

        // A copy, so later changes to the caller's list don't reach this target.
        _replacementTypes = new ArrayList<>(replacementTypes);
        _replacementValue = replacementValue;

        Element targetElement = provideXliffContent();
        targetElement.addAttribute(XliffAttribute.REPLACEMENT.attribute(),
                replacementValue > 0 ? String.valueOf(replacementValue) : null);
    }

    /**
     * Negative values are rejected before delegating to the seg info helper; updateSETBreaks
     * applies the same check with the same message.
     */
    public void updateSET(int set) {
        if (set < 0) {
            throw new IllegalArgumentException(Messages.getString("XliffTarget.3"));
        }
        _segInfo.updateSET(set);
    }

    public void updateSETBreaks(short setBreaks) {
        if (setBreaks < 0) {
            throw new IllegalArgumentException(Messages.getString("XliffTarget.3"));
        }
        _segInfo.updateSETBreaks(setBreaks);
    }

    public void updateScore(int score) {
        if ((score < 0 || score > 100) && score != -1) {
            throw new RuntimeException(String.format(Messages.getString("XliffTarget.0"), score));
        }
        _score = new XliffScore(score);

        Element targetElement = provideXliffContent();
        targetElement.addAttribute(XliffAttribute.SCORE.attribute(), String.valueOf(score));
    }

    public void updateSecondaryTmMatch(boolean secondary) {
        _secondary = secondary;

        Element targetElement = provideXliffContent();

        // Only true is written; false removes the attribute, which the constructor reads back as
        // false.
        targetElement.addAttribute(XliffAttribute.SECONDARY.attribute(), secondary ? Boolean.TRUE.toString() : null);
    }

    public void updateSplitMergeType(SegmentSplitMergeType type) {
        getSegInfo().updateSplitMergeType(type);
    }

    public void updateState(XliffTargetStateEnum stateType) {
        // Null is refused here; removeState is the way to drop the state.
        if (stateType == null) {
            throw new RuntimeException(Messages.getString("XliffTarget.1"));
        }
        _state = stateType;

        Element targetElement = provideXliffContent();

        targetElement.addAttribute(XliffAttribute.STATE.attribute(), stateType.getState());
    }

    public void updateStateQualifier(XliffTargetStateQualifierEnum stateQualifier) {
        if (stateQualifier == null) {
            throw new RuntimeException(Messages.getString("XliffTarget.2"));
        }
        _stateQualifier = stateQualifier;

        Element targetElement = provideXliffContent();
        // The qualifier is read back through the getter, so the field has to be assigned first.
        targetElement.addAttribute(XliffAttribute.STATE_QUALIFIER.attribute(), getStateQualifier().getQualifier());
    }

    public void updateTimestamp(Date date) {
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

    private void recountNumberOfTranslatedSegment(TranslatableContentBuilder.TranslatableContent content) {
        XliffParagraph paragraph = getParagraph();
        // A target with no paragraph has no count to keep.
        if (paragraph != null) {
            boolean isEmptyOldTarget = isEmpty();
            boolean isEmptyNewTarget = content.isEmpty();

            // The count changes only when emptiness flips. Old empty and new filled increments it;
            // old filled and new empty decrements it. Two filled or two empty contents leave it
            // unchanged.
            if (isEmptyNewTarget ^ isEmptyOldTarget) {
                if (!isEmptyOldTarget) {
                    paragraph.decrementTranslatedSegment();
                }
                if (!isEmptyNewTarget) {
                    paragraph.incrementTranslatedSegment();
                }
            }
        }
    }

    @Override
    protected Element provideXliffContent() {
        // The update methods write through this element, and the seg info helper was built over
        // the same one.
        return _targetContentElement;
    }

    /**
     * Returns at the first MergedParagraphPlaceable among the text holders, and false when there
     * is none or the target is empty.
     */
    boolean hasMergedParagraphPlaceable() {
        TextHolderIterator textHolderIterator = getTextHolderIterator();

        for (TextHolder textHolder : textHolderIterator) {
            if (textHolder instanceof MergedParagraphPlaceable) {
                return true;
            }
        }

        return false;
    }
}
