/*
 * Checks segments and single words against the connector's Hunspell dictionary. A segment is
 * tokenized by a SpellcheckIgnoreProcessor built from the ignore-regex holders; tokens matched by
 * an ignore rule or flagged upper case are skipped, and each remaining token goes through the word
 * check, misspelled ones becoming hits that carry the token's range and suggestions. The word
 * check consults the suggestion cache first and stores only misspelled words, so correctly spelled
 * words always reach the dictionary. Words are checked only while the connector is connected.
 */
package org.brarimex.tm3.spellcheck.hunspell;

import dk.dren.hunspell.Hunspell.Dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.model.analyzer.TokenInfo;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.spellcheck.ExtendedTokenInfo;
import org.brarimex.tm3.api.spellcheck.ISpellChecker;
import org.brarimex.tm3.api.spellcheck.SegmentSuggestionHit;
import org.brarimex.tm3.api.spellcheck.SpellcheckIgnoreRegexHolder;
import org.brarimex.tm3.api.spellcheck.SuggestionInfo;
import org.brarimex.tm3.commonlayer.util.SpellcheckIgnoreProcessor;
import org.brarimex.tm3.commonlayer.util.SpellcheckIgnoreProcessor.SpellcheckIgnoreProcessorBuilder;
import org.brarimex.tm3.spellcheck.AbstractSpellChecker;
import org.brarimex.tm3.spellcheck.IgnoreOptionsEnum;
import org.brarimex.tm3.spellcheck.SpellCheckCache;

public class HunspellSpellChecker extends AbstractSpellChecker<HunspellSpellCheckConnector>
		implements ISpellChecker {

	private static final Log LOG = LogFactory.getLog(HunspellSpellChecker.class);

	/**
	 * Spell check suggestions cache.
	 */
	private final SpellCheckCache _spellcheckCache;

	/**
	 * Spellcheck ignore options.
	 */
	private List<SpellcheckIgnoreRegexHolder> _spellcheckIgnoreRegexHolders;

	/**
	 * The holder list is kept as the reference passed in, usually the connection info's list.
	 */
	protected HunspellSpellChecker(HunspellSpellCheckConnector connector, int spellCheckCacheSize,
			List<SpellcheckIgnoreRegexHolder> spellcheckIgnoreRegexHolders) {
		super(connector);
		_spellcheckCache = new SpellCheckCache(spellCheckCacheSize);
		_spellcheckIgnoreRegexHolders = spellcheckIgnoreRegexHolders;
	}

	/**
	 * The range is built from start and length, so a token spanning 4 to 9 becomes Range(4, 5).
	 */
	private SegmentSuggestionHit createSegmentSuggestionHit(TokenInfo token, List<String> suggestions) {
		int offset = token.getStart();
		int length = token.getEnd() - offset;
		return new SegmentSuggestionHit(new Range(offset, length),
				suggestions.toArray(new String[suggestions.size()]));
	}

	@Override
	protected List<SegmentSuggestionHit> getSegmentSuggestionsInternal(String segment, Locale serverLocale)
			throws TmException {
		List<SegmentSuggestionHit> result = new ArrayList<>();
		SpellcheckIgnoreProcessor ignoreProcessor;
		// Working on a new list keeps removeIf below from removing the uppercase holder from the
		// list this checker keeps.
		List<SpellcheckIgnoreRegexHolder> listOfRegexHoldersToSend = new ArrayList<>();
		listOfRegexHoldersToSend.addAll(getSpellcheckIgnoreRegexHolders());
		if (!listOfRegexHoldersToSend.isEmpty()) {
			// The uppercase option is not passed on as a regex holder; removing it turns its
			// presence into the processor's upper-case flag, and removeIf returns true only if
			// such a holder was present.
			boolean ignoreUppercase = listOfRegexHoldersToSend
					.removeIf(regexHolder -> regexHolder
							.getRegexId() == IgnoreOptionsEnum.UPPERCASE
									.ordinal());
			ignoreProcessor = new SpellcheckIgnoreProcessorBuilder()
					.setHolders(listOfRegexHoldersToSend).setEnableUpperCase(ignoreUppercase).build();
		} else {
			// With no holders, no ignore regexes apply and upper-case tokens are checked like any
			// other.
			ignoreProcessor = new SpellcheckIgnoreProcessorBuilder().setEnableUpperCase(false).build();
		}
		List<ExtendedTokenInfo> tokens = ignoreProcessor.process(segment, serverLocale);
		// A null or empty token list yields an empty result.
		if (CollectionUtils.isNotEmpty(tokens)) {
			for (ExtendedTokenInfo token : tokens) {
				if (!ignoreTokenForSpellcheck(token)) {
					SuggestionInfo tokenInfo = getWordSuggestionsInternal(token.getText(), serverLocale);
					if (tokenInfo.isMisspelled()) {
						SegmentSuggestionHit segmentSuggestionHit = createSegmentSuggestionHit(token,
								Arrays.asList(tokenInfo.getSuggestions()));
						result.add(segmentSuggestionHit);
					}
				}
			}
		}
		return result;
	}

	private boolean ignoreTokenForSpellcheck(ExtendedTokenInfo token) {
		// A token is skipped when its regex ID is anything other than -1 or when it is flagged
		// upper case.
		return token.getRegexID() != -1 || token.isUpperCase();
	}

	/**
	 * When the cache has nothing for the word, the dictionary decides whether it is misspelled
	 * and, only then, supplies suggestions. Any Throwable, including one caused by a null
	 * dictionary on a disconnected connector, becomes a TmException naming the word.
	 */
	@Override
	protected SuggestionInfo getWordSuggestionsInternal(String word, Locale serverLocale)
			throws TmException {
		HunspellSpellCheckConnector connector = getConnector();
		SuggestionInfo result = new SuggestionInfo(false, null);
		boolean isMisspelled = false;
		List<String> suggestions = getSpellcheckCache().getSuggestionsFromCache(word);
		// A non-null cache result is taken to mean the word is misspelled, since only misspelled
		// words are ever cached.
		if (suggestions != null) {
			isMisspelled = true;
			if (LOG.isDebugEnabled()) {
				LOG.debug("Cached suggestions: '" + word + "' (" + suggestions.toString() + ")");
			}
		} else {
			try {
				Dictionary dictionary = connector.getHunspellDic();
				if (dictionary.misspelled(word)) {
					isMisspelled = true;
					suggestions = dictionary.suggest(word);
					if (suggestions != null) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Dictionary suggestions: '" + word + "' (" + suggestions.toString() + ")");
						}
					}
				}
			} catch (Throwable e) {
				throw new TmException(String.format(Messages.getString("HunspellSpellChecker.1"), word), e); //$NON-NLS-1$
			}
		}
		if (isMisspelled) {
			result.setMisspelled(true);
			// A misspelled word without suggestions gets an empty array rather than null; a
			// correctly spelled word keeps the initial result of false with null suggestions.
			result.setSuggestions(
					(suggestions != null ? suggestions.toArray(new String[suggestions.size()]) : new String[] {}));
			// Suggestions are stored again on a cache hit as well as after a dictionary lookup.
			getSpellcheckCache().cacheSuggestions(word, suggestions);
		}
		return result;
	}

	protected SpellCheckCache getSpellcheckCache() {
		return _spellcheckCache;
	}

	protected List<SpellcheckIgnoreRegexHolder> getSpellcheckIgnoreRegexHolders() {
		return _spellcheckIgnoreRegexHolders;
	}

	/**
	 * The replacement list takes effect from the next segment check, which copies it afresh.
	 */
	public void setSpellcheckIgnoreRegexHolders(List<SpellcheckIgnoreRegexHolder> spellcheckIgnoreRegexHolders) {
		_spellcheckIgnoreRegexHolders = spellcheckIgnoreRegexHolders;
	}
}
