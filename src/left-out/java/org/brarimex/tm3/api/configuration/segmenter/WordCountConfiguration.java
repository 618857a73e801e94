/*
 * Holds word count settings as a mutable bean with plain getters and setters and no validation.
 * The strategy name starts null, meaning unset; both icu counting flags start true and the new CJK
 * flag starts false, so a fresh instance reports dashed-token and numeric counting switched on.
 */
package org.brarimex.tm3.api.configuration.segmenter;

public class WordCountConfiguration {

	private String _defaultStrategy = null;

	private boolean _icuStrategyCountDashedTokens = true;

	private boolean _icuStrategyCountNumerics = true;

	private boolean _useNewCjk = false;

	public String getDefaultStrategy() {
		return _defaultStrategy;
	}

	public boolean isIcuStrategyCountDashedTokens() {
		return _icuStrategyCountDashedTokens;
	}

	public boolean isIcuStrategyCountNumerics() {
		return _icuStrategyCountNumerics;
	}

	public boolean isUseNewCjk() {
		return _useNewCjk;
	}

	public void setDefaultStrategy(String defaultStrategy) {
		_defaultStrategy = defaultStrategy;
	}

	public void setIcuStrategyCountDashedTokens(boolean icuStrategyCountDashedTokens) {
		_icuStrategyCountDashedTokens = icuStrategyCountDashedTokens;
	}

	public void setIcuStrategyCountNumerics(boolean icuStrategyCountNumerics) {
		_icuStrategyCountNumerics = icuStrategyCountNumerics;
	}

	public void setUseNewCjk(boolean useNewCjk) {
		_useNewCjk = useNewCjk;
	}

}
