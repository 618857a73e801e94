/*
 * Mutable holder for the settings of one concordance lookup: field name, ICU locale, text, type
 * and case sensitivity.
 */
package org.brarimex.foundation3.solr.model.concordance;

import com.ibm.icu.util.ULocale;

public class ConcordanceContext {

    /**
     * Defaults to false. The other fields stay null until their setters are called, and nothing
     * here checks them.
     */
    private boolean _caseSensitive;

    private String _fieldName;

    private ULocale _locale;

    private String _text;

    private ConcordanceType _type;

    public String getFieldName() {
        return _fieldName;
    }

    public ULocale getLocale() {
        return _locale;
    }

    public String getText() {
        return _text;
    }

    public ConcordanceType getType() {
        return _type;
    }

    public boolean isCaseSensitive() {
        return _caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this._caseSensitive = caseSensitive;
    }

    public void setFieldName(String fieldName) {
        this._fieldName = fieldName;
    }

    public void setLocale(ULocale locale) {
        this._locale = locale;
    }

    public void setText(String text) {
        this._text = text;
    }

    public void setType(ConcordanceType type) {
        this._type = type;
    }
}
