/*
 * Chooses a language-specific stemming chain for each document from the locale in a shared holder
 * and forwards every stream call to that chain. A static table, sorted by two-letter keys, maps a
 * language to a function that wraps a token stream in normalization, elision and stemming filters.
 * Lookup compares only the first two characters, so a locale such as "de_CH" resolves to the "de"
 * entry. On reset the filter keeps its chain while the locale still starts with the last language;
 * otherwise it searches the table and takes a chain from a per-instance cache keyed by language,
 * or falls back to the raw input when nothing matches.
 */
package org.brarimex.foundation3.solr.analyzer;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.apache.commons.lang.Validate;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.ar.ArabicNormalizationFilter;
import org.apache.lucene.analysis.ar.ArabicStemFilter;
import org.apache.lucene.analysis.bg.BulgarianStemFilter;
import org.apache.lucene.analysis.br.BrazilianStemFilter;
import org.apache.lucene.analysis.ckb.SoraniNormalizationFilter;
import org.apache.lucene.analysis.ckb.SoraniStemFilter;
import org.apache.lucene.analysis.cz.CzechStemFilter;
import org.apache.lucene.analysis.de.GermanLightStemFilter;
import org.apache.lucene.analysis.de.GermanNormalizationFilter;
import org.apache.lucene.analysis.el.GreekStemFilter;
import org.apache.lucene.analysis.en.EnglishPossessiveFilter;
import org.apache.lucene.analysis.en.PorterStemFilter;
import org.apache.lucene.analysis.es.SpanishLightStemFilter;
import org.apache.lucene.analysis.fa.PersianNormalizationFilter;
import org.apache.lucene.analysis.fr.FrenchLightStemFilter;
import org.apache.lucene.analysis.gl.GalicianStemFilter;
import org.apache.lucene.analysis.hi.HindiNormalizationFilter;
import org.apache.lucene.analysis.hi.HindiStemFilter;
import org.apache.lucene.analysis.id.IndonesianStemFilter;
import org.apache.lucene.analysis.in.IndicNormalizationFilter;
import org.apache.lucene.analysis.it.ItalianLightStemFilter;
import org.apache.lucene.analysis.ja.JapaneseBaseFormFilter;
import org.apache.lucene.analysis.ja.JapaneseKatakanaStemFilter;
import org.apache.lucene.analysis.lv.LatvianStemFilter;
import org.apache.lucene.analysis.pt.PortugueseLightStemFilter;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.analysis.tr.ApostropheFilter;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.analysis.util.ElisionFilter;
import org.brarimex.foundation3.solr.model.analyzer.LocaleHolder;
import org.tartarus.snowball.ext.ArmenianStemmer;
import org.tartarus.snowball.ext.BasqueStemmer;
import org.tartarus.snowball.ext.CatalanStemmer;
import org.tartarus.snowball.ext.DanishStemmer;
import org.tartarus.snowball.ext.DutchStemmer;
import org.tartarus.snowball.ext.FinnishStemmer;
import org.tartarus.snowball.ext.HungarianStemmer;
import org.tartarus.snowball.ext.IrishStemmer;
import org.tartarus.snowball.ext.NorwegianStemmer;
import org.tartarus.snowball.ext.RomanianStemmer;
import org.tartarus.snowball.ext.RussianStemmer;
import org.tartarus.snowball.ext.SwedishStemmer;
import org.tartarus.snowball.ext.TurkishStemmer;

class StemmingFilter extends TokenFilter
{

    /**
     * Number of entries the static block must register; it is checked after sorting, so adding a
     * language without raising this count fails class initialization.
     */
    private static final int SIZE = 31;

    /**
     * Orders entries by their first two characters only, so a full locale string such as "pt_BR"
     * compares equal to the "pt" entry, and anything after the second character is ignored.
     */
    private static final Comparator<CharSequence> COMPARATOR = new Comparator<CharSequence>()
    {

        @Override
        public int compare(CharSequence str1, CharSequence str2)
        {
            char c1 = str1.charAt(0);
            char c2 = str2.charAt(0);

            if (c1 < c2)
            {
                return -1;
            }

            if (c1 > c2)
            {
                return 1;
            }

            c1 = str1.charAt(1);
            c2 = str2.charAt(1);

            if (c1 < c2)
            {
                return -1;
            }

            if (c1 > c2)
            {
                return 1;
            }

            return 0;
        }
    };

    /**
     * Holds StemmerPair elements but is searched with plain String keys; this works because the
     * comparator treats both as CharSequence. It is sorted once in the static block, which is what
     * binarySearch relies on.
     */
    private static final List<StemmerPair> LIST = new ArrayList<>(SIZE);

    private final LocaleHolder _holder;

    /**
     * Soft values let the garbage collector drop a cached chain under memory pressure; the next
     * reset for that language then rebuilds it through _callback.
     */
    private final Cache<String, TokenStream> _cache;

    /**
     * Reads _current only when called, so reset must assign _current before asking the cache. The
     * chain it builds wraps this filter's input.
     */
    private final Callable<TokenStream> _callback;

    /**
     * Two-letter prefix of the last resolved locale. It is null before the first reset and after a
     * locale shorter than two characters.
     */
    private String _language;

    /**
     * Stream that receives every forwarded call: either input itself or a cached chain built on
     * top of input.
     */
    private TokenStream _delegate;

    /**
     * Builder function of the most recently matched table entry; it is read only by _callback.
     */
    private Function<TokenStream, TokenStream> _current;

    static
    {
        addToList("ar", (x) -> new ArabicStemFilter(new ArabicNormalizationFilter(x)));
        addToList("bg", (x) -> new BulgarianStemFilter(x));
        addToList("br", (x) -> new BrazilianStemFilter(x));
        // Elision filters strip the listed prefixes that come before an apostrophe; the true flag
        // makes the set ignore case.
        addToList("ca", (x) -> new SnowballFilter(new ElisionFilter(x, CharArraySet.unmodifiableSet(new CharArraySet(Arrays.asList("d", "l", "m", "n", "s", "t"), true))), new CatalanStemmer()));
        addToList("ku", (x) -> new SoraniStemFilter(new SoraniNormalizationFilter(x)));
        addToList("cs", (x) -> new CzechStemFilter(x));
        addToList("da", (x) -> new SnowballFilter(x, new DanishStemmer()));
        addToList("de", (x) -> new GermanLightStemFilter(new GermanNormalizationFilter(x)));
        addToList("el", (x) -> new GreekStemFilter(x));
        addToList("en", (x) -> new PorterStemFilter(new EnglishPossessiveFilter(x)));
        addToList("es", (x) -> new SpanishLightStemFilter(x));
        addToList("eu", (x) -> new SnowballFilter(x, new BasqueStemmer()));
        addToList("fa", (x) -> new PersianNormalizationFilter(new ArabicNormalizationFilter(x)));
        addToList("fi", (x) -> new SnowballFilter(x, new FinnishStemmer()));
        addToList("fr", (x) -> new FrenchLightStemFilter(new ElisionFilter(x, CharArraySet.unmodifiableSet(new CharArraySet(Arrays.asList("l", "m", "t", "qu", "n", "s", "j", "d",
                                                                                                                           "c", "jusqu", "quoiqu", "lorsqu", "puisqu"),
                                                                                                                  true)))));
        addToList("ga", (x) -> new SnowballFilter(new ElisionFilter(x, CharArraySet.unmodifiableSet(new CharArraySet(Arrays.asList("d", "m", "b"), true))), new IrishStemmer()));
        addToList("gl", (x) -> new GalicianStemFilter(x));
        addToList("hi", (x) -> new HindiStemFilter(new HindiNormalizationFilter(new IndicNormalizationFilter(x))));
        addToList("hu", (x) -> new SnowballFilter(x, new HungarianStemmer()));
        addToList("hy", (x) -> new SnowballFilter(x, new ArmenianStemmer()));
        addToList("id", (x) -> new IndonesianStemFilter(x));
        addToList("it",
                  (x) -> new ItalianLightStemFilter(new ElisionFilter(x,
                                                                      CharArraySet.unmodifiableSet(new CharArraySet(Arrays.asList("c",
                                                                                                                                  "l",
                                                                                                                                  "all",
                                                                                                                                  "dall",
                                                                                                                                  "dell",
                                                                                                                                  "nell",
                                                                                                                                  "sull",
                                                                                                                                  "coll",
                                                                                                                                  "pell",
                                                                                                                                  "gl",
                                                                                                                                  "agl",
                                                                                                                                  "dagl",
                                                                                                                                  "degl",
                                                                                                                                  "negl",
                                                                                                                                  "sugl",
                                                                                                                                  "un",
                                                                                                                                  "m",
                                                                                                                                  "t",
                                                                                                                                  "s",
                                                                                                                                  "v",
                                                                                                                                  "d"),
                                                                                                                    true)))));
        addToList("ja", (x) -> new JapaneseKatakanaStemFilter(new JapaneseBaseFormFilter(x)));
        addToList("lv", (x) -> new LatvianStemFilter(x));
        addToList("nl", (x) -> new SnowballFilter(x, new DutchStemmer()));
        addToList("no", (x) -> new SnowballFilter(x, new NorwegianStemmer()));
        addToList("pt", (x) -> new PortugueseLightStemFilter(x));
        addToList("ro", (x) -> new SnowballFilter(x, new RomanianStemmer()));
        addToList("ru", (x) -> new SnowballFilter(x, new RussianStemmer()));
        addToList("sv", (x) -> new SnowballFilter(x, new SwedishStemmer()));
        // Turkish tokens first pass through ApostropheFilter, which drops the apostrophe and the
        // characters after it, and are then stemmed with the Snowball stemmer.
        addToList("tr", (x) -> new SnowballFilter(new ApostropheFilter(x), new TurkishStemmer()));

        // Sorting with the same comparator used for lookup is what makes binarySearch valid; the
        // registration order above does not matter.
        Collections.sort(LIST, COMPARATOR);

        // Validate.isTrue throws IllegalArgumentException when the check fails, so a mismatched
        // count stops the class from loading.
        Validate.isTrue(SIZE == LIST.size());
    }

    private static void addToList(final String language, Function<TokenStream, TokenStream> function)
    {
        LIST.add(new StemmerPair(language, function));
    }

    /**
     * True when the first two characters of the given text name a table entry; for example "fr_CA"
     * matches "fr".
     */
    static boolean isStemmingSupported(CharSequence locale)
    {
        return Collections.binarySearch(LIST, locale, COMPARATOR) >= 0;
    }

    StemmingFilter(final TokenStream in, final LocaleHolder holder)
    {
        super(in);

        _holder = holder;
        // Each filter instance has its own cache, so chains are never shared between filters that
        // wrap different inputs.
        _cache = CacheBuilder.newBuilder().softValues().build();
        // Guava runs this only on a cache miss, after reset has set _current to the matched
        // entry's function.
        _callback = new Callable<TokenStream>()
        {
            @Override
            public TokenStream call() throws Exception
            {
                return _current.apply(input);
            }
        };
        // Until the first reset, calls go straight to the unwrapped input.
        _delegate = in;
    }

    @Override
    public void close() throws IOException
    {
        // Forwarded to the delegate instead of super, so when a chain is active the call travels
        // down through every filter of the chain to input.
        _delegate.close();
    }

    @Override
    public void end() throws IOException
    {
        _delegate.end();
    }

    @Override
    public final boolean incrementToken() throws IOException
    {
        return _delegate.incrementToken();
    }

    @Override
    public void reset() throws IOException
    {
        ULocale locale = _holder.getLocale();

        if (locale == null)
        {
            throw new IllegalArgumentException();
        }

        // ULocale.toString yields a form such as "en_US", which both the prefix check and the
        // table lookup read.
        String l = locale.toString();

        // After "en_US" has set _language to "en", a later "en_GB" passes startsWith and keeps the
        // same chain with no lookup, while "fr_FR" fails it and triggers a search.
        if (_language == null || !l.startsWith(_language))
        {// new language
            // the comparator reads two characters, so shorter locales are never looked up
            final int index = l.length() >= 2 ? Collections.binarySearch(LIST, l, COMPARATOR) : -1;

            if (index < 0)
            {
                if (l.length() >= 2)
                {
                    // Remembering the prefix of an unsupported locale, for example "zh" from
                    // "zh_CN", lets a following "zh_TW" skip the search and keep the plain input.
                    _language = l.substring(0, 2);
                }
                else
                {
                    // A null value forces a fresh lookup on the next reset.
                    _language = null;
                }

                // No table entry matches, so tokens pass straight from input without stemming.
                _delegate = input;
            }
            else
            {
                try
                {
                    StemmerPair pair = LIST.get(index);
                    _language = pair.language;
                    // Must be set before the cache call, because the shared callback reads it to
                    // build a missing chain.
                    _current = pair.function;
                    // Chains are cached per language, so switching back and forth between
                    // languages reuses the same filter objects over the same input instead of
                    // building new ones.
                    _delegate = _cache.get(_language, _callback);
                }
                catch (ExecutionException e)
                {
                    // Rethrown unchecked because reset declares only IOException.
                    throw new UncheckedExecutionException(e);
                }
            }
        }

        // The delegate's reset, not super.reset(), reaches input, either directly or through every
        // filter of the chosen chain, so each of them is prepared for the new document.
        _delegate.reset();
    }

    TokenStream getDelegate()
    {
        return _delegate;
    }

    LocaleHolder getHolder()
    {
        return _holder;
    }

    /**
     * Table entry that exposes its language key as a CharSequence, so the comparator can compare
     * it directly with a locale string; the comparator reads only charAt.
     */
    static class StemmerPair implements CharSequence
    {

        String language;

        Function<TokenStream, TokenStream> function;

        StemmerPair(String language, Function<TokenStream, TokenStream> function)
        {
            this.language = language;
            this.function = function;
        }

        @Override
        public char charAt(int index)
        {
            return language.charAt(index);
        }

        @Override
        public int length()
        {
            return language.length();
        }

        @Override
        public CharSequence subSequence(int start, int end)
        {
            return null;
        }

    }

}
