/*
 * Hands out per-locale ICU word break iterators and rule-based collators. Each one is built once
 * and kept in a Guava loading cache with soft values, so the garbage collector may drop entries
 * under memory pressure. Both getters return a clone of the cached instance, so callers never
 * share the cached object's text or state.
 */
package org.brarimex.foundation3.solr.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ibm.icu.text.BreakIterator;
import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.util.ULocale;

import java.text.CharacterIterator;

public class ComponentCache {
	private static final LoadingCache<ULocale, BreakIterator> WORD_BREAK_CACHE = CacheBuilder
			.newBuilder().softValues()
			.build(new CacheLoader<ULocale, BreakIterator>() {

				@Override
				public BreakIterator load(ULocale key) throws Exception {
					BreakIterator wordInstance = BreakIterator
							.getWordInstance(key);
					// The cached instance is left with no text set, so clones carry no text over
					// from it.
					wordInstance.setText((CharacterIterator) null);

					return wordInstance;
				}
			});

	private static final LoadingCache<ULocale, RuleBasedCollator> COLLATOR_CACHE = CacheBuilder
			.newBuilder().softValues()
			.build(new CacheLoader<ULocale, RuleBasedCollator>() {
				@Override
				public RuleBasedCollator load(ULocale key) throws Exception {
					return (RuleBasedCollator) Collator.getInstance(key);
				}
			});

	public static BreakIterator getWordBreakIterator(ULocale locale) {
		// The cache is keyed by ICUHelper's collapsed locale, so locales that collapse alike share
		// one cached iterator.
		return (BreakIterator) WORD_BREAK_CACHE.getUnchecked(
				ICUHelper.collapseLocaleForBreakIterator(locale.getName()))
				.clone();
	}

	public static RuleBasedCollator getRuleBasedCollator(ULocale locale) {
		try {
			return (RuleBasedCollator) COLLATOR_CACHE.getUnchecked(
					ICUHelper.collapseLocaleForCollator(locale.getName()))
					.clone();
		} catch (CloneNotSupportedException e) {
			// RuleBasedCollator.clone declares a checked exception, which is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
