package org.brarimex.tm3.mt.translationservices;

/**
 * Model object to store information about authentication Token.
 */
public class AuthToken {

    /**
     * Token life span.
     */
    private int _lifeSpan;

    /**
     * Token value.
     */
    private String _value;

    /**
     * Both fields stay mutable, so a token can be updated in place. No unit or range is enforced
     * for the life span.
     */
    public AuthToken(String value, int lifeSpan) {
        _value = value;
        _lifeSpan = lifeSpan;
    }

    public int getLifeSpan() {
        return _lifeSpan;
    }

    public String getValue() {
        return _value;
    }

    public void setLifeSpan(int lifeSpan) {
        _lifeSpan = lifeSpan;
    }

    public void setValue(String value) {
        _value = value;
    }
}
