/*
 * Turns TBX term entries into bilingual Term pairs for a configured source and target locale.
 * readTerm pulls entries from the inherited readItem through getNextTermEntry, which sorts each
 * entry's language sets into source and target term holders using LocaleAcceptanceHelper and keeps
 * the entry-level descriptions. readTermInternal then pairs every source term of the entry with
 * every target term, and buildTerm merges texts, descriptions and target metadata into a Term. The
 * iterators, current source term and target list are state shared between these steps, so locales
 * and acceptance levels must be set, via prepareReader or the setters, before reading starts.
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
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermAttribute;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.TbxTermHolder;
import org.brarimex.tm3.util.XliffHelper;

public class TbxReader extends org.brarimex.foundation3.tbx.io.DefaultTbxTermEntryReader {

	private TbxTermHolder _currentTbxSourceTerm;

	/**
	 * Message naming the latest language that matched neither locale; it is never cleared, so it
	 * keeps its value across entries.
	 */
	private String _differentLang;

	private final ImportStatistics _importStatistics;

	/**
	 * Both acceptance levels stay LANGUAGE until a setter changes them.
	 */
	private LocaleAcceptanceLevel _sourceLal = LocaleAcceptanceLevel.LANGUAGE;

	private Locale _sourceLocale;

	private LocaleAcceptanceLevel _targetLal = LocaleAcceptanceLevel.LANGUAGE;

	private Locale _targetLocale;

	private Iterator<TbxTermHolder> _tbxSourceTermIterator;

	private Iterator<TbxTermHolder> _tbxTargetTermIterator;

	/**
	 * Kept as a list rather than only an iterator because a fresh iterator over the same targets
	 * is needed for each source term.
	 */
	private List<TbxTermHolder> _tbxTargetTerms;

	private List<TbxDescription> _termEntryDescriptions;

	public TbxReader(InputStream input) {
		super(input);
		_importStatistics = new ImportStatistics();
	}

	/**
	 * Stops the inherited background reading.
	 */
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
		return this._importStatistics;
	}

	public void prepareReader(ServerInfo info) throws TmException {
		// A null ServerInfo throws TmException; otherwise only the two locales are copied, and the
		// acceptance levels keep their current values.
		if (info == null) {
			throw new TmException(Messages.getString("TbxReader.0"));
		}

		_sourceLocale = info.getSourceLocale();
		_targetLocale = info.getTargetLocale();
	}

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

	/*
	 * ####################################################################### #
	 * PRIVATE METHODS # #######################################################
	 * ##############
	 */

	private Term buildTerm(TbxTermHolder tbxSourceTerm, TbxTermHolder tbxTargetTerm,
			List<TbxDescription> termEntryDescription) {
		TbxTerm tbxSource = tbxSourceTerm.getTerm();
		String source = XliffHelper.getTextOnly(tbxSource.getContent());

		TbxTerm tbxTarget = tbxTargetTerm.getTerm();
		String target = XliffHelper.getTextOnly(tbxTarget.getContent());

		List<TbxDescription> sourceDescriptions = getDescription(tbxSource.getDescriptionIterator());

		// 1. Search TermLevel; 2. Search LanguageLevel; 3. Search TermEntryLevel
		if (CollectionUtils.isEmpty(sourceDescriptions)) {
			sourceDescriptions = tbxSourceTerm.getLanguageDescriptions();
		}

		// E.g. a source term with no descriptions, in a langSet with none, takes the entry-level
		// list, which may itself be empty.
		if (CollectionUtils.isEmpty(sourceDescriptions)) {
			sourceDescriptions = termEntryDescription;
		}

		// 1. Search TermLevel; 2. Search LanguageLevel
		List<TbxDescription> targetDescriptions = getDescription(tbxTarget.getDescriptionIterator());
		// Target descriptions never fall back to entry level, so entry-level descriptions reach
		// only the source side.
		if (CollectionUtils.isEmpty(targetDescriptions)) {
			targetDescriptions = tbxTargetTerm.getLanguageDescriptions();
		}

		// Attributes stay null rather than empty when no descriptions were found at any level;
		// metadata is built only from target descriptions.
		List<TermAttribute> sourceAttributes = null;
		if (CollectionUtils.isNotEmpty(sourceDescriptions)) {
			sourceAttributes = convertDescriptionsToTermAttributes(sourceDescriptions);
		}

		List<TermAttribute> targetAttributes = null;
		Map<GlossaryField, String> metadata = null;
		if (CollectionUtils.isNotEmpty(targetDescriptions)) {
			targetAttributes = convertDescriptionsToTermAttributes(targetDescriptions);
			// Additionally handle target metadata
			metadata = convertDescriptionsToMetadata(targetDescriptions);
		}

		return new Term(source, tbxSourceTerm.getLanguageLocale(), target, tbxTargetTerm.getLanguageLocale(),
						metadata, sourceAttributes, targetAttributes);
	}

	/**
	 * Takes the text of the first description whose type equals the enum name DESCRIPTION exactly
	 * (case matters); the map is empty when none matches.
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
	 * Keeps every description in order, repeated types included, each with its content reduced to
	 * text.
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
	 * Drains the iterator into a new list, so the iterator is used up and an element without
	 * descriptions yields an empty list, not null.
	 */
	private List<TbxDescription> getDescription(TbxAuxInfoIteratorHelper.TbxDescriptionIterator descriptionIterator) {
		List<TbxDescription> descriptions = new ArrayList<TbxDescription>();
		while (descriptionIterator.hasNext()) {
			descriptions.add(descriptionIterator.next());
		}
		return descriptions;
	}

	/**
	 * At end of input returns null and leaves the previous entry's state untouched; otherwise
	 * replaces the entry descriptions, source iterator and target list for the new entry.
	 */
	private TbxTermEntry getNextTermEntry() {
		TbxTermEntry entry = readItem();
		if (entry == null) {
			return null;
		}

		setTermEntryDescriptions(getDescription(entry.getDescriptionIterator()));

		List<TbxTermHolder> tbxSourceTerms = new LinkedList<TbxTermHolder>();
		List<TbxTermHolder> tbxTargetTerms = new LinkedList<TbxTermHolder>();

		TbxTermEntry.TbxLanguageIterator languageIterator = entry.getLanguageIterator();
		while (languageIterator.hasNext()) {
			boolean source = false, target = false;

			TbxLanguage language = languageIterator.next();
			Locale languageLocale = language.getLanguage();

			// Source is checked first, so a language accepted for both locales yields only source
			// terms.
			if (LocaleAcceptanceHelper.check(languageLocale, getSourceLocale(), getSourceLal())) {
				source = true;
			} else if (LocaleAcceptanceHelper.check(languageLocale, getTargetLocale(), getTargetLal())) {
				target = true;
			} else {
				// Languages matching neither locale are skipped, and each one overwrites the
				// message, so it names the last such language.
				_differentLang = String.format(Messages.getString("TbxReader.1"), languageLocale.toString());
				continue;
			}

			// Each holder carries its langSet's descriptions for the language-level fallback in
			// buildTerm.
			List<TbxDescription> languageDescriptions = getDescription(language.getDescriptionIterator());
			TbxLanguage.TbxTermIterator termIterator = language.getTermIterator();

			if (source) {
				while (termIterator.hasNext()) {
					tbxSourceTerms
							.add(new TbxTermHolder(termIterator.next(), languageLocale, languageDescriptions));
				}
			} else if (target) {
				while (termIterator.hasNext()) {
					tbxTargetTerms
							.add(new TbxTermHolder(termIterator.next(), languageLocale, languageDescriptions));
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
	 * Walks the cross product of the current entry's terms: sources S1, S2 and targets T1, T2 give
	 * S1-T1, S1-T2, S2-T1, S2-T2. An entry without source or without target terms yields no pairs,
	 * because its sources are used up against the empty target list before the next entry is read.
	 * Returns null only when readItem has no more entries.
	 */
	private Term readTermInternal() {
		Term term = null;
		while (term == null) {
			Iterator<TbxTermHolder> tbxTargetTermIterator = getTbxTargetTermIterator();
			// Both iterators start null, so the first call falls into these loops and reads the
			// first entry.
			while ((tbxTargetTermIterator == null) || !tbxTargetTermIterator.hasNext()) {
				Iterator<TbxTermHolder> tbxSourceTermIterator = getTbxSourceTermIterator();
				while ((tbxSourceTermIterator == null) || !tbxSourceTermIterator.hasNext()) {
					if (getNextTermEntry() == null) {
						return null;
					}

					tbxSourceTermIterator = getTbxSourceTermIterator();
				}

				setCurrentTbxSourceTerm(tbxSourceTermIterator.next());

				// A fresh iterator over the stored target list restarts the targets for each new
				// source term.
				tbxTargetTermIterator = getTbxTargetTerms().iterator();
				setTbxTargetTermIterator(tbxTargetTermIterator);
			}

			TbxTermHolder tbxTargetTerm = tbxTargetTermIterator.next();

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
