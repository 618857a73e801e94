package org.brarimex.tm3.api.configuration.leverage;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.configuration.OriginalFilenameHelper;
import org.brarimex.tm3.api.configuration.attributes.FilenameValue;
import org.brarimex.tm3.api.configuration.attributes.LeverageAttributes;
import org.brarimex.tm3.api.configuration.attributes.PopulateAttributes;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageDateAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageUserAttribute;
import org.brarimex.tm3.api.configuration.leverage.compare.TuCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandsDescriptor;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;

/**
 * Mutable bean of leverage settings. Setters store values as given, with no range or null checks.
 * List getters return the stored list itself, not a copy, so changes to a returned or passed-in
 * list alter this configuration.
 */
public class LeverageConfiguration {

  /**
   * This is null until set, like every list field the constructor does not create. Callers must
   * check before iterating.
   */
  private List<String> _baselineTmLogin;

  private List<String> _copySourceTokens;

  private boolean _countGoldenAsExacts;

  private boolean _countRepetitions;

  private boolean _countRepetitionsAsExacts;

  private boolean _countTranslated;

  private List<String> _countableTokens;

  /**
   * The custom MT strings and lists below all start null.
   */
  private String _customMtErrorKey;

  private List<String> _customMtHeaderParams;

  private String _customMtJsonKey;

  private String _customMtUrl;

  private List<String> _customMtUserParams;

  private boolean _doLeverage;

  private boolean _doLeverageToken;

  /**
   * The constructor defaults this to FilenameValue.ORIGINAL, but the setter accepts null.
   */
  private FilenameValue _filenameValue;

  /**
   * This is null until set. The constructor gives no default for any of the configuration objects
   * in this class.
   */
  private FuzzyBandsDescriptor _fuzzyBandsDescriptor;

  private int _fuzzyRepetitionMinScore;

  private int _fuzzyThreshold;

  private boolean _ignoreAligned;

  private boolean _ignoreLocked;

  private boolean _ignoreSingleByte;

  /**
   * The list starts with CLIENT_PROVIDED and ALIGNED. Replacing it through the setter drops both
   * unless the new list contains them.
   */
  private List<XliffTargetStateQualifierEnum> _ignoreTUsWithStateQualifier;

  private boolean _ignoreTranslated;

  private boolean _ignoreTranslatedContext;

  private boolean _ignoreTranslatedExacts;

  /**
   * Marked transient, so serializers that honour the modifier skip it. A restored instance reads
   * false, which is the constructor default.
   */
  private transient boolean _inRam;

  private boolean _keepOriginalTargetIfNoTmMatch;

  private LeverageAttributes _leverageAttributes;

  private int _leverageBatchSize;

  private int _leverageMinScore;

  private int _leverageMtMinScore;

  private int _leverageTokenMinScore;

  private boolean _lockExactMatches;

  private boolean _lockInContextMatches;

  private int _maxResults;

  private List<String> _mtLogin;

  private OriginalFilenameHelper _originalFilenameHelper;

  private PenalizerConfiguration _penalizerConfiguration;

  /**
   * Transient like _inRam, so it also reads false after a round trip through such a serializer.
   */
  private transient boolean _persistentTempTm;

  private PopulateAttributes _populateAttributes;

  private boolean _populateFromMT;

  private List<PriorityLeverageAttribute> _priorityLeverageAttributes;

  private List<PriorityLeverageDateAttribute> _priorityLeverageDateAttributes;

  private List<PriorityLeverageUserAttribute> _priorityLeverageUserAttributes;

  private boolean _propagateAlways;

  private boolean _propagateSource;

  private boolean _propagateUnleveraged;

  private boolean _propagateUnleveragedNumbers;

  private boolean _propagateUnleveragedTags;

  private boolean _readCRCs;

  private List<String> _readCRCsExceptions;

  private List<String> _secondaryTmLogins;

  private boolean _setTranslateStateContextMatch;

  private boolean _setTranslateStateExactMatch;

  /**
   * Both locale acceptance levels start null and are never defaulted.
   */
  private LocaleAcceptanceLevel _sourceLAL;

  private LocaleAcceptanceLevel _targetLAL;

  private List<String> _tmLogin;

  private TuCompareConfiguration _tuCompareConfiguration;

  /**
   * These three fields lack the underscore prefix, so their setters assign through this. All three
   * are null until set.
   */
  private String tmcAccessKey;

  private String tmcTmName;

  private String tmcUrl;

  /**
   * Sets every default in one place. The fields not mentioned here keep Java defaults: null for
   * references, false and 0 for primitives.
   */
  public LeverageConfiguration() {
    super();
    // This list starts empty, not null, unlike most lists here. It only reads null after
    // setCopySourceTokens(null).
    _copySourceTokens = new ArrayList<String>();
    _inRam = false;
    _persistentTempTm = false;
    // Leverage is on by default, while token leverage and all propagate options are off.
    _doLeverage = true;
    _doLeverageToken = false;
    _propagateSource = false;
    _propagateUnleveraged = false;
    _propagateUnleveragedTags = false;
    _propagateUnleveragedNumbers = false;
    _propagateAlways = false;
    _countTranslated = false;
    _populateFromMT = false;
    _lockExactMatches = false;
    _lockInContextMatches = false;
    // Context matches have their translate state set by default, while exact matches do not.
    _setTranslateStateContextMatch = true;
    _setTranslateStateExactMatch = false;
    _keepOriginalTargetIfNoTmMatch = false;
    _ignoreLocked = false;
    _ignoreSingleByte = false;
    // This is the only ignore flag that is on by default.
    _ignoreAligned = true;
    _ignoreTranslated = false;
    _ignoreTranslatedExacts = false;
    _ignoreTranslatedContext = false;
    // Batch size and maximum results both default to 50.
    _leverageBatchSize = 50;
    _filenameValue = FilenameValue.ORIGINAL;
    // The leverage, token and fuzzy repetition minimum scores all default to 100. The fuzzy
    // threshold defaults to 75 and the MT minimum to 0.
    _fuzzyRepetitionMinScore = 100;
    _fuzzyThreshold = 75;
    _leverageMinScore = 100;
    _leverageTokenMinScore = 100;
    _leverageMtMinScore = 0;
    _maxResults = 50;
    // CRC reading is on by default, and an empty exception list is created below.
    _readCRCs = true;
    // By default repetitions are counted, and they are counted as exacts.
    _countRepetitions = true;
    _countRepetitionsAsExacts = true;
    // A new list is built per instance, so two configurations never share the default qualifiers.
    _ignoreTUsWithStateQualifier = new ArrayList<XliffTargetStateQualifierEnum>();
    _ignoreTUsWithStateQualifier.add(XliffTargetStateQualifierEnum.CLIENT_PROVIDED);
    _ignoreTUsWithStateQualifier.add(XliffTargetStateQualifierEnum.ALIGNED);
    // This list starts empty rather than null, so the default can be iterated without a null
    // check.
    _readCRCsExceptions = new ArrayList<String>();
  }

  /**
   * @return the baselineTmLogin
   */
  public List<String> getBaselineTmLogin() {
    // Returns null unless setBaselineTmLogin was called.
    return _baselineTmLogin;
  }

  /**
   * @return the copySourceTokens
   */
  public List<String> getCopySourceTokens() {
    // Returns the stored list, so adding tokens here changes this configuration directly.
    return _copySourceTokens;
  }

  /**
   * @return the countableTokens
   */
  public List<String> getCountableTokens() {
    // Returns null unless setCountableTokens was called.
    return _countableTokens;
  }

  /**
   * @return the customMtErrorKey
   */
  public String getCustomMtErrorKey() {
    return _customMtErrorKey;
  }

  /**
   * @return the customMtHeaderParams
   */
  public List<String> getCustomMtHeaderParams() {
    return _customMtHeaderParams;
  }

  /**
   * @return the customMtJsonKey
   */
  public String getCustomMtJsonKey() {
    return _customMtJsonKey;
  }

  /**
   * @return the customMtUrl
   */
  public String getCustomMtUrl() {
    return _customMtUrl;
  }

  /**
   * @return the customMtUserParams
   */
  public List<String> getCustomMtUserParams() {
    return _customMtUserParams;
  }

  /**
   * @return the filenameValue
   */
  public FilenameValue getFilenameValue() {
    // Returns ORIGINAL unless changed, or null if null was set.
    return _filenameValue;
  }

  /**
   * @return the fuzzyBandsDescriptor
   */
  public FuzzyBandsDescriptor getFuzzyBandsDescriptor() {
    // Returns null unless a descriptor was set.
    return _fuzzyBandsDescriptor;
  }

  /**
   * @return the fuzzyRepetitionMinScore
   */
  public int getFuzzyRepetitionMinScore() {
    return _fuzzyRepetitionMinScore;
  }

  /**
   * @return the fuzzyThreshold
   */
  public int getFuzzyThreshold() {
    return _fuzzyThreshold;
  }

  /**
   * @return the ignoreTUsWithStateQualifier
   */
  public List<XliffTargetStateQualifierEnum> getIgnoreTUsWithStateQualifier() {
    // Returns the live list. Removing CLIENT_PROVIDED or ALIGNED from it stops those qualifiers
    // being in the ignore list.
    return _ignoreTUsWithStateQualifier;
  }

  /**
   * @return the leverageAttributes
   */
  public LeverageAttributes getLeverageAttributes() {
    // Returns null unless set. The same holds for the populate attributes, penalizer and compare
    // configurations.
    return _leverageAttributes;
  }

  /**
   * @return the leverageBatchSize
   */
  public int getLeverageBatchSize() {
    return _leverageBatchSize;
  }

  /**
   * @return the leverageMinScore
   */
  public int getLeverageMinScore() {
    return _leverageMinScore;
  }

  /**
   * @return the leverageMtMinScore
   */
  public int getLeverageMtMinScore() {
    return _leverageMtMinScore;
  }

  /**
   * @return the leverageTokenMinScore
   */
  public int getLeverageTokenMinScore() {
    return _leverageTokenMinScore;
  }

  /**
   * @return the maxResults
   */
  public int getMaxResults() {
    return _maxResults;
  }

  /**
   * @return the mtLogin
   */
  public List<String> getMtLogin() {
    return _mtLogin;
  }

  /**
   * @return the originalFilenameHelper
   */
  public OriginalFilenameHelper getOriginalFilenameHelper() {
    return _originalFilenameHelper;
  }

  /**
   * @return the penalizerConfiguration
   */
  public PenalizerConfiguration getPenalizerConfiguration() {
    return _penalizerConfiguration;
  }

  /**
   * @return the populateAttributes
   */
  public PopulateAttributes getPopulateAttributes() {
    return _populateAttributes;
  }

  /**
   * @return the priorityLeverageAttributes
   */
  public List<PriorityLeverageAttribute> getPriorityLeverageAttributes() {
    // Returns null unless set. The same holds for the date and user priority lists below.
    return _priorityLeverageAttributes;
  }

  /**
   * @return the priorityLeverageDateAttributes
   */
  public List<PriorityLeverageDateAttribute> getPriorityLeverageDateAttributes() {
    return _priorityLeverageDateAttributes;
  }

  /**
   * @return the priorityLeverageUserAttributes
   */
  public List<PriorityLeverageUserAttribute> getPriorityLeverageUserAttributes() {
    return _priorityLeverageUserAttributes;
  }

  /**
   * @return the readCRCsExceptions
   */
  public List<String> getReadCRCsExceptions() {
    // Returns the stored list, which is empty by default, not a copy.
    return _readCRCsExceptions;
  }

  /**
   * @return the secondaryTmLogins
   */
  public List<String> getSecondaryTmLogins() {
    return _secondaryTmLogins;
  }

  /**
   * @return the sourceLAL
   */
  public LocaleAcceptanceLevel getSourceLAL() {
    // Returns null unless setSourceLAL was called.
    return _sourceLAL;
  }

  /**
   * @return the targetLAL
   */
  public LocaleAcceptanceLevel getTargetLAL() {
    return _targetLAL;
  }

  /**
   * @return the tmLogin
   */
  public List<String> getTmLogin() {
    // Returns null unless setTmLogin was called.
    return _tmLogin;
  }

  /**
   * @return the tmcAccessKey
   */
  public String getTmcAccessKey() {
    return tmcAccessKey;
  }

  /**
   * @return the tmcTmName
   */
  public String getTmcTmName() {
    return tmcTmName;
  }

  /**
   * @return the tmcUrl
   */
  public String getTmcUrl() {
    return tmcUrl;
  }

  /**
   * @return the tuCompareConfiguration
   */
  public TuCompareConfiguration getTuCompareConfiguration() {
    return _tuCompareConfiguration;
  }

  /**
   * @return the countRepetitions
   */
  public boolean isCountRepetitions() {
    return _countRepetitions;
  }

  public boolean isCountGoldenAsExacts() {
    return _countGoldenAsExacts;
  }

  /**
   * @return the countRepetitionsAsExacts
   */
  public boolean isCountRepetitionsAsExacts() {
    return _countRepetitionsAsExacts;
  }

  /**
   * @return the countTranslated
   */
  public boolean isCountTranslated() {
    return _countTranslated;
  }

  /**
   * @return the doLeverage
   */
  public boolean isDoLeverage() {
    return _doLeverage;
  }

  /**
   * @return the doLeverageToken
   */
  public boolean isDoLeverageToken() {
    return _doLeverageToken;
  }

  /**
   * @return the ignoreAligned
   */
  public boolean isIgnoreAligned() {
    return _ignoreAligned;
  }

  /**
   * @return the ignoreLocked
   */
  public boolean isIgnoreLocked() {
    return _ignoreLocked;
  }

  /**
   * @return the ignoreSingleByte
   */
  public boolean isIgnoreSingleByte() {
    return _ignoreSingleByte;
  }

  /**
   * @return the ignoreTranslated
   */
  public boolean isIgnoreTranslated() {
    return _ignoreTranslated;
  }

  /**
   * @return the ignoreTranslatedContext
   */
  public boolean isIgnoreTranslatedContext() {
    return _ignoreTranslatedContext;
  }

  /**
   * @return the ignoreTranslatedExacts
   */
  public boolean isIgnoreTranslatedExacts() {
    return _ignoreTranslatedExacts;
  }

  /**
   * @return the inRam
   */
  public boolean isInRam() {
    // Reads false after a round trip through a serializer that skips transient fields.
    return _inRam;
  }

  /**
   * @return the keepOriginalTargetIfNoTmMatch
   */
  public boolean isKeepOriginalTargetIfNoTmMatch() {
    return _keepOriginalTargetIfNoTmMatch;
  }

  /**
   * @return the lockExactMatches
   */
  public boolean isLockExactMatches() {
    return _lockExactMatches;
  }

  /**
   * @return the lockInContextMatches
   */
  public boolean isLockInContextMatches() {
    return _lockInContextMatches;
  }

  /**
   * @return the persistentTempTm
   */
  public boolean isPersistentTempTm() {
    // Reads false after a round trip through a serializer that skips transient fields.
    return _persistentTempTm;
  }

  /**
   * @return the populateFromMT
   */
  public boolean isPopulateFromMT() {
    return _populateFromMT;
  }

  /**
   * @return the propagateAlways
   */
  public boolean isPropagateAlways() {
    return _propagateAlways;
  }

  /**
   * @return the propagateSource
   */
  public boolean isPropagateSource() {
    return _propagateSource;
  }

  /**
   * @return the propagateUnleveraged
   */
  public boolean isPropagateUnleveraged() {
    return _propagateUnleveraged;
  }

  /**
   * @return the propagateUnleveragedNumbers
   */
  public boolean isPropagateUnleveragedNumbers() {
    return _propagateUnleveragedNumbers;
  }

  /**
   * @return the propagateUnleveragedTags
   */
  public boolean isPropagateUnleveragedTags() {
    return _propagateUnleveragedTags;
  }

  /**
   * @return the readCRCs
   */
  public boolean isReadCRCs() {
    return _readCRCs;
  }

  /**
   * @return the setTranslateStateContextMatch
   */
  public boolean isSetTranslateStateContextMatch() {
    return _setTranslateStateContextMatch;
  }

  /**
   * @return the setTranslateStateExactMatch
   */
  public boolean isSetTranslateStateExactMatch() {
    return _setTranslateStateExactMatch;
  }

  /**
   * @param baselineTmLogin
   *          the baselineTmLogin to set
   */
  public void setBaselineTmLogin(List<String> baselineTmLogin) {
    _baselineTmLogin = baselineTmLogin;
  }

  /**
   * @param copySourceTokens
   *          the copySourceTokens to set
   */
  public void setCopySourceTokens(List<String> copySourceTokens) {
    // Replaces the empty default list. A null argument makes getCopySourceTokens return null.
    _copySourceTokens = copySourceTokens;
  }

  /**
   * @param countRepetitions
   *          the countRepetitions to set
   */
  public void setCountRepetitions(boolean countRepetitions) {
    _countRepetitions = countRepetitions;
  }

  public void setCountGoldenAsExacts(boolean countGoldenAsExacts) {
    _countGoldenAsExacts = countGoldenAsExacts;
  }

  /**
   * @param countRepetitionsAsExacts
   *          the countRepetitionsAsExacts to set
   */
  public void setCountRepetitionsAsExacts(boolean countRepetitionsAsExacts) {
    _countRepetitionsAsExacts = countRepetitionsAsExacts;
  }

  /**
   * @param countTranslated
   *          the countTranslated to set
   */
  public void setCountTranslated(boolean countTranslated) {
    _countTranslated = countTranslated;
  }

  /**
   * @param countableTokens
   *          the countableTokens to set
   */
  public void setCountableTokens(List<String> countableTokens) {
    _countableTokens = countableTokens;
  }

  /**
   * @param customMtErrorKey
   *          the customMtErrorKey to set
   */
  public void setCustomMtErrorKey(String customMtErrorKey) {
    _customMtErrorKey = customMtErrorKey;
  }

  /**
   * @param customMtHeaderParams
   *          the customMtHeaderParams to set
   */
  public void setCustomMtHeaderParams(List<String> customMtHeaderParams) {
    _customMtHeaderParams = customMtHeaderParams;
  }

  /**
   * @param customMtJsonKey
   *          the customMtJsonKey to set
   */
  public void setCustomMtJsonKey(String customMtJsonKey) {
    _customMtJsonKey = customMtJsonKey;
  }

  /**
   * @param customMtUrl
   *          the customMtUrl to set
   */
  public void setCustomMtUrl(String customMtUrl) {
    _customMtUrl = customMtUrl;
  }

  /**
   * @param customMtUserParams
   *          the customMtUserParams to set
   */
  public void setCustomMtUserParams(List<String> customMtUserParams) {
    _customMtUserParams = customMtUserParams;
  }

  /**
   * @param doLeverage
   *          the doLeverage to set
   */
  public void setDoLeverage(boolean doLeverage) {
    _doLeverage = doLeverage;
  }

  /**
   * @param doLeverageToken
   *          the doLeverageToken to set
   */
  public void setDoLeverageToken(boolean doLeverageToken) {
    _doLeverageToken = doLeverageToken;
  }

  /**
   * @param filenameValue
   *          the filenameValue to set
   */
  public void setFilenameValue(FilenameValue filenameValue) {
    // Null is stored as given and replaces the ORIGINAL default.
    _filenameValue = filenameValue;
  }

  /**
   * @param fuzzyBandsDescriptor
   *          the fuzzyBandsDescriptor to set
   */
  public void setFuzzyBandsDescriptor(FuzzyBandsDescriptor fuzzyBandsDescriptor) {
    _fuzzyBandsDescriptor = fuzzyBandsDescriptor;
  }

  /**
   * @param fuzzyRepetitionMinScore
   *          the fuzzyRepetitionMinScore to set
   */
  public void setFuzzyRepetitionMinScore(int fuzzyRepetitionMinScore) {
    // Stored without a range check. The default is 100.
    _fuzzyRepetitionMinScore = fuzzyRepetitionMinScore;
  }

  /**
   * @param fuzzyThreshold
   *          the fuzzyThreshold to set
   */
  public void setFuzzyThreshold(int fuzzyThreshold) {
    // Stored without a range check. The default is 75.
    _fuzzyThreshold = fuzzyThreshold;
  }

  /**
   * @param ignoreAligned
   *          the ignoreAligned to set
   */
  public void setIgnoreAligned(boolean ignoreAligned) {
    _ignoreAligned = ignoreAligned;
  }

  /**
   * @param ignoreLocked
   *          the ignoreLocked to set
   */
  public void setIgnoreLocked(boolean ignoreLocked) {
    _ignoreLocked = ignoreLocked;
  }

  /**
   * @param ignoreSingleByte
   *          the ignoreSingleByte to set
   */
  public void setIgnoreSingleByte(boolean ignoreSingleByte) {
    _ignoreSingleByte = ignoreSingleByte;
  }

  /**
   * @param ignoreTUsWithStateQualifier
   *          the ignoreTUsWithStateQualifier to set
   */
  public void setIgnoreTUsWithStateQualifier(List<XliffTargetStateQualifierEnum> ignoreTUsWithStateQualifier) {
    // Replaces the default qualifier list entirely. The passed list is kept, not copied.
    _ignoreTUsWithStateQualifier = ignoreTUsWithStateQualifier;
  }

  /**
   * @param ignoreTranslated
   *          the ignoreTranslated to set
   */
  public void setIgnoreTranslated(boolean ignoreTranslated) {
    _ignoreTranslated = ignoreTranslated;
  }

  /**
   * @param ignoreTranslatedContext
   *          the ignoreTranslatedContext to set
   */
  public void setIgnoreTranslatedContext(boolean ignoreTranslatedContext) {
    _ignoreTranslatedContext = ignoreTranslatedContext;
  }

  /**
   * @param ignoreTranslatedExacts
   *          the ignoreTranslatedExacts to set
   */
  public void setIgnoreTranslatedExacts(boolean ignoreTranslatedExacts) {
    _ignoreTranslatedExacts = ignoreTranslatedExacts;
  }

  /**
   * @param inRam
   *          the inRam to set
   */
  public void setInRam(boolean inRam) {
    // This flag is transient, so a value set here is lost by serializers that skip such fields.
    _inRam = inRam;
  }

  /**
   * @param keepOriginalTargetIfNoTmMatch
   *          the keepOriginalTargetIfNoTmMatch to set
   */
  public void setKeepOriginalTargetIfNoTmMatch(boolean keepOriginalTargetIfNoTmMatch) {
    _keepOriginalTargetIfNoTmMatch = keepOriginalTargetIfNoTmMatch;
  }

  /**
   * @param leverageAttributes
   *          the leverageAttributes to set
   */
  public void setLeverageAttributes(LeverageAttributes leverageAttributes) {
    _leverageAttributes = leverageAttributes;
  }

  /**
   * @param leverageBatchSize
   *          the leverageBatchSize to set
   */
  public void setLeverageBatchSize(int leverageBatchSize) {
    // There is no check for zero or negative sizes. The value is stored as given.
    _leverageBatchSize = leverageBatchSize;
  }

  /**
   * @param leverageMinScore
   *          the leverageMinScore to set
   */
  public void setLeverageMinScore(int leverageMinScore) {
    // Stored without a range check. The default is 100.
    _leverageMinScore = leverageMinScore;
  }

  /**
   * @param leverageMtMinScore
   *          the leverageMtMinScore to set
   */
  public void setLeverageMtMinScore(int leverageMtMinScore) {
    // Stored without a range check. The default is 0.
    _leverageMtMinScore = leverageMtMinScore;
  }

  /**
   * @param leverageTokenMinScore
   *          the leverageTokenMinScore to set
   */
  public void setLeverageTokenMinScore(int leverageTokenMinScore) {
    // Stored without a range check. The default is 100.
    _leverageTokenMinScore = leverageTokenMinScore;
  }

  /**
   * @param lockExactMatches
   *          the lockExactMatches to set
   */
  public void setLockExactMatches(boolean lockExactMatches) {
    _lockExactMatches = lockExactMatches;
  }

  /**
   * @param lockInContextMatches
   *          the lockInContextMatches to set
   */
  public void setLockInContextMatches(boolean lockInContextMatches) {
    _lockInContextMatches = lockInContextMatches;
  }

  /**
   * @param maxResults
   *          the maxResults to set
   */
  public void setMaxResults(int maxResults) {
    // There is no check for zero or negative counts. The default is 50.
    _maxResults = maxResults;
  }

  /**
   * @param mtLogin
   *          the mtLogin to set
   */
  public void setMtLogin(List<String> mtLogin) {
    _mtLogin = mtLogin;
  }

  /**
   * @param originalFilenameHelper
   *          the originalFilenameHelper to set
   */
  public void setOriginalFilenameHelper(OriginalFilenameHelper originalFilenameHelper) {
    _originalFilenameHelper = originalFilenameHelper;
  }

  /**
   * @param penalizerConfiguration
   *          the penalizerConfiguration to set
   */
  public void setPenalizerConfiguration(PenalizerConfiguration penalizerConfiguration) {
    _penalizerConfiguration = penalizerConfiguration;
  }

  /**
   * @param persistentTempTm
   *          the persistentTempTm to set
   */
  public void setPersistentTempTm(boolean persistentTempTm) {
    // This flag is transient, so a value set here is lost by serializers that skip such fields.
    _persistentTempTm = persistentTempTm;
  }

  /**
   * @param populateAttributes
   *          the populateAttributes to set
   */
  public void setPopulateAttributes(PopulateAttributes populateAttributes) {
    _populateAttributes = populateAttributes;
  }

  /**
   * @param populateFromMT
   *          the populateFromMT to set
   */
  public void setPopulateFromMT(boolean populateFromMT) {
    _populateFromMT = populateFromMT;
  }

  /**
   * @param priorityLeverageAttributes
   *          the priorityLeverageAttributes to set
   */
  public void setPriorityLeverageAttributes(List<PriorityLeverageAttribute> priorityLeverageAttributes) {
    _priorityLeverageAttributes = priorityLeverageAttributes;
  }

  /**
   * @param priorityLeverageDateAttributes
   *          the priorityLeverageDateAttributes to set
   */
  public void setPriorityLeverageDateAttributes(
      List<PriorityLeverageDateAttribute> priorityLeverageDateAttributes) {
    _priorityLeverageDateAttributes = priorityLeverageDateAttributes;
  }

  /**
   * @param priorityLeverageUserAttributes
   *          the priorityLeverageUserAttributes to set
   */
  public void setPriorityLeverageUserAttributes(
      List<PriorityLeverageUserAttribute> priorityLeverageUserAttributes) {
    _priorityLeverageUserAttributes = priorityLeverageUserAttributes;
  }

  /**
   * @param propagateAlways
   *          the propagateAlways to set
   */
  public void setPropagateAlways(boolean propagateAlways) {
    _propagateAlways = propagateAlways;
  }

  /**
   * @param propagateSource
   *          the propagateSource to set
   */
  public void setPropagateSource(boolean propagateSource) {
    _propagateSource = propagateSource;
  }

  /**
   * @param propagateUnleveraged
   *          the propagateUnleveraged to set
   */
  public void setPropagateUnleveraged(boolean propagateUnleveraged) {
    _propagateUnleveraged = propagateUnleveraged;
  }

  /**
   * @param propagateUnleveragedNumbers
   *          the propagateUnleveragedNumbers to set
   */
  public void setPropagateUnleveragedNumbers(boolean propagateUnleveragedNumbers) {
    _propagateUnleveragedNumbers = propagateUnleveragedNumbers;
  }

  /**
   * @param propagateUnleveragedTags
   *          the propagateUnleveragedTags to set
   */
  public void setPropagateUnleveragedTags(boolean propagateUnleveragedTags) {
    _propagateUnleveragedTags = propagateUnleveragedTags;
  }

  /**
   * @param readCRCs
   *          the readCRCs to set
   */
  public void setReadCRCs(boolean readCRCs) {
    _readCRCs = readCRCs;
  }

  /**
   * @param readCRCsExceptions
   *          the readCRCsExceptions to set
   */
  public void setReadCRCsExceptions(List<String> readCRCsExceptions) {
    // Replaces the empty default list. A null argument makes the getter return null.
    _readCRCsExceptions = readCRCsExceptions;
  }

  /**
   * @param secondaryTmLogins
   *          the secondaryTmLogins to set
   */
  public void setSecondaryTmLogins(List<String> secondaryTmLogins) {
    _secondaryTmLogins = secondaryTmLogins;
  }

  /**
   * @param setTranslateStateContextMatch
   *          the setTranslateStateContextMatch to set
   */
  public void setSetTranslateStateContextMatch(boolean setTranslateStateContextMatch) {
    _setTranslateStateContextMatch = setTranslateStateContextMatch;
  }

  /**
   * @param setTranslateStateExactMatch
   *          the setTranslateStateExactMatch to set
   */
  public void setSetTranslateStateExactMatch(boolean setTranslateStateExactMatch) {
    _setTranslateStateExactMatch = setTranslateStateExactMatch;
  }

  /**
   * @param sourceLAL
   *          the sourceLAL to set
   */
  public void setSourceLAL(LocaleAcceptanceLevel sourceLAL) {
    _sourceLAL = sourceLAL;
  }

  /**
   * @param targetLAL
   *          the targetLAL to set
   */
  public void setTargetLAL(LocaleAcceptanceLevel targetLAL) {
    _targetLAL = targetLAL;
  }

  /**
   * @param tmLogin
   *          the tmLogin to set
   */
  public void setTmLogin(List<String> tmLogin) {
    _tmLogin = tmLogin;
  }

  /**
   * @param tmcAccessKey
   *          the tmcAccessKey to set
   */
  public void setTmcAccessKey(String tmcAccessKey) {
    // Assigned through this because the field has no underscore prefix.
    this.tmcAccessKey = tmcAccessKey;
  }

  /**
   * @param tmcTmName
   *          the tmcTmName to set
   */
  public void setTmcTmName(String tmcTmName) {
    this.tmcTmName = tmcTmName;
  }

  /**
   * @param tmcUrl
   *          the tmcUrl to set
   */
  public void setTmcUrl(String tmcUrl) {
    this.tmcUrl = tmcUrl;
  }

  /**
   * @param tuCompareConfiguration
   *          the tuCompareConfiguration to set
   */
  public void setTuCompareConfiguration(TuCompareConfiguration tuCompareConfiguration) {
    _tuCompareConfiguration = tuCompareConfiguration;
  }
}
