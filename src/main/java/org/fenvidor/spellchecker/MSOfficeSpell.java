/*
 * Holds a Dictionary for the given locale and forwards locale changes to it; construction blocks
 * until that Dictionary's worker is ready, or throws.
 */
package org.fenvidor.spellchecker;

import org.brarimex.foundation.locale.Locale;

public class MSOfficeSpell  {

    private Dictionary _dictionary;

    public MSOfficeSpell(Locale locale) {
        super();

        setDictionary(new Dictionary(locale));
    }

    public Dictionary getDictionary() {
        return _dictionary;
    }

    public void setDictionary(Dictionary dictionary) {
        _dictionary = dictionary;
    }

    public void setLocale(Locale locale) {
        getDictionary().setLocale(locale);
    }

}
