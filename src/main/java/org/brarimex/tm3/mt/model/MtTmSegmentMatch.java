/*
 * Wraps one machine-translated segment as a TmSegmentMatch so it can be handled through the same
 * interface as translation-memory hits. The constructor captures the source, the target text, the
 * locales, the TM name and the timing, stamps a creation date, and records the source XLIFF and
 * the target as before-correction values. Score, evaluation, differences and sub-range are filled
 * in later through setters. Derived forms (plain source text, XLIFF source, WordFast-encoded
 * source and target) are computed on first request and cached in fields. toXliffTmSegment copies
 * all of this into a new XliffTmSegment flagged as remote and MT.
 */
package org.brarimex.tm3.mt.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.dom4j.Element;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.differences.DifferencesEvaluation;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetEngine;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.util.wordfast.WordFastCodec;

public class MtTmSegmentMatch implements TmSegmentMatch
{
    private static final long serialVersionUID = -3874152770097137517L;

    private String _cleanSourceText;

    private Date _creationDate;

    private DifferencesEvaluation _differencesEvaluation;

    private MatchEvaluation _evaluation;

    private ExecutionTime _executionTime;

    private SAXParser _parser;

    private int _score;

    private boolean _secondary;

    private XliffSource _source;

    private String _sourceBeforeCorrection;

    private String _sourceContent;

    private Locale _sourceLocale;

    private Range _subRange;

    private String _targetBeforeCorrection;

    private String _targetContent;

    /**
     * Defaults to the Google engine; only the nine-argument constructor replaces it.
     */
    private XliffTargetEngine _targetEngine = XliffTargetEngine.GOOGLE_MACHINE_TRANSLATOR;

    private Locale _targetLocale;

    private String _tmName;

    private String _wfSourceContent;

    /**
     * Tag map shared by the two WordFast encoders. It is filled while the source is encoded and
     * then read when the target is encoded, so target encoding depends on source encoding having
     * run first.
     */
    private Map<String, Character> _wfTags;

    private String _wfTargetContent;

    /**
     * The source must be non-null, because its XLIFF content is read here for the
     * before-correction value. The parser may be null, since toXliffTmSegment checks for that
     * case.
     */
    public MtTmSegmentMatch(XliffSource source, String segmentTargetContent, Locale sourceLocale, Locale targetLocale,
            String tmName, boolean secondary, SAXParser parser, ExecutionTime executionTime)
    {
        _creationDate = new Date();
        
        _source = source;
        _targetContent = segmentTargetContent;
        _sourceLocale = sourceLocale;
        _targetLocale = targetLocale;
        _tmName = tmName;
        _secondary = secondary;
        _parser = parser;
        _sourceBeforeCorrection = source.getXliffContent();
        _targetBeforeCorrection = segmentTargetContent;
        _executionTime = executionTime;
    }

    public MtTmSegmentMatch(XliffSource source, String segmentTargetContent, Locale sourceLocale, Locale targetLocale,
            String tmName, boolean secondary, SAXParser parser, ExecutionTime executionTime,
            XliffTargetEngine targetEngine)
    {
        this(source, segmentTargetContent, sourceLocale, targetLocale, tmName, secondary, parser, executionTime);
        
        _targetEngine = targetEngine;
    }

    /**
     * No attributes are kept for MT results, so callers get null, not an empty map.
     */
    @Override
    public Map<String, String> getAttributeMap()
    {
        return null;
    }

    @Override
    public String getCleanSourceText()
    {
        if (_cleanSourceText == null)
        {
            _cleanSourceText = _source.extractTextOnly();
        }

        return _cleanSourceText;
    }

    @Override
    public Date getCreationDate()
    {
        return _creationDate;
    }

    /**
     * Every machine-translated match returns this fixed creation user, which is also copied into
     * the XLIFF segment.
     */
    @Override
    public String getCreationUser()
    {
        return "MT!"; //$NON-NLS-1$
    }

    @Override
    public DifferencesEvaluation getDifferencesEvaluation()
    {
        return _differencesEvaluation;
    }

    @Override
    public MatchEvaluation getEvaluation()
    {
        return _evaluation;
    }

    @Override
    public ExecutionTime getExecutionTime()
    {
        return _executionTime;
    }

    /**
     * Modification, checksum and workgroup data are never set for these matches, so these getters
     * return null.
     */
    @Override
    public Date getModificationDate()
    {
        return null;
    }

    @Override
    public String getModificationUser()
    {
        return null;
    }

    @Override
    public String getNextMd5Checksum()
    {
        return null;
    }

    @Override
    public String getPreviousMd5Checksum()
    {
        return null;
    }

    /**
     * The score is zero until setScore is called, because neither constructor sets it.
     */
    @Override
    public int getScore()
    {
        return _score;
    }

    @Override
    public String getSourceBeforeCorrection()
    {
        return _sourceBeforeCorrection;
    }

    @Override
    public Locale getSourceLocale()
    {
        return _sourceLocale;
    }

    @Override
    public Range getSubRange()
    {
        return _subRange;
    }

    @Override
    public String getTargetBeforeCorrection()
    {
        return _targetBeforeCorrection;
    }

    @Override
    public XliffTargetEngine getTargetEngine()
    {
        return _targetEngine;
    }

    @Override
    public Locale getTargetLocale()
    {
        return _targetLocale;
    }

    /**
     * MT matches have no TM identifier. An empty string is returned here and later set on the
     * XLIFF segment.
     */
    @Override
    public String getTmId()
    {
        return ""; //$NON-NLS-1$
    }

    @Override
    public String getTmName()
    {
        return _tmName;
    }

    /**
     * The first call creates a fresh tag map and encodes the XLIFF source into it. Later calls
     * return the cached string without touching the map.
     */
    @Override
    public String getWfSourceContent()
    {
        if (_wfSourceContent == null)
        {
            _wfTags = new HashMap<String, Character>();

            _wfSourceContent = WordFastCodec.encodeXliffSource(getXliffSourceContent(), _wfTags);
        }

        return _wfSourceContent;
    }

    @Override
    public String getWfTargetContent()
    {
        if (_wfTargetContent == null)
        {
            // fills _wfTags needed to encode the target
            getWfSourceContent();

            // Encodes _targetContent exactly as it was passed to the constructor, using the tag
            // map that the source encoding produced. The result is cached like the source.
            _wfTargetContent = WordFastCodec.encodeXliffTarget(_targetContent, _wfTags);
        }

        return _wfTargetContent;
    }

    @Override
    public String getWorkgroup()
    {
        return null;
    }

    /**
     * Reads the same source content the constructor read, but caches it in its own field on first
     * use.
     */
    @Override
    public String getXliffSourceContent()
    {
        if (_sourceContent == null)
        {
            _sourceContent = _source.getXliffContent();
        }

        return _sourceContent;
    }

    @Override
    public String getXliffTargetContent()
    {
        return _targetContent;
    }

    @Override
    public boolean isMt()
    {
        return true;
    }

    @Override
    public boolean isPrivate()
    {
        return false;
    }

    /**
     * Always true, which matches the remote and MT flags set on the XLIFF segment in
     * toXliffTmSegment.
     */
    @Override
    public boolean isRemote()
    {
        return true;
    }

    @Override
    public boolean isSecondary()
    {
        return _secondary;
    }

    @Override
    public void setDifferencesEvaluation(DifferencesEvaluation differencesEvaluation)
    {
        _differencesEvaluation = differencesEvaluation;
    }

    @Override
    public void setEvaluation(MatchEvaluation evaluation)
    {
        _evaluation = evaluation;
    }

    @Override
    public void setScore(int score)
    {
        _score = score;
    }

    @Override
    public void setSubRange(Range subRange)
    {
        _subRange = subRange;
    }

    /**
     * Builds a new XliffTmSegment on every call and caches nothing, so values changed through the
     * setters after one call show up in the next.
     */
    @Override
    public XliffTmSegment toXliffTmSegment() throws TmException
    {
        // With a parser, the target element is created through it; with a null parser, the
        // single-argument overload is used instead.
        Element targetElement = (_parser != null) ? XliffUtils.createTargetElement(_targetContent, _parser)
                                                  : XliffUtils.createTargetElement(_targetContent);

        XliffTarget segmentTarget = new XliffTarget(targetElement, null);
        // Copies the current score into the target, so setScore should run before conversion or
        // the segment will carry zero.
        segmentTarget.updateScore(getScore());

        XliffTmSegment segment = new XliffTmSegment(_source, segmentTarget);
        segment.setSourceLocale(getSourceLocale());
        segment.setTargetLocale(getTargetLocale());
        segment.setTmId(getTmId());
        segment.setTmName(getTmName());
        segment.setSecondary(isSecondary());
        // Remote and MT are set as literals rather than through isRemote and isMt. Both of those
        // return true, so the result is the same.
        segment.setRemote(true);
        segment.setMt(true);
        segment.setCreationDate(getCreationDate());
        segment.setCreationUser(getCreationUser());
        segment.setDifferencesEvaluation(getDifferencesEvaluation());
        segment.setEvaluation(getEvaluation());
        segment.setSubRange(getSubRange());
        segment.setSourceBeforeCorrection(getSourceBeforeCorrection());
        segment.setTargetBeforeCorrection(getTargetBeforeCorrection());
        segment.setExecutionTime(_executionTime);
        segment.setTargetEngine(_targetEngine);

        return segment;
    }
}
