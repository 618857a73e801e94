/*
 * Reads bilingual glossary terms from a TBX stream by pulling term entries from the inherited
 * entry reader and expanding each entry into source/target pairs. prepareReader must run first,
 * because it sets the source and target locales that every language and term is checked against;
 * the acceptance levels default to LANGUAGE and can be changed before reading. The languages of
 * each entry are sorted into source and target term lists, and readTermInternal pairs every source
 * term with every target term, builds a Term with descriptions turned into attributes, and drops
 * pairs that fail the checks. readTerm hands out pairs one at a time, while validateTerms drains
 * the stream in validation mode, counting items and errors in the shared ImportStatistics and
 * reporting progress to a listener.
 */
package org.brarimex.tm3.solr.glossary.bilingual.tbx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.BackgroundReaderListener;
import org.brarimex.foundation3.importer.BackgroundReaderListenerEnum;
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
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryReader;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermAttribute;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.TbxTermHolder;
import org.brarimex.tm3.util.XliffHelper;

@Deprecated
public class TbxReader extends DefaultTbxTermEntryReader implements IGlossaryReader {

    private static final Log _logger = LogFactory.getLog(TbxReader.class);

    /**
     * Source term that the current target iterator is being paired with; it is replaced each time
     * the target terms of the entry run out.
     */
    private TbxTermHolder _currentTbxSourceTerm;

    /**
     * Created once per reader and updated only while validation mode is on; validateTerms resets
     * it at the start of each run.
     */
    private final ImportStatistics _importStatistics;

    /**
     * When true, the language filter and processTerm record counts and errors and notify
     * listeners; readTerm clears it and validateTerms sets it.
     */
    private boolean _isValidation;

    private Locale _sourceLocale;

    /**
     * Both levels default to LANGUAGE; a setter call after reading has begun affects only the
     * checks made afterwards.
     */
    private LocaleAcceptanceLevel _sourceLal = LocaleAcceptanceLevel.LANGUAGE;

    private Locale _targetLocale;

    private LocaleAcceptanceLevel _targetLal = LocaleAcceptanceLevel.LANGUAGE;

    /**
     * Walks the source terms of the current entry; it is null until the first entry has been read.
     */
    private Iterator<TbxTermHolder> _tbxSourceTermIterator;

    /**
     * Walks the target terms for the current source term and is rebuilt from _tbxTargetTerms for
     * each new source term.
     */
    private Iterator<TbxTermHolder> _tbxTargetTermIterator;

    /**
     * All target terms of the current entry, kept as a list so each source term can restart from
     * the first target.
     */
    private List<TbxTermHolder> _tbxTargetTerms;

    /**
     * Entry-level descriptions of the current entry, used only as the last fallback for source
     * attributes.
     */
    private List<TbxDescription> _termEntryDescriptions;

    public TbxReader(InputStream input) {
        super(input);
        _importStatistics = new ImportStatistics();
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public ImportStatistics getStatistics() {
        return _importStatistics;
    }

    @Override
    public void prepareReader(IGlossaryConnector connector) throws TmException {
        // A null connector is rejected because the locales for all later checks come from its
        // server info.
        if (connector == null) {
            throw new TmException(Messages.getString("TbxReader.0")); //$NON-NLS-1$
        }
        ServerInfo serverInfo = connector.getServerInfo();
        _sourceLocale = serverInfo.getSourceLocale();
        _targetLocale = serverInfo.getTargetLocale();
    }

    @Override
    public Term readTerm() {
        // Plain reads leave the statistics and listeners untouched, even after an earlier
        // validateTerms call.
        setValidation(false);
        return readTermInternal();
    }

    public void setSourceLocaleAcceptanceLevel(LocaleAcceptanceLevel level) {
        _sourceLal = level;
    }

    public void setTargetLocaleAcceptanceLevel(LocaleAcceptanceLevel level) {
        _targetLal = level;
    }

    @Override
    public ImportStatistics validateTerms(ProcessStatusListener listener) {
        setValidation(true);
        // Both the counters and the current item are cleared so repeated validation runs do not
        // accumulate.
        _importStatistics.resetStatistics();
        _importStatistics.resetCurrentItem();

        if (listener != null) {
            try {
                // Initial progress report with current item 0; if the listener already fails here,
                // the statistics are returned without reading any term.
                listener.listen(0, -1, null);
            } catch (IOException exception) {
                return _importStatistics;
            }
        }

        // The adapter is removed in the finally block so it does not outlive this call, even if
        // reading throws.
        BackgroundReaderListener backgroundListener = registerListener(listener);
        try {
            // Each call returns one accepted pair; looping until null consumes the whole stream,
            // while processTerm counts every pair, accepted or not.
            while (readTermInternal() != null)
                ;
        } finally {
            if (backgroundListener != null) {
                unregisterListener(backgroundListener);
            }
        }
        // Stores the fatal error reported by the inherited reader, if any, so callers see parse
        // failures next to the item counts.
        _importStatistics.setParseException(getFatalError());
        return _importStatistics;
    }

    /**
     * Builds one Term from a source/target pair, taking the most specific descriptions found on
     * each side. Example: a source term with no descriptions of its own but a language-level note
     * uses that note, and only when both are empty does it fall back to the entry's descriptions.
     * The target side stops at language level and never takes entry descriptions.
     */
    private Term buildTerm(TbxTermHolder tbxSourceTerm, TbxTermHolder tbxTargetTerm,
            List<TbxDescription> termEntryDescription) {
        TbxTerm tbxSource = tbxSourceTerm.getTerm();
        // Only the text content is kept, without markup.
        String source = XliffHelper.getTextOnly(tbxSource.getContent());

        TbxTerm tbxTarget = tbxTargetTerm.getTerm();
        String target = XliffHelper.getTextOnly(tbxTarget.getContent());

        List<TbxDescription> sourceDescriptions = getDescription(tbxSource.getDescriptionIterator());
        if (CollectionUtils.isEmpty(sourceDescriptions)) {
            sourceDescriptions = tbxSourceTerm.getLanguageDescriptions();
        }
        if (CollectionUtils.isEmpty(sourceDescriptions)) {
            sourceDescriptions = termEntryDescription;
        }

        List<TbxDescription> targetDescriptions = getDescription(tbxTarget.getDescriptionIterator());
        if (CollectionUtils.isEmpty(targetDescriptions)) {
            targetDescriptions = tbxTargetTerm.getLanguageDescriptions();
        }

        // Stays null rather than an empty list when no descriptions were found on any level.
        List<TermAttribute> sourceAttributes = null;
        if (CollectionUtils.isNotEmpty(sourceDescriptions)) {
            sourceAttributes = convertDescriptionsToTermAttributes(sourceDescriptions);
        }

        List<TermAttribute> targetAttributes = null;
        Map<GlossaryField, String> metadata = null;
        if (CollectionUtils.isNotEmpty(targetDescriptions)) {
            targetAttributes = convertDescriptionsToTermAttributes(targetDescriptions);
            // Metadata is derived only from target descriptions, so a DESCRIPTION note on the
            // source side never becomes metadata.
            metadata = convertDescriptionsToMetadata(targetDescriptions);
        }

        return new Term(source, tbxSourceTerm.getLanguageLocale(), target, tbxTargetTerm.getLanguageLocale(),
                metadata, sourceAttributes, targetAttributes);
    }

    /**
     * Takes the first description whose type equals the enum name DESCRIPTION and stops there;
     * later matches are ignored, and the map is empty when none match.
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
     * Every description becomes an attribute in the same order, including a DESCRIPTION one that
     * may also become metadata.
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
     * Drains the iterator into a new list; with no descriptions it returns an empty list, which
     * the callers treat as none through their isEmpty checks.
     */
    private List<TbxDescription> getDescription(TbxAuxInfoIteratorHelper.TbxDescriptionIterator descriptionIterator) {
        List<TbxDescription> descriptions = new ArrayList<TbxDescription>();
        while (descriptionIterator.hasNext()) {
            descriptions.add(descriptionIterator.next());
        }
        return descriptions;
    }

    /**
     * Reads the next entry from the inherited reader and sorts its languages into fresh source and
     * target term lists, replacing the previous entry's state. At end of input it returns null
     * before touching that state.
     */
    private TbxTermEntry getNextTermEntry() {
        long time = System.currentTimeMillis();

        TbxTermEntry entry = readItem();
        if (entry == null) {
            return null;
        }

        setTermEntryDescriptions(getDescription(entry.getDescriptionIterator()));

        List<TbxTermHolder> tbxSourceTerms = new LinkedList<TbxTermHolder>();
        List<TbxTermHolder> tbxTargetTerms = new LinkedList<TbxTermHolder>();

        TbxTermEntry.TbxLanguageIterator languageIterator = entry.getLanguageIterator();
        while (languageIterator.hasNext()) {
            boolean source = false;
            boolean target = false;
            TbxLanguage language = languageIterator.next();
            Locale languageLocale = language.getLanguage();

            // The source check runs first, so a language that matches both locales is treated as
            // source only.
            if (LocaleAcceptanceHelper.check(languageLocale, getSourceLocale(), getSourceLal())) {
                source = true;
            } else if (LocaleAcceptanceHelper.check(languageLocale, getTargetLocale(), getTargetLal())) {
                target = true;
            } else {
                // Languages matching neither side are always skipped; only in validation mode are
                // they reported as an error cause.
                if (isValidation()) {
                    _importStatistics.addErrorCause(
                            String.format(Messages.getString("TbxReader.1"), //$NON-NLS-1$
                                    languageLocale.toString()));

                    boolean cancelImport = notifyListeners(BackgroundReaderListenerEnum.ERROR_CAUSE);
                    // The listener's answer is handed to the inherited interrupt, so a listener
                    // can stop the reading.
                    interrupt(cancelImport);
                }
                continue;
            }

            // One list is shared by every holder created for this language and serves as the
            // second-level fallback in buildTerm.
            List<TbxDescription> languageDescriptions = getDescription(language.getDescriptionIterator());

            TbxLanguage.TbxTermIterator termIterator = language.getTermIterator();
            if (source) {
                while (termIterator.hasNext()) {
                    TbxTerm sourceTerm = termIterator.next();
                    tbxSourceTerms.add(new TbxTermHolder(sourceTerm, languageLocale, languageDescriptions));
                }
            } else if (target) {
                while (termIterator.hasNext()) {
                    TbxTerm targetTerm = termIterator.next();
                    tbxTargetTerms.add(new TbxTermHolder(targetTerm, languageLocale, languageDescriptions));
                }
            }
        }

        // Target terms are stored as a list, not an iterator, because they are walked once per
        // source term.
        setTbxSourceTermIterator(tbxSourceTerms.iterator());
        setTbxTargetTerms(tbxTargetTerms);

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("TbxReader.2"), //$NON-NLS-1$
                    System.currentTimeMillis() - time));
        }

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

    private boolean isValidation() {
        return _isValidation;
    }

    /**
     * Counts one pair as processed: current item and total always grow, then either an error cause
     * is added or the to-import count grows. Listeners are notified after the current item
     * advances and again after an error is added.
     */
    private void populateImportStatistics(String cause) {
        _importStatistics.incrementCurrentItem();
        boolean cancelImport = notifyListeners(BackgroundReaderListenerEnum.INCREMENT_CURRENT);
        interrupt(cancelImport);

        _importStatistics.incrementTotalCount();

        if (cause != null) {
            _importStatistics.addErrorCause(cause);
            cancelImport = notifyListeners(BackgroundReaderListenerEnum.ERROR_CAUSE);
            interrupt(cancelImport);
        } else {
            _importStatistics.incrementItemsToImportCount();
        }
    }

    /**
     * Returns the term only when both source and target text are non-empty, and writes a cause
     * into errorMessage when the pair is rejected. The locale checks run on every term; if both
     * fail, the target message replaces the source one because it is assigned last.
     */
    private Term processTerm(Term term, MutableObject errorMessage) {

        String cause = null;
        Term result = null;
        if (term != null && StringUtils.isNotEmpty(term.getSource()) && StringUtils.isNotEmpty(term.getTarget())) {
            result = term;
        }

        if (!LocaleAcceptanceHelper.check(_sourceLocale, term.getSourceLocale(), getSourceLal())) {
            cause = String.format("Term source locale %s  is different from glossary source locale %s", //$NON-NLS-1$
                    term.getSourceLocale(), _sourceLocale);
        }

        if (!LocaleAcceptanceHelper.check(_targetLocale, term.getTargetLocale(), getTargetLal())) {
            cause = String.format("Term target locale %s  is different from glossary target locale %s", //$NON-NLS-1$
                    term.getTargetLocale(), _targetLocale);
        }

        // A pair with empty text but acceptable locales still gets a cause; readTermInternal drops
        // any pair whose cause is set, even when result is non-null.
        if (result == null && cause == null) {
            cause = Messages.getString("TbxReader.3"); //$NON-NLS-1$
        }

        if (isValidation()) {
            populateImportStatistics(cause);
        }

        if (errorMessage != null) {
            errorMessage.setValue(cause);
        }

        return result;
    }

    /**
     * Produces the next accepted pair, crossing entry boundaries as needed. Example: an entry with
     * source terms S1, S2 and target terms T1, T2, T3 yields S1/T1, S1/T2, S1/T3, S2/T1, S2/T2,
     * S2/T3 before the next entry is read. Returns null only when the inherited reader has no more
     * entries.
     */
    private Term readTermInternal() {
        Term term = null;

        outer: while (term == null) {
            Iterator<TbxTermHolder> tbxTargetTermIterator = getTbxTargetTermIterator();

            if (tbxTargetTermIterator != null && tbxTargetTermIterator.hasNext()) {
                TbxTermHolder tbxTargetTerm = tbxTargetTermIterator.next();

                term = buildTerm(getCurrentTbxSourceTerm(), tbxTargetTerm, getTermEntryDescriptions());

                MutableObject errorMessage = new MutableObject();
                term = processTerm(term, errorMessage);
                // A set message means the pair was rejected, so the loop moves on to the next pair
                // instead of returning it.
                if (errorMessage.getValue() != null) {
                    term = null;
                    continue outer;
                }
            } else {
                Iterator<TbxTermHolder> tbxSourceTermIterator = getTbxSourceTermIterator();

                // Entries without source terms are passed over by reading further entries; the
                // null check covers the first call, before any entry exists.
                while (tbxSourceTermIterator == null || !tbxSourceTermIterator.hasNext()) {
                    if (getNextTermEntry() == null) {
                        return null;
                    }
                    tbxSourceTermIterator = getTbxSourceTermIterator();
                }
                TbxTermHolder tbxSourceTerm = tbxSourceTermIterator.next();
                setCurrentTbxSourceTerm(tbxSourceTerm);

                // A fresh iterator over the same target list restarts pairing for the new source
                // term; an entry without target terms gives an empty iterator, so the next pass
                // advances to the next source term.
                tbxTargetTermIterator = getTbxTargetTerms().iterator();
                setTbxTargetTermIterator(tbxTargetTermIterator);
            }
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("TbxReader.4"), term.getSource(), //$NON-NLS-1$
                    term.getTarget()));
        }

        return term;
    }

    /**
     * Wraps the progress listener as a reader event listener that reports the current item count;
     * returns null when no listener is given, which validateTerms checks before unregistering.
     */
    private BackgroundReaderListener registerListener(ProcessStatusListener listener) {
        if (listener != null) {
            BackgroundReaderListener backgroundListener = new BackgroundReaderListener() {

                @Override
                public boolean handleEvent(ImportStatistics importStatistics,
                        BackgroundReaderListenerEnum readerEnum) {
                    try {
                        listener.listen(_importStatistics.getCurrentItem(), -1, null);
                    } catch (IOException exception) {
                        // Returns true when the listener throws and false otherwise.
                        return true;
                    }
                    return false;
                }
            };

            // Calls the inherited overload that takes a BackgroundReaderListener, not this method.
            registerListener(backgroundListener);
            return backgroundListener;
        }
        return null;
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

    private void setValidation(boolean isValidation) {
        _isValidation = isValidation;
    }
}
