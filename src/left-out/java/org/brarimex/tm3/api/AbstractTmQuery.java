/*
 * Holds the translation-memory query options that sit on top of BaseQuery: an attribute map, a
 * penalization attribute map, the fuzzy threshold, the evaluation and differences flags, and a
 * deprecated penalizer configuration. The copy constructor takes each option from another query,
 * and equals and hashCode both work on these six fields.
 */
package org.brarimex.tm3.api;

import java.util.Map;

import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;

/**
 * Defaults: fuzzy threshold 75, evaluation on, differences calculation off.
 */
public class AbstractTmQuery extends BaseQuery {

	/**
	 * Null by default, and equals treats a null map and an empty map as different, so the two are
	 * not interchangeable.
	 */
	private Map<String, String> _attributeMap;
	private boolean _differencesCalculation = false;
	private boolean _evaluation = true;
	private int _fuzzyThreshold = 75;
	private Map<String, String> _penalizationAttributeMap;

	/**
	 * Although deprecated, this field is still copied and still counts in equals and hashCode.
	 */
	@Deprecated
	private PenalizerConfiguration _penalizerConfig;

	/**
	 * A query built this way always matches on SOURCE in BaseQuery; callers cannot pick another
	 * location through this constructor.
	 */
	public AbstractTmQuery() {
		super(QueryMatchLocation.SOURCE);
	}

	/**
	 * Both maps and the penalizer configuration are shared by reference, not copied.
	 */
	public AbstractTmQuery(AbstractTmQuery q) {
		super(q);
		_attributeMap = q.getAttributeMap();
		_differencesCalculation = q.isDifferencesCalculation();
		_evaluation = q.isEvaluation();
		_fuzzyThreshold = q.getFuzzyThreshold();
		_penalizerConfig = q.getPenalizerConfig();
		_penalizationAttributeMap = q.getPenalizationAttributeMap();
	}

	/**
	 * Looks only at the fields below, not at BaseQuery state.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes rather than using instanceof means a subclass instance never
		// equals an AbstractTmQuery, even when all fields match.
		if (getClass() != obj.getClass())
			return false;
		AbstractTmQuery other = (AbstractTmQuery) obj;
		if (_attributeMap == null) {
			if (other._attributeMap != null)
				return false;
		} else if (!_attributeMap.equals(other._attributeMap))
			return false;
		if (_differencesCalculation != other._differencesCalculation)
			return false;
		if (_evaluation != other._evaluation)
			return false;
		if (_fuzzyThreshold != other._fuzzyThreshold)
			return false;
		if (_penalizerConfig == null) {
			if (other._penalizerConfig != null)
				return false;
		} else if (!_penalizerConfig.equals(other._penalizerConfig))
			return false;
		if (_penalizationAttributeMap == null) {
			if (other._penalizationAttributeMap != null)
				return false;
		} else if (!_penalizationAttributeMap.equals(other._penalizationAttributeMap))
			return false;
		return true;
	}

	public Map<String, String> getAttributeMap() {
		return _attributeMap;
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

	/**
	 * Covers the same fields as equals and starts from 1 rather than super.hashCode(), so the two
	 * stay consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// With default fields and null maps and config, the steps give 31, 2198, 69369, 2150514,
		// 66665934 and finally 2066643954.
		int result = 1;
		result = prime * result + ((_attributeMap == null) ? 0 : _attributeMap.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (_differencesCalculation ? 1231 : 1237);
		result = prime * result + (_evaluation ? 1231 : 1237);
		result = prime * result + _fuzzyThreshold;
		result = prime * result + ((_penalizerConfig == null) ? 0 : _penalizerConfig.hashCode());
		result = prime * result + ((_penalizationAttributeMap == null) ? 0 : _penalizationAttributeMap.hashCode());
		return result;
	}

	public boolean isDifferencesCalculation() {
		return _differencesCalculation;
	}

	public boolean isEvaluation() {
		return _evaluation;
	}

	/**
	 * The reference is stored as given, so later changes to the caller's map change what equals
	 * and hashCode see.
	 */
	public void setAttributeMap(Map<String, String> attributeMap) {
		_attributeMap = attributeMap;
	}

	public void setDifferencesCalculation(boolean differencesCalculation) {
		_differencesCalculation = differencesCalculation;
	}

	public void setEvaluation(boolean evaluation) {
		_evaluation = evaluation;
	}

	/**
	 * No range check. The value is stored as given.
	 */
	public void setFuzzyThreshold(int fuzzyThreshold) {
		_fuzzyThreshold = fuzzyThreshold;
	}

	public void setPenalizationAttributeMap(Map<String, String> penalizationAttributeMap) {
		_penalizationAttributeMap = penalizationAttributeMap;
	}

	public void setPenalizerConfig(PenalizerConfiguration penalizerConfig) {
		_penalizerConfig = penalizerConfig;
	}
}
