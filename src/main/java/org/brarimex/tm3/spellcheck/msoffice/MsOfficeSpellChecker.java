/*
 * Answers spell check requests by forwarding them, with the server locale, to the shared
 * MsOfficeSpellCheckServer. Word checks first tokenize the input with the Solr analyzer helper and
 * reject anything longer than one token. The server's hit list is then turned into a
 * SuggestionInfo. Segment checks return the hit list unchanged.
 */
package org.brarimex.tm3.spellcheck.msoffice;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.model.analyzer.TokenInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.spellcheck.ISpellChecker;
import org.brarimex.tm3.api.spellcheck.SegmentSuggestionHit;
import org.brarimex.tm3.api.spellcheck.SuggestionInfo;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;
import org.brarimex.tm3.spellcheck.AbstractSpellChecker;

public class MsOfficeSpellChecker extends AbstractSpellChecker<MsOfficeSpellCheckConnector> implements ISpellChecker {

    protected MsOfficeSpellChecker(MsOfficeSpellCheckConnector connector) {
        super(connector);
    }

    /**
     * Tokenizer failures become a TmParseException that carries the text. Two or more tokens raise
     * IllegalArgumentException, while zero or one token passes.
     */
    private void checkInputText(final String text, Locale serverLocale) throws TmParseException {
        List<TokenInfo> tokens = null;
        try {
            tokens = SolrAnalyzerHelper.extractTokenInfoV2(text, serverLocale);
        } catch (Throwable e) {
            throw new TmParseException(String.format(Messages.getString("MsOfficeSpellChecker.1"), text), e); //$NON-NLS-1$
        }

        if (tokens.size() > 1) {
            throw new IllegalArgumentException("Input text should be a single word!"); //$NON-NLS-1$
        }

    }

    @Override
    protected List<SegmentSuggestionHit> getSegmentSuggestionsInternal(String segment, Locale serverLocale)
            throws TmException {
        return MsOfficeSpellCheckServer.getSuggestions(segment, serverLocale);
    }
    
    @Override
    protected SuggestionInfo getWordSuggestionsInternal(String word, Locale serverLocale) throws TmException {
        checkInputText(word, serverLocale);

        // Default answer of not misspelled with no suggestions, returned unchanged when the server
        // finds the word correct.
        SuggestionInfo suggestionInfo = new SuggestionInfo(false, null);

        List<SegmentSuggestionHit> result = MsOfficeSpellCheckServer.getSuggestions(word, serverLocale);
        // Only the first hit's suggestions are copied into the result.
        if (CollectionUtils.isNotEmpty(result)) {
            suggestionInfo.setMisspelled(true);
            suggestionInfo.setSuggestions(result.get(0).getSuggestions());
        }

        return suggestionInfo;
    }

}
