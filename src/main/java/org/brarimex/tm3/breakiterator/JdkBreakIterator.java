/*
 * Adapts a java.text.BreakIterator to the MyBreakIterator interface. setText, next and current are
 * forwarded unchanged to the wrapped JDK instance, so positions and DONE come straight from it.
 */
package org.brarimex.tm3.breakiterator;

import java.text.BreakIterator;
import java.text.CharacterIterator;

import org.apache.commons.configuration.Configuration;

public class JdkBreakIterator implements MyBreakIterator {

    private BreakIterator iterator = null;

    /**
     * The wrapped iterator is held as given and already carries its locale and break kind, such as
     * sentence or word.
     */
    public JdkBreakIterator(BreakIterator iter) {
        super();
        iterator = iter;
    }

    @Override
    public void setText(CharacterIterator it) {
        iterator.setText(it);
    }

    @Override
    public void setText(String text) {
        iterator.setText(text);
    }

    @Override
    public int next() {
        return iterator.next();
    }

    @Override
    public int current() {
        return iterator.current();
    }

    /**
     * Configuration is ignored because the JDK iterator's rules cannot be changed here.
     */
    @Override
    public void setConfiguration(Configuration config) {
        // do nothing
    }

    /**
     * @return Returns the type of class, e.g. "jdk" or "icu"
     */
    public String getType() {
        return "jdk";
    }

}
