/*
 * Holds leverage settings in one mutable bean, with a getter and setter for each field and no
 * logic beyond storing values. Scalar fields start from the defaults in their initializers. The
 * constructor seeds the state-qualifier list with two entries and creates the CRC exception list
 * empty. Every other list and object field starts null until its setter runs. Getters hand back
 * the stored reference and setters keep the one passed, so a caller who edits a returned list
 * edits this configuration. No call order is required, and no setter checks its argument.
 */
package org.brarimex.tm3.api.configuration.leverage;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.configuration.OriginalFilenameHelper;
import org.brarimex.tm3.api.configuration.attributes.FilenameValue;
import org.brarimex.tm3.api.configuration.attributes.LeverageAttributes;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageDateAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageUserAttribute;
import org.brarimex.tm3.api.configuration.leverage.compare.TuCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandsDescriptor;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;

public class LeverageConfiguration {

	/**
	 * Starts null, as do the other list fields except the two the constructor fills, so callers of
	 * getBaselineTmLogin must allow for null.
	 */
	private List<String> _baselineTmLogin;
	/**
	 * Five boolean fields start true: counting repetitions as exacts, doing leverage, ignoring
	 * aligned units, reading CRCs and setting the translate state on context matches. Every other
	 * boolean starts false.
	 */
	private boolean _countGoldenAsExacts = false;
	private boolean _countRepetitionsAsExacts = true;
	private boolean _countTranslated = false;
	/**
	 * The five custom MT fields start null and are stored exactly as given, with no check of their
	 * form or content.
	 */
	private String _customMtErrorKey;
	private List<String> _customMtHeaderParams;
	private String _customMtJsonKey;
	private String _customMtUrl;
	private List<String> _customMtUserParams;
	private boolean _doLeverage = true;
	/**
	 * Defaults to FilenameValue.ORIGINAL rather than null, so getFilenameValue returns a value
	 * unless setFilenameValue is later passed null.
	 */
	private FilenameValue _filenameValue = FilenameValue.ORIGINAL;
	private FuzzyBandsDescriptor _fuzzyBandsDescriptor;
	/**
	 * Score defaults are 100 for the fuzzy repetition minimum, 75 for the fuzzy threshold, 100 for
	 * the leverage minimum and 0 for the MT minimum. The setters accept any int, negatives
	 * included, so any bound must be kept by callers.
	 */
	private int _fuzzyRepetitionMinScore = 100;
	private int _fuzzyThreshold = 75;
	private boolean _ignoreAligned = true;
	private boolean _ignoreLocked = false;
	private boolean _ignoreSingleByte = false;
	/**
	 * Filled by the constructor with CLIENT_PROVIDED and then ALIGNED. Because it is an ArrayList,
	 * it can be extended in place through the getter.
	 */
	private List<XliffTargetStateQualifierEnum> _ignoreTUsWithStateQualifier;
	private boolean _ignoreTranslated = false;
	private boolean _ignoreTranslatedContext = false;
	private boolean _ignoreTranslatedExacts = false;
	/**
	 * Marked transient, like _persistentTempTm, so serializers that honour the keyword leave it
	 * out and its value is not carried across with the object.
	 */
	private transient boolean _inRam = false;
	private boolean _keepOriginalTargetIfNoTmMatch = false;
	private LeverageAttributes _leverageAttributes;
	/**
	 * Batch size and result cap both default to 50. Zero or negative values are stored unchanged.
	 */
	private int _leverageBatchSize = 50;
	private int _leverageMinScore = 100;
	private int _leverageMtMinScore = 0;
	private boolean _lockExactMatches = false;
	private boolean _lockInContextMatches = false;
	private int _maxResults = 50;
	private List<String> _mtLogin;
	/**
	 * Object-valued settings start null: this helper, the penalizer, fuzzy bands, leverage
	 * attributes and compare configuration alike.
	 */
	private OriginalFilenameHelper _originalFilenameHelper;
	private PenalizerConfiguration _penalizerConfiguration;
	private transient boolean _persistentTempTm = false;
	private boolean _populateFromMT = false;
	/**
	 * The three priority lists start null. Unlike the state qualifiers and CRC exceptions, they
	 * have no empty-list default.
	 */
	private List<PriorityLeverageAttribute> _priorityLeverageAttributes;
	private List<PriorityLeverageDateAttribute> _priorityLeverageDateAttributes;
	private List<PriorityLeverageUserAttribute> _priorityLeverageUserAttributes;
	private boolean _propagateAlways = false;
	private boolean _propagateSource = false;
	private boolean _propagateUnleveraged = false;
	private boolean _propagateUnleveragedNumbers = false;
	private boolean _propagateUnleveragedTags = false;
	/**
	 * True by default. It pairs with _readCRCsExceptions, which the constructor starts empty
	 * rather than null.
	 */
	private boolean _readCRCs = true;
	private List<String> _readCRCsExceptions;
	private List<String> _secondaryTmLogins;
	private boolean _setTranslateStateContextMatch = true;
	private boolean _setTranslateStateExactMatch = false;
	/**
	 * Source and target locale acceptance levels start null, so no default level is chosen here.
	 */
	private LocaleAcceptanceLevel _sourceLAL;
	private LocaleAcceptanceLevel _targetLAL;
	/**
	 * Primary TM logins start null. They are kept independently of the secondary and baseline
	 * login lists, and none of the three is derived from another.
	 */
	private List<String> _tmLogin;
	private TuCompareConfiguration _tuCompareConfiguration;

	/**
	 * Besides the field initializers, builds the two lists that must not start null. Each new
	 * instance gets its own ArrayLists, so editing one configuration's lists does not touch
	 * another's.
	 */
	public LeverageConfiguration() {
		super();
		_ignoreTUsWithStateQualifier = new ArrayList<XliffTargetStateQualifierEnum>();
		_ignoreTUsWithStateQualifier.add(XliffTargetStateQualifierEnum.CLIENT_PROVIDED);
		_ignoreTUsWithStateQualifier.add(XliffTargetStateQualifierEnum.ALIGNED);
		// Empty rather than null, so getReadCRCsExceptions can be iterated at once.
		// setReadCRCsExceptions is only needed to replace the whole list.
		_readCRCsExceptions = new ArrayList<String>();
	}

	/**
	 * Returns the stored reference, which is null until setBaselineTmLogin runs.
	 */
	public List<String> getBaselineTmLogin() {
		return _baselineTmLogin;
	}

	public String getCustomMtErrorKey() {
		return _customMtErrorKey;
	}

	public List<String> getCustomMtHeaderParams() {
		return _customMtHeaderParams;
	}

	public String getCustomMtJsonKey() {
		return _customMtJsonKey;
	}

	public String getCustomMtUrl() {
		return _customMtUrl;
	}

	public List<String> getCustomMtUserParams() {
		return _customMtUserParams;
	}

	public FilenameValue getFilenameValue() {
		return _filenameValue;
	}

	public FuzzyBandsDescriptor getFuzzyBandsDescriptor() {
		return _fuzzyBandsDescriptor;
	}

	public int getFuzzyRepetitionMinScore() {
		return _fuzzyRepetitionMinScore;
	}

	public int getFuzzyThreshold() {
		return _fuzzyThreshold;
	}

	/**
	 * Returns the live list, not a copy. Adding or removing entries here changes which qualifiers
	 * this configuration holds.
	 */
	public List<XliffTargetStateQualifierEnum> getIgnoreTUsWithStateQualifier() {
		return _ignoreTUsWithStateQualifier;
	}

	public LeverageAttributes getLeverageAttributes() {
		return _leverageAttributes;
	}

	public int getLeverageBatchSize() {
		return _leverageBatchSize;
	}

	/**
	 * Returns 100 unless changed, the same default as the fuzzy repetition minimum.
	 */
	public int getLeverageMinScore() {
		return _leverageMinScore;
	}

	/**
	 * Returns 0 unless changed, lower than every other score default in this class (100, 75 and
	 * 100).
	 */
	public int getLeverageMtMinScore() {
		return _leverageMtMinScore;
	}

	public int getMaxResults() {
		return _maxResults;
	}

	public List<String> getMtLogin() {
		return _mtLogin;
	}

	public OriginalFilenameHelper getOriginalFilenameHelper() {
		return _originalFilenameHelper;
	}

	public PenalizerConfiguration getPenalizerConfiguration() {
		return _penalizerConfiguration;
	}

	public List<PriorityLeverageAttribute> getPriorityLeverageAttributes() {
		return _priorityLeverageAttributes;
	}

	public List<PriorityLeverageDateAttribute> getPriorityLeverageDateAttributes() {
		return _priorityLeverageDateAttributes;
	}

	public List<PriorityLeverageUserAttribute> getPriorityLeverageUserAttributes() {
		return _priorityLeverageUserAttributes;
	}

	/**
	 * List of CRC Exceptions. Attributes in this list are not checksummed by CRCs.
	 */
	public List<String> getReadCRCsExceptions() {
		// Hands out the stored list itself, so callers who append names alter this configuration
		// directly.
		return _readCRCsExceptions;
	}

	public List<String> getSecondaryTmLogins() {
		return _secondaryTmLogins;
	}

	public LocaleAcceptanceLevel getSourceLAL() {
		return _sourceLAL;
	}

	public LocaleAcceptanceLevel getTargetLAL() {
		return _targetLAL;
	}

	public List<String> getTmLogin() {
		return _tmLogin;
	}

	public TuCompareConfiguration getTuCompareConfiguration() {
		return _tuCompareConfiguration;
	}

	public boolean isCountGoldenAsExacts() {
		return _countGoldenAsExacts;
	}

	public boolean isCountRepetitionsAsExacts() {
		return _countRepetitionsAsExacts;
	}

	public boolean isCountTranslated() {
		return _countTranslated;
	}

	public boolean isDoLeverage() {
		return _doLeverage;
	}

	public boolean isIgnoreAligned() {
		return _ignoreAligned;
	}

	public boolean isIgnoreLocked() {
		return _ignoreLocked;
	}

	/**
	 * Toggle setting to hide exact matches containing Single-Byte Characters.
	 */
	public boolean isIgnoreSingleByte() {
		return _ignoreSingleByte;
	}

	public boolean isIgnoreTranslated() {
		return _ignoreTranslated;
	}

	public boolean isIgnoreTranslatedContext() {
		return _ignoreTranslatedContext;
	}

	public boolean isIgnoreTranslatedExacts() {
		return _ignoreTranslatedExacts;
	}

	/**
	 * Reads the transient flag, which is false unless setInRam(true) was called on this instance.
	 */
	public boolean isInRam() {
		return _inRam;
	}

	public boolean isKeepOriginalTargetIfNoTmMatch() {
		return _keepOriginalTargetIfNoTmMatch;
	}

	public boolean isLockExactMatches() {
		return _lockExactMatches;
	}

	public boolean isLockInContextMatches() {
		return _lockInContextMatches;
	}

	public boolean isPersistentTempTm() {
		return _persistentTempTm;
	}

	public boolean isPopulateFromMT() {
		return _populateFromMT;
	}

	public boolean isPropagateAlways() {
		return _propagateAlways;
	}

	public boolean isPropagateSource() {
		return _propagateSource;
	}

	public boolean isPropagateUnleveraged() {
		return _propagateUnleveraged;
	}

	public boolean isPropagateUnleveragedNumbers() {
		return _propagateUnleveragedNumbers;
	}

	public boolean isPropagateUnleveragedTags() {
		return _propagateUnleveragedTags;
	}

	public boolean isReadCRCs() {
		return _readCRCs;
	}

	public boolean isSetTranslateStateContextMatch() {
		return _setTranslateStateContextMatch;
	}

	public boolean isSetTranslateStateExactMatch() {
		return _setTranslateStateExactMatch;
	}

	/**
	 * Keeps the caller's list reference, so later changes the caller makes to that list show
	 * through getBaselineTmLogin.
	 */
	public void setBaselineTmLogin(final List<String> baselineTmLogin) {
		_baselineTmLogin = baselineTmLogin;
	}

	public void setCountGoldenAsExacts(final boolean countGoldenAsExacts) {
		_countGoldenAsExacts = countGoldenAsExacts;
	}

	public void setCountRepetitionsAsExacts(final boolean countRepetitionsAsExacts) {
		_countRepetitionsAsExacts = countRepetitionsAsExacts;
	}

	public void setCountTranslated(final boolean countTranslated) {
		_countTranslated = countTranslated;
	}

	public void setCustomMtErrorKey(final String customMtErrorKey) {
		_customMtErrorKey = customMtErrorKey;
	}

	public void setCustomMtHeaderParams(final List<String> customMtHeaderParams) {
		_customMtHeaderParams = customMtHeaderParams;
	}

	public void setCustomMtJsonKey(final String customMtJsonKey) {
		_customMtJsonKey = customMtJsonKey;
	}

	public void setCustomMtUrl(final String customMtUrl) {
		_customMtUrl = customMtUrl;
	}

	public void setCustomMtUserParams(final List<String> customMtUserParams) {
		_customMtUserParams = customMtUserParams;
	}

	public void setDoLeverage(final boolean doLeverage) {
		_doLeverage = doLeverage;
	}

	public void setFilenameValue(final FilenameValue filenameValue) {
		_filenameValue = filenameValue;
	}

	public void setFuzzyBandsDescriptor(final FuzzyBandsDescriptor fuzzyBandsDescriptor) {
		_fuzzyBandsDescriptor = fuzzyBandsDescriptor;
	}

	public void setFuzzyRepetitionMinScore(final int fuzzyRepetitionMinScore) {
		_fuzzyRepetitionMinScore = fuzzyRepetitionMinScore;
	}

	public void setFuzzyThreshold(final int fuzzyThreshold) {
		_fuzzyThreshold = fuzzyThreshold;
	}

	public void setIgnoreAligned(final boolean ignoreAligned) {
		_ignoreAligned = ignoreAligned;
	}

	public void setIgnoreLocked(final boolean ignoreLocked) {
		_ignoreLocked = ignoreLocked;
	}

	/**
	 * Toggle setting to hide exact matches containing Single-Byte Characters.
	 */
	public void setIgnoreSingleByte(final boolean ignoreSingleByte) {
		_ignoreSingleByte = ignoreSingleByte;
	}

	/**
	 * Replaces the constructor's default list entirely. Passing an empty list drops both defaults,
	 * and passing null makes getIgnoreTUsWithStateQualifier return null.
	 */
	public void setIgnoreTUsWithStateQualifier(final List<XliffTargetStateQualifierEnum> ignoreTUsWithStateQualifier) {
		_ignoreTUsWithStateQualifier = ignoreTUsWithStateQualifier;
	}

	public void setIgnoreTranslated(final boolean ignoreTranslated) {
		_ignoreTranslated = ignoreTranslated;
	}

	public void setIgnoreTranslatedContext(final boolean ignoreTranslatedContext) {
		_ignoreTranslatedContext = ignoreTranslatedContext;
	}

	public void setIgnoreTranslatedExacts(final boolean ignoreTranslatedExacts) {
		_ignoreTranslatedExacts = ignoreTranslatedExacts;
	}

	public void setInRam(final boolean inRam) {
		_inRam = inRam;
	}

	public void setKeepOriginalTargetIfNoTmMatch(final boolean keepOriginalTargetIfNoTmMatch) {
		_keepOriginalTargetIfNoTmMatch = keepOriginalTargetIfNoTmMatch;
	}

	public void setLeverageAttributes(final LeverageAttributes leverageAttributes) {
		_leverageAttributes = leverageAttributes;
	}

	/**
	 * Stores the size as given, without rejecting 0 or negative values.
	 */
	public void setLeverageBatchSize(final int leverageBatchSize) {
		_leverageBatchSize = leverageBatchSize;
	}

	public void setLeverageMinScore(final int leverageMinScore) {
		_leverageMinScore = leverageMinScore;
	}

	public void setLeverageMtMinScore(final int leverageMtMinScore) {
		_leverageMtMinScore = leverageMtMinScore;
	}

	public void setLockExactMatches(final boolean lockExactMatches) {
		_lockExactMatches = lockExactMatches;
	}

	public void setLockInContextMatches(final boolean lockInContextMatches) {
		_lockInContextMatches = lockInContextMatches;
	}

	public void setMaxResults(final int maxResults) {
		_maxResults = maxResults;
	}

	public void setMtLogin(final List<String> mtLogin) {
		_mtLogin = mtLogin;
	}

	public void setOriginalFilenameHelper(final OriginalFilenameHelper originalFilenameHelper) {
		_originalFilenameHelper = originalFilenameHelper;
	}

	public void setPenalizerConfiguration(final PenalizerConfiguration penalizerConfiguration) {
		_penalizerConfiguration = penalizerConfiguration;
	}

	/**
	 * Sets the second transient flag, which serializers honouring the keyword do not carry with
	 * the object.
	 */
	public void setPersistentTempTm(final boolean persistentTempTm) {
		_persistentTempTm = persistentTempTm;
	}

	public void setPopulateFromMT(final boolean populateFromMT) {
		_populateFromMT = populateFromMT;
	}

	public void setPriorityLeverageAttributes(final List<PriorityLeverageAttribute> priorityLeverageAttributes) {
		_priorityLeverageAttributes = priorityLeverageAttributes;
	}

	public void setPriorityLeverageDateAttributes(
			final List<PriorityLeverageDateAttribute> priorityLeverageDateAttributes) {
		_priorityLeverageDateAttributes = priorityLeverageDateAttributes;
	}

	public void setPriorityLeverageUserAttributes(
			final List<PriorityLeverageUserAttribute> priorityLeverageUserAttributes) {
		_priorityLeverageUserAttributes = priorityLeverageUserAttributes;
	}

	public void setPropagateAlways(final boolean propagateAlways) {
		_propagateAlways = propagateAlways;
	}

	public void setPropagateSource(final boolean propagateSource) {
		_propagateSource = propagateSource;
	}

	public void setPropagateUnleveraged(final boolean propagateUnleveraged) {
		_propagateUnleveraged = propagateUnleveraged;
	}

	public void setPropagateUnleveragedNumbers(final boolean propagateUnleveragedNumbers) {
		_propagateUnleveragedNumbers = propagateUnleveragedNumbers;
	}

	public void setPropagateUnleveragedTags(final boolean propagateUnleveragedTags) {
		_propagateUnleveragedTags = propagateUnleveragedTags;
	}

	public void setReadCRCs(final boolean readCRCs) {
		_readCRCs = readCRCs;
	}

	/**
	 * List of CRC Exceptions. Attributes in this list are not checksummed by CRCs.
	 */
	public void setReadCRCsExceptions(final List<String> readCRCsExceptions) {
		// Replaces the constructor's empty list. A null argument makes the getter return null from
		// then on.
		_readCRCsExceptions = readCRCsExceptions;
	}

	public void setSecondaryTmLogins(final List<String> secondaryTmLogins) {
		_secondaryTmLogins = secondaryTmLogins;
	}

	public void setSetTranslateStateContextMatch(final boolean setTranslateStateContextMatch) {
		_setTranslateStateContextMatch = setTranslateStateContextMatch;
	}

	public void setSetTranslateStateExactMatch(final boolean setTranslateStateExactMatch) {
		_setTranslateStateExactMatch = setTranslateStateExactMatch;
	}

	public void setSourceLAL(final LocaleAcceptanceLevel sourceLAL) {
		_sourceLAL = sourceLAL;
	}

	public void setTargetLAL(final LocaleAcceptanceLevel targetLAL) {
		_targetLAL = targetLAL;
	}

	public void setTmLogin(final List<String> tmLogin) {
		_tmLogin = tmLogin;
	}

	/**
	 * Like the other setters, stores the reference without copying or validating it.
	 */
	public void setTuCompareConfiguration(final TuCompareConfiguration tuCompareConfiguration) {
		_tuCompareConfiguration = tuCompareConfiguration;
	}
}
