/*
 * Holds the text of a match, the id of the segment it came from, and a fuzzy flag, all settable
 * after construction. equals and hashCode compare all three fields with null-safe string checks,
 * so an instance can serve as a map key or set member as long as it is not changed while stored.
 */
package org.brarimex.tm3.commonlayer.model;

public class MatchInfo {

    private String _text;

    private String _segmentId;

    private boolean _fuzzy;

    public MatchInfo() {
	super();
    }

    public MatchInfo(final String text) {
	super();
	_text = text;
    }

    @Override
    public boolean equals(final Object obj) {
	if (this == obj) {
	    return true;
	}
	if (obj == null) {
	    return false;
	}
	// getClass instead of instanceof, so a subclass instance never equals a plain MatchInfo.
	if (getClass() != obj.getClass()) {
	    return false;
	}
	final MatchInfo other = (MatchInfo) obj;
	if (_fuzzy != other._fuzzy) {
	    return false;
	}
	if (_segmentId == null) {
	    if (other._segmentId != null) {
		return false;
	    }
	} else if (!_segmentId.equals(other._segmentId)) {
	    return false;
	}
	if (_text == null) {
	    if (other._text != null) {
		return false;
	    }
	} else if (!_text.equals(other._text)) {
	    return false;
	}
	return true;
    }

    public String getSegmentId() {
	return _segmentId;
    }

    public String getText() {
	return _text;
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	// 1231 and 1237 are the values Boolean.hashCode uses for true and false, so the flag
	// contributes the standard boolean hash.
	result = prime * result + (_fuzzy ? 1231 : 1237);
	result = prime * result + (_segmentId == null ? 0 : _segmentId.hashCode());
	result = prime * result + (_text == null ? 0 : _text.hashCode());
	return result;
    }

    public boolean isFuzzy() {
	return _fuzzy;
    }

    public void setFuzzy(final boolean fuzzy) {
	_fuzzy = fuzzy;
    }

    public void setSegmentId(final String segmentId) {
	_segmentId = segmentId;
    }

    public void setText(final String text) {
	_text = text;
    }

    @Override
    public String toString() {
	return "MatchInfo [_text=" + _text + ", _segmentId=" + _segmentId + ", _fuzzy=" + _fuzzy + "]";
    }
}
