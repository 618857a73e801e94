/*
 * Records one problem a check found in a segment: the check type, its severity, a short comment
 * and an explanation, with optional context. Constructors set those four and, depending on the
 * variant, highlights, a source/target/incorrect word triple, revisions or a file name. Ids,
 * texts, score, notes, state qualifier and edit status are set later through setters. The
 * more-lists collect further ids, texts and notes; each is created on its first get and reused
 * after that, so callers add to whatever the getter returns.
 */
package org.brarimex.tm3.api.transcheck;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

public class SegmentError
{
    /**
     * Which fields are filled depends on the constructor: the list constructor takes the tag flag
     * from its argument, and the pattern constructor sets the pattern flag to true. The term
     * constructor leaves both flags false and stores only term results, so readers test the flags
     * first and fall back to the term results.
     */
    public static class Highlights
    {
        private boolean                     isTagHighlight;
        private boolean                     isPatternHighlight;
        private List<String>                sourceHighlights;
        private List<String>                targetHighlights;
        private Pattern                     sourceHighlightPattern;
        private Pattern                     targetHighlightPattern;
        private SegmentTermHighlightResults termhighlights;

        /**
         * Both flags are false and every field is null; only the two string lists can be filled
         * later, through their setters.
         */
        public Highlights()
        {
            // EMPTY
        }

        public Highlights(SegmentTermHighlightResults termhighlights)
        {
            this.termhighlights = termhighlights;
        }

        public Highlights(boolean isTagHighlight, List<String> sourceHighlights, List<String> targetHighlights)
        {
            this.isTagHighlight = isTagHighlight;
            this.sourceHighlights = sourceHighlights;
            this.targetHighlights = targetHighlights;
        }

        /**
         * The pattern flag is set to true even when both patterns are null.
         */
        public Highlights(Pattern sourceHighlightPattern, Pattern targetHighlightPattern)
        {
            isPatternHighlight = true;
            this.sourceHighlightPattern = sourceHighlightPattern;
            this.targetHighlightPattern = targetHighlightPattern;
        }

        public boolean isTagHighlight()
        {
            return isTagHighlight;
        }

        public boolean isPatternHighlight()
        {
            return isPatternHighlight;
        }

        public List<String> getSourceHighlights()
        {
            return sourceHighlights;
        }

        /**
         * Replaces the list only and changes neither flag, so lists set on a pattern highlight
         * leave the pattern flag true.
         */
        public void setSourceHighlights(List<String> sourceHighlights)
        {
            this.sourceHighlights = sourceHighlights;
        }

        public List<String> getTargetHighlights()
        {
            return targetHighlights;
        }

        public void setTargetHighlights(List<String> targetHighlights)
        {
            this.targetHighlights = targetHighlights;
        }

        public SegmentTermHighlightResults getTermHighlights()
        {
            return termhighlights;
        }

        public Pattern getSourceHighlightPattern()
        {
            return sourceHighlightPattern;
        }

        public Pattern getTargetHighlightPattern()
        {
            return targetHighlightPattern;
        }
    }

    private ValidationCheckType               _errorType;
    private ValidationResultType              _errorSeverity;
    private String                            _errorComment;
    private String                            _errorExplanation;
    private String                            _fileName;
    private String                            _wfpId;
    private String                            _blockId;
    private String                            _source;
    private String                            _target;
    /**
     * Stays 0 until setScore is called.
     */
    private int                               _score;
    private XliffTargetStateQualifierEnum     _stateQualifier;
    private XliffSegmentEditStatus            _editStatus;
    private List<XliffSegmentNote>            _notes;
    private List<XliffAltTranslation>         _revisions;
    /**
     * The five more-lists stay null until their getter first runs.
     */
    private List<String>                      _moreWfpIds;
    private List<String>                      _moreBlockIds;
    private List<String>                      _moreSources;
    private List<String>                      _moreTargets;
    private List<List<XliffSegmentNote>>      _moreNotes;
    private String                            _sourceWord;
    private String                            _targetWord;
    private String                            _incorrectTargetWord;
    private Highlights                        _highlights;

    /**
     * With this constructor the highlights, file name, revisions and the three words all stay
     * null.
     */
    public SegmentError(ValidationCheckType type, ValidationResultType severity, String comment, String explanation)
    {
        _errorType = type;
        _errorSeverity = severity;
        _errorComment = comment;
        _errorExplanation = explanation;
    }

    public SegmentError(ValidationCheckType type, ValidationResultType severity, String comment, String explanation,
        Highlights highlights)
    {
        _errorType = type;
        _errorSeverity = severity;
        _errorComment = comment;
        _errorExplanation = explanation;
        _highlights = highlights;
    }

    /**
     * The only constructor that sets the three words, which have no setters.
     */
    public SegmentError(ValidationCheckType type, ValidationResultType severity, String comment, String explanation,
        String sourceWord, String targetWord, String incorrectTargetWord, Highlights highlights)
    {
        _errorType = type;
        _errorSeverity = severity;
        _errorComment = comment;
        _errorExplanation = explanation;
        _sourceWord = sourceWord;
        _targetWord = targetWord;
        _incorrectTargetWord = incorrectTargetWord;
        _highlights = highlights;
    }

    /**
     * Revisions have no setter, so this constructor is the only way to give them a value;
     * otherwise getRevisions returns null. With null as the fifth argument, this constructor, the
     * highlights one and the file-name one all match, and the call does not compile without a
     * cast.
     */
    public SegmentError(ValidationCheckType type, ValidationResultType severity, String comment, String explanation,
        List<XliffAltTranslation> revisions)
    {
        _errorType = type;
        _errorSeverity = severity;
        _errorComment = comment;
        _errorExplanation = explanation;
        _revisions = revisions;
    }

    /**
     * The file name has no setter either, so this constructor is the only place it is set.
     */
    public SegmentError(ValidationCheckType type, ValidationResultType severity, String comment, String explanation,
        String fileName)
    {
        _errorType = type;
        _errorSeverity = severity;
        _errorComment = comment;
        _errorExplanation = explanation;
        _fileName = fileName;
    }

    public String getErrorComment()
    {
        return _errorComment;
    }

    public String getErrorExplanation()
    {
        return _errorExplanation;
    }

    public ValidationResultType getErrorSeverity()
    {
        return _errorSeverity;
    }

    public ValidationCheckType getErrorType()
    {
        return _errorType;
    }

    public String getFileName()
    {
        return _fileName;
    }

    /**
     * Returns null unless a constructor that takes highlights was used, since there is no setter.
     */
    public Highlights getHighlights()
    {
        return _highlights;
    }

    public String getWfpId()
    {
        return _wfpId;
    }

    public void setWfpId(String id)
    {
        _wfpId = id;
    }

    public String getBlockId()
    {
        return _blockId;
    }

    public void setBlockId(String id)
    {
        _blockId = id;
    }

    public String getSource()
    {
        return _source;
    }

    public void setSource(String source)
    {
        _source = source;
    }

    public String getTarget()
    {
        return _target;
    }

    public void setTarget(String target)
    {
        _target = target;
    }

    public int getScore()
    {
        return _score;
    }

    public void setScore(int score)
    {
        _score = score;
    }

    public List<XliffSegmentNote> getNotes()
    {
        return _notes;
    }

    public void setNotes(List<XliffSegmentNote> notes)
    {
        _notes = notes;
    }

    public List<XliffAltTranslation> getRevisions()
    {
        return _revisions;
    }

    public List<String> getMoreWfpIds()
    {
        // Created on first access so callers can add entries without a null check; later calls
        // return the same list, so additions build up.
        if (_moreWfpIds == null)
        {
            _moreWfpIds = new ArrayList<String>();
        }
        return _moreWfpIds;
    }

    public List<String> getMoreBlockIds()
    {
        if (_moreBlockIds == null)
        {
            _moreBlockIds = new ArrayList<String>();
        }
        return _moreBlockIds;
    }

    public List<String> getMoreSources()
    {
        if (_moreSources == null)
        {
            _moreSources = new ArrayList<String>();
        }
        return _moreSources;
    }

    public List<String> getMoreTargets()
    {
        if (_moreTargets == null)
        {
            _moreTargets = new ArrayList<String>();
        }
        return _moreTargets;
    }

    public List<List<XliffSegmentNote>> getMoreNotes()
    {
        if (_moreNotes == null)
        {
            _moreNotes = new ArrayList<List<XliffSegmentNote>>();
        }
        return _moreNotes;
    }

    public String getSourceWord()
    {
        return _sourceWord;
    }

    public String getTargetWord()
    {
        return _targetWord;
    }

    public String getIncorrectTargetWord()
    {
        return _incorrectTargetWord;
    }

    public XliffTargetStateQualifierEnum getStateQualifier()
    {
        return _stateQualifier;
    }

    public void setStateQualifier(XliffTargetStateQualifierEnum stateQualifier)
    {
        _stateQualifier = stateQualifier;
    }

	/**
	 * Edit status is set only through this setter, never by a constructor.
	 */
	public XliffSegmentEditStatus getEditStatus() {
		return _editStatus;
	}

	public void setEditStatus(XliffSegmentEditStatus editStatus) {
		_editStatus = editStatus;
	}

    /**
     * Joins severity, check type and comment with colons. The check type prints its short key, so
     * a whitespace warning shows as WARNING:whitespace: followed by the comment, and an unset part
     * prints as null.
     */
    @Override
    public String toString()
    {
        return _errorSeverity + ":" + _errorType + ":" + _errorComment;
    }
}
