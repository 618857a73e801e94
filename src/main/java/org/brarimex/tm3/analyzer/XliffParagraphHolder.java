/*
 * Carries one paragraph through the analysis together with the paragraphs before and after it and
 * an optional set of repeated segments. Every field can be replaced through its setter, so later
 * steps see whatever an earlier step put in.
 */
package org.brarimex.tm3.analyzer;

import java.util.Set;

import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;

public class XliffParagraphHolder {

    private XliffParagraph _paragraph;

    private XliffParagraph _paragraphAfter;

    private XliffParagraph _paragraphBefore;

    /**
     * Null until setRepetitions is called; the set is stored as given.
     */
    private Set<XliffSegment> _repetitions;

    /**
     * Use this when no neighbouring paragraphs are known; both neighbours are null.
     */
    public XliffParagraphHolder(XliffParagraph paragraph) {
        this(null, paragraph, null);
    }

    public XliffParagraphHolder(XliffParagraph paragraphBefore, XliffParagraph paragraph,
            XliffParagraph paragraphAfter) {
        this._paragraphBefore = paragraphBefore;
        this._paragraph = paragraph;
        this._paragraphAfter = paragraphAfter;
    }

    public XliffParagraph getParagraph() {
        return _paragraph;
    }

    public XliffParagraph getParagraphAfter() {
        return _paragraphAfter;
    }

    public XliffParagraph getParagraphBefore() {
        return _paragraphBefore;
    }

    /**
     * May return null, so callers check before iterating.
     */
    public Set<XliffSegment> getRepetitions() {
        return _repetitions;
    }

    public void setParagraph(XliffParagraph paragraph) {
        this._paragraph = paragraph;
    }

    public void setParagraphAfter(XliffParagraph paragraphAfter) {
        this._paragraphAfter = paragraphAfter;
    }

    public void setParagraphBefore(XliffParagraph paragraphBefore) {
        this._paragraphBefore = paragraphBefore;
    }

    public void setRepetitions(Set<XliffSegment> repetitions) {
        this._repetitions = repetitions;
    }
}
