/*
 * Reads WF text lines as glossary terms, supplying parseLine and processItem to the inherited
 * background line reader. prepareReader must run before reading or validating, because it fills in
 * the source and target locales. parseLine passes those locales to ConversionUtils.buildTerm, and
 * processItem checks each term against them using the acceptance levels, which are EXACT unless
 * changed through the setters. validateTerms wraps a ProcessStatusListener in a
 * BackgroundReaderListener so that progress is reported and an IOException from the listener
 * cancels the run.
 */
package org.brarimex.tm3.solr.glossary.bilingual.wf;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.AbstractBackgroundLineReader;
import org.brarimex.foundation3.importer.BackgroundReaderListener;
import org.brarimex.foundation3.importer.BackgroundReaderListenerEnum;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryReader;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.util.ConversionUtils;

@Deprecated
public class WfImportReader extends AbstractBackgroundLineReader<Term> implements IGlossaryReader {

    private Locale _sourceLocale;

    private Locale _targetLocale;

    private LocaleAcceptanceLevel _sourceLal = LocaleAcceptanceLevel.EXACT;

    private LocaleAcceptanceLevel _targetLal = LocaleAcceptanceLevel.EXACT;

    private IGlossaryUpdater _updater;

    public WfImportReader(InputStream inputStream, String encoding) throws TmException {
        // This constructor assumes the input has no header line.
        this(inputStream, encoding, false);
    }

    public WfImportReader(InputStream inputStream, String encoding, boolean hasHeader) throws TmException {
        super(inputStream, encoding, hasHeader);
    }

    @Override
    public void close() {
        // Closing only stops the inherited background reader through stop.
        stop();
    }

    @Override
    public ImportStatistics getStatistics() {
        return getImportStatistics();
    }

    @Override
    public void prepareReader(IGlossaryConnector connector) throws TmException {
        if (connector == null) {
            throw new RuntimeException(Messages.getString("WfReader.0"));
        }

        // The locales are captured once here, so later changes on the server do not affect a
        // reader that is already prepared.
        ServerInfo serverInfo = connector.getServerInfo();
        _sourceLocale = serverInfo.getSourceLocale();
        _targetLocale = serverInfo.getTargetLocale();
        // The updater is only stored and exposed through getUpdater.
        _updater = connector.getUpdater();
    }

    @Override
    public Term readTerm() {
        return readItem();
    }

    public void setSourceLocaleAcceptanceLevel(LocaleAcceptanceLevel level) {
        _sourceLal = level;
    }

    public void setTargetLocaleAcceptanceLevel(LocaleAcceptanceLevel level) {
        _targetLal = level;
    }

    @Override
    public ImportStatistics validateTerms(ProcessStatusListener listener) {
        if (listener != null) {
            try {
                // The total of -1 marks the item count as unknown. If the listener throws an
                // IOException on this first call, the run is cancelled before validation starts
                // and an empty ImportStatistics is returned.
                listener.listen(0, -1, null);
            } catch (IOException ioe) {
                // To cancel
                return new ImportStatistics();
            }
        }
        // The adapter is registered only for this call, and the finally block removes it even when
        // validateImport throws.
        BackgroundReaderListener l = registerListener(listener);
        try {
            return validateImport();
        } finally {
            if (l != null) {
                unregisterListener(l);
            }
        }
    }

    private LocaleAcceptanceLevel getSourceLal() {
        return _sourceLal;
    }

    private LocaleAcceptanceLevel getTargetLal() {
        return _targetLal;
    }

    protected Locale getSourceLocale() {
        return _sourceLocale;
    }

    protected Locale getTargetLocale() {
        return _targetLocale;
    }

    protected IGlossaryUpdater getUpdater() {
        return _updater;
    }

    @Override
    protected Term parseLine(String line) {
        try {
            // A TmException is rethrown unchecked with its message kept, because parseLine
            // declares no checked exceptions.
            return ConversionUtils.buildTerm(line, getSourceLocale(), getTargetLocale());
        } catch (TmException tex) {
            throw new RuntimeException(tex.getMessage(), tex);
        }
    }

    @Override
    protected Term processItem(Term item) throws Exception {

        // Check term
        if (item == null) {
            throw new RuntimeException(Messages.getString("WfReader.1"));
        }

        // StringUtils.isEmpty does not trim, so a source or target of " " passes this check, while
        // null or "" is rejected.
        if (StringUtils.isEmpty(item.getSource()) || StringUtils.isEmpty(item.getTarget())) {
            throw new RuntimeException(Messages.getString("WfReader.1"));
        }

        // Check locales
        if (!LocaleAcceptanceHelper.check(_sourceLocale, item.getSourceLocale(), getSourceLal())) {
            throw new RuntimeException(Messages.getString("WfReader.1"));
        }
        if (!LocaleAcceptanceHelper.check(_targetLocale, item.getTargetLocale(), getTargetLal())) {
            throw new RuntimeException(Messages.getString("WfReader.1"));
        }

        return item;
    }

    /**
     * Returns null when no listener is given, which lets validateTerms skip unregistering.
     */
    protected BackgroundReaderListener registerListener(final ProcessStatusListener listener) {
        if (listener != null) {

            BackgroundReaderListener l = new BackgroundReaderListener() {

                @Override
                public boolean handleEvent(ImportStatistics importStats, BackgroundReaderListenerEnum e) {

                    boolean cancel = false;
                    try {
                        // The number of items processed so far is forwarded, again with -1 for an
                        // unknown total.
                        listener.listen(importStats.getCurrentItem(), -1, null);
                    } catch (IOException ioe) {
                        // To cancel
                        cancel = true;
                    }

                    // true is returned only when the listener threw an IOException.
                    return cancel;
                }
            };

            // The adapter goes to the inherited registerListener overload that takes a
            // BackgroundReaderListener, not recursively to this method.
            registerListener(l);
            return l;
        }
        return null;
    }
}
