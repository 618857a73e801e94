/*
 * Base for spell checkers that are bound to one connector. Each public entry point first asserts
 * the connection. It then reads the target locale from the connector's server info and passes the
 * text to one of two abstract hooks that subclasses implement. The locale argument that callers
 * pass is never read, so only the server's target locale reaches the hooks. For XLIFF segments,
 * the target is flattened to text and its equivalent-text ranges are recorded. Each hit's range is
 * then mapped back onto the segment, and hits that shrink to nothing are dropped.
 */
package org.brarimex.tm3.spellcheck;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.spellcheck.ISpellCheckConnector;
import org.brarimex.tm3.api.spellcheck.ISpellChecker;
import org.brarimex.tm3.api.spellcheck.SegmentSuggestionHit;
import org.brarimex.tm3.api.spellcheck.SuggestionInfo;
import org.brarimex.tm3.util.XliffHelper;

public abstract class AbstractSpellChecker<T extends ISpellCheckConnector> implements ISpellChecker {

    /**
     * Set once in the constructor and never null, because the constructor rejects null.
     */
    private T _connector;

    protected AbstractSpellChecker(T connector) {
        if (connector == null) {
            // Rejecting null here lets every entry point call getConnector() without its own
            // check.
            throw new RuntimeException(Messages.getString("AbstractSpellChecker.0")); //$NON-NLS-1$
        }

        _connector = connector;
    }

    @Override
    public List<SegmentSuggestionHit> getSegmentSuggestions(String segment, Locale locale) throws TmException {
        T connector = getConnector();
        connector.assertConnection();
        Locale serverLocale = connector.getServerInfo().getTargetLocale();
        return getSegmentSuggestionsInternal(segment, serverLocale);
    }

    @Override
    public List<SegmentSuggestionHit> getSegmentSuggestions(XliffSegment segment) throws TmException {
        T connector = getConnector();
        connector.assertConnection();
        Locale serverLocale = connector.getServerInfo().getTargetLocale();

        List<Range> equivTextRanges = new ArrayList<Range>();
        // The call fills equivTextRanges, which is later used to map hit ranges from the flattened
        // text back to positions in the segment.
        String target = XliffHelper.getTextWithWhite(segment.getTarget(), equivTextRanges);

        List<SegmentSuggestionHit> result = getSegmentSuggestionsInternal(target, serverLocale);

        // translate whitespaces:
        if (equivTextRanges.size() > 0 && result.size() > 0) {
            int size = result.size();
            for (int i = 0; i < size; i++) {
                SegmentSuggestionHit spellSuggestionHit = result.get(i);
                Range range = spellSuggestionHit.getRange();
                // The length is read from the same Range object right after this call, so the
                // mapped result is judged on that object.
                XliffHelper.textWithWhiteToCleanRange(range, equivTextRanges);
                // A hit whose mapped range has zero or negative length covers no segment text, so
                // it is removed. Decrementing i and size keeps the next element from being
                // skipped. For example, with hits at 0, 1 and 2, removing hit 1 shifts hit 2 into
                // slot 1, i drops back to 0, and the loop increment brings it to 1. The hook's
                // list must support remove.
                if (range.getLength() <= 0) {
                    result.remove(i);
                    i--;
                    size--;
                }
            }
        }
        return result;
    }

    @Override
    public List<SegmentSuggestionHit> getSegmentSuggestionsWithoutPostProcessing(String segment, Locale locale)
            throws TmException {
        T connector = getConnector();
        connector.assertConnection();
        Locale serverLocale = connector.getServerInfo().getTargetLocale();
        // The text goes to the same internal call as in getSegmentSuggestions, and no range
        // translation is done.
        return getSegmentSuggestionsInternal(segment, serverLocale);
    }

    @Override
    public SuggestionInfo getSuggestions(String word, Locale locale) throws TmException {
        T connector = getConnector();
        connector.assertConnection();
        Locale serverLocale = connector.getServerInfo().getTargetLocale();
        return getWordSuggestionsInternal(word, serverLocale);
    }

    protected T getConnector() {
        return _connector;
    }

    /**
     * Hook for checking a whole text. It receives the server's target locale, not the caller's. On
     * the XLIFF path, entries are removed from the returned list.
     */
    protected abstract List<SegmentSuggestionHit> getSegmentSuggestionsInternal(String segment, Locale locale)
            throws TmException;

    protected abstract SuggestionInfo getWordSuggestionsInternal(String word, Locale locale) throws TmException;
}
