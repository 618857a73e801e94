/*
 * Holds the word count settings as a mutable bean with one getter and one setter per field. The
 * setters store values directly and do no checks, so any string is accepted as a strategy name.
 */
package org.brarimex.tm3.api.configuration.segmenter;

/**
 * Word count settings. The three counting flags default to true, the new CJK count to false, and
 * the strategy stays null until it is set.
 */
public class WordCountConfiguration {
	/**
	 * This strategy name is not matched against any list here, so an unknown name is stored as
	 * given.
	 */
	private String _defaultStrategy = null;

	private boolean _icuStrategyCountDashedTokens = true;

	private boolean _icuStrategyCountNumerics = true;

	/**
	 * The Korean flag is separate from the CJK flag below, and each one can be set without the
	 * other.
	 */
	private boolean _koreanCountAsChar = true;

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

	public boolean isKoreanCountAsChar() {
		return _koreanCountAsChar;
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

	public void setKoreanCountAsChar(boolean koreanCountAsChar) {
		_koreanCountAsChar = koreanCountAsChar;
	}

	public void setUseNewCjk(boolean useNewCjk) {
		_useNewCjk = useNewCjk;
	}
}
