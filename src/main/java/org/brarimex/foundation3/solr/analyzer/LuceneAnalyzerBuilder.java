package org.brarimex.foundation3.solr.analyzer;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ibm.icu.text.Normalizer2;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.apache.commons.lang.Validate;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Analyzer.ReuseStrategy;
import org.apache.lucene.analysis.Analyzer.TokenStreamComponents;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.ja.JapaneseTokenizer;
import org.apache.lucene.analysis.ngram.NGramTokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.th.ThaiTokenizer;
import org.apache.solr.schema.IndexSchema;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.model.analyzer.LocaleHolder;
import org.brarimex.foundation3.solr.model.analyzer.TokenStreamType;
import org.brarimex.foundation3.solr.util.FieldNameIterator;
import org.brarimex.foundation3.solr.util.FieldUtils;
import org.brarimex.foundation3.solr.util.ICUHelper;
import org.brarimex.foundation3.solr.util.ReusableComponents;

/**
 * 
 * Utility class for building lucene {@link IndexSchema}, {@link Analyzer} and
 * other related classes.
 */
public class LuceneAnalyzerBuilder {

    /**
     * Used to cache {@link TokenStreamComponents}s for each thread.
     * <p>
     * This will be put inside {@link ThreadLocal} object for each thread.
     */
    static class CacheHolder {

        private final LocaleHolder _holder = new LocaleHolder();

        /**
         * Values are held softly, so the garbage collector may drop built chains under memory
         * pressure; a dropped entry is rebuilt by the loader on the next lookup.
         */
        private final LoadingCache<Long, TokenStreamComponents> _cache = CacheBuilder.newBuilder()
                .softValues().build(new CacheLoader<Long, TokenStreamComponents>() {

                    @Override
                    public TokenStreamComponents load(Long code) throws Exception {
                        // The code packs one type ordinal per 5 bits, lowest slot first, with all
                        // unused high bits set to one. For a tokenizer 3 followed by filter 12 the
                        // code is (-1L << 10) | (12 << 5) | 3 = -637. The low slot gives 3, -637
                        // >> 5 = -20 gives 12, and -20 >> 5 = -1 ends the loop.
                        long types = code;
                        // Builders receive this holder rather than a locale value, so
                        // locale-dependent streams see whatever locale is set on it when they run.
                        LocaleHolder holder = CacheHolder.this.holder();

                        // Each type ID takes 5 bits; the first one is the tokenizer
                        Tokenizer source = (Tokenizer) stream(holder, (int) (types & 0x1FL), null);
                        TokenStream stream = source;
                        types >>= 5;

                        // The signed shift keeps copying the sign bit, so the loop only stops once
                        // every remaining bit is one. A code with zero high bits never reaches -1
                        // and keeps reading slot 0.
                        for (; types != -1L; types >>= 5) {
                            stream = stream(holder, (int) (types & 0x1FL), stream);
                        }

                        // The tokenizer stays the source so the Analyzer can attach a new Reader
                        // to it, and BufferTrimFilter always closes the chain.
                        return new TokenStreamComponents(source, new BufferTrimFilter(stream));
                    }

                });

        LoadingCache<Long, TokenStreamComponents> cache() {
            return _cache;
        }

        /**
         * The locale must be set before lookup because both the loader and the cached streams read
         * it from the shared holder.
         */
        TokenStreamComponents components(ULocale locale, Long key) {
            holder().setLocale(locale);
            return cache().getUnchecked(key);
        }

        LocaleHolder holder() {
            return _holder;
        }

    }

    /**
     * Type code of the UUID token stream, used when the field name has no types.
     */
    private static final Long UUID_CODE = FieldUtils.tokenStreamsToTypes(TokenStreamType.UUID);

    /**
     * Builders of {@link TokenStream}s, indexed by {@link TokenStreamType} ordinal.
     * <p>
     * Some {@link TokenStream}s need to be dependent on {@link LocaleHolder}, so
     * they take second parameter.
     */
    private static final List<BiFunction<TokenStream, LocaleHolder, TokenStream>> TOKEN_STREAM_LIST = new ArrayList<>(
            TokenStreamType.values().length);

    /**
     * Use ThreadLocal trick to optimize caching components
     */
    private static final ThreadLocal<CacheHolder> THREAD_LOCAL = new ThreadLocal<>();

    /**
     * Default {@link ReuseStrategy} implementation that takes components from the
     * per-thread cache based on the field name.
     */
    private static final ReuseStrategy DEFAULT_REUSE_STRATEGY;

    /**
     * Default {@link Analyzer} returned by {@link #getDefaultAnalyzerInstance()}
     */
    private static final Analyzer DEFAULT_ANALYZER;

    static {
        // ArrayList.add(index, e) inserts rather than sets. Calls must therefore run in ascending
        // ordinal order with each type once, or later builders shift to the wrong index or an
        // IndexOutOfBoundsException is thrown.
        add(TokenStreamType.STANDARD, (x, y) -> null);
        add(TokenStreamType.FSTANDARD, (x, y) -> new StandardTokenizer());
        add(TokenStreamType.THAI, (x, y) -> new ThaiTokenizer());
        add(TokenStreamType.JAPANESE, (x, y) -> new JapaneseTokenizer(null, true, JapaneseTokenizer.Mode.NORMAL));
        add(TokenStreamType.WHITESPACE, (x, y) -> new WhitespaceTokenizer());
        add(TokenStreamType.KEYWORD, (x, y) -> new KeywordTokenizer());
        add(TokenStreamType.SIMPLE, (x, y) -> new SimpleWordTokenizer(y));
        add(TokenStreamType.ATTRIBUTE, (x, y) -> new AttributeIndexTokenizer());
        add(TokenStreamType.CHARACTER, (x, y) -> new NGramTokenizer(1, 1));
        add(TokenStreamType.CONCORDANCE, (x, y) -> new ConcordanceNgramTokenizer(y));
        add(TokenStreamType.UUID, (x, y) -> new UniqueIdentifierTokenizer());

        // From here on, builders wrap the previous stream x; the ones above ignore x and start a
        // chain.
        add(TokenStreamType.TAGTYPE, (x, y) -> new TagTypeTokenFilter(x, y));
        add(TokenStreamType.LOWERCASE, (x, y) -> new LowerCaseFilter(x));
        add(TokenStreamType.CASEFOLD, (x, y) -> new FullCaseFoldFilter(x, y));
        add(TokenStreamType.STEM, (x, y) -> new StemmingFilter(x, y));
        add(TokenStreamType.FOLD, (x, y) -> new NormalizerTokenFilter(x, ICUHelper.getFoldNormalizerInstance()));
        add(TokenStreamType.KANA_COMBINE, (x, y) -> new JapaneseKanaFilter(x));
        add(TokenStreamType.NORM_NFKC_CF, (x, y) -> new NormalizerTokenFilter(x, Normalizer2.getNFKCCasefoldInstance()));
        add(TokenStreamType.NORM_NFKC, (x, y) -> new NormalizerTokenFilter(x, Normalizer2.getNFKCInstance()));
        add(TokenStreamType.NORM_NFC, (x, y) -> new NormalizerTokenFilter(x, Normalizer2.getNFCInstance()));
        add(TokenStreamType.FULL_SHINGLE, (x, y) -> new ConcatTokenFilter(x));
        add(TokenStreamType.ULOWERCASE, (x, y) -> new SimpleLowercaseFilter(x, y));

        // This only checks the count, so it catches a missing or extra registration but not a
        // wrong order.
        Validate.isTrue(TOKEN_STREAM_LIST.size() == TokenStreamType.values().length);

        // Components always come from the per-thread cache, which never returns null, so Lucene
        // has no reason to call the setter or createComponents.
        DEFAULT_REUSE_STRATEGY = new ReuseStrategy() {

            @Override
            public TokenStreamComponents getReusableComponents(Analyzer analyzer, String fieldName) {
                return getComponentsFromCache(fieldName);
            }

            @Override
            public void setReusableComponents(Analyzer analyzer, String fieldName,
                    TokenStreamComponents components) {
                throw new UnsupportedOperationException();
            }

        };

        // One instance is shared by all threads; all mutable state lives in the per-thread
        // CacheHolder.
        DEFAULT_ANALYZER = new Analyzer(DEFAULT_REUSE_STRATEGY) {

            @Override
            protected TokenStreamComponents createComponents(String fieldName) {
                throw new UnsupportedOperationException();
            }

        };
    }

    /**
     * 
     * Get default {@link Analyzer} instance. This instance uses default reuse
     * strategy that takes tokenizer and filters information from field name.
     */
    public static Analyzer getDefaultAnalyzerInstance() {
        return DEFAULT_ANALYZER;
    }

    /**
     * 
     * Check if stemming is supported for the given locale.
     */
    public static boolean isStemmingSupported(CharSequence locale) {
        return StemmingFilter.isStemmingSupported(locale);
    }

    /**
     * 
     * Check if stemming is supported for the given locale.
     */
    public static boolean isStemmingSupported(Locale locale) {
        return StemmingFilter.isStemmingSupported(locale.getCode());
    }

    /**
     * 
     * Get default {@link TokenExtractor} (with default {@link Analyzer}) from the
     * given locale and token stream types
     */
    public static TokenExtractor newDefaultTokenExtractor(Locale locale, TokenStreamType... types) {
        String name = buildDefaultAnalyzerField(locale, types);
        return new TokenExtractor(DEFAULT_ANALYZER, name);
    }

    /**
     * 
     * Get default {@link TokenExtractor} (with default {@link Analyzer}) from the
     * given locale and token stream types
     */
    public static TokenExtractor newDefaultTokenExtractor(ULocale locale, long types) {
        String name = buildDefaultAnalyzerField(locale, types);
        return new TokenExtractor(DEFAULT_ANALYZER, name);
    }

    /**
     * 
     * Loads Solr {@link IndexSchema} from the given path on the classpath.
     */
    public static IndexSchema newIdexSchema(ClassLoader loader, String path) {
        return ExtendedIndexSchema.newInstance(loader, path);
    }

    /**
     * 
     * Loads Solr {@link IndexSchema} from the given file.
     */
    public static IndexSchema newIndexSchema(File file) {
        return ExtendedIndexSchema.newInstance(file);
    }

    /**
     * 
     * Loads the schema from the classpath then build a {@link Analyzer} based on
     * this configuration file.
     */
    public static Analyzer newSchemaAnalyzer(ClassLoader loader, String path) {
        ExtendedIndexSchema schema = new ExtendedIndexSchema(loader, path);
        return schema.getIndexAnalyzer();
    }

    /**
     * 
     * Loads the schema from the given file then build a {@link Analyzer} based on
     * this configuration file.
     */
    public static Analyzer newSchemaAnalyzer(File file) {
        ExtendedIndexSchema schema = new ExtendedIndexSchema(file);
        return schema.getIndexAnalyzer();
    }

    /**
     * 
     * Get {@link TokenExtractor} from the given {@link Analyzer} and field name.
     */
    public static TokenExtractor newTokenExtractor(Analyzer analyzer, String field) {
        return new TokenExtractor(analyzer, field);
    }

    /**
     * 
     * Load a {@link Analyzer} built from the given token stream types. The locale
     * is taken out of the field name, starting at the given offset.
     * 
     * @param offset
     *                   Character index where locale name begin inside the field
     *                   name.
     * @param types
     *                   {@link TokenStreamType}s
     */
    @Deprecated
    public static Analyzer newWrappedAnalyzer(int offset, TokenStreamType... types) {
        // The key and locale are recomputed from the field name on every call, so one analyzer
        // serves every locale encoded at the given offset.
        ReuseStrategy strat = new ReuseStrategy() {

            @Override
            public TokenStreamComponents getReusableComponents(Analyzer analyzer, String fieldName) {
                Long key = FieldUtils.enumToTypes(types);
                ULocale locale = FieldUtils.extractLocale(fieldName, offset);
                key = ICUHelper.fixKey(locale, key);
                return cacheInstance().components(locale, key);
            }

            @Override
            public void setReusableComponents(Analyzer analyzer, String fieldName,
                    TokenStreamComponents components) {
                throw new UnsupportedOperationException();
            }

        };

        return new Analyzer(strat) {

            @Override
            protected TokenStreamComponents createComponents(String fieldName) {
                throw new UnsupportedOperationException();
            }

        };
    }

    /**
     * 
     * Load a {@link Analyzer} built from {@link ULocale} and {@link TokenStreamType}
     * bitset representation.
     */
    public static Analyzer newWrappedAnalyzer(ULocale locale, Long types) {
        // The key is fixed once here, so the field name is ignored and every field gets the same
        // chain and locale.
        Long key = ICUHelper.fixKey(locale, types);
        ReuseStrategy strat = new ReuseStrategy() {

            @Override
            public TokenStreamComponents getReusableComponents(Analyzer analyzer, String fieldName) {
                return cacheInstance().components(locale, key);
            }

            @Override
            public void setReusableComponents(Analyzer analyzer, String fieldName,
                    TokenStreamComponents components) {
                throw new UnsupportedOperationException();
            }

        };

        return new Analyzer(strat) {

            @Override
            protected TokenStreamComponents createComponents(String fieldName) {
                throw new UnsupportedOperationException();
            }

        };
    }

    /**
     * 
     * Add a {@link TokenStreamType} and its corresponding builder. This actual
     * function is used to register multiple types of {@link TokenStream} that are
     * packed into {@link TokenStreamComponents}
     */
    private static void add(TokenStreamType type, BiFunction<TokenStream, LocaleHolder, TokenStream> func) {
        // The ordinal must equal the current list size for the entry to land at its own index.
        TOKEN_STREAM_LIST.add(type.ordinal(), func);
    }

    /**
     * 
     * Builds a field name for the default analyzer from the given locale and token
     * stream types.
     */
    static String buildDefaultAnalyzerField(Locale locale, TokenStreamType... types) {
        // The builder belongs to the pooled instance, so the text is produced before the resource
        // is closed.
        try (ReusableComponents r = ReusableComponents.instance()) {
            return r.builder().addTypes(FieldUtils.enumToTypes(types)).add(locale).toText();
        }
    }

    /**
     * 
     * Builds a field name for the default analyzer from the given locale and token
     * stream types.
     */
    static String buildDefaultAnalyzerField(ULocale locale, long types) {
        try (ReusableComponents r = ReusableComponents.instance()) {
            return r.builder().addTypes(types).addLocale(locale.toString()).toText();
        }
    }

    /**
     * 
     * Returns the current {@link CacheHolder} instance in this thread. If it's not
     * found, the instance will be created.
     */
    static CacheHolder cacheInstance() {
        // Each thread gets its own cache and LocaleHolder, so cached chains are never shared
        // across threads.
        CacheHolder cache = THREAD_LOCAL.get();
        if (cache == null) {
            cache = new CacheHolder();
            THREAD_LOCAL.set(cache);
        }

        return cache;
    }

    /**
     * 
     * Clear caches for the current thread.
     */
    static void clearCache() {
        // The next cacheInstance() call starts with an empty cache, and chains are rebuilt on
        // demand.
        THREAD_LOCAL.remove();
    }

    /**
     * 
     * Returns {@link TokenStreamComponents} from the current {@link CacheHolder}
     * instance in this thread.
     */
    static TokenStreamComponents getComponentsFromCache(String fieldName) {
        try (ReusableComponents r = ReusableComponents.instance()) {
            FieldNameIterator ite = r.iterator().text(fieldName);
            // A field name without types falls back to the UUID chain.
            Long key = UUID_CODE;
            if (ite.isTypes()) {
                key = ite.nextTypes();
            }

            // A field name without a locale uses the root locale.
            ULocale locale = ICUHelper.root();
            if (ite.isLocale()) {
                StringBuilder b = ite.getBuilder();
                // The iterator's builder is reused and may still hold earlier text.
                b.setLength(0);
                ite.nextLocale(b);
                ICUHelper.foldLocale(b);

                locale = new ULocale(b.toString());
            }

            return getComponentsFromCache(locale, key);
        }
    }

    /**
     * 
     * Returns {@link TokenStreamComponents} from the current {@link CacheHolder}
     * instance in this thread.
     */
    static TokenStreamComponents getComponentsFromCache(ULocale locale, Long types) {
        return cacheInstance().components(locale, ICUHelper.fixKey(locale, types));
    }

    /**
     * 
     * Invoke the {@link BiFunction} for light-weight {@link TokenStream} that
     * depends on {@link LocaleHolder}
     */
    static TokenStream stream(LocaleHolder locale, int id, TokenStream prev) {
        // An id outside the registered ordinals throws IndexOutOfBoundsException; prev is null
        // when building the tokenizer.
        return TOKEN_STREAM_LIST.get(id).apply(prev, locale);
    }
}
