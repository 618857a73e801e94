/*
 * Lightweight segment made of plain mutable fields: an id, source and target text each with a code
 * string, the checksums of the neighbouring segments, and an attribute map. equals compares the id
 * and the four text and code fields, each in a null-safe way. hashCode uses the four text and code
 * fields but not the id. Neither one looks at the checksums or the attributes.
 */
package org.brarimex.tm3.api;

import java.util.Map;

public class LiteSegment
{
    private String _segmentId;
    private String _source;
    private String _sourceCode;
    private String _target;
    private String _targetCode;
    private String _previousChecksum;
    private String _nextChecksum;
    private Map< String, String > _attributes;

    public LiteSegment()
    {
    }

    /**
     * This constructor leaves the checksums and attributes null, so they must be set through the
     * setters.
     */
    public LiteSegment( String segmentId, String sourceText, String sourceCode, String targetText, String targetCode )
    {
        _segmentId = segmentId;
        _source = sourceText;
        _sourceCode = sourceCode;
        _target = targetText;
        _targetCode = targetCode;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }

        if( obj == null )
        {
            return false;
        }

        // An exact class comparison is used instead of instanceof, so an instance of a subclass
        // never equals a plain LiteSegment, and equals stays symmetric.
        if( getClass() != obj.getClass() )
        {
            return false;
        }

        final LiteSegment other = ( LiteSegment ) obj;

        // Two null ids count as a match, while a single null id fails the comparison.
        if( _segmentId == null ? other.getSegmentId() != null : !_segmentId.equals( other.getSegmentId() ) )
        {
            return false;
        }

        // All four text and code fields follow this same pattern. Both null is a match, one null
        // is a mismatch, and otherwise String.equals decides.
        if( _source == null )
        {
            if( other._source != null )
            {
                return false;
            }
        }
        else if( !_source.equals( other._source ) )
        {
            return false;
        }

        if( _sourceCode == null )
        {
            if( other._sourceCode != null )
            {
                return false;
            }
        }
        else if( !_sourceCode.equals( other._sourceCode ) )
        {
            return false;
        }

        if( _target == null )
        {
            if( other._target != null )
            {
                return false;
            }
        }
        else if( !_target.equals( other._target ) )
        {
            return false;
        }

        if( _targetCode == null )
        {
            if( other._targetCode != null )
            {
                return false;
            }
        }
        else if( !_targetCode.equals( other._targetCode ) )
        {
            return false;
        }

        // Two segments that differ only in their checksums or attributes are equal.
        return true;
    }

    /**
     * Returns the stored map itself, so a caller that changes it also changes this segment.
     */
    public Map< String, String > getAttributes()
    {
        return _attributes;
    }

    public String getNextChecksum()
    {
        return _nextChecksum;
    }

    public String getPreviousChecksum()
    {
        return _previousChecksum;
    }

    public String getSegmentId()
    {
        return _segmentId;
    }

    public String getSource()
    {
        return _source;
    }

    public String getSourceCode()
    {
        return _sourceCode;
    }

    public String getTarget()
    {
        return _target;
    }

    public String getTargetCode()
    {
        return _targetCode;
    }

    @Override
    public int hashCode()
    {
        // The id is left out of the hash. This stays consistent with equals, because equal objects
        // also have equal text fields. Segments that differ only by id therefore share a hash.
        // When all four fields are null, the result is 31^4 = 923521, and int overflow wraps
        // around without error.
        final int prime = 31;
        int result = 1;
        result = prime * result + (_source == null ? 0 : _source.hashCode());
        result = prime * result + (_sourceCode == null ? 0 : _sourceCode.hashCode());
        result = prime * result + (_target == null ? 0 : _target.hashCode());
        result = prime * result + (_targetCode == null ? 0 : _targetCode.hashCode());
        return result;
    }

    public void setAttributes( Map< String, String > attributes )
    {
        _attributes = attributes;
    }

    public void setNextChecksum( String nextChecksum )
    {
        _nextChecksum = nextChecksum;
    }

    public void setPreviousChecksum( String previousChecksum )
    {
        _previousChecksum = previousChecksum;
    }

    public void setSegmentId( String segmentId )
    {
        _segmentId = segmentId;
    }

    public void setSource( String source )
    {
        _source = source;
    }

    public void setSourceCode( String sourceCode )
    {
        _sourceCode = sourceCode;
    }

    public void setTarget( String target )
    {
        _target = target;
    }

    public void setTargetCode( String targetCode )
    {
        _targetCode = targetCode;
    }

    /**
     * The checksums and attributes are not printed. The id label has no underscore, while the
     * other labels do.
     */
    @Override
    public String toString()
    {
        return "LiteSegment [ segmentId= " + _segmentId + ",_source=" + _source + ", _sourceCode=" + _sourceCode
                + ", _target=" + _target + ", _targetCode=" + _targetCode + "]";
    }
}
