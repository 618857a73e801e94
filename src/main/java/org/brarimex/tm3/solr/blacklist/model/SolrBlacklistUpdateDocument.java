/*
 * A SolrJ bean with six fields, each bound by @Field to a Solr field name and each holding a Map
 * rather than a plain value, which is the form SolrJ accepts for atomic updates, where a map key
 * names the operation. Fields left unset stay null. equals and hashCode both cover the parent's
 * state plus all six maps, so the two stay consistent.
 */
package org.brarimex.tm3.solr.blacklist.model;

import java.util.Map;

import org.apache.solr.client.solrj.beans.Field;
import org.brarimex.foundation3.solr.binder.BaseRevertableUpdateSolrDocument;

public class SolrBlacklistUpdateDocument extends BaseRevertableUpdateSolrDocument {

    @Field("CREATION_DATE_LONG")
    private Map<String, Object> _creationDate;

    @Field("CREATION_USER_STRING")
    private Map<String, Object> _creationUser;

    @Field("MODIFICATION_DATE_LONG")
    private Map<String, Object> _modificationDate;

    @Field("MODIFICATION_USER_STRING")
    private Map<String, Object> _modificationUser;

    @Field("SUGGESTION_STRING_STORE_MULTI")
    private Map<String, Object> _suggestions;

    @Field("TEXT_STRING_STORE")
    private Map<String, Object> _text;

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Exact class comparison rather than instanceof means an instance is never equal to a
        // subclass instance, even when every map matches.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SolrBlacklistUpdateDocument other = (SolrBlacklistUpdateDocument) obj;
        // Each map is compared null-safely: two nulls match, a null and a non-null never do, and
        // otherwise Map.equals compares the entries.
        if (_creationDate == null) {
            if (other._creationDate != null) {
                return false;
            }
        } else if (!_creationDate.equals(other._creationDate)) {
            return false;
        }
        if (_creationUser == null) {
            if (other._creationUser != null) {
                return false;
            }
        } else if (!_creationUser.equals(other._creationUser)) {
            return false;
        }
        if (_modificationDate == null) {
            if (other._modificationDate != null) {
                return false;
            }
        } else if (!_modificationDate.equals(other._modificationDate)) {
            return false;
        }
        if (_modificationUser == null) {
            if (other._modificationUser != null) {
                return false;
            }
        } else if (!_modificationUser.equals(other._modificationUser)) {
            return false;
        }
        if (_suggestions == null) {
            if (other._suggestions != null) {
                return false;
            }
        } else if (!_suggestions.equals(other._suggestions)) {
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

    /**
     * Getters return the stored map itself, so a caller that modifies the returned map changes
     * this document.
     */
    public Map<String, Object> getCreationDate() {
        return _creationDate;
    }

    public Map<String, Object> getCreationUser() {
        return _creationUser;
    }

    public Map<String, Object> getModificationDate() {
        return _modificationDate;
    }

    public Map<String, Object> getModificationUser() {
        return _modificationUser;
    }

    public Map<String, Object> getSuggestions() {
        return _suggestions;
    }

    public Map<String, Object> getText() {
        return _text;
    }

    @Override
    public int hashCode() {
        // Starts from the parent's hash and folds in each map with multiplier 31, with null
        // counting as 0. For example, with a parent hash of 1 and all six maps null, the result is
        // 31^6 = 887503681. Any field added to equals must be added here too, or equal objects
        // could hash differently.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (_creationDate == null ? 0 : _creationDate.hashCode());
        result = prime * result + (_creationUser == null ? 0 : _creationUser.hashCode());
        result = prime * result + (_modificationDate == null ? 0 : _modificationDate.hashCode());
        result = prime * result + (_modificationUser == null ? 0 : _modificationUser.hashCode());
        result = prime * result + (_suggestions == null ? 0 : _suggestions.hashCode());
        result = prime * result + (_text == null ? 0 : _text.hashCode());
        return result;
    }

    /**
     * Setters keep the caller's map reference as given, so later changes the caller makes to that
     * map show up in this document.
     */
    public void setCreationDate(final Map<String, Object> creationDate) {
        _creationDate = creationDate;
    }

    public void setCreationUser(final Map<String, Object> creationUser) {
        _creationUser = creationUser;
    }

    public void setModificationDate(final Map<String, Object> modificationDate) {
        _modificationDate = modificationDate;
    }

    public void setModificationUser(final Map<String, Object> modificationUser) {
        _modificationUser = modificationUser;
    }

    public void setSuggestions(final Map<String, Object> suggestions) {
        _suggestions = suggestions;
    }

    public void setText(final Map<String, Object> text) {
        _text = text;
    }

    @Override
    public String toString() {
        // Only _text and _suggestions are printed along with the parent's string; the creation and
        // modification maps are left out of the output.
        return "SolrBlacklistUpdateDocument [_text=" + _text + ", _suggestions=" + _suggestions + ", toString()="
                + super.toString() + "]";
    }

}
