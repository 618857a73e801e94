/*
 * Classifies a whole segment by asking a list of recognizers, chosen once from a
 * TokenizationConfiguration, which type names the full text matches. getTokenTypes walks the list
 * in order and joins every non-empty answer, so one segment can carry several types, such as
 * NUMBER and a custom regex name.
 */
package org.brarimex.tm3.leveragesupport.tokenizer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.configuration.tokenization.TokenizationConfiguration;
import org.brarimex.tm3.leveragesupport.SegmentTokenizer;
import org.brarimex.tm3.leveragesupport.tokenizer.stream.CurrencyTokenStream;
import org.brarimex.tm3.leveragesupport.tokenizer.stream.DateTokenStream;
import org.brarimex.tm3.leveragesupport.tokenizer.stream.NumberTokenStream;
import org.brarimex.tm3.leveragesupport.tokenizer.stream.PercentageTokenStream;
import org.brarimex.tm3.leveragesupport.tokenizer.stream.RegexTokenStream;
import org.brarimex.tm3.leveragesupport.tokenizer.stream.TokenStream;

public class SegmentTokenizerImpl implements SegmentTokenizer {

    private static final Log LOGGER = LogFactory.getLog(SegmentTokenizerImpl.class);

    /**
     * Built once by the constructor and not changed afterwards; when the configuration enables
     * nothing it is empty and getTokenTypes returns an empty list.
     */
    private List<TokenStream> _tokenStream;

    public SegmentTokenizerImpl(final Locale locale, final TokenizationConfiguration configuration) {
        initTokenStreamFromConfiguration(configuration, locale);
    }

    @Override
    public List<String> getTokenTypes(final String segment) {
        final List<String> list = new ArrayList<>();

        for (final TokenStream stream : getTokenStream()) {
            final List<String> temp = stream.getTokenTypes(segment);
            if (CollectionUtils.isNotEmpty(temp)) {
                LOGGER.info("Segment: " + segment + " ,tokens: " + temp);
                // Elements are copied rather than the list being kept, because RegexTokenStream
                // returns an internal list that its next call clears.
                temp.stream().forEach(list::add);
            }
        }

        return list;
    }

    private List<TokenStream> getTokenStream() {
        return _tokenStream;
    }

    /**
     * Streams are added as number, percentage, currency, date-time, then one RegexTokenStream for
     * all custom regexes, and this is the order of types in the result; the locale only reaches
     * the currency stream.
     */
    private void initTokenStreamFromConfiguration(final TokenizationConfiguration configuration, final Locale locale) {
        _tokenStream = new ArrayList<>();

        if (configuration.isNumberEnabled()) {
            _tokenStream.add(new NumberTokenStream());
        }
        if (configuration.isPercentageEnabled()) {
            _tokenStream.add(new PercentageTokenStream());
        }
        if (configuration.isCurrencyEnabled()) {
            _tokenStream.add(new CurrencyTokenStream(locale));
        }
        if (configuration.isDatetimeEnabled()) {
            _tokenStream.add(new DateTokenStream());
        }
        if (CollectionUtils.isNotEmpty(configuration.getRegexpCustomTokens())) {
            _tokenStream.add(new RegexTokenStream(configuration.getRegexpCustomTokens()));
        }
    }
}
