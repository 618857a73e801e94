/*
 * Carries one translation-memory segment as a Solr update document for the legacy TMS collection.
 * Each field maps to a Solr field through a SolrJ @Field annotation and holds a Map<String,
 * Object> instead of a plain value, which is the shape Solr uses for atomic updates, keyed by the
 * operation. The updater gets an instance from the adapter, sets its id and binds it to a
 * SolrInputDocument through LegacySolrBinder. equals and hashCode cover the superclass state plus
 * the ten instance maps, so two documents are equal only when every map matches.
 */
package org.brarimex.tm3.httpconnector.tms.legacy;

import java.util.Map;

import org.apache.solr.client.solrj.beans.Field;
import org.brarimex.foundation3.solr.binder.BaseSolrDocument;
import org.brarimex.foundation3.solr.model.update.CommandEnum;

public class LegacyTmsUpdateDocument extends BaseSolrDocument {

    /**
     * Static, so the one map built by CommandEnum.SET.getAtomicField("add") is shared by every
     * instance and is left out of equals, hashCode and toString; any change to its contents would
     * reach all documents.
     */
    @Field("_revision_")
    static final Map<String, Object> _revision = CommandEnum.SET.getAtomicField("add");

    /**
     * The Solr names in the annotations are what binding uses and must match the collection's
     * fields; the Java names can change freely.
     */
    @Field("PREVIOUS_MD5_CHECKSUM_STRING")
    private Map<String, Object> _previousMd5Checksum;

    @Field("NEXT_MD5_CHECKSUM_STRING")
    private Map<String, Object> _nextMd5Checksum;

    @Field("SOURCE_STRING_STORE")
    private Map<String, Object> _source;

    @Field("TARGET_STRING_STORE")
    private Map<String, Object> _target;

    @Field("ATTRIBUTE_STRING_STORE")
    private Map<String, Object> _attributes;

    @Field("CREATION_USER_STRING")
    private Map<String, Object> _creationUser;

    @Field("CREATION_DATE_LONG")
    private Map<String, Object> _creationDate;

    @Field("MODIFICATION_USER_STRING")
    private Map<String, Object> _modificationUser;

    @Field("MODIFICATION_DATE_LONG")
    private Map<String, Object> _modificationDate;

    /**
     * Compared in equals and hashed in hashCode, but not printed by toString.
     */
    @Field("CLEANUP_COUNTER_INT")
    private Map<String, Object> _cleanupCounter;

    /**
     * Checks identity first, then the superclass, then the exact runtime class, so a subclass
     * instance never equals this one. After that each map is compared null-safely with Map.equals,
     * which compares entries rather than references.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LegacyTmsUpdateDocument other = (LegacyTmsUpdateDocument) obj;
        if (_attributes == null) {
            if (other._attributes != null) {
                return false;
            }
        } else if (!_attributes.equals(other._attributes)) {
            return false;
        }
        if (_cleanupCounter == null) {
            if (other._cleanupCounter != null) {
                return false;
            }
        } else if (!_cleanupCounter.equals(other._cleanupCounter)) {
            return false;
        }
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
        if (_nextMd5Checksum == null) {
            if (other._nextMd5Checksum != null) {
                return false;
            }
        } else if (!_nextMd5Checksum.equals(other._nextMd5Checksum)) {
            return false;
        }
        if (_previousMd5Checksum == null) {
            if (other._previousMd5Checksum != null) {
                return false;
            }
        } else if (!_previousMd5Checksum.equals(other._previousMd5Checksum)) {
            return false;
        }
        if (_source == null) {
            if (other._source != null) {
                return false;
            }
        } else if (!_source.equals(other._source)) {
            return false;
        }
        if (_target == null) {
            if (other._target != null) {
                return false;
            }
        } else if (!_target.equals(other._target)) {
            return false;
        }
        return true;
    }

    /**
     * Getters return the stored map itself, not a copy, so changes made through it alter this
     * document and its hashCode.
     */
    public Map<String, Object> getAttributes() {
        return _attributes;
    }

    public Map<String, Object> getCleanupCounter() {
        return _cleanupCounter;
    }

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

    public Map<String, Object> getNextMd5Checksum() {
        return _nextMd5Checksum;
    }

    public Map<String, Object> getPreviousMd5Checksum() {
        return _previousMd5Checksum;
    }

    public Map<String, Object> getSource() {
        return _source;
    }

    public Map<String, Object> getTarget() {
        return _target;
    }

    /**
     * Folds the same fields as equals with multiplier 31, starting from super.hashCode() and
     * counting null as 0. With only _target set, the result is 31^10 * super.hashCode() +
     * _target.hashCode() in int arithmetic that wraps on overflow.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (_attributes == null ? 0 : _attributes.hashCode());
        result = prime * result + (_cleanupCounter == null ? 0 : _cleanupCounter.hashCode());
        result = prime * result + (_creationDate == null ? 0 : _creationDate.hashCode());
        result = prime * result + (_creationUser == null ? 0 : _creationUser.hashCode());
        result = prime * result + (_modificationDate == null ? 0 : _modificationDate.hashCode());
        result = prime * result + (_modificationUser == null ? 0 : _modificationUser.hashCode());
        result = prime * result + (_nextMd5Checksum == null ? 0 : _nextMd5Checksum.hashCode());
        result = prime * result + (_previousMd5Checksum == null ? 0 : _previousMd5Checksum.hashCode());
        result = prime * result + (_source == null ? 0 : _source.hashCode());
        result = prime * result + (_target == null ? 0 : _target.hashCode());
        return result;
    }

    /**
     * Setters store the caller's map as given, with no copy and no null check; a null counts as
     * absent in equals and hashCode.
     */
    public void setAttributes(Map<String, Object> attributes) {
        _attributes = attributes;
    }

    public void setCleanupCounter(Map<String, Object> cleanupCounter) {
        _cleanupCounter = cleanupCounter;
    }

    public void setCreationDate(Map<String, Object> creationDate) {
        _creationDate = creationDate;
    }

    public void setCreationUser(Map<String, Object> creationUser) {
        _creationUser = creationUser;
    }

    public void setModificationDate(Map<String, Object> modificationDate) {
        _modificationDate = modificationDate;
    }

    public void setModificationUser(Map<String, Object> modificationUser) {
        _modificationUser = modificationUser;
    }

    public void setNextMd5Checksum(Map<String, Object> nextMd5Checksum) {
        _nextMd5Checksum = nextMd5Checksum;
    }

    public void setPreviousMd5Checksum(Map<String, Object> previousMd5Checksum) {
        _previousMd5Checksum = previousMd5Checksum;
    }

    public void setSource(Map<String, Object> source) {
        _source = source;
    }

    public void setTarget(Map<String, Object> target) {
        _target = target;
    }

    /**
     * Prints the maps and the superclass text under the label SolrTmUpdateDocument.
     */
    @Override
    public String toString() {
        return "SolrTmUpdateDocument [_previousMd5Checksum=" + _previousMd5Checksum + ", _nextMd5Checksum=" + _nextMd5Checksum
                + ", _source=" + _source + ", _target=" + _target + ", _attributes=" + _attributes + ", _creationUser="
                + _creationUser + ", _creationDate=" + _creationDate + ", _modificationUser=" + _modificationUser
                + ", _modificationDate=" + _modificationDate + ", toString()=" + super.toString() + "]";
    }

}
