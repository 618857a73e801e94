package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.differences.DifferencesEvaluation;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetEngine;
import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;

/**
 * Represents a TM segment. It extends {@link XliffSegment} with additional
 * fields used by the TM which are not part of the XLIFF model.
 */
public class XliffTmSegment extends XliffSegment implements ConcordanceMatchProvider {

	private Map<String, String> _attributeMap;
	/**
	 * Starts as an empty list, so the getter returns null only after setAutoCorrectionTypes(null).
	 */
	private List<XliffTargetReplacement> _autoCorrectionTypes = new ArrayList<>();
	private Integer _cleanupCounter;
	private int _comparationScore = 0;
	private ConcordanceMatch _concordanceMatch;
	/**
	 * Defaults to -1, while _comparationScore defaults to 0, until the matching setters run.
	 */
	private int _crcMatch = -1;
	private Date _creationDate;
	private String _creationUser;
	private DifferencesEvaluation _differencesEvaluation;
	private MatchEvaluation _evaluation;
	private ExecutionTime _executionTime;
	private Integer _historyId;
	private Date _modificationDate;
	private String _modificationUser;
	private boolean _mt;
	/**
	 * Neighbour checksums and locales are held here and returned by overridden base getters. The
	 * base class's own values are not consulted.
	 */
	private String _nextMd5Checksum;
	private String _previousMd5Checksum;
	private boolean _remote;
	private boolean _secondary;
	private String _serverName;
	private String _sourceBeforeCorrection;
	private Locale _sourceLocale;
	private Range _subRange;
	private String _targetBeforeCorrection;
	private XliffTargetEngine _targetEngine;
	private Locale _targetLocale;
	private String _tmName;
	private String _workgroup;

	/**
	 * Constructor using plain strings for xliff source and target, as well as
	 * source and target locales.
	 *
	 * @param sourceContent xliff source text
	 * @param sourceLocale source locale
	 * @param targetContent xliff target text
	 * @param targetLocale target locale
	 */
	public XliffTmSegment(String sourceContent, Locale sourceLocale, String targetContent, Locale targetLocale) {
		// Null content strings become null source or target objects, as do those in the other
		// string constructors.
		this(createXliffSource(sourceContent), sourceLocale, createXliffTarget(targetContent), targetLocale);
	}

	/**
	 * Constructor using plain strings for xliff source and target, as well as
	 * source and target locales and xliff paragraph.
	 *
	 * @param sourceContent xliff source text
	 * @param sourceLocale source locale
	 * @param targetContent xliff target text
	 * @param targetLocale target locale
	 * @param paragraph     a {@link org.brarimex.foundation3.xliff.model.XliffParagraph} object.
	 */
	public XliffTmSegment(String sourceContent, Locale sourceLocale, String targetContent, Locale targetLocale, XliffParagraph paragraph) {
		// The only string constructor that passes a paragraph. The others pass null.
		super(createXliffSource(sourceContent), createXliffTarget(targetContent), paragraph);
		setSourceLocale(sourceLocale);
		setTargetLocale(targetLocale);
	}

	/**
	 * Constructor using plain strings for xliff source and target.
	 *
	 * @param sourceContent xliff source text
	 * @param targetContent xliff target text
	 */
	public XliffTmSegment(String sourceContent, String targetContent) {
		this(createXliffSource(sourceContent), createXliffTarget(targetContent));
	}

	/**
	 * Constructor which copies segment data from other xliff segment.
	 *
	 * @param xliffSegment other xliff segment object, from which data will be
	 *                     copied
	 */
	public XliffTmSegment(XliffSegment xliffSegment) {
		// Passes the other segment's source, target and paragraph objects to the base constructor.
		// TM id, checksums and locales are copied from any XliffSegment.
		super(xliffSegment.getSource(), xliffSegment.getTarget(), xliffSegment.getParagraph());

		setTmId(xliffSegment.getTmId());
		setPreviousMd5Checksum(xliffSegment.getPreviousMd5Checksum());
		setNextMd5Checksum(xliffSegment.getNextMd5Checksum());
		setSourceLocale(xliffSegment.getSourceLocale());
		setTargetLocale(xliffSegment.getTargetLocale());
		// TM metadata is copied only from another XliffTmSegment. Auto-correction types, cleanup
		// counter, scores, CRC match, concordance match, execution time, history id, server name,
		// sub-range, target engine and before-correction texts are not copied and keep their
		// defaults.
		if (xliffSegment instanceof XliffTmSegment) {
			XliffTmSegment xliffTmSegment = (XliffTmSegment) xliffSegment;
			_creationDate = xliffTmSegment._creationDate;
			_creationUser = xliffTmSegment._creationUser;
			_differencesEvaluation = xliffTmSegment._differencesEvaluation;
			_evaluation = xliffTmSegment._evaluation;
			_modificationDate = xliffTmSegment._modificationDate;
			_modificationUser = xliffTmSegment._modificationUser;
			_mt = xliffTmSegment._mt;
			_remote = xliffTmSegment._remote;
			_secondary = xliffTmSegment._secondary;
			_tmName = xliffTmSegment._tmName;
			_workgroup = xliffTmSegment._workgroup;
			// The attribute map is copied into a new HashMap, so later changes to either map do
			// not affect the other. A null map stays null.
			Map<String, String> originalAttributes = xliffTmSegment.getAttributeMap();
			if (originalAttributes != null) {
				_attributeMap = new HashMap<String, String>(originalAttributes);
			}
		}
	}

	/**
	 * Constructor for xliff source and target objects, as well as source and
	 * target locales.
	 *
	 * @param segmentSource xliff source object
	 * @param sourceLocale  source locale
	 * @param segmentTarget xliff target object
	 * @param targetLocale  target locale
	 */
	public XliffTmSegment(XliffSource segmentSource, Locale sourceLocale, XliffTarget segmentTarget, Locale targetLocale) {
		// Locales are set after delegation because the two-argument constructor does not take
		// them.
		this(segmentSource, segmentTarget);
		setSourceLocale(sourceLocale);
		setTargetLocale(targetLocale);
	}

	/**
	 * Constructor for xliff source and target objects.
	 *
	 * @param segmentSource xliff source object
	 * @param segmentTarget xliff target object
	 */
	public XliffTmSegment(XliffSource segmentSource, XliffTarget segmentTarget) {
		super(segmentSource, segmentTarget, null);
	}

	/**
	 * The attribute id and value list as part of TM segment.
	 *
	 * @return the attributeMap
	 */
	public Map<String, String> getAttributeMap() {
		return _attributeMap;
	}

	/**
	 * Get list of auto correction types used for correcting target.
	 *
	 * @return list of {@link XliffTargetReplacement} objects.
	 */
	public List<XliffTargetReplacement> getAutoCorrectionTypes() {
		return _autoCorrectionTypes;
	}

	/**
	 * @return the cleanupCounter
	 */
	public Integer getCleanupCounter() {
		return _cleanupCounter;
	}

	/**
	 * @return the comparationScore
	 */
	public int getComparationScore() {
		return _comparationScore;
	}

	/**
	 * Retrieves associated {@link ConcordanceMatch} instance.
	 *
	 * @return associated {@link ConcordanceMatch} instance
	 */
	@Override
	public ConcordanceMatch getConcordanceMatch() {
		return _concordanceMatch;
	}

	/**
	 * Retrieves the CRC match.
	 *
	 * @return the CRC match
	 */
	public int getCrcMatch() {
		return _crcMatch;
	}

	/**
	 * @return the creationDate
	 */
	public Date getCreationDate() {
		return _creationDate;
	}

	/**
	 * @return the creationUser
	 */
	public String getCreationUser() {
		return _creationUser;
	}

	/**
	 * Retrieves associated {@link DifferencesEvaluation} instance.
	 *
	 * @return associated {@link DifferencesEvaluation} instance
	 */
	public DifferencesEvaluation getDifferencesEvaluation() {
		return _differencesEvaluation;
	}

	/**
	 * @return the evaluation
	 */
	public MatchEvaluation getEvaluation() {
		return _evaluation;
	}

	/**
	 * @return the executionTime
	 */
	public ExecutionTime getExecutionTime() {
		return _executionTime;
	}

	/**
	 * @return the historyId
	 */
	public Integer getHistoryId() {
		return _historyId;
	}

	/**
	 * @return the modificationDate
	 */
	public Date getModificationDate() {
		return _modificationDate;
	}

	/**
	 * @return the modificationUser
	 */
	public String getModificationUser() {
		return _modificationUser;
	}

	/**
	 * Only the checksum of the next segment is available. Navigating to the segment itself throws.
	 */
	@Override
	public String getNextMd5Checksum() {
		return _nextMd5Checksum;
	}

	/**
	 * This method is not supported and always throws
	 * {@link UnsupportedOperationException}
	 *
	 * @return nothing
	 */
	@Override
	public XliffSegment getNextSegment() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getPreviousMd5Checksum() {
		return _previousMd5Checksum;
	}

	/**
	 * This method is not supported and always throws
	 * {@link UnsupportedOperationException}
	 *
	 * @return nothing
	 */
	@Override
	public XliffSegment getPreviousSegment() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return _serverName;
	}

	/**
	 * Retrieves source text before auto formatting correction has been applied.
	 *
	 * @return the original source text
	 */
	public String getSourceBeforeCorrection() {
		return _sourceBeforeCorrection;
	}

	/**
	 * Retrieves the source locale.
	 *
	 * @return the source locale
	 */
	@Override
	public Locale getSourceLocale() {
		return _sourceLocale;
	}

	/**
	 * @return the subRange
	 */
	public Range getSubRange() {
		return _subRange;
	}

	/**
	 * Retrieves target text before auto formatting correction has been applied.
	 *
	 * @return the original target text
	 */
	public String getTargetBeforeCorrection() {
		return _targetBeforeCorrection;
	}

	/**
	 * The target engine used for the TM segment.
	 *
	 * @return the targetEngine
	 */
	public XliffTargetEngine getTargetEngine() {
		return _targetEngine;
	}

	/**
	 * Retrieves the target locale.
	 *
	 * @return the target locale
	 */
	@Override
	public Locale getTargetLocale() {
		return _targetLocale;
	}

	/**
	 * @return the tmName
	 */
	public String getTmName() {
		return _tmName;
	}

	/**
	 * @return the workgroup
	 */
	public String getWorkgroup() {
		return _workgroup;
	}

	/**
	 * Return true if segment match is context match.
	 *
	 * @return true if segment match is context match.
	 */
	public boolean isContextMatch() {
		// A context match is read from the evaluation's golden-TU flag. Without an evaluation the
		// result is false.
		MatchEvaluation eval = getEvaluation();
		if (eval != null) {
			return eval.isGoldenTu();
		}
		return false;
	}

	/**
	 * @return the mt
	 */
	public boolean isMt() {
		return _mt;
	}

	/**
	 * @return whether the segment is private or not
	 */
	public boolean isPrivate() {
		// True only for remote segments with a non-empty workgroup. A workgroup of blanks still
		// counts, because isNotEmpty does not trim.
		return isRemote() && StringUtils.isNotEmpty(getWorkgroup());
	}

	/**
	 * @return the remote
	 */
	public boolean isRemote() {
		return _remote;
	}

	/**
	 * @return the secondary
	 */
	public boolean isSecondary() {
		return _secondary;
	}

	/**
	 * Sets the attribute id and value list of TM segment.
	 *
	 * @param attributeMap the list of id and value of attribute
	 */
	public void setAttributeMap(Map<String, String> attributeMap) {
		// Stored by reference. Only the copy constructor makes its own copy of the map.
		_attributeMap = attributeMap;
	}

	/**
	 * Set list of auto correction types applied to target text.
	 *
	 * @param autoCorrectionTypes list of {@link XliffTargetReplacement}
	 */
	public void setAutoCorrectionTypes(List<XliffTargetReplacement> autoCorrectionTypes) {
		_autoCorrectionTypes = autoCorrectionTypes;
	}

	/**
	 * @param cleanupCounter the cleanupCounter to set
	 */
	public void setCleanupCounter(Integer cleanupCounter) {
		_cleanupCounter = cleanupCounter;
	}

	/**
	 * @param comparationScore the comparationScore to set
	 */
	public void setComparationScore(int comparationScore) {
		_comparationScore = comparationScore;
	}

	/**
	 * Sets {@link ConcordanceMatch} instance for segment.
	 *
	 * @param concordanceMatch {@link ConcordanceMatch} instance for segment
	 */
	public void setConcordanceMatch(ConcordanceMatch concordanceMatch) {
		_concordanceMatch = concordanceMatch;
	}

	/**
	 * Sets a CRC match.
	 *
	 * @param crcMatch the CRC match to set
	 */
	public void setCrcMatch(int crcMatch) {
		_crcMatch = crcMatch;
	}

	/**
	 * @param creationDate the creationDate to set
	 */
	public void setCreationDate(Date creationDate) {
		_creationDate = creationDate;
	}

	/**
	 * @param creationUser the creationUser to set
	 */
	public void setCreationUser(String creationUser) {
		_creationUser = creationUser;
	}

	/**
	 * Sets instance of {@link DifferencesEvaluation} for segment.
	 *
	 * @param differencesEvaluation {@link DifferencesEvaluation} instance
	 */
	public void setDifferencesEvaluation(DifferencesEvaluation differencesEvaluation) {
		_differencesEvaluation = differencesEvaluation;
	}

	/**
	 * @param evaluation the evaluation to set
	 */
	public void setEvaluation(MatchEvaluation evaluation) {
		_evaluation = evaluation;
	}

	/**
	 * @param executionTime the executionTime to set
	 */
	public void setExecutionTime(ExecutionTime executionTime) {
		_executionTime = executionTime;
	}

	/**
	 * @param historyId the historyId to set
	 */
	public void setHistoryId(Integer historyId) {
		_historyId = historyId;
	}

	/**
	 * @param modificationDate the modificationDate to set
	 */
	public void setModificationDate(Date modificationDate) {
		_modificationDate = modificationDate;
	}

	/**
	 * @param modificationUser the modificationUser to set
	 */
	public void setModificationUser(String modificationUser) {
		_modificationUser = modificationUser;
	}

	/**
	 * @param mt the mt to set
	 */
	public void setMt(boolean mt) {
		_mt = mt;
	}

	/**
	 * @param nextMd5Checksum the nextMd5Checksum to set
	 */
	public void setNextMd5Checksum(String nextMd5Checksum) {
		_nextMd5Checksum = nextMd5Checksum;
	}

	/**
	 * This method is not supported and always throws
	 * {@link UnsupportedOperationException}
	 *
	 * @param nextSegment nothing
	 */
	@Override
	public void setNextSegment(XliffSegment nextSegment) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @param previousMd5Checksum the previousMd5Checksum to set
	 */
	public void setPreviousMd5Checksum(String previousMd5Checksum) {
		_previousMd5Checksum = previousMd5Checksum;
	}

	/**
	 * This method is not supported and always throws
	 * {@link UnsupportedOperationException}
	 *
	 * @param previousSegment nothing
	 */
	@Override
	public void setPreviousSegment(XliffSegment previousSegment) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @param remote the remote to set
	 */
	public void setRemote(boolean remote) {
		_remote = remote;
	}

	/**
	 * @param secondary the secondary to set
	 */
	public void setSecondary(boolean secondary) {
		_secondary = secondary;
	}

	/**
	 * @param serverName the serverName to set
	 */
	public void setServerName(String serverName) {
		_serverName = serverName;
	}

	/**
	 * Set original source text (i.e. before auto format correction is performed).
	 *
	 * @param sourceBeforeCorrection original source text
	 */
	public void setSourceBeforeCorrection(String sourceBeforeCorrection) {
		_sourceBeforeCorrection = sourceBeforeCorrection;
	}

	/**
	 * Sets the source locale.
	 *
	 * @param sourceLocale the source locale
	 */
	public void setSourceLocale(Locale sourceLocale) {
		_sourceLocale = sourceLocale;
	}

	/**
	 * @param subRange the subRange to set
	 */
	public void setSubRange(Range subRange) {
		_subRange = subRange;
	}

	/**
	 * Set original target text (i.e. before auto format correction is performed).
	 *
	 * @param targetBeforeCorrection original target text
	 */
	public void setTargetBeforeCorrection(String targetBeforeCorrection) {
		_targetBeforeCorrection = targetBeforeCorrection;
	}

	/**
	 * @param targetEngine the targetEngine to set
	 */
	public void setTargetEngine(XliffTargetEngine targetEngine) {
		_targetEngine = targetEngine;
	}

	/**
	 * Sets the target locale.
	 *
	 * @param targetLocale the target locale
	 */
	public void setTargetLocale(Locale targetLocale) {
		_targetLocale = targetLocale;
	}

	/**
	 * @param tmName the tmName to set
	 */
	public void setTmName(String tmName) {
		_tmName = tmName;
	}

	/**
	 * @param workgroup the workgroup to set
	 */
	public void setWorkgroup(String workgroup) {
		this._workgroup = workgroup;
	}

	/**
	 * A null string maps to a null source, which lets the string constructors accept null content.
	 */
	private static XliffSource createXliffSource(String sourceContent) {
		if (sourceContent == null) {
			return null;
		}

		return new XliffSource(XliffUtils.createSegmentElement(sourceContent), null);
	}

	private static XliffTarget createXliffTarget(String targetContent) {
		if (targetContent == null) {
			return null;
		}

		return new XliffTarget(XliffUtils.createTargetElement(targetContent), null);
	}
}
