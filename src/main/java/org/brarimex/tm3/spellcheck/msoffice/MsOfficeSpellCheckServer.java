/*
 * Keeps one native MS Office dictionary shared by every connected connector and tracks its users
 * with a reference counter; every non-private method synchronizes on the class. connect builds the
 * dictionary on the first reference and only counts later ones. disconnect drops one count and
 * closes the dictionary at zero. getSuggestions runs checks against the current dictionary. A
 * shutdown hook also closes the dictionary at JVM exit, however many references remain.
 */
package org.brarimex.tm3.spellcheck.msoffice;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.spellcheck.SegmentSuggestionHit;
import org.fenvidor.spellchecker.Dictionary;
import org.fenvidor.spellchecker.MSOfficeSpell;

final class MsOfficeSpellCheckServer {
    /**
     * Format string that takes the code of the unsupported locale.
     */
    protected static final String LANGUAGE_NOT_SUPPORTED = Messages.getString("MsOfficeSpellCheckServer.9"); //$NON-NLS-1$

    private static final Log _logger = LogFactory.getLog(MsOfficeSpellCheckServer.class);
    
    private static Dictionary _dictionary;
    /**
     * Number of connections currently using the dictionary; zero means no dictionary is loaded.
     */
    private static MutableInt _referenceCounter = new MutableInt(0);

    static {
        // Frees the native dictionary at JVM exit even when connectors never disconnected.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                MsOfficeSpellCheckServer.close();
            }
        });
    }

    private static synchronized void close() {
        _logger.info(Messages.getString("MsOfficeSpellCheckServer.6")); //$NON-NLS-1$
        Dictionary dictionary = getDictionary();
        if (dictionary != null) {
            try {
                // Called directly to release the dictionary's resources. A failure is rethrown
                // unchecked, but the finally block still clears the dictionary and resets the
                // counter.
                dictionary.finalize();
            } catch (Throwable e) {
                throw new RuntimeException(Messages.getString("MsOfficeSpellCheckServer.2"), e); //$NON-NLS-1$
            } finally {
                setDictionary(null);
                getReferenceCounter().setValue(0);
            }
        }
        _logger.info(Messages.getString("MsOfficeSpellCheckServer.7")); //$NON-NLS-1$
    }

    private static Dictionary getDictionary() {
        return _dictionary;
    }

    private static MutableInt getReferenceCounter() {
        return _referenceCounter;
    }

    private static void setDictionary(Dictionary dictionary) {
        _dictionary = dictionary;
    }
    
    static synchronized void connect(Locale locale) throws TmException {
        MutableInt referenceCounter = getReferenceCounter();
        // Only the first reference builds the dictionary, using that caller's locale; later
        // callers reuse it whatever their locale.
        if (referenceCounter.intValue() <= 0) {
            assert (getDictionary() == null);
            _logger.info(Messages.getString("MsOfficeSpellCheckServer.4")); //$NON-NLS-1$
            Dictionary dictionary = null;
            try {                
                dictionary = new MSOfficeSpell(locale).getDictionary();
            } catch (Throwable e) {
                throw new TmException(Messages.getString("MsOfficeSpellCheckServer.0"), e); //$NON-NLS-1$
            }
            setDictionary(dictionary);
        }
        // The reference is counted before the language check so that the disconnect below can undo
        // it. For example, a count of 0 becomes 1, then drops back to 0, and the dictionary is
        // closed.
        referenceCounter.increment();
        if(!getDictionary().supportLanguge(locale)) {
            disconnect();
            throw new TmException(String.format(LANGUAGE_NOT_SUPPORTED, locale.getCode()));
        }
        _logger.info(Messages.getString("MsOfficeSpellCheckServer.5")); //$NON-NLS-1$
    }
    
    static synchronized void disconnect() {
        MutableInt referenceCounter = getReferenceCounter();
        // Extra disconnects are ignored, so the counter never goes below zero.
        if (referenceCounter.intValue() <= 0) {
            assert (getDictionary() == null);
            return;
        }
        
        // release one reference; the dictionary is closed when none are left
        referenceCounter.decrement();
        
        if (referenceCounter.intValue() == 0) {
            close();
        }
    }
    
    static synchronized List<SegmentSuggestionHit> getSuggestions(String segment, Locale serverLocale) throws TmException {
        Dictionary dictionary = getDictionary();
        List<SegmentSuggestionHit> suggestions = new ArrayList<SegmentSuggestionHit>();
        try {
            
            // The dictionary is shared, so its locale is set on every call. The class lock stops
            // another caller from switching the locale between setLocale and suggest.
            dictionary.setLocale(serverLocale);
            
            // A correctly spelled segment returns the empty list created above.
            if(dictionary.misspell(segment)) {
                    suggestions = dictionary.suggest(segment);
            }
        } catch (Throwable e) {
            throw new TmException(String.format(Messages.getString("MsOfficeSpellCheckServer.3"), segment), e); //$NON-NLS-1$
        }
        
        return suggestions;
    }
}
