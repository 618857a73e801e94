/*
 * Holds the settings for a cleanup run as a mutable bean. The constructor fills in the defaults.
 * Every property then has a plain getter, and every property except the default system user has a
 * setter that stores the argument unchanged. Object fields the constructor does not assign start
 * as null. Three of the four target-state lists start with TRANSLATED and SIGNED_OFF, and the
 * client-provided one starts empty. List getters and setters pass the same list object, not a
 * copy, so a caller that edits a returned list changes this configuration too.
 */
package org.brarimex.tm3.api.configuration.cleanup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.configuration.OriginalFilenameHelper;
import org.brarimex.tm3.api.configuration.attributes.CleanupAttributes;
import org.brarimex.tm3.api.configuration.attributes.FilenameValue;
import org.brarimex.tm3.api.configuration.tokenization.TokenizationConfiguration;

public class CleanupConfiguration {

  /**
   * Marked deprecated but still fully wired: it defaults to false and can be read and changed
   * through its getter and setter like any other flag.
   */
  @Deprecated
  private boolean _addPrevNextSegmentAttributes;

  /**
   * Defaults to 50. The setter stores any int, including zero or negative values, without checking
   * it.
   */
  private int _cleanerBatchSize;

  /**
   * Not assigned by the constructor, so it stays null until setCleanupAttributes is called.
   */
  private CleanupAttributes _cleanupAttributes;

  /**
   * Unlike the login and CRC-exception lists, this list gets no empty default, so getCleanupTokens
   * returns null on a fresh instance rather than an empty list.
   */
  private List<String> _cleanupTokens;

  /**
   * Assigned once in the constructor and never changed afterwards, since it is final and has no
   * setter. Being transient, it is skipped by serializers that honour that keyword.
   */
  private final transient String _defaultSystemUser;

  private String _defaultUser;

  private FilenameValue _filenameValue;

  private OriginalFilenameHelper _originalFilenameHelper;

  private String _sessionComment;

  /**
   * Transient and never assigned by the constructor, so it is null until setSessionStart is
   * called, and serializers that honour transient leave it out.
   */
  private transient Date _sessionStart;

  private String _sessionUser;

  /**
   * Both locale acceptance levels start as null, as does the tokenization configuration; callers
   * must set them before any code relies on them.
   */
  private LocaleAcceptanceLevel _sourceLevel;

  private LocaleAcceptanceLevel _targetLevel;

  private boolean _throwExceptionOnEmptyTarget;

  /**
   * Starts as an empty list, but setTmLogin accepts any list, including null, so getTmLogin may
   * return null after a set.
   */
  private List<String> _tmLogin;

  private TokenizationConfiguration _tokenizationConfiguration;

  private List<XliffTargetStateEnum> _uneditedFuzzyMatchesStates;

  private List<XliffTargetStateEnum> _uneditedMtMatchesStates;

  private UpdateOption _updateOption;

  private boolean _writeAllNumbers;

  private boolean _writeAutopropagatedFuzzyMatches;

  private boolean _writeAutopropagatedMtMatches;

  private boolean _writeCRCs;

  private List<String> _writeCRCsExceptions;

  private boolean _writeFrequentsTUs;

  private boolean _writeUnconfirmedTUs;

  private boolean _writeUneditedAligned;

  private List<XliffTargetStateEnum> _writeUneditedAlignedWithState;

  private boolean _writeUneditedClientProvided;

  private List<XliffTargetStateEnum> _writeUneditedClientProvidedWithState;

  private boolean _writeUneditedContextMatches;

  private boolean _writeUneditedExactMatches;

  private boolean _writeUneditedFuzzyMatches;

  private boolean _writeUneditedMtMatches;

  /**
   * Defaults are applied in one pass. Each list is a new ArrayList per instance, so changing the
   * defaults of one configuration never affects another.
   */
  public CleanupConfiguration() {
    _addPrevNextSegmentAttributes = false;
    _cleanerBatchSize = 50;
    // Reads the JVM's user.name system property when the object is built, falling back to "system"
    // if that property is not defined.
    _defaultSystemUser = System.getProperty("user.name", "system"); //$NON-NLS-1$ //$NON-NLS-2$
    _defaultUser = null;
    _filenameValue = FilenameValue.ORIGINAL;
    _sessionComment = null;
    _sessionUser = null;
    _throwExceptionOnEmptyTarget = false;
    // The two match-state lists are created here but filled further down, after the
    // aligned-with-state list is created.
    _uneditedFuzzyMatchesStates = new ArrayList<>();
    _uneditedMtMatchesStates = new ArrayList<>();
    _updateOption = UpdateOption.SKIP;
    _writeAllNumbers = false;
    _writeAutopropagatedFuzzyMatches = true;
    _writeAutopropagatedMtMatches = true;
    _writeCRCs = true;
    _writeFrequentsTUs = false;
    _writeUnconfirmedTUs = false;
    _writeUneditedAligned = true;
    _writeUneditedClientProvided = true;
    _writeUneditedContextMatches = false;
    _writeUneditedExactMatches = false;
    _writeUneditedFuzzyMatches = true;
    _writeUneditedMtMatches = true;
    // Both with-state lists must exist before the adds below. Only the aligned one is filled, so
    // the client-provided-with-state list stays empty by default.
    _writeUneditedAlignedWithState = new ArrayList<>();
    _writeUneditedClientProvidedWithState = new ArrayList<>();
    // Aligned, MT and fuzzy state lists each end up holding exactly TRANSLATED then SIGNED_OFF, in
    // that order.
    _writeUneditedAlignedWithState.add(XliffTargetStateEnum.TRANSLATED);
    _writeUneditedAlignedWithState.add(XliffTargetStateEnum.SIGNED_OFF);
    _uneditedMtMatchesStates.add(XliffTargetStateEnum.TRANSLATED);
    _uneditedMtMatchesStates.add(XliffTargetStateEnum.SIGNED_OFF);
    _uneditedFuzzyMatchesStates.add(XliffTargetStateEnum.TRANSLATED);
    _uneditedFuzzyMatchesStates.add(XliffTargetStateEnum.SIGNED_OFF);
    _tmLogin = new ArrayList<>();
    _writeCRCsExceptions = new ArrayList<>();
  }

  public int getCleanerBatchSize() {
    return _cleanerBatchSize;
  }

  public CleanupAttributes getCleanupAttributes() {
    return _cleanupAttributes;
  }

  /**
   * Returns null on a fresh instance, because the constructor never creates this list.
   */
  public List<String> getCleanupTokens() {
    return _cleanupTokens;
  }

  /**
   * The only getter without a matching setter; its value is fixed at construction from the
   * user.name property, or "system" if that property is missing.
   */
  public String getDefaultSystemUser() {
    return _defaultSystemUser;
  }

  public String getDefaultUser() {
    return _defaultUser;
  }

  public FilenameValue getFilenameValue() {
    return _filenameValue;
  }

  public OriginalFilenameHelper getOriginalFilenameHelper() {
    return _originalFilenameHelper;
  }

  public String getSessionComment() {
    return _sessionComment;
  }

  public Date getSessionStart() {
    return _sessionStart;
  }

  public String getSessionUser() {
    return _sessionUser;
  }

  public LocaleAcceptanceLevel getSourceLevel() {
    return _sourceLevel;
  }

  public LocaleAcceptanceLevel getTargetLevel() {
    return _targetLevel;
  }

  /**
   * Returns the stored list itself, so adding to it changes this configuration directly.
   */
  public List<String> getTmLogin() {
    return _tmLogin;
  }

  public TokenizationConfiguration getTokenizationConfiguration() {
    return _tokenizationConfiguration;
  }

  public List<XliffTargetStateEnum> getUneditedFuzzyMatchesStates() {
    return _uneditedFuzzyMatchesStates;
  }

  public List<XliffTargetStateEnum> getUneditedMtMatchesStates() {
    return _uneditedMtMatchesStates;
  }

  public UpdateOption getUpdateOption() {
    return _updateOption;
  }

  public List<String> getWriteCRCsExceptions() {
    return _writeCRCsExceptions;
  }

  public List<XliffTargetStateEnum> getWriteUneditedAlignedWithState() {
    return _writeUneditedAlignedWithState;
  }

  public List<XliffTargetStateEnum> getWriteUneditedClientProvidedWithState() {
    return _writeUneditedClientProvidedWithState;
  }

  public boolean isAddPrevNextSegmentAttributes() {
    return _addPrevNextSegmentAttributes;
  }

  public boolean isThrowExceptionOnEmptyTarget() {
    return _throwExceptionOnEmptyTarget;
  }

  public boolean isWriteAllNumbers() {
    return _writeAllNumbers;
  }

  public boolean isWriteAutopropagatedFuzzyMatches() {
    return _writeAutopropagatedFuzzyMatches;
  }

  public boolean isWriteAutopropagatedMtMatches() {
    return _writeAutopropagatedMtMatches;
  }

  public boolean isWriteCRCs() {
    return _writeCRCs;
  }

  public boolean isWriteFrequentsTUs() {
    return _writeFrequentsTUs;
  }

  public boolean isWriteUnconfirmedTUs() {
    return _writeUnconfirmedTUs;
  }

  public boolean isWriteUneditedAligned() {
    return _writeUneditedAligned;
  }

  public boolean isWriteUneditedClientProvided() {
    return _writeUneditedClientProvided;
  }

  public boolean isWriteUneditedContextMatches() {
    return _writeUneditedContextMatches;
  }

  public boolean isWriteUneditedExactMatches() {
    return _writeUneditedExactMatches;
  }

  public boolean isWriteUneditedFuzzyMatches() {
    return _writeUneditedFuzzyMatches;
  }

  public boolean isWriteUneditedMtMatches() {
    return _writeUneditedMtMatches;
  }

  public void setAddPrevNextSegmentAttributes(boolean addPrevNextSegmentAttributes) {
    _addPrevNextSegmentAttributes = addPrevNextSegmentAttributes;
  }

  /**
   * No range check is made here, so a zero or negative batch size is stored as given.
   */
  public void setCleanerBatchSize(int cleanerBatchSize) {
    _cleanerBatchSize = cleanerBatchSize;
  }

  public void setCleanupAttributes(CleanupAttributes cleanupAttributes) {
    _cleanupAttributes = cleanupAttributes;
  }

  public void setCleanupTokens(List<String> cleanupTokens) {
    _cleanupTokens = cleanupTokens;
  }

  public void setDefaultUser(String defaultUser) {
    _defaultUser = defaultUser;
  }

  public void setFilenameValue(FilenameValue filenameValue) {
    _filenameValue = filenameValue;
  }

  public void setOriginalFilenameHelper(OriginalFilenameHelper originalFilenameHelper) {
    _originalFilenameHelper = originalFilenameHelper;
  }

  public void setSessionComment(String sessionComment) {
    _sessionComment = sessionComment;
  }

  public void setSessionStart(Date sessionStart) {
    _sessionStart = sessionStart;
  }

  public void setSessionUser(String sessionUser) {
    _sessionUser = sessionUser;
  }

  public void setSourceLevel(LocaleAcceptanceLevel sourceLevel) {
    _sourceLevel = sourceLevel;
  }

  public void setTargetLevel(LocaleAcceptanceLevel targetLevel) {
    _targetLevel = targetLevel;
  }

  public void setThrowExceptionOnEmptyTarget(boolean throwExceptionOnEmptyTarget) {
    _throwExceptionOnEmptyTarget = throwExceptionOnEmptyTarget;
  }

  /**
   * Keeps a reference to the caller's list, so later changes the caller makes to that list show up
   * in getTmLogin.
   */
  public void setTmLogin(List<String> tmLogin) {
    _tmLogin = tmLogin;
  }

  public void setTokenizationConfiguration(TokenizationConfiguration tokenizationConfiguration) {
    _tokenizationConfiguration = tokenizationConfiguration;
  }

  /**
   * Replaces the default TRANSLATED and SIGNED_OFF list entirely. Passing an empty list clears
   * both states, and null is stored as is.
   */
  public void setUneditedFuzzyMatchesStates(List<XliffTargetStateEnum> uneditedFuzzyMatchesStates) {
    _uneditedFuzzyMatchesStates = uneditedFuzzyMatchesStates;
  }

  public void setUneditedMtMatchesStates(List<XliffTargetStateEnum> uneditedMtMatchesStates) {
    _uneditedMtMatchesStates = uneditedMtMatchesStates;
  }

  public void setUpdateOption(UpdateOption updateOption) {
    _updateOption = updateOption;
  }

  public void setWriteAllNumbers(boolean writeAllNumbers) {
    _writeAllNumbers = writeAllNumbers;
  }

  public void setWriteAutopropagatedFuzzyMatches(boolean writeAutopropagatedFuzzyMatches) {
    _writeAutopropagatedFuzzyMatches = writeAutopropagatedFuzzyMatches;
  }

  public void setWriteAutopropagatedMtMatches(boolean writeAutopropagatedMtMatches) {
    _writeAutopropagatedMtMatches = writeAutopropagatedMtMatches;
  }

  public void setWriteCRCs(boolean writeCRCs) {
    _writeCRCs = writeCRCs;
  }

  public void setWriteCRCsExceptions(List<String> writeCRCsExceptions) {
    _writeCRCsExceptions = writeCRCsExceptions;
  }

  public void setWriteFrequentsTUs(boolean writeFrequentsTUs) {
    _writeFrequentsTUs = writeFrequentsTUs;
  }

  public void setWriteUnconfirmedTUs(boolean writeUnconfirmedTUs) {
    _writeUnconfirmedTUs = writeUnconfirmedTUs;
  }

  public void setWriteUneditedAligned(boolean writeUneditedAligned) {
    _writeUneditedAligned = writeUneditedAligned;
  }

  /**
   * Replaces the whole default list instead of adding to it, so callers who want to keep
   * TRANSLATED or SIGNED_OFF must include them.
   */
  public void setWriteUneditedAlignedWithState(List<XliffTargetStateEnum> writeUneditedAlignedWithState) {
    _writeUneditedAlignedWithState = writeUneditedAlignedWithState;
  }

  public void setWriteUneditedClientProvided(boolean writeUneditedClientProvided) {
    _writeUneditedClientProvided = writeUneditedClientProvided;
  }

  /**
   * The default for this list is empty, so calling this setter is the only way it gains states.
   */
  public void setWriteUneditedClientProvidedWithState(List<XliffTargetStateEnum> writeUneditedClientProvidedWithState) {
    _writeUneditedClientProvidedWithState = writeUneditedClientProvidedWithState;
  }

  public void setWriteUneditedContextMatches(boolean writeUneditedContextMatches) {
    _writeUneditedContextMatches = writeUneditedContextMatches;
  }

  public void setWriteUneditedExactMatches(boolean writeUneditedExactMatches) {
    _writeUneditedExactMatches = writeUneditedExactMatches;
  }

  public void setWriteUneditedFuzzyMatches(boolean writeUneditedFuzzyMatches) {
    _writeUneditedFuzzyMatches = writeUneditedFuzzyMatches;
  }

  public void setWriteUneditedMtMatches(boolean writeUneditedMtMatches) {
    _writeUneditedMtMatches = writeUneditedMtMatches;
  }
}
