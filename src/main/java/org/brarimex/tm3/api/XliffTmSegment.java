/*
 * Holds a translation-memory segment: an XLIFF source and target pair, together with the locales,
 * authorship dates, match scoring and correction data that travel with it. Instances can be built
 * from raw XLIFF strings, from ready XliffSource and XliffTarget objects, or copied from another
 * XliffSegment. String content has line breaks inside equiv-text converted before it is wrapped in
 * segment or target elements. Most state is plain fields behind getters and setters, while the
 * private and context-match flags are derived from other fields. Links to neighbouring segments
 * are not supported; neighbour context is kept only as the previous and next MD5 checksum strings.
 */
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
import org.brarimex.tm3.api.util.XmlNewLineCharacterHandler;

public class XliffTmSegment extends XliffSegment implements ConcordanceMatchProvider
{

	private Map<String, String>				    _attributeMap;
	/**
	 * Starts as an empty list, so callers get a non-null list until setAutoCorrectionTypes
	 * replaces it, possibly with null.
	 */
	private List<XliffTargetReplacement>		_autoCorrectionTypes = new ArrayList<>();
	private Integer							    _cleanupCounter;
	private int									_comparationScore	 = 0;
	private ConcordanceMatch					_concordanceMatch;
	/**
	 * Starts at -1 rather than 0, and setCrcMatch is the only way it changes.
	 */
	private int									_crcMatch			 = -1;
	private Date							    _creationDate;
	private String								_creationUser;
	private DifferencesEvaluation				_differencesEvaluation;
	private MatchEvaluation						_evaluation;
	private ExecutionTime						_executionTime;
	private Integer							    _historyId;
	private Date							    _modificationDate;
	private String								_modificationUser;
	private boolean								_mt;
	private String								_nextMd5Checksum;
	private String								_previousMd5Checksum;
	private boolean								_remote;
	private boolean								_secondary;
	private String								_serverName;
	private String								_sourceBeforeCorrection;
	private Locale								_sourceLocale;
	private Range								_subRange;
	private String								_targetBeforeCorrection;
	private XliffTargetEngine					_targetEngine;
	private Locale								_targetLocale;
	private String								_tmName;

	private String _workgroup;

	/**
	 * Chains through the XliffSource/XliffTarget constructors, so the paragraph ends up null. A
	 * null content string gives a null source or target.
	 */
	public XliffTmSegment(String sourceContent, Locale sourceLocale, String targetContent, Locale targetLocale)
	{
		this(createXliffSource(sourceContent), sourceLocale, createXliffTarget(targetContent), targetLocale);
	}

	/**
	 * Unlike the other string constructors, this one passes the paragraph straight to the
	 * superclass instead of null.
	 */
	public XliffTmSegment(String sourceContent, Locale sourceLocale, String targetContent, Locale targetLocale, XliffParagraph paragraph )
	{
		super(createXliffSource(sourceContent), createXliffTarget(targetContent), paragraph);
		setSourceLocale(sourceLocale);
		setTargetLocale(targetLocale);
	}

	/**
	 * No locales are set here; both stay null until setSourceLocale and setTargetLocale are
	 * called.
	 */
	public XliffTmSegment(String sourceContent, String targetContent)
	{
		this(createXliffSource(sourceContent), createXliffTarget(targetContent));
	}

	/**
	 * Source, target and paragraph are taken from the argument's getters. The TM id, checksums and
	 * locales are copied for any XliffSegment, and the TM-specific fields below are copied only
	 * when the argument is itself an XliffTmSegment.
	 */
	public XliffTmSegment(XliffSegment xliffSegment)
	{
		super(xliffSegment.getSource(), xliffSegment.getTarget(), xliffSegment.getParagraph());

		setTmId(xliffSegment.getTmId());
		setPreviousMd5Checksum(xliffSegment.getPreviousMd5Checksum());
		setNextMd5Checksum(xliffSegment.getNextMd5Checksum());
		setSourceLocale(xliffSegment.getSourceLocale());
		setTargetLocale(xliffSegment.getTargetLocale());

		// Only the fields assigned in this block are carried over. Others, such as the history id,
		// server name, correction texts and concordance match, keep their initial values
		// (comparison score 0, CRC match -1).
		if (xliffSegment instanceof XliffTmSegment)
		{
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
			// The map is copied into a new HashMap, so adding or removing keys on one segment does
			// not affect the other. A null map stays null.
			Map<String, String> originalAttributes = xliffTmSegment.getAttributeMap();
			if (originalAttributes != null)
			{
				_attributeMap = new HashMap<>(originalAttributes);
			}
		}
	}

	public XliffTmSegment(XliffSource segmentSource, Locale sourceLocale, XliffTarget segmentTarget,
							Locale targetLocale)
	{
		this(segmentSource, segmentTarget);
		setSourceLocale(sourceLocale);
		setTargetLocale(targetLocale);
	}

	/**
	 * The String/String constructor and the XliffSource/Locale constructor end here, so their
	 * paragraph is always null.
	 */
	public XliffTmSegment(XliffSource segmentSource, XliffTarget segmentTarget)
	{
		super(segmentSource, segmentTarget, null);
	}

	/**
	 * Returns the stored map itself, not a copy, and may be null when no attributes were set.
	 */
	public Map<String, String> getAttributeMap()
	{
		return _attributeMap;
	}

	public List<XliffTargetReplacement> getAutoCorrectionTypes()
	{
		return _autoCorrectionTypes;
	}

	public Integer getCleanupCounter()
	{
		return _cleanupCounter;
	}

	public int getComparationScore()
	{
		return _comparationScore;
	}

	@Override
	public ConcordanceMatch getConcordanceMatch()
	{
		return _concordanceMatch;
	}

	public int getCrcMatch()
	{
		return _crcMatch;
	}

	public Date getCreationDate()
	{
		return _creationDate;
	}

	public String getCreationUser()
	{
		return _creationUser;
	}

	public DifferencesEvaluation getDifferencesEvaluation()
	{
		return _differencesEvaluation;
	}

	public MatchEvaluation getEvaluation()
	{
		return _evaluation;
	}

	public ExecutionTime getExecutionTime()
	{
		return _executionTime;
	}

	public Integer getHistoryId()
	{
		return _historyId;
	}

	public Date getModificationDate()
	{
		return _modificationDate;
	}

	public String getModificationUser()
	{
		return _modificationUser;
	}

	@Override
	public String getNextMd5Checksum()
	{
		return _nextMd5Checksum;
	}

	/**
	 * Segments are not linked here; neighbour context is only the MD5 checksum strings, so both
	 * neighbour getters and both neighbour setters throw UnsupportedOperationException.
	 */
	@Override
	public XliffSegment getNextSegment()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getPreviousMd5Checksum()
	{
		return _previousMd5Checksum;
	}

	@Override
	public XliffSegment getPreviousSegment()
	{
		throw new UnsupportedOperationException();
	}

	public String getServerName()
	{
		return _serverName;
	}

	public String getSourceBeforeCorrection()
	{
		return _sourceBeforeCorrection;
	}

	@Override
	public Locale getSourceLocale()
	{
		return _sourceLocale;
	}

	public Range getSubRange()
	{
		return _subRange;
	}

	public String getTargetBeforeCorrection()
	{
		return _targetBeforeCorrection;
	}

	public XliffTargetEngine getTargetEngine()
	{
		return _targetEngine;
	}

	@Override
	public Locale getTargetLocale()
	{
		return _targetLocale;
	}

	public String getTmName()
	{
		return _tmName;
	}

	public String getWorkgroup()
	{
		return _workgroup;
	}

	/**
	 * True only when an evaluation is present and marks the segment as a golden TU. With no
	 * evaluation it is false.
	 */
	public boolean isContextMatch()
	{
		MatchEvaluation eval = getEvaluation();
		if (eval != null)
		{
			return eval.isGoldenTu();
		}
		return false;
	}

	public boolean isMt()
	{
		return _mt;
	}

	/**
	 * Requires both the remote flag and a non-empty workgroup. A remote segment with a null or
	 * empty workgroup is not private, and a segment that is not remote is never private.
	 */
	public boolean isPrivate()
	{
		return isRemote() && StringUtils.isNotEmpty(getWorkgroup());
	}

	public boolean isRemote()
	{
		return _remote;
	}

	public boolean isSecondary()
	{
		return _secondary;
	}

	/**
	 * Stores the caller's map reference, so later changes to that map show through
	 * getAttributeMap.
	 */
	public void setAttributeMap(Map<String, String> attributeMap)
	{
		_attributeMap = attributeMap;
	}

	public void setAutoCorrectionTypes(List<XliffTargetReplacement> autoCorrectionTypes)
	{
		_autoCorrectionTypes = autoCorrectionTypes;
	}

	public void setCleanupCounter(Integer cleanupCounter)
	{
		_cleanupCounter = cleanupCounter;
	}

	public void setComparationScore(int comparationScore)
	{
		_comparationScore = comparationScore;
	}

	public void setConcordanceMatch(ConcordanceMatch concordanceMatch)
	{
		_concordanceMatch = concordanceMatch;
	}

	public void setCrcMatch(int crcMatch)
	{
		_crcMatch = crcMatch;
	}

	public void setCreationDate(Date creationDate)
	{
		_creationDate = creationDate;
	}

	public void setCreationUser(String creationUser)
	{
		_creationUser = creationUser;
	}

	public void setDifferencesEvaluation(DifferencesEvaluation differencesEvaluation)
	{
		_differencesEvaluation = differencesEvaluation;
	}

	public void setEvaluation(MatchEvaluation evaluation)
	{
		_evaluation = evaluation;
	}

	public void setExecutionTime(ExecutionTime executionTime)
	{
		_executionTime = executionTime;
	}

	public void setHistoryId(Integer historyId)
	{
		_historyId = historyId;
	}

	public void setModificationDate(Date modificationDate)
	{
		_modificationDate = modificationDate;
	}

	public void setModificationUser(String modificationUser)
	{
		_modificationUser = modificationUser;
	}

	public void setMt(boolean mt)
	{
		_mt = mt;
	}

	public void setNextMd5Checksum(String nextMd5Checksum)
	{
		_nextMd5Checksum = nextMd5Checksum;
	}

	/**
	 * Always throws, matching getNextSegment; use setNextMd5Checksum for neighbour context.
	 */
	public void setNextSegment(XliffSegment nextSegment)
	{
		throw new UnsupportedOperationException();
	}

	public void setPreviousMd5Checksum(String previousMd5Checksum)
	{
		_previousMd5Checksum = previousMd5Checksum;
	}

	public void setPreviousSegment(XliffSegment previousSegment)
	{
		throw new UnsupportedOperationException();
	}

	public void setRemote(boolean remote)
	{
		_remote = remote;
	}

	public void setSecondary(boolean secondary)
	{
		_secondary = secondary;
	}

	public void setServerName(String serverName)
	{
		_serverName = serverName;
	}

	public void setSourceBeforeCorrection(String sourceBeforeCorrection)
	{
		_sourceBeforeCorrection = sourceBeforeCorrection;
	}

	public void setSourceLocale(Locale sourceLocale)
	{
		_sourceLocale = sourceLocale;
	}

	public void setSubRange(Range subRange)
	{
		_subRange = subRange;
	}

	public void setTargetBeforeCorrection(String targetBeforeCorrection)
	{
		_targetBeforeCorrection = targetBeforeCorrection;
	}

	public void setTargetEngine(XliffTargetEngine targetEngine)
	{
		_targetEngine = targetEngine;
	}

	public void setTargetLocale(Locale targetLocale)
	{
		_targetLocale = targetLocale;
	}

	public void setTmName(String tmName)
	{
		_tmName = tmName;
	}

	public void setWorkgroup(String workgroup)
	{
		_workgroup = workgroup;
	}

	/**
	 * Returns null for null content so a segment can be built with a missing side. Otherwise
	 * line-break characters inside equiv-text are converted first, then the text is wrapped as a
	 * segment element, and the second XliffSource argument is passed as null.
	 */
	private static XliffSource createXliffSource(String sourceContent)
	{
		if (sourceContent == null)
		{
			return null;
		}
		return new XliffSource(XliffUtils.createSegmentElement(
				XmlNewLineCharacterHandler.convertLineBreaksCharactersInEquivText(sourceContent)), null);
	}

	/**
	 * Same steps as createXliffSource, but builds a target element and an XliffTarget.
	 */
	private static XliffTarget createXliffTarget(String targetContent)
	{
		if (targetContent == null)
		{
			return null;
		}
		return new XliffTarget(XliffUtils.createTargetElement(
				XmlNewLineCharacterHandler.convertLineBreaksCharactersInEquivText(targetContent)), null);
	}
}
