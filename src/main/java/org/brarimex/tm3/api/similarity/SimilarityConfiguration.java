/*
 * Mutable, serializable bundle of similarity-matching settings: integer and double penalties, a
 * fuzzy threshold, context-check options, source and target locales, attribute filters, a word
 * list, filename regex rules and auto-correction switches. The constructor loads defaults and
 * gives each instance its own empty lists; every other member apart from equals and hashCode is a
 * getter or setter that hands the stored value or reference straight through, with no range checks
 * or copying. equals and hashCode walk the same subset of fields in the same order, so equal
 * instances hash alike while settings outside that subset are ignored by both.
 */
package org.brarimex.tm3.api.similarity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation.locale.Locale;

public class SimilarityConfiguration implements Serializable {

	/**
	 * Changing this number makes streams written under the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -2811884525448859820L;

	/**
	 * Attribute filters; the constructor starts it as an empty list, and equals compares it with
	 * List.equals, which checks AttributeConfiguration elements by identity because that class has
	 * no equals.
	 */
	private List<AttributeConfiguration> _attributeConfiguration;

	private int _attributePenalty;

	/**
	 * Stays null after construction until setAutoCorrection is called, so getAutoCorrection may
	 * return null; equals and hashCode skip it.
	 */
	private AutoCorrectionConfig _autoCorrection;

	private int _casePenalty;

	/**
	 * Starts empty and takes part in equals and hashCode in the same way as the attribute list
	 * above.
	 */
	private List<AttributeConfiguration> _contextAttributeConfiguration;

	private CRCCheckType _contextCheckType;

	private boolean _contextMode;

	/**
	 * This flag, enablePrivateContextTUs, populatePenalties and repetition start false and are
	 * left out of equals and hashCode.
	 */
	private boolean _enableMultiTransInContextTus;

	private boolean _enablePrivateContextTUs;

	/**
	 * Left null by the constructor and neither compared nor hashed; getFilenameRegexs returns null
	 * until it is set.
	 */
	private List<FilenameRegex> _filenameRegexs;

	/**
	 * Starts at 0; not part of equals or hashCode, so two configurations differing only in this
	 * threshold compare equal.
	 */
	private int _fuzzyTreshold;

	private int _localPenalty;

	private int _multipleTranslationsPenalty;

	private int _numberPenalty;

	private boolean _populatePenalties;

	private int _privatePenalty;

	private int _publicPenalty;

	/**
	 * Punctuation, space and tag each have an int min, an int max and a double setting; the
	 * constructor sets each trio to 1, 10 and 0.5, and nothing here keeps min at or below max.
	 */
	private int _punctuationMaxPenalty;

	private int _punctuationMinPenalty;

	private double _punctuationPenalty;

	private int _remotePenalty;

	private boolean _repetition;

	private int _singleWordPenalty;

	/**
	 * Both locales stay null after construction and are neither compared nor hashed.
	 */
	private Locale _sourceLocale;

	private int _spaceMaxPenalty;

	private int _spaceMinPenalty;

	private double _spacePenalty;

	private int _tagMaxPenalty;

	private int _tagMinPenalty;

	private double _tagPenalty;

	private Locale _targetLocale;

	private boolean _textEnabled;

	private int _tmPenalty;

	private int _userAlignPenalty;

	private int _userMtPenalty;

	/**
	 * Starts as an empty list and is the last field that equals and hashCode look at.
	 */
	private List<String> _words;

	/**
	 * autoCorrection, filenameRegexs and both locales are not assigned here and stay null.
	 */
	public SimilarityConfiguration() {
		_attributePenalty = 0;
		_casePenalty = 1;
		_contextCheckType = CRCCheckType.FULL;
		_contextMode = true;
		_fuzzyTreshold = 0;
		_localPenalty = 0;
		_multipleTranslationsPenalty = 1;
		_numberPenalty = 5;
		_privatePenalty = 2;
		_publicPenalty = 0;
		_punctuationMaxPenalty = 10;
		_punctuationMinPenalty = 1;
		_punctuationPenalty = 0.5D;
		_remotePenalty = 0;
		_tmPenalty = 0;
		_singleWordPenalty = 0;
		_spaceMaxPenalty = 10;
		_spaceMinPenalty = 1;
		_spacePenalty = 0.5D;
		_tagMaxPenalty = 10;
		_tagMinPenalty = 1;
		_tagPenalty = 0.5D;
		_textEnabled = true;
		_userAlignPenalty = 3;
		_userMtPenalty = 15;
		_populatePenalties = false;
		_enableMultiTransInContextTus = false;
		_enablePrivateContextTUs = false;
		_repetition = false;

		// Each instance gets new lists, so two defaulted configurations never share a list and
		// edits to one don't reach the other.
		setAttributeConfiguration(new ArrayList<AttributeConfiguration>());
		setContextAttributeConfiguration(new ArrayList<AttributeConfiguration>());
		setWords(new ArrayList<String>());
	}

	/**
	 * Checks identity, null and exact class first, so a subclass instance never equals a
	 * SimilarityConfiguration; then compares fields one by one and returns false at the first
	 * difference.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SimilarityConfiguration other = (SimilarityConfiguration) obj;
		// Null-safe list comparison: two null lists match, null against non-null does not,
		// otherwise List.equals decides by size and element order.
		if (getAttributeConfiguration() == null) {
			if (other.getAttributeConfiguration() != null)
				return false;
		} else if (!getAttributeConfiguration().equals(other.getAttributeConfiguration()))
			return false;
		if (_attributePenalty != other._attributePenalty)
			return false;
		if (_casePenalty != other._casePenalty)
			return false;
		if (getContextAttributeConfiguration() == null) {
			if (other.getContextAttributeConfiguration() != null)
				return false;
		} else if (!getContextAttributeConfiguration().equals(other.getContextAttributeConfiguration()))
			return false;
		// Enum constants are singletons, so reference comparison is enough here.
		if (_contextCheckType != other._contextCheckType)
			return false;
		if (_contextMode != other._contextMode)
			return false;
		if (_localPenalty != other._localPenalty)
			return false;
		if (_multipleTranslationsPenalty != other._multipleTranslationsPenalty)
			return false;
		if (_numberPenalty != other._numberPenalty)
			return false;
		if (_privatePenalty != other._privatePenalty)
			return false;
		if (_publicPenalty != other._publicPenalty)
			return false;
		if (_punctuationMaxPenalty != other._punctuationMaxPenalty)
			return false;
		if (_punctuationMinPenalty != other._punctuationMinPenalty)
			return false;
		// Compares raw bits rather than using ==, so two NaN values count as equal while 0.0 and
		// -0.0 differ, matching how hashCode mixes the same bits.
		if (Double.doubleToLongBits(_punctuationPenalty) != Double.doubleToLongBits(other._punctuationPenalty))
			return false;
		if (_remotePenalty != other._remotePenalty)
			return false;
		if (_tmPenalty != other._tmPenalty)
			return false;
		if (_singleWordPenalty != other._singleWordPenalty)
			return false;
		if (_spaceMaxPenalty != other._spaceMaxPenalty)
			return false;
		if (_spaceMinPenalty != other._spaceMinPenalty)
			return false;
		if (Double.doubleToLongBits(_spacePenalty) != Double.doubleToLongBits(other._spacePenalty))
			return false;
		if (_tagMaxPenalty != other._tagMaxPenalty)
			return false;
		if (_tagMinPenalty != other._tagMinPenalty)
			return false;
		if (Double.doubleToLongBits(_tagPenalty) != Double.doubleToLongBits(other._tagPenalty))
			return false;
		if (_textEnabled != other._textEnabled)
			return false;
		if (_userAlignPenalty != other._userAlignPenalty)
			return false;
		if (_userMtPenalty != other._userMtPenalty)
			return false;
		if (getWords() == null) {
			if (other.getWords() != null)
				return false;
		} else if (!getWords().equals(other.getWords()))
			return false;
		// Reached only when every compared field matches; fuzzyTreshold, autoCorrection,
		// filenameRegexs, the locales and the four flags noted above have no effect on the result.
		return true;
	}

	/**
	 * Returns the stored list itself, so a caller adding to it changes this object's equals and
	 * hashCode results.
	 */
	public List<AttributeConfiguration> getAttributeConfiguration() {
		return _attributeConfiguration;
	}

	public int getAttributePenalty() {
		return _attributePenalty;
	}

	public AutoCorrectionConfig getAutoCorrection() {
		return _autoCorrection;
	}

	public int getCasePenalty() {
		return _casePenalty;
	}

	public List<AttributeConfiguration> getContextAttributeConfiguration() {
		return _contextAttributeConfiguration;
	}

	public CRCCheckType getContextCheckType() {
		return _contextCheckType;
	}

	public List<FilenameRegex> getFilenameRegexs() {
		return _filenameRegexs;
	}

	public int getFuzzyTreshold() {
		return _fuzzyTreshold;
	}

	public int getLocalPenalty() {
		return _localPenalty;
	}

	public int getMultipleTranslationsPenalty() {
		return _multipleTranslationsPenalty;
	}

	public int getNumberPenalty() {
		return _numberPenalty;
	}

	public int getPrivatePenalty() {
		return _privatePenalty;
	}

	public int getPublicPenalty() {
		return _publicPenalty;
	}

	public int getPunctuationMaxPenalty() {
		return _punctuationMaxPenalty;
	}

	public int getPunctuationMinPenalty() {
		return _punctuationMinPenalty;
	}

	public double getPunctuationPenalty() {
		return _punctuationPenalty;
	}

	public int getRemotePenalty() {
		return _remotePenalty;
	}

	public int getSingleWordPenalty() {
		return _singleWordPenalty;
	}

	public Locale getSourceLocale() {
		return _sourceLocale;
	}

	public int getSpaceMaxPenalty() {
		return _spaceMaxPenalty;
	}

	public int getSpaceMinPenalty() {
		return _spaceMinPenalty;
	}

	public double getSpacePenalty() {
		return _spacePenalty;
	}

	public int getTagMaxPenalty() {
		return _tagMaxPenalty;
	}

	public int getTagMinPenalty() {
		return _tagMinPenalty;
	}

	public double getTagPenalty() {
		return _tagPenalty;
	}

	public Locale getTargetLocale() {
		return _targetLocale;
	}

	public int getTmPenalty() {
		return _tmPenalty;
	}

	public int getUserAlignPenalty() {
		return _userAlignPenalty;
	}

	public int getUserMtPenalty() {
		return _userMtPenalty;
	}

	public List<String> getWords() {
		return _words;
	}

	/**
	 * Starts at 1 and for each field multiplies the running value by 31 and adds the field's hash,
	 * in the same order as equals; int overflow simply wraps.
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		// A null list adds 0, so a null list and an empty list (hash 1) give different codes.
		result = 31 * result + ((getAttributeConfiguration() == null) ? 0 : getAttributeConfiguration().hashCode());
		result = 31 * result + _attributePenalty;
		result = 31 * result + _casePenalty;
		result = 31 * result
				+ ((getContextAttributeConfiguration() == null) ? 0 : getContextAttributeConfiguration().hashCode());
		result = 31 * result + ((_contextCheckType == null) ? 0 : _contextCheckType.hashCode());
		// Booleans add 1231 for true and 1237 for false, the same values Boolean.hashCode returns.
		result = 31 * result + (_contextMode ? 1231 : 1237);
		result = 31 * result + _localPenalty;
		result = 31 * result + _multipleTranslationsPenalty;
		result = 31 * result + _numberPenalty;
		result = 31 * result + _privatePenalty;
		result = 31 * result + _publicPenalty;
		result = 31 * result + _punctuationMaxPenalty;
		result = 31 * result + _punctuationMinPenalty;
		// Folds the 64-bit pattern to an int as Double.hashCode does: for 0.5 the bits are
		// 0x3FE0000000000000, the shift gives 0x3FE00000, and the low 32 bits of the XOR are
		// 0x3FE00000.
		long temp = Double.doubleToLongBits(_punctuationPenalty);
		result = 31 * result + (int) (temp ^ temp >>> 32);
		result = 31 * result + _remotePenalty;
		result = 31 * result + _tmPenalty;
		result = 31 * result + _singleWordPenalty;
		result = 31 * result + _spaceMaxPenalty;
		result = 31 * result + _spaceMinPenalty;
		temp = Double.doubleToLongBits(_spacePenalty);
		result = 31 * result + (int) (temp ^ temp >>> 32);
		result = 31 * result + (int) (temp ^ temp >>> 32);
		result = 31 * result + _tagMaxPenalty;
		result = 31 * result + _tagMinPenalty;
		temp = Double.doubleToLongBits(_tagPenalty);
		result = 31 * result + (int) (temp ^ temp >>> 32);
		result = 31 * result + (_textEnabled ? 1231 : 1237);
		result = 31 * result + _userAlignPenalty;
		result = 31 * result + _userMtPenalty;
		// Words hash last, mirroring the final check in equals.
		result = 31 * result + ((getWords() == null) ? 0 : getWords().hashCode());
		return result;
	}

	public boolean isContextMode() {
		return _contextMode;
	}

	public boolean isEnableMultiTransInContextTus() {
		return _enableMultiTransInContextTus;
	}

	public boolean isEnablePrivateContextTUs() {
		return _enablePrivateContextTUs;
	}

	public boolean isPopulatePenalties() {
		return _populatePenalties;
	}

	public boolean isRepetition() {
		return _repetition;
	}

	public boolean isTextEnabled() {
		return _textEnabled;
	}

	/**
	 * Stores the reference as given; null is accepted and then compares equal only to another null
	 * list.
	 */
	public void setAttributeConfiguration(List<AttributeConfiguration> attributeConfiguration) {
		_attributeConfiguration = attributeConfiguration;
	}

	public void setAttributePenalty(int attributePenalty) {
		_attributePenalty = attributePenalty;
	}

	public void setAutoCorrection(AutoCorrectionConfig autoCorrection) {
		_autoCorrection = autoCorrection;
	}

	public void setCasePenalty(int casePenaltyValue) {
		_casePenalty = casePenaltyValue;
	}

	public void setContextAttributeConfiguration(List<AttributeConfiguration> contextAttributeConfiguration) {
		_contextAttributeConfiguration = contextAttributeConfiguration;
	}

	/**
	 * Null is accepted; equals then matches only another null, and hashCode adds 0 for it.
	 */
	public void setContextCheckType(CRCCheckType contextCheckType) {
		_contextCheckType = contextCheckType;
	}

	public void setContextMode(boolean contextContextMode) {
		_contextMode = contextContextMode;
	}

	public void setEnableMultiTransInContextTus(boolean enableMultiTransInContextTus) {
		_enableMultiTransInContextTus = enableMultiTransInContextTus;
	}

	public void setEnablePrivateContextTUs(boolean enablePrivateContextTUs) {
		_enablePrivateContextTUs = enablePrivateContextTUs;
	}

	/**
	 * Stores the list reference; each FilenameRegex element keeps its own compiled pattern.
	 */
	public void setFilenameRegexs(List<FilenameRegex> filenameRegexs) {
		_filenameRegexs = filenameRegexs;
	}

	/**
	 * Any int is accepted, including negatives; nothing here enforces a range.
	 */
	public void setFuzzyTreshold(int fuzzyTreshold) {
		_fuzzyTreshold = fuzzyTreshold;
	}

	public void setLocalPenalty(int applicationLocalPenalty) {
		_localPenalty = applicationLocalPenalty;
	}

	public void setMultipleTranslationsPenalty(int multipleTranslationsPenalty) {
		_multipleTranslationsPenalty = multipleTranslationsPenalty;
	}

	public void setNumberPenalty(int numberMaxPenalty) {
		_numberPenalty = numberMaxPenalty;
	}

	public void setPopulatePenalties(boolean populatePenalties) {
		_populatePenalties = populatePenalties;
	}

	public void setPrivatePenalty(int applicationPrivatePenalty) {
		_privatePenalty = applicationPrivatePenalty;
	}

	public void setPublicPenalty(int applicationPublicPenalty) {
		_publicPenalty = applicationPublicPenalty;
	}

	public void setPunctuationMaxPenalty(int punctuationMaxPenalty) {
		_punctuationMaxPenalty = punctuationMaxPenalty;
	}

	public void setPunctuationMinPenalty(int punctuationMinPenalty) {
		_punctuationMinPenalty = punctuationMinPenalty;
	}

	/**
	 * Any double is accepted, NaN included; see equals for how NaN and negative zero compare.
	 */
	public void setPunctuationPenalty(double punctuationPenalty) {
		_punctuationPenalty = punctuationPenalty;
	}

	public void setRemotePenalty(int applicationRemotePenalty) {
		_remotePenalty = applicationRemotePenalty;
	}

	public void setRepetition(boolean repetition) {
		_repetition = repetition;
	}

	public void setSingleWordPenalty(int singleWordPenaltyValue) {
		_singleWordPenalty = singleWordPenaltyValue;
	}

	/**
	 * Locale here is org.brarimex.foundation.locale.Locale from the import, not java.util.Locale.
	 */
	public void setSourceLocale(Locale sourceLocale) {
		_sourceLocale = sourceLocale;
	}

	public void setSpaceMaxPenalty(int spaceMaxPenalty) {
		_spaceMaxPenalty = spaceMaxPenalty;
	}

	public void setSpaceMinPenalty(int spaceMinPenalty) {
		_spaceMinPenalty = spaceMinPenalty;
	}

	public void setSpacePenalty(double spacePenalty) {
		_spacePenalty = spacePenalty;
	}

	public void setTagMaxPenalty(int tagMaxPenalty) {
		_tagMaxPenalty = tagMaxPenalty;
	}

	public void setTagMinPenalty(int tagMinPenalty) {
		_tagMinPenalty = tagMinPenalty;
	}

	public void setTagPenalty(double tagTypePenalty) {
		_tagPenalty = tagTypePenalty;
	}

	public void setTargetLocale(Locale targetLocale) {
		_targetLocale = targetLocale;
	}

	public void setTextEnabled(boolean textEnabled) {
		_textEnabled = textEnabled;
	}

	public void setTmPenalty(int tmPenalty) {
		_tmPenalty = tmPenalty;
	}

	public void setUserAlignPenalty(int userAlignPenalty) {
		_userAlignPenalty = userAlignPenalty;
	}

	public void setUserMtPenalty(int userMtPenalty) {
		_userMtPenalty = userMtPenalty;
	}

	/**
	 * Keeps the caller's list; later changes to it alter equals and hashCode results.
	 */
	public void setWords(List<String> words) {
		_words = words;
	}
}
