/*
 * Pairs a paragraph id with its ParagraphPosition and passes position, start, length and segment
 * map through protected getters. Equality and hashing use only the id, so two identifiers that
 * share an id but hold different positions are equal and fall into the same hash bucket.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.Map;

public class ParagraphIdentifier {

    private ParagraphPosition _paragraphPosition;
    private String _paragraphId;

    public ParagraphIdentifier(ParagraphPosition paragraphPosition, String paragraphId) {
        this._paragraphPosition = paragraphPosition;
        this._paragraphId = paragraphId;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof ParagraphIdentifier)) {
            return false;
        }

        final ParagraphIdentifier paragraphIdentifier = (ParagraphIdentifier) obj;

        // A null id makes both equals and hashCode throw NullPointerException, because each calls
        // a method on the id.
        return getParagraphId().equals(paragraphIdentifier.getParagraphId());
    }

    @Override
    public int hashCode() {
        return getParagraphId().hashCode();
    }

    protected String getParagraphId() {
        return _paragraphId;
    }

    /**
     * The three delegating getters below need a non-null position, or they throw
     * NullPointerException.
     */
    protected int getParagraphLength() {
        return getParagraphPosition().getParagraphLength();
    }

    protected ParagraphPosition getParagraphPosition() {
        return _paragraphPosition;
    }

    protected long getParagraphStart() {
        return getParagraphPosition().getParagraphStart();
    }

    protected Map<String, SegmentPosition> getSegmentPositions() {
        return getParagraphPosition().getSegmentPositions();
    }
}
