/*
 * Adapts an XliffTmSegment to the TmSegmentMatch view used for lookup results. Identity and
 * authorship data (locales, TM id and name, users, dates, checksums, and the remote, private and
 * secondary flags) are read live from the wrapped segment. Match-specific data (score,
 * evaluations, sub-range and workflow contents) lives in this object. The pre-correction source
 * and target texts, the execution time and the target engine are captured once at construction.
 * toXliffTmSegment writes the match-specific data back onto the same segment instance and returns
 * it.
 */
package org.brarimex.tm3.api;

import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.differences.DifferencesEvaluation;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffTargetEngine;

public class XliffTmSegmentMatch implements TmSegmentMatch
{

    /**
     * Matches the inline tags to strip. The first alternative takes a paired bpt, ept, it, ph, g
     * or ut tag together with its content, up to the closing tag of the same name through the \1
     * backreference. The second takes a single bx, ex, it, ph, x or ut tag. Content is matched
     * lazily, and DOTALL lets it span line breaks. Example: a<g id="1">b</g>c loses the whole g
     * element, including b, and becomes ac.
     */
    private static final Pattern  re_tags = Pattern
            .compile(
                    "<(bpt|ept|it|ph|g|ut)[^>]*?>(.*?)</(\\1)>|<(bx|ex|it|ph|x|ut)[^>]*?>",
                    Pattern.DOTALL);

    private static final long     serialVersionUID    = 1L;

    /**
     * Filled on first use by getCleanSourceText; null means it has not been computed yet.
     */
    private String                _cleanSourceText;

    private DifferencesEvaluation _differencesEvaluation = null;

    private MatchEvaluation       _evaluation            = null;

    private ExecutionTime         _executionTime;

    private int                   _score;

    private XliffTmSegment        _segment;

    private String                _sourceBeforeCorrection;

    private Range                 _subRange;

    private String                _targetBeforeCorrection;

    private XliffTargetEngine     _targetEngine;

    private String                _wfSourceContent;

    private String                _wfTargetContent;

    /**
     * Requires a segment with non-null source and target, since both are read here. Their current
     * XLIFF content is snapshotted as the before-correction texts, so later edits to the segment
     * do not change these values.
     */
    public XliffTmSegmentMatch(XliffTmSegment segment)
    {
        _segment = segment;
        _sourceBeforeCorrection = segment.getSource().getXliffContent();
        _targetBeforeCorrection = segment.getTarget().getXliffContent();
        _executionTime = segment.getExecutionTime();
        _targetEngine = segment.getTargetEngine();
    }

    @Override
    public Map<String, String> getAttributeMap()
    {
        return _segment.getAttributeMap();
    }

    @Override
    public String getCleanSourceText()
    {
        // Computed once and then cached, so later changes to the segment's source are not
        // reflected in the result.
        if (_cleanSourceText == null)
        {
            // Tags are stripped before unescaping, so escaped text like &lt;b&gt; survives as
            // literal text. Example: a<ph id="1">x</ph> &amp; b<x id="2"/> becomes "a  & b".
            _cleanSourceText = StringEscapeUtils
                    .unescapeXml(re_tags.matcher(_segment.getSource()
                            .getXliffContent()).replaceAll(""));
        }
        return _cleanSourceText;
    }

    @Override
    public Date getCreationDate()
    {
        return _segment.getCreationDate() == null ? null
                : _segment.getCreationDate();
    }

    @Override
    public String getCreationUser()
    {
        return _segment.getCreationUser();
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

    @Override
    public Date getModificationDate()
    {
        return _segment.getModificationDate();
    }

    @Override
    public String getModificationUser()
    {
        return _segment.getModificationUser();
    }

    @Override
    public String getNextMd5Checksum()
    {
        return _segment.getNextMd5Checksum();
    }

    @Override
    public String getPreviousMd5Checksum()
    {
        return _segment.getPreviousMd5Checksum();
    }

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
        return _segment.getSourceLocale();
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
        return _segment.getTargetLocale();
    }

    @Override
    public String getTmId()
    {
        return _segment.getTmId();
    }

    @Override
    public String getTmName()
    {
        return _segment.getTmName();
    }

    @Override
    public String getWfSourceContent()
    {
        return _wfSourceContent;
    }

    @Override
    public String getWfTargetContent()
    {
        return _wfTargetContent;
    }

    @Override
    public String getWorkgroup()
    {
        return _segment.getWorkgroup();
    }

    @Override
    public String getXliffSourceContent()
    {
        return _segment.getSource().getXliffContent();
    }

    @Override
    public String getXliffTargetContent()
    {
        return _segment.getTarget().getXliffContent();
    }

    @Override
    public boolean isMt()
    {
        return false;
    }

    @Override
    public boolean isPrivate()
    {
        return _segment.isPrivate();
    }

    @Override
    public boolean isRemote()
    {
        return _segment.isRemote();
    }

    @Override
    public boolean isSecondary()
    {
        return _segment.isSecondary();
    }

    @Override
    public void setDifferencesEvaluation(
            DifferencesEvaluation differencesEvaluation)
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
     * Replaces the engine captured from the segment at construction; the new value reaches the
     * segment only when toXliffTmSegment runs.
     */
    public void setTargetEngine(XliffTargetEngine targetEngine)
    {
        _targetEngine = targetEngine;
    }

    public void setWfSourceContent(String wfSourceContent)
    {
        _wfSourceContent = wfSourceContent;
    }

    public void setWfTargetContent(String wfTargetContent)
    {
        _wfTargetContent = wfTargetContent;
    }

    /**
     * Mutates and returns the wrapped segment rather than a new one. Each call overwrites the
     * segment's evaluations, sub-range, correction texts and engine with this match's values, and
     * pushes the score into its target through updateScore, so anyone holding the segment sees
     * these changes.
     */
    @Override
    public XliffTmSegment toXliffTmSegment()
    {
        _segment.setDifferencesEvaluation(getDifferencesEvaluation());
        _segment.setEvaluation(getEvaluation());
        _segment.getTarget().updateScore(getScore());
        _segment.setSubRange(getSubRange());
        _segment.setSourceBeforeCorrection(getSourceBeforeCorrection());
        _segment.setTargetBeforeCorrection(getTargetBeforeCorrection());
        _segment.setAutoCorrectionTypes(getAutoCorrectionTypes());
        _segment.setTargetEngine(getTargetEngine());

        return _segment;
    }
}
