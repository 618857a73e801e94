package org.brarimex.foundation3.exchangeproject.items;

/**
 * Plain bean of editor flags. All fields are primitive booleans, so each one is false until set.
 * For every flag except enableQueryManagement, false means the feature stays available.
 */
public class EditorOptionsExchangeableItem
    implements ExchangeableItem
{
    private boolean _disableFilePreview;

    private boolean _disableTranslationPreview;

    private boolean _hideSegmentHistory;

    private boolean _hideTranslationNotes;

    /**
     * The accessor names use the field's spelling "Transation". Renaming either accessor changes
     * the bean property name that reflection-based tools see.
     */
    private boolean _disableMachineTransation;

    private boolean _hideMtScore;

    private boolean _disableLockSegment;

    /**
     * This is the only flag that switches something on, so its default of false leaves query
     * management off.
     */
    private boolean _enableQueryManagement;

    /**
     * @return the disableFilePreview
     */
    public boolean isDisableFilePreview()
    {
        return _disableFilePreview;
    }

    /**
     * @return the disableLockSegment
     */
    public boolean isDisableLockSegment()
    {
        return _disableLockSegment;
    }

    /**
     * @return the disableMachineTransation
     */
    public boolean isDisableMachineTransation()
    {
        return _disableMachineTransation;
    }

    /**
     * @return the disableTranslationPreview
     */
    public boolean isDisableTranslationPreview()
    {
        return _disableTranslationPreview;
    }

    /**
     * @return the enableQueryManagement
     */
    public boolean isEnableQueryManagement()
    {
        return _enableQueryManagement;
    }

    /**
     * @return the hideMtScore
     */
    public boolean isHideMtScore()
    {
        return _hideMtScore;
    }

    /**
     * @return the hideSegmentHistory
     */
    public boolean isHideSegmentHistory()
    {
        return _hideSegmentHistory;
    }

    /**
     * @return the hideTranslationNotes
     */
    public boolean isHideTranslationNotes()
    {
        return _hideTranslationNotes;
    }

    /**
     * @param disableFilePreview
     *            the disableFilePreview to set
     */
    public void setDisableFilePreview( boolean disableFilePreview )
    {
        _disableFilePreview = disableFilePreview;
    }

    /**
     * @param disableLockSegment
     *            the disableLockSegment to set
     */
    public void setDisableLockSegment( boolean disableLockSegment )
    {
        _disableLockSegment = disableLockSegment;
    }

    /**
     * @param disableMachineTransation
     *            the disableMachineTransation to set
     */
    public void setDisableMachineTransation( boolean disableMachineTransation )
    {
        _disableMachineTransation = disableMachineTransation;
    }

    /**
     * @param disableTranslationPreview
     *            the disableTranslationPreview to set
     */
    public void setDisableTranslationPreview( boolean disableTranslationPreview )
    {
        _disableTranslationPreview = disableTranslationPreview;
    }

    /**
     * @param enableQueryManagement
     *            the enableQueryManagement to set
     */
    public void setEnableQueryManagement( boolean enableQueryManagement )
    {
        _enableQueryManagement = enableQueryManagement;
    }

    /**
     * @param hideMtScore
     *            the hideMtScore to set
     */
    public void setHideMtScore( boolean hideMtScore )
    {
        _hideMtScore = hideMtScore;
    }

    /**
     * @param hideSegmentHistory
     *            the hideSegmentHistory to set
     */
    public void setHideSegmentHistory( boolean hideSegmentHistory )
    {
        _hideSegmentHistory = hideSegmentHistory;
    }

    /**
     * @param hideTranslationNotes
     *            the hideTranslationNotes to set
     */
    public void setHideTranslationNotes( boolean hideTranslationNotes )
    {
        _hideTranslationNotes = hideTranslationNotes;
    }

}
