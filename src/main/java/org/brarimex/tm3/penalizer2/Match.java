/*
 * Holds one translation-memory match: the source and target XLIFF strings, tag lists parsed from
 * them, the source's plain text, a score, and metadata such as users, dates, locales, memory
 * identity, neighbour checksums and flags. It can be built from a document segment with default
 * metadata, or copied from another match, either sharing or cloning its evaluation objects. The
 * XLIFF setters keep each string and its tag list in step. toXliffTmSegment turns the match back
 * into an XliffTmSegment, rebuilding the source and target elements from the stored strings.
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
import org.brarimex.tm3.api.util.XmlNewLineCharacterHandler;
import org.brarimex.tm3.penalizer.util.TextTagList;

public class Match implements TmSegmentMatch {
  /**
   * Epoch date used as the creation date when none is known, so every constructor leaves
   * creationDate non-null.
   */
  private static final Date DATE_ZERO = new Date(0);

  /**
   * Creation user for matches built from a document segment; the copy constructors fall back to
   * the same text when the other match has an empty or null user.
   */
  private static final String CREATION_USER_DEFAULT = "unknown";

  private static final long serialVersionUID = 1L;

  private Map<String, String> attributeMap;

  private List<XliffTargetReplacement> _autoCorrectionTypes;

  /**
   * Source text without tags; FuzzyEvaluator.evaluateMatches scores this against the document
   * sentence.
   */
  private String cleanSourceText;

  private String creationUser;

  private Date creationDate;

  private String modificationUser;

  private Date modificationDate;

  private DifferencesEvaluation differencesEvaluation;

  private Locale sourceLocale;

  private Locale targetLocale;

  private MatchEvaluation evaluation;

  private String tmId;

  private String tmName;

  private String workgroup;

  private String xliffSource;

  /**
   * Parsed form of xliffSource; the source setters replace it whenever xliffSource changes.
   */
  private TextTagList sourceList;

  private String xliffTarget;

  /**
   * Parsed form of xliffTarget, kept in step by the target setters.
   */
  private TextTagList targetList;

  /**
   * Fuzzy score; evaluateMatches sets it to 0 for machine-translation matches, and
   * toXliffTmSegment writes it onto the target.
   */
  private int score;

  private String previousMd5Checksum;

  private String nextMd5Checksum;

  private boolean isPrivate;

  private boolean isRemote;

  private boolean isSecondary;

  private boolean isMt;

  /**
   * Constructors set this to the source content at creation, or copy it from the other match.
   */
  private String sourceBeforeCorrection;

  private String targetBeforeCorrection;

  private String documentDataType;

  private ExecutionTime executionTime;

  private Range subRange;

  /**
   * Stays 0 unless setCrcMatchType is called; passed on by toXliffTmSegment.
   */
  private int _crcMatchType = 0;

  private XliffTargetEngine _targetEngine;

  /**
   * Wraps a document segment as a match: metadata gets defaults, score is 0, no modification user
   * or date, and the before-correction texts equal the current content.
   */
  public Match(XliffSegment other) {
    creationUser = CREATION_USER_DEFAULT;
    creationDate = DATE_ZERO;
    modificationUser = null;
    modificationDate = null;
    sourceLocale = other.getSourceLocale();
    targetLocale = other.getTargetLocale();

    xliffSource = other.getSource().getXliffContent();
    XliffTarget temp = other.getTarget();
    // A segment without a target gets an empty string, so TextTagList and targetBeforeCorrection
    // never receive null from this constructor.
    xliffTarget = (temp != null) ? temp.getXliffContent() : "";
    cleanSourceText = other.getSource().extractTextOnly();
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
    tmId = other.getTmId();
    // Fixed name, since a document segment carries no memory name.
    tmName = "dummy";
    workgroup = null;
    previousMd5Checksum = other.getPreviousMd5Checksum();
    nextMd5Checksum = other.getNextMd5Checksum();
    sourceBeforeCorrection = xliffSource;
    targetBeforeCorrection = xliffTarget;
    _autoCorrectionTypes = new ArrayList<XliffTargetReplacement>();
  }

  /**
   * Copy whose DifferencesEvaluation and MatchEvaluation are the same objects as the other
   * match's, so changing them through one match shows in both.
   */
  public Match(TmSegmentMatch other) {
    creationUser = StringUtils.defaultIfEmpty(other.getCreationUser(), "unknown");
    creationDate = (other.getCreationDate() != null) ? other.getCreationDate() : DATE_ZERO;
    modificationUser = other.getModificationUser();
    modificationDate = other.getModificationDate();
    sourceLocale = other.getSourceLocale();
    targetLocale = other.getTargetLocale();
    xliffSource = other.getXliffSourceContent();
    xliffTarget = other.getXliffTargetContent();
    cleanSourceText = other.getCleanSourceText();
    sourceList = new TextTagList(xliffSource);
    targetList = new TextTagList(xliffTarget);
    score = other.getScore();
    isPrivate = other.isPrivate();
    isRemote = other.isRemote();
    isSecondary = other.isSecondary();
    isMt = other.isMt();
    // A new map holds the other match's entries, so later puts here leave the other match's map
    // unchanged.
    attributeMap = new HashMap<String, String>();
    if (other.getAttributeMap() != null) {
      attributeMap.putAll(other.getAttributeMap());
    }
    differencesEvaluation = other.getDifferencesEvaluation();
    evaluation = other.getEvaluation();
    tmId = other.getTmId();
    tmName = other.getTmName();
    workgroup = other.getWorkgroup();
    previousMd5Checksum = other.getPreviousMd5Checksum();
    nextMd5Checksum = other.getNextMd5Checksum();
    sourceBeforeCorrection = other.getSourceBeforeCorrection();
    targetBeforeCorrection = other.getTargetBeforeCorrection();
    executionTime = other.getExecutionTime();
    // Auto-correction types start empty; subRange, document data type and CRC match type also
    // start unset rather than copied.
    _autoCorrectionTypes = new ArrayList<XliffTargetReplacement>();
    _targetEngine = other.getTargetEngine();
  }

  /**
   * Copy that builds new DifferencesEvaluation and MatchEvaluation objects through their copy
   * constructors when the other match has them, and leaves them null otherwise; all other fields
   * are taken as in the constructor above.
   */
  public Match(TmSegmentMatch other, boolean deepCopy) {
    creationUser = StringUtils.defaultIfEmpty(other.getCreationUser(), "unknown");
    creationDate = (other.getCreationDate() != null) ? other.getCreationDate() : DATE_ZERO;
    modificationUser = other.getModificationUser();
    modificationDate = other.getModificationDate();
    sourceLocale = other.getSourceLocale();
    targetLocale = other.getTargetLocale();
    xliffSource = other.getXliffSourceContent();
    xliffTarget = other.getXliffTargetContent();
    cleanSourceText = other.getCleanSourceText();
    sourceList = new TextTagList(xliffSource);
    targetList = new TextTagList(xliffTarget);
    score = other.getScore();
    isPrivate = other.isPrivate();
    isRemote = other.isRemote();
    isSecondary = other.isSecondary();
    isMt = other.isMt();
    attributeMap = new HashMap<String, String>();
    if (other.getAttributeMap() != null) {
      attributeMap.putAll(other.getAttributeMap());
    }
    if (other.getDifferencesEvaluation() != null) {
      differencesEvaluation = new DifferencesEvaluation(other.getDifferencesEvaluation());
    }
    if (other.getEvaluation() != null) {
      evaluation = new MatchEvaluation(other.getEvaluation());
    }
    tmId = other.getTmId();
    tmName = other.getTmName();
    workgroup = other.getWorkgroup();
    previousMd5Checksum = other.getPreviousMd5Checksum();
    nextMd5Checksum = other.getNextMd5Checksum();
    sourceBeforeCorrection = other.getSourceBeforeCorrection();
    targetBeforeCorrection = other.getTargetBeforeCorrection();
    executionTime = other.getExecutionTime();
    _autoCorrectionTypes = new ArrayList<XliffTargetReplacement>();
    _targetEngine = other.getTargetEngine();
  }

  @Override
  public Map<String, String> getAttributeMap() {
    return attributeMap;
  }

  public List<XliffTargetReplacement> getAutoCorrectionTypes() {
    return _autoCorrectionTypes;
  }

  @Override
  public String getCleanSourceText() {
    return cleanSourceText;
  }

  @Override
  public Date getCreationDate() {
    return creationDate;
  }

  @Override
  public String getCreationUser() {
    return creationUser;
  }

  @Override
  public DifferencesEvaluation getDifferencesEvaluation() {
    return differencesEvaluation;
  }

  public String getDocumentDataType() {
    return documentDataType;
  }

  @Override
  public MatchEvaluation getEvaluation() {
    return evaluation;
  }

  @Override
  public ExecutionTime getExecutionTime() {
    return executionTime;
  }

  @Override
  public Date getModificationDate() {
    return modificationDate;
  }

  @Override
  public String getModificationUser() {
    return modificationUser;
  }

  @Override
  public String getNextMd5Checksum() {
    return nextMd5Checksum;
  }

  @Override
  public String getPreviousMd5Checksum() {
    return previousMd5Checksum;
  }

  @Override
  public int getScore() {
    return score;
  }

  @Override
  public String getSourceBeforeCorrection() {
    return sourceBeforeCorrection;
  }

  public TextTagList getSourceList() {
    return sourceList;
  }

  @Override
  public Locale getSourceLocale() {
    return sourceLocale;
  }

  public Range getSubRange() {
    return subRange;
  }

  @Override
  public String getTargetBeforeCorrection() {
    return targetBeforeCorrection;
  }

  @Override
  public XliffTargetEngine getTargetEngine() {
    return _targetEngine;
  }

  public TextTagList getTargetList() {
    return targetList;
  }

  @Override
  public Locale getTargetLocale() {
    return targetLocale;
  }

  @Override
  public String getTmId() {
    return tmId;
  }

  @Override
  public String getTmName() {
    return tmName;
  }

  /**
   * Always null for this class.
   */
  @Override
  public String getWfSourceContent() {
    return null;
  }

  @Override
  public String getWfTargetContent() {
    return null;
  }

  @Override
  public String getWorkgroup() {
    return workgroup;
  }

  @Override
  public String getXliffSourceContent() {
    return xliffSource;
  }

  @Override
  public String getXliffTargetContent() {
    return xliffTarget;
  }

  @Override
  public boolean isMt() {
    return isMt;
  }

  @Override
  public boolean isPrivate() {
    return isPrivate;
  }

  @Override
  public boolean isRemote() {
    return isRemote;
  }

  @Override
  public boolean isSecondary() {
    return isSecondary;
  }

  /**
   * Stores the given map itself, unlike the constructors, which copy entries into a new map.
   */
  public void setAttributeMap(Map<String, String> map) {
    attributeMap = map;
  }

  public void setCrcMatchType(int crcMatchType) {
    _crcMatchType = crcMatchType;
  }

  public void setDifferencesEvaluation(DifferencesEvaluation evaluation) {
    differencesEvaluation = evaluation;
  }

  public void setDocumentDataType(String documentDataType) {
    this.documentDataType = documentDataType;
  }

  @Override
  public void setEvaluation(MatchEvaluation evaluation) {
    this.evaluation = evaluation;
  }

  public void setModificationDate(Date date) {
    modificationDate = date;
  }

  public void setModificationUser(String user) {
    modificationUser = user;
  }

  @Override
  public void setScore(int score) {
    this.score = score;
  }

  @Override
  public void setSubRange(Range subRange) {
    this.subRange = subRange;
  }

  /**
   * Re-parses the tag list from the new string; cleanSourceText keeps its old value, and
   * setXliffSourceList is the setter that refreshes it.
   */
  public void setXliffSource(String xliffSourc) {
    xliffSource = xliffSourc;
    sourceList = new TextTagList(xliffSource);
  }

  /**
   * The list is taken as given: the XLIFF string comes from its toString and the clean source text
   * from its getTextString.
   */
  public void setXliffSourceList(TextTagList contentList) {
    xliffSource = contentList.toString();
    sourceList = contentList;
    cleanSourceText = contentList.getTextString();
  }

  /**
   * Re-parses the target tag list so it matches the new string.
   */
  public void setXliffTarget(String xliffTarge) {
    xliffTarget = xliffTarge;
    targetList = new TextTagList(xliffTarge);
  }

  /**
   * Target counterpart of setXliffSourceList; no plain text is kept for the target.
   */
  public void setXliffTargetList(TextTagList contentList) {
    xliffTarget = contentList.toString();
    targetList = contentList;
  }

  /**
   * Line breaks in equiv text are converted before the source and target elements are built from
   * the stored strings, and the new elements get null as their second argument.
   */
  public XliffTmSegment toXliffTmSegment() {
    Element sourceElement = XliffUtils.createSegmentElement(XmlNewLineCharacterHandler.convertLineBreaksCharactersInEquivText(xliffSource));
    Element targetElement = XliffUtils.createTargetElement(XmlNewLineCharacterHandler.convertLineBreaksCharactersInEquivText(xliffTarget));

    XliffSource source = new XliffSource(sourceElement, null);
    XliffTarget target = new XliffTarget(targetElement, null);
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
    // The score has no segment setter here; it goes onto the target through updateScore.
    segment.getTarget().updateScore(getScore());
    segment.setSubRange(getSubRange());
    segment.setSourceBeforeCorrection(getSourceBeforeCorrection());
    segment.setTargetBeforeCorrection(getTargetBeforeCorrection());
    segment.setExecutionTime(executionTime);
    // Carries the CRC match type, 0 unless setCrcMatchType was called.
    segment.setCrcMatch(_crcMatchType);
    segment.setAutoCorrectionTypes(getAutoCorrectionTypes());
    segment.setTargetEngine(getTargetEngine());

    return segment;
  }

}
