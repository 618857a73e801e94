/*
 * Holds one text run's formatting as plain mutable state: two names, a size, hidden and
 * bidirectional flags, and four colour groups (font, background, highlight, foreground) of red,
 * green, blue and alpha ints. Callers fill it through setters and read it back through getters,
 * with nothing checked or derived on the way in. equals and isDefault compare every field except
 * the bidirectional flag, while hashCode mixes the colour sums with the font name's hash.
 */
package org.brarimex.foundation3.placeables;

public class FontFormatInfo
{

    
    /**
     * Marks an unset size; isDefault compares _fontSize to it with ==, so only an exact 0.0 counts
     * as unset.
     */
    public static final double DEFAULT_SIZE = 0.0;
    
    /**
     * Marks an unset colour channel; every channel starts at this value, and isDefault requires
     * all sixteen channels to equal it.
     */
    public static final int NO_COLOR = 0;

    
    /**
     * Both names start as the empty string rather than null, so equals and hashCode can call
     * methods on them directly.
     */
    private String _biName = "";
    /**
     * Channels are plain ints with no range check; setters store any value given.
     */
    private int _fontAlpha = NO_COLOR;
    private int _fontBlue = NO_COLOR;
    private int _fontGreen = NO_COLOR;
    private String _fontName = "";
    private int _fontRed = NO_COLOR;
    private double _fontSize = DEFAULT_SIZE;
    private boolean _hidden = false;
    /**
     * Read only through isBidirectional, so two objects that differ only here are equal and hash
     * alike.
     */
    private boolean _isBidi = false;
    private int _backgroundRed = NO_COLOR;
    private int _backgroundGreen = NO_COLOR;
    private int _backgroundBlue = NO_COLOR;
    private int _backgroundAlpha = NO_COLOR;
    private int _highlightRed = NO_COLOR;
    private int _highlightGreen = NO_COLOR;
    private int _highlightBlue = NO_COLOR;
    private int _highlightAlpha = NO_COLOR;
    private int _foregroundRed = NO_COLOR;
    private int _foregroundGreen = NO_COLOR;
    private int _foregroundBlue = NO_COLOR;
    private int _foregroundAlpha = NO_COLOR;

    /**
     * Reads the other object's fields through its getters, so a subclass that overrides a getter
     * changes what is compared; a null argument fails the instanceof test and returns false.
     */
    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof FontFormatInfo))
        {
            return false;
        }

        FontFormatInfo fontFormatInfo = (FontFormatInfo) object;
        int fontRed = fontFormatInfo.getFontRed();
        int fontGreen = fontFormatInfo.getFontGreen();
        int fontBlue = fontFormatInfo.getFontBlue();
        int fontAlpha = fontFormatInfo.getFontAlpha();
        int backgroundRed = fontFormatInfo.getBackgroundRed();
        int backgroundGreen = fontFormatInfo.getBackgroundGreen();
        int backgroundBlue = fontFormatInfo.getBackgroundBlue();
        int backgroundAlfa = fontFormatInfo.getBackgroundAlpha();
        double size = fontFormatInfo.getFontSize();
        int foregroundRed = fontFormatInfo.getForegroundRed();
        int foregroundGreen = fontFormatInfo.getForegroundGreen();
        int foregroundBlue = fontFormatInfo.getForegroundBlue();
        int foregroundAlpha = fontFormatInfo.getForegroundAlpha();
        int highlightRed = fontFormatInfo.getHighlightRed();
        int highlightGreen = fontFormatInfo.getHighlightGreen();
        int highlightBlue = fontFormatInfo.getHighlightBlue();
        int highlightAlpha = fontFormatInfo.getHighlightAlpha();
        String fontName = fontFormatInfo.getFontName();
        String biName = fontFormatInfo.getBiName();
        boolean hidden = fontFormatInfo.isHidden();
        // Size is compared with ==, so 12.0 and 12.000001 differ; names use String.equals, so case
        // matters.
        return ((_fontRed == fontRed && _fontGreen == fontGreen && _fontBlue == fontBlue && _fontAlpha == fontAlpha
                && _backgroundRed == backgroundRed && _backgroundGreen == backgroundGreen
                && _backgroundBlue == backgroundBlue && _backgroundAlpha == backgroundAlfa
                && _fontSize == size && _foregroundRed == foregroundRed && _foregroundGreen == foregroundGreen
                && _foregroundBlue == foregroundBlue && _foregroundAlpha == foregroundAlpha
                && _highlightRed == highlightRed && _highlightGreen == highlightGreen
                && _highlightBlue == highlightBlue && _hidden == hidden && _highlightAlpha == highlightAlpha
                && _fontName.equals(fontName) && _biName.equals(biName)));
    }

    public int getBackgroundAlpha()
    {
        return _backgroundAlpha;
    }

    public int getBackgroundBlue()
    {
        return _backgroundBlue;
    }

    public int getBackgroundGreen()
    {
        return _backgroundGreen;
    }

    public int getBackgroundRed()
    {
        return _backgroundRed;
    }

    public String getBiName()
    {
        return _biName;
    }

    public int getFontAlpha()
    {
        return _fontAlpha;
    }

    public int getFontBlue()
    {
        return _fontBlue;
    }

    public int getFontGreen()
    {
        return _fontGreen;
    }

    public String getFontName()
    {
        return _fontName;
    }

    public int getFontRed()
    {
        return _fontRed;
    }

    public double getFontSize()
    {
        return _fontSize;
    }

    public int getForegroundAlpha()
    {
        return _foregroundAlpha;
    }

    public int getForegroundBlue()
    {
        return _foregroundBlue;
    }

    public int getForegroundGreen()
    {
        return _foregroundGreen;
    }

    public int getForegroundRed()
    {
        return _foregroundRed;
    }

    public int getHighlightAlpha()
    {
        return _highlightAlpha;
    }

    public int getHighlightBlue()
    {
        return _highlightBlue;
    }

    public int getHighlightGreen()
    {
        return _highlightGreen;
    }

    public int getHighlightRed()
    {
        return _highlightRed;
    }

    /**
     * Every field used here is also compared in equals, so equal objects give equal hashes;
     * _hidden, _biName and _fontSize are left out.
     */
    @Override
    public int hashCode()
    {
        // Only the font and highlight sums get +10, so if the background or foreground channels
        // sum to zero, the product is zero. Example: font (255,0,0,0), highlight all 0, background
        // (10,10,10,0) and foreground (5,5,10,0) give 265*10*30*20 = 1590000, then /5 = 318000.
        // The int arithmetic wraps on overflow.
        int firstHash = ((10 + _fontRed + _fontGreen + _fontBlue + _fontAlpha)
                * (10 + _highlightRed + _highlightGreen + _highlightBlue + _highlightAlpha)
                * (_backgroundRed + _backgroundGreen + _backgroundBlue + _backgroundAlpha)
        * (_foregroundRed + _foregroundGreen + _foregroundBlue + _foregroundAlpha)) / 5;

        // The colour value is scaled by the font name's hash, so a name hashing to 0 also yields
        // 0.
        return (_fontName.hashCode() * firstHash);
    }

    public boolean isBidirectional()
    {
        return _isBidi;
    }

    /**
     * Uses "".equals for the names, so a null name makes the result false rather than throwing.
     */
    public boolean isDefault()
    {
        return (_fontRed == NO_COLOR && _fontGreen == NO_COLOR && _fontBlue == NO_COLOR && _fontAlpha == NO_COLOR
                && _highlightRed == NO_COLOR && _highlightGreen == NO_COLOR && _highlightBlue == NO_COLOR
                && _highlightAlpha == NO_COLOR && _fontSize == DEFAULT_SIZE && !_hidden && _backgroundRed == NO_COLOR
                && _backgroundGreen == NO_COLOR && _backgroundBlue == NO_COLOR && _backgroundAlpha == NO_COLOR
                && _foregroundRed == NO_COLOR && _foregroundGreen == NO_COLOR && _foregroundBlue == NO_COLOR
                && _foregroundAlpha == NO_COLOR && "".equals(_fontName) && "".equals(_biName));
    }

    public boolean isHidden()
    {
        return _hidden;
    }

    public void setBackgroundAlpha(int backgroundAlpha)
    {
        this._backgroundAlpha = backgroundAlpha;
    }

    public void setBackgroundBlue(int backgroundBlue)
    {
        this._backgroundBlue = backgroundBlue;
    }

    public void setBackgroundGreen(int backgroundGreen)
    {
        this._backgroundGreen = backgroundGreen;
    }

    public void setBackgroundRed(int backgroundRed)
    {
        this._backgroundRed = backgroundRed;
    }

    /**
     * Changes nothing that equals, hashCode or isDefault look at.
     */
    public void setBidirectional(boolean isBidi)
    {
        this._isBidi = isBidi;
    }

    public void setBiName(String name)
    {
        this._biName = name;
    }

    public void setFontAlpha(int fontAlpha)
    {
        this._fontAlpha = fontAlpha;
    }

    public void setFontBlue(int fontBlue)
    {
        this._fontBlue = fontBlue;
    }

    public void setFontGreen(int fontGreen)
    {
        this._fontGreen = fontGreen;
    }

    /**
     * The name feeds both equals and hashCode, so changing it on an object used as a hash key
     * strands that entry.
     */
    public void setFontName(String fontName)
    {
        this._fontName = fontName;
    }

    public void setFontRed(int fontRed)
    {
        this._fontRed = fontRed;
    }

    /**
     * Any value other than 0.0 makes isDefault false.
     */
    public void setFontSize(double fontSize)
    {
        this._fontSize = fontSize;
    }

    public void setForegroundAlpha(int foregroundAlpha)
    {
        this._foregroundAlpha = foregroundAlpha;
    }

    public void setForegroundBlue(int foregroundBlue)
    {
        this._foregroundBlue = foregroundBlue;
    }

    public void setForegroundGreen(int foregroundGreen)
    {
        this._foregroundGreen = foregroundGreen;
    }

    public void setForegroundRed(int foregroundRed)
    {
        this._foregroundRed = foregroundRed;
    }

    /**
     * Setting true alone makes isDefault false and breaks equality with an otherwise identical
     * object, though the hash stays the same.
     */
    public void setHidden(boolean isHidden)
    {
        this._hidden = isHidden;
    }

    public void setHighlightAlpha(int highlightAlpha)
    {
        this._highlightAlpha = highlightAlpha;
    }

    public void setHighlightBlue(int highlightBlue)
    {
        this._highlightBlue = highlightBlue;
    }

    public void setHighlightGreen(int highlightGreen)
    {
        this._highlightGreen = highlightGreen;
    }

    /**
     * Highlight channels feed equals, isDefault and the hashCode product like the other colour
     * groups.
     */
    public void setHighlightRed(int highlightRed)
    {
        this._highlightRed = highlightRed;
    }
}
