/*
 * Turns a TBX glossary stream into bilingual Term pairs, handed out one per call. Each readTerm
 * call pulls whole term entries from the inherited parser and sorts each entry's language sections
 * into source or target. The sorting compares each section's locale with the configured locales
 * and acceptance levels. It then returns every source term paired with every target term of that
 * entry. Between calls, fields hold the current entry's source iterator, target list, target
 * iterator, current source term and entry-level descriptions, so one reader serves one caller
 * reading in sequence. Locales must be set, through the setters or prepareReader, before the first
 * readTerm.
 */
package org.brarimex.tm3.solr.importer.reader.glossary;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.foundation3.tbx.TbxAuxInfoIteratorHelper;
import org.brarimex.foundation3.tbx.TbxDescription;
import org.brarimex.foundation3.tbx.TbxLanguage;
import org.brarimex.foundation3.tbx.TbxTerm;
import org.brarimex.foundation3.tbx.TbxTermEntry;
import org.brarimex.foundation3.tbx.io.DefaultTbxTermEntryReader;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermAttribute;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.TbxTermHolder;
import org.brarimex.tm3.util.XliffHelper;

public class TbxReader extends DefaultTbxTermEntryReader {
	/**
	 * Source term paired with successive target terms; it is replaced only when the target
	 * iterator runs out.
	 */
	private TbxTermHolder _currentTbxSourceTerm;
	/**
	 * Message naming the locale of the last language section that matched neither side; each
	 * unmatched section overwrites it, and a later matching entry does not clear it.
	 */
	private String _differentLang;
	private final ImportStatistics _importStatistics;
	/**
	 * Both acceptance levels start at LANGUAGE, so unlike the locales they work without a setter
	 * call.
	 */
	private LocaleAcceptanceLevel _sourceLal = LocaleAcceptanceLevel.LANGUAGE;
	private Locale _sourceLocale;
	private LocaleAcceptanceLevel _targetLal = LocaleAcceptanceLevel.LANGUAGE;;
	private Locale _targetLocale;
	private Iterator<TbxTermHolder> _tbxSourceTermIterator;
	private Iterator<TbxTermHolder> _tbxTargetTermIterator;
	/**
	 * Kept as a list, not just an iterator, so the targets can be walked again for each source
	 * term of the entry.
	 */
	private List<TbxTermHolder> _tbxTargetTerms;
	/**
	 * Entry-level descriptions, used as the last fallback for source attributes only.
	 */
	private List<TbxDescription> _termEntryDescriptions;

	public TbxReader(InputStream input) {
		super(input);
		_importStatistics = new ImportStatistics();
	}

	public void close() {
		stop();
	}

	public String getDifferentLang() {
		return _differentLang;
	}

	@Override
	public String getFatalError() {
		return super.getFatalError();
	}

	public ImportStatistics getStatistics() {
		return _importStatistics;
	}

	/**
	 * Takes only the locales from the server info and leaves acceptance levels untouched; null
	 * info is rejected before any field changes.
	 */
	public void prepareReader(ServerInfo info) throws TmException {
		if (info == null) {
			throw new TmException(Messages.getString("TbxReader.0")); //$NON-NLS-1$
		}
		_sourceLocale = info.getSourceLocale();
		_targetLocale = info.getTargetLocale();
	}

	/**
	 * Returns the next source/target pair, or null once the parser has no more entries.
	 */
	public Term readTerm() {
		return readTermInternal();
	}

	public void setSourceLocale(Locale locale) {
		_sourceLocale = locale;
	}

	public void setSourceLocaleAcceptanceLevel(LocaleAcceptanceLevel level) {
		_sourceLal = level;
	}

	public void setTargetLocale(Locale locale) {
		_targetLocale = locale;
	}

	public void setTargetLocaleAcceptanceLevel(LocaleAcceptanceLevel level) {
		_targetLal = level;
	}

	private Term buildTerm(TbxTermHolder tbxSourceTerm, TbxTermHolder tbxTargetTerm,
			List<TbxDescription> termEntryDescription) {

		TbxTerm tbxSource = tbxSourceTerm.getTerm();
		String source = XliffHelper.getTextOnly(tbxSource.getContent());

		TbxTerm tbxTarget = tbxTargetTerm.getTerm();
		String target = XliffHelper.getTextOnly(tbxTarget.getContent());

		// Source descriptions fall back from the term's own, to its language section's, to the
		// entry's; the first non-empty list wins.
		List<TbxDescription> sourceDescriptions = getDescription(tbxSource.getDescriptionIterator());

		if (CollectionUtils.isEmpty(sourceDescriptions)) {
			sourceDescriptions = tbxSourceTerm.getLanguageDescriptions();
		}

		if (CollectionUtils.isEmpty(sourceDescriptions)) {
			sourceDescriptions = termEntryDescription;
		}

		// Target descriptions fall back only to the language section's, never to the entry's.
		List<TbxDescription> targetDescriptions = getDescription(tbxTarget.getDescriptionIterator());

		if (CollectionUtils.isEmpty(targetDescriptions)) {
			targetDescriptions = tbxTargetTerm.getLanguageDescriptions();
		}

		// Attributes stay null rather than an empty list when no descriptions were found.
		List<TermAttribute> sourceAttributes = null;
		if (CollectionUtils.isNotEmpty(sourceDescriptions)) {
			sourceAttributes = convertDescriptionsToTermAttributes(sourceDescriptions);
		}

		List<TermAttribute> targetAttributes = null;
		// Metadata comes from the target side only: null when the target has no descriptions, an
		// empty map when none of them has the DESCRIPTION type.
		Map<GlossaryField, String> metadata = null;
		if (CollectionUtils.isNotEmpty(targetDescriptions)) {
			targetAttributes = convertDescriptionsToTermAttributes(targetDescriptions);
			metadata = convertDescriptionsToMetadata(targetDescriptions);
		}

		return new Term(source, tbxSourceTerm.getLanguageLocale(), target, tbxTargetTerm.getLanguageLocale(), metadata,
				sourceAttributes, targetAttributes);
	}

	/**
	 * Keeps only the first description whose type equals the DESCRIPTION constant's name, reduced
	 * to plain text; the break ignores any later match.
	 */
	private Map<GlossaryField, String> convertDescriptionsToMetadata(List<TbxDescription> descriptions) {
		Map<GlossaryField, String> metadata = new HashMap<>();

		for (TbxDescription description : descriptions) {
			String type = description.getType();
			if (GlossaryField.DESCRIPTION.name().equals(type)) {
				metadata.put(GlossaryField.DESCRIPTION, XliffHelper.getTextOnly(description.getContent()));
				break;
			}
		}

		return metadata;
	}

	/**
	 * One attribute per description in list order, keyed by the raw type; descriptions with the
	 * same type are all kept.
	 */
	private List<TermAttribute> convertDescriptionsToTermAttributes(List<TbxDescription> descriptions) {
		List<TermAttribute> attributes = new ArrayList<>();

		for (TbxDescription description : descriptions) {
			attributes.add(new TermAttribute(description.getType(), XliffHelper.getTextOnly(description.getContent())));
		}

		return attributes;
	}

	private TbxTermHolder getCurrentTbxSourceTerm() {
		return _currentTbxSourceTerm;
	}

	/**
	 * Drains the iterator into a fresh list, leaving the iterator exhausted; an empty iterator
	 * gives an empty list, not null.
	 */
	private List<TbxDescription> getDescription(TbxAuxInfoIteratorHelper.TbxDescriptionIterator descriptionIterator) {
		List<TbxDescription> descriptions = new ArrayList<>();
		while (descriptionIterator.hasNext()) {
			descriptions.add(descriptionIterator.next());
		}
		return descriptions;
	}

	/**
	 * Reads one entry and replaces all per-entry state: entry descriptions, source iterator and
	 * target list. Returns null only when the parser yields no entry.
	 */
	private TbxTermEntry getNextTermEntry() {
		TbxTermEntry entry = readItem();
		if (entry == null) {
			return null;
		}

		setTermEntryDescriptions(getDescription(entry.getDescriptionIterator()));

		List<TbxTermHolder> tbxSourceTerms = new LinkedList<>();
		List<TbxTermHolder> tbxTargetTerms = new LinkedList<>();

		TbxTermEntry.TbxLanguageIterator languageIterator = entry.getLanguageIterator();
		while (languageIterator.hasNext()) {
			boolean source = false;
			boolean target = false;
			TbxLanguage language = languageIterator.next();

			Locale languageLocale = language.getLanguage();
			// Source is tested first, so a language accepted by both locales counts as source only
			// and adds no target terms.
			if (LocaleAcceptanceHelper.check(languageLocale, getSourceLocale(), getSourceLal())) {
				source = true;
			} else if (LocaleAcceptanceHelper.check(languageLocale, getTargetLocale(), getTargetLal())) {
				target = true;
			} else {
				// An unmatched section is skipped and only recorded in the message, without
				// failing the read.
				_differentLang = String.format(Messages.getString("TbxReader.1"), languageLocale.toString()); //$NON-NLS-1$
				continue;
			}

			// All terms of one section share this one language description list.
			List<TbxDescription> languageDescriptions = getDescription(language.getDescriptionIterator());
			TbxLanguage.TbxTermIterator termIterator = language.getTermIterator();

			if (source) {
				while (termIterator.hasNext()) {
					tbxSourceTerms.add(new TbxTermHolder(termIterator.next(), languageLocale, languageDescriptions));
				}
			} else if (target) {
				while (termIterator.hasNext()) {
					tbxTargetTerms.add(new TbxTermHolder(termIterator.next(), languageLocale, languageDescriptions));
				}
			}
		}

		setTbxSourceTermIterator(tbxSourceTerms.iterator());
		setTbxTargetTerms(tbxTargetTerms);

		return entry;
	}

	private LocaleAcceptanceLevel getSourceLal() {
		return _sourceLal;
	}

	private Locale getSourceLocale() {
		return _sourceLocale;
	}

	private LocaleAcceptanceLevel getTargetLal() {
		return _targetLal;
	}

	private Locale getTargetLocale() {
		return _targetLocale;
	}

	private Iterator<TbxTermHolder> getTbxSourceTermIterator() {
		return _tbxSourceTermIterator;
	}

	private Iterator<TbxTermHolder> getTbxTargetTermIterator() {
		return _tbxTargetTermIterator;
	}

	private List<TbxTermHolder> getTbxTargetTerms() {
		return _tbxTargetTerms;
	}

	private List<TbxDescription> getTermEntryDescriptions() {
		return _termEntryDescriptions;
	}

	/**
	 * Walks the source-by-target cross product of each entry by advancing the target iterator
	 * first. When targets run out it takes the next source term and restarts the targets; when
	 * sources run out it reads the next entry. With sources S1, S2 and targets T1, T2, T3,
	 * successive calls return S1-T1, S1-T2, S1-T3, S2-T1, S2-T2, S2-T3. Entries with no source
	 * terms, or with sources but no targets, yield nothing and are passed over.
	 */
	private Term readTermInternal() {
		Term term = null;
		TbxTermHolder tbxTargetTerm;
		Iterator<TbxTermHolder> tbxTargetTermIterator;
		Iterator<TbxTermHolder> tbxSourceTermIterator;
		// buildTerm always returns a new Term, so this loop ends after one pass.
		while (term == null) {
			tbxTargetTermIterator = getTbxTargetTermIterator();
			// The iterator is null on the first call, before any entry has been read.
			while (tbxTargetTermIterator == null || !tbxTargetTermIterator.hasNext()) {
				tbxSourceTermIterator = getTbxSourceTermIterator();
				while (tbxSourceTermIterator == null || !tbxSourceTermIterator.hasNext()) {
					// A null entry means end of input, so the whole read ends with null here.
					if (getNextTermEntry() == null) {
						return null;
					}
					tbxSourceTermIterator = getTbxSourceTermIterator();
				}
				setCurrentTbxSourceTerm(tbxSourceTermIterator.next());
				// A fresh iterator over the same list restarts the targets for the new source
				// term.
				tbxTargetTermIterator = getTbxTargetTerms().iterator();
				setTbxTargetTermIterator(tbxTargetTermIterator);
			}
			tbxTargetTerm = tbxTargetTermIterator.next();
			term = buildTerm(getCurrentTbxSourceTerm(), tbxTargetTerm, getTermEntryDescriptions());
		}

		return term;
	}

	private void setCurrentTbxSourceTerm(TbxTermHolder currentTbxSourceTerm) {
		_currentTbxSourceTerm = currentTbxSourceTerm;
	}

	private void setTbxSourceTermIterator(Iterator<TbxTermHolder> tbxSourceTermIterator) {
		_tbxSourceTermIterator = tbxSourceTermIterator;
	}

	private void setTbxTargetTermIterator(Iterator<TbxTermHolder> tbxTargetTermIterator) {
		_tbxTargetTermIterator = tbxTargetTermIterator;
	}

	private void setTbxTargetTerms(List<TbxTermHolder> tbxTargetTerms) {
		_tbxTargetTerms = tbxTargetTerms;
	}

	private void setTermEntryDescriptions(List<TbxDescription> termEntryDescriptions) {
		_termEntryDescriptions = termEntryDescriptions;
	}
}
