package org.brarimex.tm3.breakiterator;

import java.text.CharacterIterator;

import org.apache.commons.configuration.Configuration;

/**
 * Class to provide a wrapper around the Sun and ICU BreakIterator classes.
 */
public interface MyBreakIterator {

    /**
     * The integer value returned from next() and current() methods to signal breaks list ended.
     */
    static final int DONE = -1;

    /**
     * @param it - set the iterator text
     */
    void setText(CharacterIterator it);

    /**
     * @param text - set the string text
     */
    void setText(String text);

    /**
     * Find the next break position in the text
     *
     * @return the next breaking position, or DONE (-1) if no more breaks
     */
    int next();

    /**
     * Indicate which part of the text is current
     *
     * @return the current breaking position, or DONE (-1) if there is none
     */
    int current();

    /**
     * Sets the configuration, typically used by the Trados break iterator
     */
    void setConfiguration(Configuration config);

}
