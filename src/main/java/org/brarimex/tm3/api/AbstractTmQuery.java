/*
 * Holds the options shared by translation memory queries: attribute maps for matching,
 * penalization and prioritization, a fuzzy threshold, and flags for difference calculation and
 * evaluation. A new query starts with source match location, evaluation on, differences off and
 * threshold 75. The copy constructor carries every field across by reference. equals and hashCode
 * compare only the fields declared here and leave out the client prioritization map.
 */
package org.brarimex.tm3.api;

import java.util.Map;

import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;

public class AbstractTmQuery extends BaseQuery {

    /**
     * Attribute map compared in equals and hashCode; a null map equals only another null map.
     */
    private Map<String, String> _attributeMap;

    /**
     * Map of attributes used for prioritization purposes.
     */
    private Map<String, String> _clientPrioritizationAttributes;

    /**
     * Off by default.
     */
    private boolean _differencesCalculation = false;

    /**
     * On by default, unlike the other flags.
     */
    private boolean _evaluation = true;

    /**
     * Default threshold is 75. setFuzzyThreshold accepts any int without a range check.
     */
    private int _fuzzyThreshold = 75;

    /**
     * Map of attributes used in penalization logic.
     */
    private Map<String, String> _penalizationAttributeMap;

    /**
     * Deprecated, but still copied and still part of equals and hashCode.
     */
    @Deprecated
    private PenalizerConfiguration _penalizerConfig;

    public AbstractTmQuery() {
        // Passes SOURCE to BaseQuery as the match location for a freshly built query.
        super(QueryMatchLocation.SOURCE);
    }

    /**
     * This is a shallow copy. The attribute maps and the penalizer config are shared, so changing
     * a map through either query changes both.
     */
    public AbstractTmQuery(AbstractTmQuery q) {
        // q must be non-null, because its getters are called right after BaseQuery copies its own
        // state.
        super(q);

        this._attributeMap = q.getAttributeMap();
        this._differencesCalculation = q.isDifferencesCalculation();
        this._evaluation = q.isEvaluation();
        this._fuzzyThreshold = q.getFuzzyThreshold();
        this._penalizerConfig = q.getPenalizerConfig();
        this._penalizationAttributeMap = q.getPenalizationAttributeMap();
        // The prioritization map is copied here, but equals and hashCode ignore it, so two queries
        // that differ only in this map are equal.
        this._clientPrioritizationAttributes = q.getClientPrioritizationAttributes();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a plain AbstractTmQuery,
        // even with identical field values.
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Fields are checked one by one and the first mismatch returns false; the same six fields
        // feed hashCode, which keeps equal queries at equal hashes.
        AbstractTmQuery other = (AbstractTmQuery) obj;
        if (_attributeMap == null) {
            if (other._attributeMap != null) {
                return false;
            }
        } else if (!_attributeMap.equals(other._attributeMap)) {
            return false;
        }
        if (_differencesCalculation != other._differencesCalculation) {
            return false;
        }
        if (_evaluation != other._evaluation) {
            return false;
        }
        if (_fuzzyThreshold != other._fuzzyThreshold) {
            return false;
        }
        if (_penalizerConfig == null) {
            if (other._penalizerConfig != null) {
                return false;
            }
        } else if (!_penalizerConfig.equals(other._penalizerConfig)) {
            return false;
        }
        if (_penalizationAttributeMap == null) {
            if (other._penalizationAttributeMap != null) {
                return false;
            }
        } else if (!_penalizationAttributeMap.equals(other._penalizationAttributeMap)) {
            return false;
        }
        return true;
    }

    public Map<String, String> getAttributeMap() {
        return _attributeMap;
    }

    public Map<String, String> getClientPrioritizationAttributes() {
        return _clientPrioritizationAttributes;
    }

    public int getFuzzyThreshold() {
        return _fuzzyThreshold;
    }

    public Map<String, String> getPenalizationAttributeMap() {
        return _penalizationAttributeMap;
    }

    public PenalizerConfiguration getPenalizerConfig() {
        return _penalizerConfig;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Seeded with 1, not super.hashCode(). This matches equals, which does not call
        // super.equals, so change the two together.
        int result = 1;
        result = prime * result + (_attributeMap == null ? 0 : _attributeMap.hashCode());
        // Booleans add 1231 for true and 1237 for false, the same constants Boolean.hashCode uses.
        result = prime * result + (_differencesCalculation ? 1231 : 1237);
        result = prime * result + (_evaluation ? 1231 : 1237);
        result = prime * result + _fuzzyThreshold;
        result = prime * result + (_penalizerConfig == null ? 0 : _penalizerConfig.hashCode());
        result = prime * result + (_penalizationAttributeMap == null ? 0 : _penalizationAttributeMap.hashCode());
        // A default query with null maps and config goes 1, 31, 2198, 69369, 2150514, 66665934 and
        // returns 2066643954; larger inputs simply wrap around in int arithmetic.
        return result;
    }

    public boolean isDifferencesCalculation() {
        return _differencesCalculation;
    }

    public boolean isEvaluation() {
        return _evaluation;
    }

    /**
     * The map is stored by reference, so later changes by the caller show up in this query and in
     * its equals result.
     */
    public void setAttributeMap(Map<String, String> attributeMap) {
        this._attributeMap = attributeMap;
    }

    public void setClientPrioritizationAttributes(Map<String, String> clientPrioritizationAttributes) {
        this._clientPrioritizationAttributes = clientPrioritizationAttributes;
    }

    public void setDifferencesCalculation(boolean differencesCalculation) {
        this._differencesCalculation = differencesCalculation;
    }

    public void setEvaluation(boolean evaluation) {
        this._evaluation = evaluation;
    }

    /**
     * No range check is done here.
     */
    public void setFuzzyThreshold(int fuzzyThreshold) {
        this._fuzzyThreshold = fuzzyThreshold;
    }

    public void setPenalizationAttributeMap(Map<String, String> penalizationAttributeMap) {
        this._penalizationAttributeMap = penalizationAttributeMap;
    }

    public void setPenalizerConfig(PenalizerConfiguration penalizerConfig) {
        this._penalizerConfig = penalizerConfig;
    }

}
