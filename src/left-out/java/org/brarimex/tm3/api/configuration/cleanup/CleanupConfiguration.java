/*
 * Gathers the settings of a cleanup run in one mutable bean with defaults: batch size 50, update
 * option SKIP, filename value ORIGINAL, most write flags on, and the aligned, MT and fuzzy state
 * lists preset to translated and signed-off. Getters return live references, so callers can edit
 * the lists in place, while setters replace them wholesale and accept null. Nothing validates
 * values or ties fields to each other, and the user name fields are separate, with a system
 * fallback read once at construction.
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

public class CleanupConfiguration {
	/**
	 * Deprecated, yet still stored and readable through its getter and setter; defaults to false.
	 */
	@Deprecated
	private boolean _addPrevNextSegmentAttributes = false;
	
	/**
	 * The default of 50 stays until setCleanerBatchSize is called, and that setter accepts zero or
	 * negative values unchecked.
	 */
	private int _cleanerBatchSize = 50;
	private CleanupAttributes _cleanupAttributes;
	/**
	 * Read from the user.name system property when the object is built, falling back to the
	 * literal system if the property is absent. It is final and has no setter, so it cannot change
	 * afterwards. The class is not Serializable, so transient matters only to serializers that
	 * honour the modifier.
	 */
	private final transient String _defaultSystemUser = System.getProperty("user.name", "system");	
	/**
	 * Null until set; kept apart from the session user and the system fallback, and nothing here
	 * chooses between them.
	 */
	private String _defaultUser = null;
	private FilenameValue _filenameValue = FilenameValue.ORIGINAL;
	private OriginalFilenameHelper _originalFilenameHelper;
	private String _sessionComment = null;
	/**
	 * Transient and null until setSessionStart is called, so serializers that honour transient
	 * drop it.
	 */
	private transient Date _sessionStart;
	private String _sessionUser = null;
	/**
	 * Both acceptance levels start null; no default is chosen here.
	 */
	private LocaleAcceptanceLevel _sourceLevel;
	private LocaleAcceptanceLevel _targetLevel;
	private boolean _throwExceptionOnEmptyTarget = false;
	private List<String> _tmLogin;
	/**
	 * These two lists are created by field initialisers before the constructor body runs, and the
	 * constructor then adds the two states to each.
	 */
	private List<XliffTargetStateEnum> _uneditedFuzzyMatchesStates = new ArrayList<XliffTargetStateEnum>();
	private List<XliffTargetStateEnum> _uneditedMtMatchesStates = new ArrayList<XliffTargetStateEnum>();
	private UpdateOption _updateOption = UpdateOption.SKIP;
	private boolean _writeAllNumbers = false;
	private boolean _writeAutopropagatedFuzzyMatches = true;
	private boolean _writeAutopropagatedMtMatches = true;
	private boolean _writeCRCs = true;
	private List<String> _writeCRCsExceptions;
	private boolean _writeFrequentsTUs = false;
	private boolean _writeUnconfirmedTUs = false;
	private boolean _writeUneditedAligned = true;
	/**
	 * Created and filled in the constructor rather than at declaration, like the client-provided
	 * list.
	 */
	private List<XliffTargetStateEnum> _writeUneditedAlignedWithState;
	private boolean _writeUneditedClientProvided = true;
	private List<XliffTargetStateEnum> _writeUneditedClientProvidedWithState;
	/**
	 * The only write-unedited flag that defaults to false; the aligned, client-provided, fuzzy and
	 * MT flags default to true.
	 */
	private boolean _writeUneditedExactMatches = false;
	private boolean _writeUneditedFuzzyMatches = true;
	private boolean _writeUneditedMtMatches = true;

	/**
	 * Fills the aligned, MT-match and fuzzy-match state lists with TRANSLATED then SIGNED_OFF,
	 * leaves the client-provided state list empty, and starts the TM login and CRC exception lists
	 * empty. Their getters therefore return a list rather than null unless a setter later passes
	 * null.
	 */
	public CleanupConfiguration() {
		_writeUneditedAlignedWithState = new ArrayList<XliffTargetStateEnum>();
		_writeUneditedClientProvidedWithState = new ArrayList<XliffTargetStateEnum>();

		_writeUneditedAlignedWithState.add(XliffTargetStateEnum.TRANSLATED);
		_writeUneditedAlignedWithState.add(XliffTargetStateEnum.SIGNED_OFF);

		_uneditedMtMatchesStates.add(XliffTargetStateEnum.TRANSLATED);
		_uneditedMtMatchesStates.add(XliffTargetStateEnum.SIGNED_OFF);

		_uneditedFuzzyMatchesStates.add(XliffTargetStateEnum.TRANSLATED);
		_uneditedFuzzyMatchesStates.add(XliffTargetStateEnum.SIGNED_OFF);

		_tmLogin = new ArrayList<String>();

		_writeCRCsExceptions = new ArrayList<String>();
	}

	public int getCleanerBatchSize() {
		return _cleanerBatchSize;
	}

	public CleanupAttributes getCleanupAttributes() {
		return _cleanupAttributes;
	}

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
	 * Returns the live list, so adding logins to it changes this configuration without calling
	 * setTmLogin.
	 */
	public List<String> getTmLogin() {
		return _tmLogin;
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

	public void setCleanerBatchSize(int cleanerBatchSize) {
		_cleanerBatchSize = cleanerBatchSize;
	}

	public void setCleanupAttributes(CleanupAttributes cleanupAttributes) {
		_cleanupAttributes = cleanupAttributes;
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
	 * Stores the caller's list itself, so later changes made by the caller show up here. Null is
	 * accepted, after which getTmLogin returns null.
	 */
	public void setTmLogin(List<String> tmLogin) {
		_tmLogin = tmLogin;
	}

	/**
	 * Same replacement rule as the other state lists: the passed list becomes the live list and
	 * the constructor presets are dropped.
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

	/**
	 * Only flips the flag; the exceptions list is kept as it is when CRC writing is turned off.
	 */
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
	 * Replaces the preset TRANSLATED and SIGNED_OFF list entirely, so passing an empty list clears
	 * the defaults rather than adding to them.
	 */
	public void setWriteUneditedAlignedWithState(List<XliffTargetStateEnum> writeUneditedAlignedWithState) {
		_writeUneditedAlignedWithState = writeUneditedAlignedWithState;
	}

	public void setWriteUneditedClientProvided(boolean writeUneditedClientProvided) {
		_writeUneditedClientProvided = writeUneditedClientProvided;
	}

	public void setWriteUneditedClientProvidedWithState(List<XliffTargetStateEnum> writeUneditedClientProvidedWithState) {
		_writeUneditedClientProvidedWithState = writeUneditedClientProvidedWithState;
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
