/*
 * Holds one translation-memory match as mutable fields, filled either by copying another
 * TmSegmentMatch or from a bare XliffSegment, and turns it back into an XliffTmSegment through
 * toXliffTmSegment. The XLIFF source and target strings are kept beside parsed TextTagList views
 * of them, and the four setXliff* setters refresh both forms together, so a change made through
 * one shows up in the other. No constructor sets subRange, documentDataType or the CRC match type;
 * they keep their defaults unless their setters run before conversion.
 */
package org.brarimex.tm3.penalizer2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.differences.DifferencesEvaluation;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetEngine;
import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.penalizer.util.TextTagList;

public class Match implements TmSegmentMatch
{

	/**
	 * Stands in for the creator when the copied match has a null or empty creation user, and is
	 * always used for segments built from an XliffSegment.
	 */
	private final static String CREATION_USER_DEFAULT = "unknown";
	/**
	 * Epoch date used in place of a missing creation date; since every constructor assigns either
	 * it or a non-null date and no setter exists, creationDate is never null.
	 */
	private final static Date DATE_ZERO = new Date(0);
	private static final long serialVersionUID = 1L;
	private List<XliffTargetReplacement> _autoCorrectionTypes;
	/**
	 * Stays 0 unless setCrcMatchType is called; it is handed to the segment's setCrcMatch during
	 * conversion.
	 */
	private int _crcMatchType = 0;
	private XliffTargetEngine _targetEngine;
	private Map<String, String> attributeMap;
	private String cleanSourceText;
	private Date creationDate;
	private String creationUser;
	private DifferencesEvaluation differencesEvaluation;
	private String documentDataType;
	private MatchEvaluation evaluation;
	private ExecutionTime executionTime;
	private boolean isMt;
	private boolean isPrivate;
	private boolean isRemote;
	private boolean isSecondary;
	private Date modificationDate;
	private String modificationUser;
	private String nextMd5Checksum;
	private String previousMd5Checksum;
	private int score;
	private String sourceBeforeCorrection;
	/**
	 * Parsed form of xliffSource; setXliffSource and setXliffSourceList keep the two in step.
	 */
	private TextTagList sourceList;
	private Locale sourceLocale;
	private Range subRange;
	private String targetBeforeCorrection;
	/**
	 * Parsed form of xliffTarget, kept in step by setXliffTarget and setXliffTargetList.
	 */
	private TextTagList targetList;
	private Locale targetLocale;
	private String tmId;
	private String tmName;
	private String workgroup;
	private String xliffSource;
	private String xliffTarget;

	/**
	 * Copies the fields of another match; the differences evaluation, evaluation and execution
	 * time objects are shared by reference, while the attribute map is a fresh HashMap and the
	 * auto-correction list starts empty rather than copied.
	 */
	public Match(TmSegmentMatch match)
	{
		// defaultIfEmpty treats both null and "" as missing, so a creation user of "" becomes
		// "unknown".
		creationUser = StringUtils.defaultIfEmpty(match.getCreationUser(), CREATION_USER_DEFAULT);
		creationDate = (match.getCreationDate() != null) ? match.getCreationDate() : DATE_ZERO;
		modificationUser = match.getModificationUser();
		modificationDate = match.getModificationDate();
		sourceLocale = match.getSourceLocale();
		targetLocale = match.getTargetLocale();
		xliffSource = match.getXliffSourceContent();
		xliffTarget = match.getXliffTargetContent();
		cleanSourceText = match.getCleanSourceText();
		// Both tag lists are parsed from the strings just read, so they reflect the copied content
		// rather than the other match's own lists.
		sourceList = new TextTagList(xliffSource);
		targetList = new TextTagList(xliffTarget);
		score = match.getScore();
		isPrivate = match.isPrivate();
		isRemote = match.isRemote();
		isSecondary = match.isSecondary();
		isMt = match.isMt();
		attributeMap = new HashMap<String, String>();
		// Skipping putAll on a null map leaves an empty map instead of throwing.
		if (match.getAttributeMap() != null)
		{
			attributeMap.putAll(match.getAttributeMap());
		}
		differencesEvaluation = match.getDifferencesEvaluation();
		evaluation = match.getEvaluation();
		tmId = match.getTmId();
		tmName = match.getTmName();
		workgroup = match.getWorkgroup();
		previousMd5Checksum = match.getPreviousMd5Checksum();
		nextMd5Checksum = match.getNextMd5Checksum();
		sourceBeforeCorrection = match.getSourceBeforeCorrection();
		targetBeforeCorrection = match.getTargetBeforeCorrection();
		executionTime = match.getExecutionTime();
		_autoCorrectionTypes = new ArrayList<XliffTargetReplacement>();
		_targetEngine = match.getTargetEngine();
	}

	/**
	 * Same copying as the single-argument constructor, except that a non-null differences
	 * evaluation and evaluation are rebuilt through their own copy constructors instead of being
	 * shared; null ones stay null.
	 */
	public Match(TmSegmentMatch match, boolean fairCopy)
	{
		creationUser = StringUtils.defaultIfEmpty(match.getCreationUser(), CREATION_USER_DEFAULT);
		creationDate = (match.getCreationDate() != null) ? match.getCreationDate() : DATE_ZERO;
		modificationUser = match.getModificationUser();
		modificationDate = match.getModificationDate();
		sourceLocale = match.getSourceLocale();
		targetLocale = match.getTargetLocale();
		xliffSource = match.getXliffSourceContent();
		xliffTarget = match.getXliffTargetContent();
		cleanSourceText = match.getCleanSourceText();
		sourceList = new TextTagList(xliffSource);
		targetList = new TextTagList(xliffTarget);
		score = match.getScore();
		isPrivate = match.isPrivate();
		isRemote = match.isRemote();
		isSecondary = match.isSecondary();
		isMt = match.isMt();
		attributeMap = new HashMap<String, String>();
		if (match.getAttributeMap() != null)
		{
			attributeMap.putAll(match.getAttributeMap());
		}
		if (match.getDifferencesEvaluation() != null)
		{
			differencesEvaluation = new DifferencesEvaluation(match.getDifferencesEvaluation());
		}
		if (match.getEvaluation() != null)
		{
			evaluation = new MatchEvaluation(match.getEvaluation());
		}
		tmId = match.getTmId();
		tmName = match.getTmName();
		workgroup = match.getWorkgroup();
		previousMd5Checksum = match.getPreviousMd5Checksum();
		nextMd5Checksum = match.getNextMd5Checksum();
		sourceBeforeCorrection = match.getSourceBeforeCorrection();
		targetBeforeCorrection = match.getTargetBeforeCorrection();
		executionTime = match.getExecutionTime();
		_autoCorrectionTypes = new ArrayList<XliffTargetReplacement>();
		_targetEngine = match.getTargetEngine();
	}

	/**
	 * Builds a match from a segment with no TM history: score 0, all flags false, creator
	 * "unknown" at the epoch date, and tmName "dummy"; executionTime and the target engine are
	 * left null.
	 */
	public Match(XliffSegment segment)
	{
		creationUser = CREATION_USER_DEFAULT;
		creationDate = DATE_ZERO;
		modificationUser = null;
		modificationDate = null;
		sourceLocale = segment.getSourceLocale();
		targetLocale = segment.getTargetLocale();
		xliffSource = segment.getSource().getXliffContent();
		XliffTarget temp = segment.getTarget();
		// A segment without a target gets an empty target string, so the target tag list is parsed
		// from "" rather than null.
		xliffTarget = (temp != null) ? temp.getXliffContent() : "";
		cleanSourceText = segment.getSource().extractTextOnly();
		sourceList = new TextTagList(xliffSource);
		targetList = new TextTagList(xliffTarget);
		score = 0;
		isPrivate = false;
		isRemote = false;
		isSecondary = false;
		isMt = false;
		attributeMap = new HashMap<String, String>();
		differencesEvaluation = null;
		evaluation = null;
		tmId = segment.getTmId();
		tmName = "dummy";
		workgroup = null;
		previousMd5Checksum = segment.getPreviousMd5Checksum();
		nextMd5Checksum = segment.getNextMd5Checksum();
		// The before-correction values equal the current content, so no correction is recorded at
		// construction.
		sourceBeforeCorrection = xliffSource;
		targetBeforeCorrection = xliffTarget;
		_autoCorrectionTypes = new ArrayList<XliffTargetReplacement>();
	}

	/**
	 * Returns the live map, so changes by the caller alter what toXliffTmSegment later passes on.
	 */
	public Map<String, String> getAttributeMap()
	{
		return attributeMap;
	}

	/**
	 * @return the _autoCorrectionTypes
	 */
	@Override
	public List<XliffTargetReplacement> getAutoCorrectionTypes()
	{
		return _autoCorrectionTypes;
	}

	public String getCleanSourceText()
	{
		return cleanSourceText;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public String getCreationUser()
	{
		return creationUser;
	}

	public DifferencesEvaluation getDifferencesEvaluation()
	{
		return differencesEvaluation;
	}

	public String getDocumentDataType()
	{
		return documentDataType;
	}

	public MatchEvaluation getEvaluation()
	{
		return evaluation;
	}

	public ExecutionTime getExecutionTime()
	{
		return executionTime;
	}

	public Date getModificationDate()
	{
		return modificationDate;
	}

	public String getModificationUser()
	{
		return modificationUser;
	}

	public String getNextMd5Checksum()
	{
		return nextMd5Checksum;
	}

	public String getPreviousMd5Checksum()
	{
		return previousMd5Checksum;
	}

	public int getScore()
	{
		return score;
	}

	/**
	 * Gets the sourceBeforeCorrection
	 *
	 * @return the sourceBeforeCorrection
	 */
	public String getSourceBeforeCorrection()
	{
		return sourceBeforeCorrection;
	}

	public TextTagList getSourceList()
	{
		return sourceList;
	}

	public Locale getSourceLocale()
	{
		return sourceLocale;
	}

	@Override
	public Range getSubRange()
	{
		return subRange;
	}

	/**
	 * Gets the targetBeforeCorrection
	 *
	 * @return the targetBeforeCorrection
	 */
	public String getTargetBeforeCorrection()
	{
		return targetBeforeCorrection;
	}

	/**
	 * @return the _targetEngine
	 */
	@Override
	public XliffTargetEngine getTargetEngine()
	{
		return _targetEngine;
	}

	public TextTagList getTargetList()
	{
		return targetList;
	}

	public Locale getTargetLocale()
	{
		return targetLocale;
	}

	public String getTmId()
	{
		return tmId;
	}

	public String getTmName()
	{
		return tmName;
	}

	@Override
	public String getWfSourceContent()
	{
		// Always null for this type of match, whatever content it holds.
		return null;
	}

	@Override
	public String getWfTargetContent()
	{
		// Always null, like the source counterpart.
		return null;
	}

	public String getWorkgroup()
	{
		return workgroup;
	}

	public String getXliffSourceContent()
	{
		return xliffSource;
	}

	public String getXliffTargetContent()
	{
		return xliffTarget;
	}

	public boolean isMt()
	{
		return isMt;
	}

	public boolean isPrivate()
	{
		return isPrivate;
	}

	public boolean isRemote()
	{
		return isRemote;
	}

	@Override
	public boolean isSecondary()
	{
		return isSecondary;
	}

	public void setAttributeMap(Map<String, String> attributeMap)
	{
		// Stores the given map itself rather than copying it, so the caller and this match share
		// later changes; a null map is passed on to the segment as null.
		this.attributeMap = attributeMap;
	}

	public void setCrcMatchType(int crcMatchType)
	{
		_crcMatchType = crcMatchType;
	}

	@Override
	public void setDifferencesEvaluation(DifferencesEvaluation differencesEvaluation)
	{
		this.differencesEvaluation = differencesEvaluation;
	}

	public void setDocumentDataType(String documentDataType)
	{
		this.documentDataType = documentDataType;
	}

	public void setEvaluation(MatchEvaluation evaluation)
	{
		this.evaluation = evaluation;
	}

	public void setModificationDate(Date modificationDate)
	{
		this.modificationDate = modificationDate;
	}

	public void setModificationUser(String modificationUser)
	{
		this.modificationUser = modificationUser;
	}

	public void setScore(int score)
	{
		this.score = score;
	}

	public void setSubRange(Range subRange)
	{
		this.subRange = subRange;
	}

	public void setXliffSource(String theXliffSource)
	{
		xliffSource = theXliffSource;
		// Only the tag list is rebuilt here; cleanSourceText keeps its earlier value, and only
		// setXliffSourceList refreshes it.
		sourceList = new TextTagList(xliffSource);
	}

	/**
	 * Keeps the caller's list object itself and derives the string from it, so later edits to that
	 * list are not reflected in xliffSource until this is called again.
	 */
	public void setXliffSourceList(TextTagList contentList)
	{
		xliffSource = contentList.toString();
		sourceList = contentList;
		// The plain text comes from the list's text portion, keeping cleanSourceText consistent
		// with the new source.
		cleanSourceText = contentList.getTextString();
	}

	public void setXliffTarget(String theXliffTarget)
	{
		xliffTarget = theXliffTarget;
		targetList = new TextTagList(xliffTarget);
	}

	/**
	 * Target counterpart of setXliffSourceList; there is no clean target text field to refresh.
	 */
	public void setXliffTargetList(TextTagList contentList)
	{
		xliffTarget = contentList.toString();
		targetList = contentList;
	}

	/**
	 * Rebuilds XML elements from the current strings, so any setXliff* change made before this
	 * call is reflected, then transfers the metadata field by field onto the new segment; the map
	 * and auto-correction list objects are the ones this match holds.
	 */
	@Override
	public XliffTmSegment toXliffTmSegment()
	{
		// Source and target use different element factories, each building the element type
		// expected by its wrapper.
		Element sourceElem = XliffUtils.createSegmentElement(xliffSource);
		Element targetElem = XliffUtils.createTargetElement(xliffTarget);
		XliffSource source = new XliffSource(sourceElem, null);
		XliffTarget target = new XliffTarget(targetElem, null);
		XliffTmSegment segment = new XliffTmSegment(source, target);
		segment.setCreationDate(creationDate);
		segment.setCreationUser(creationUser);
		segment.setModificationDate(modificationDate);
		segment.setModificationUser(modificationUser);
		segment.setPreviousMd5Checksum(getPreviousMd5Checksum());
		segment.setNextMd5Checksum(getNextMd5Checksum());
		segment.setWorkgroup(workgroup);
		segment.setAttributeMap(attributeMap);
		segment.setSourceLocale(sourceLocale);
		segment.setTargetLocale(targetLocale);
		segment.setTmId(tmId);
		segment.setTmName(tmName);
		segment.setSecondary(isSecondary);
		segment.setRemote(isRemote);
		segment.setMt(isMt);
		segment.setDifferencesEvaluation(getDifferencesEvaluation());
		segment.setEvaluation(getEvaluation());
		// The score is applied to the segment's target rather than set on the segment itself.
		segment.getTarget().updateScore(getScore());
		segment.setSubRange(getSubRange());
		segment.setSourceBeforeCorrection(getSourceBeforeCorrection());
		segment.setTargetBeforeCorrection(getTargetBeforeCorrection());
		segment.setExecutionTime(executionTime);
		// Passes 0 unless setCrcMatchType was called earlier.
		segment.setCrcMatch(_crcMatchType);
		segment.setAutoCorrectionTypes(getAutoCorrectionTypes());
		segment.setTargetEngine(getTargetEngine());
		return segment;
	}
}
