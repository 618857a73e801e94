/*
 * Plain holder whose constructor goes through the setters; toString prints a multi-line summary of
 * the three fields.
 */
package org.brarimex.tm3.api.transcheck;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.glossary.HighlightedTermType;
import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.glossary.Term;

/**
 * Container for the terms found at one hit position of a segment,
 * together with their highlight type.
 */
public class TermHighlightData
{
    private HitPosition          _position;
    /**
     * The array is stored and returned by reference, so later changes to it show through.
     */
    private Term[]               _terms;
    private HighlightedTermType  _type;

    /**
     * Leaves position, terms and type null until the setters are called.
     */
    public TermHighlightData()
    {
        // EMPTY
    }

    public TermHighlightData(HitPosition position, HighlightedTermType type, Term[] terms)
    {
        setPosition(position);
        setType(type);
        setTerms(terms);
    }

    public HitPosition getPosition()
    {
        return _position;
    }

    public Term[] getTerms()
    {
        return _terms;
    }

    public HighlightedTermType getType()
    {
        return _type;
    }

    public void setPosition(HitPosition position)
    {
        _position = position;
    }

    public void setTerms(Term[] terms)
    {
        _terms = terms;
    }

    public void setType(HighlightedTermType type)
    {
        _type = type;
    }

    @Override
    public String toString()
    {
        // Builds one tab-indented line per field inside brackets: TermHighlightData[, then the
        // Position=, Type= and Terms= lines, then ].
        StringBuffer buffer = new StringBuffer("TermHighlightData");
        buffer.append("[\n");
        buffer.append("\tPosition=").append(getPosition()).append("\n");
        buffer.append("\tType=").append(getType()).append("\n");
        // Terms are joined with a comma and a space, using each Term's toString; StringUtils.join
        // gives null for a null array, and append prints that as null.
        buffer.append("\tTerms=").append(StringUtils.join(getTerms(), ", ")).append("\n");
        buffer.append("]");
        return buffer.toString();
    }
}
