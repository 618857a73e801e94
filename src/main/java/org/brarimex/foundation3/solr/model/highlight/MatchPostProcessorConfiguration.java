/*
 * Settings for a match post-processor: its type, locale, a score flag and an int bit set of tags.
 * TagType computes each new tags value from the old one in enable, disable and is. equals and
 * hashCode cover all four fields, so two configurations built with the same settings are equal.
 */
package org.brarimex.foundation3.solr.model.highlight;

import org.brarimex.foundation.locale.Locale;

public class MatchPostProcessorConfiguration {

    private MatchPostProcessorType _type;
    private Locale _locale;
    private boolean _score;
    /**
     * Starts at 0 and is changed by enable and disable, or replaced wholesale through setTags.
     */
    private int _tags = 0;

    public void disable(TagType type) {
        _tags = type.disable(_tags);
    }

    public void disableAll(TagType... types) {
        // Applies each type in argument order. An empty call leaves the tags unchanged.
        for (TagType type : types) {
            disable(type);
        }
    }

    public void enable(TagType type) {
        _tags = type.enable(_tags);
    }

    public void enableAll(TagType... types) {
        for (TagType type : types) {
            enable(type);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MatchPostProcessorConfiguration other = (MatchPostProcessorConfiguration) obj;
        // Two null locales count as equal. The type is compared by identity, which matches the
        // equality of enum constants.
        if (_locale == null) {
            if (other._locale != null) {
                return false;
            }
        } else if (!_locale.equals(other._locale)) {
            return false;
        }
        if (_score != other._score) {
            return false;
        }
        if (_tags != other._tags) {
            return false;
        }
        if (_type != other._type) {
            return false;
        }
        return true;
    }

    public Locale getLocale() {
        return _locale;
    }

    public int getTags() {
        return _tags;
    }

    public MatchPostProcessorType getType() {
        return _type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (_locale == null ? 0 : _locale.hashCode());
        result = prime * result + (_score ? 1231 : 1237);
        result = prime * result + _tags;
        result = prime * result + (_type == null ? 0 : _type.hashCode());
        return result;
    }

    public boolean is(TagType type) {
        return type.is(_tags);
    }

    public boolean isScore() {
        return _score;
    }

    public void setLocale(Locale locale) {
        this._locale = locale;
    }

    public void setScore(boolean score) {
        this._score = score;
    }

    public void setTags(int tags) {
        this._tags = tags;
    }

    public void setType(MatchPostProcessorType type) {
        this._type = type;
    }
}
