/*
 * Exposes a locale and input text through the MyBreakIterator interface, but next and current
 * always return DONE. Callers therefore get no word boundaries at all. setText only stores the
 * text for getText, and a String is first wrapped in a StringCharacterIterator.
 */
package org.brarimex.tm3.breakiterator;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;

public class SrxWordBreakIterator implements MyBreakIterator {

    private Locale locale;

    private CharacterIterator text;

    public SrxWordBreakIterator(Locale locale) {
        this.locale = locale;
    }

    /**
     * @return Returns the type of class, e.g. "jdk" or "icu"
     */
    public String getType() {
        return "srx";
    }

    /**
     * The caller's iterator is kept by reference, so index changes made through it are visible via
     * getText.
     */
    @Override
    public void setText(CharacterIterator it) {
        this.text = it;
    }

    @Override
    public void setText(String text) {
        this.text = new StringCharacterIterator(text);
    }

    /**
     * This method is not yet implemented
     * @param config
     */
    @Override
    public void setConfiguration(Configuration config) {
        //No configuration at the moment
    }

    @Override
    public int current() {
        // DONE is returned even before next is called, so a loop driven by current or next stops
        // at once.
        return DONE;
    }

    @Override
    public int next() {
        return DONE;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public CharacterIterator getText() {
        return text;
    }

}
