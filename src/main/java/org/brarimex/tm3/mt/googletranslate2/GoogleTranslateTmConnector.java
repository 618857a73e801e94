/*
 * Connects to the machine translation service. connectInternal requires both locales, recreates
 * the Translator with the API key, fetches the supported languages, resolves the service's codes
 * for source and target into a language direction, and returns server info. The searchers created
 * by getSearcher read the translator, that direction and a shared SAX parser through package-level
 * getters. For that reason they only work after a successful connect, and disconnectInternal
 * closes the translator and clears this state.
 */
package org.brarimex.tm3.mt.googletranslate2;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.google.translate.api.v2.core.Translator;
import org.google.translate.api.v2.core.TranslatorException;
import org.google.translate.api.v2.core.model.Language;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffStringParser;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmNonMatchingLocalesException;
import org.brarimex.tm3.commonlayer.impl.AbstractMtTmConnector;
import org.brarimex.tm3.mt.util.MtUtils;

public class GoogleTranslateTmConnector extends AbstractMtTmConnector {
    private final static Log _logger = LogFactory.getLog(GoogleTranslateTmConnector.class);

    /**
     * Null until setLanguages succeeds, and reset to null on disconnect; holds the service's own
     * codes, not the normalized locale codes.
     */
    private MtLanguageDirection _languages;

    /**
     * Created once per connector and handed to every match built by the searchers.
     */
    private final SAXParser _parser;

    /**
     * Null before the first connect and after disconnect; each connect replaces it with a fresh
     * instance.
     */
    private Translator _translator;

    protected static Log getLogger() {
        return _logger;
    }

    public GoogleTranslateTmConnector(GoogleTranslateTmConnectionInfo connectionInfo) {
        super(connectionInfo);
        _parser = XliffStringParser.createSAXParser();
    }

    @Override
    public ITmSearcher getSearcher() {
        return new GoogleTranslateTmSearcher(this);
    }

    /**
     * Identify compatible languages for translation
     * 
     * @param source
     *            The source {@link Locale} of interest
     * @param target
     *            The target {@link Locale} of interest
     * @param languages
     *            An array of {@link Language} languages supported by MT
     * @throws TmNonMatchingLocalesException
     *             if one or both languages are not supported by MT
     */
    private void setLanguages(Locale source, Locale target, Language[] languages) throws TmNonMatchingLocalesException {
        // Matches are collected in a fresh object and only stored at the end, so a failed match
        // leaves the previous direction in place.
        MtLanguageDirection ld = new MtLanguageDirection();
        String sourceCode = source.getCode();
        String targetCode = target.getCode();

        // Attempt to match language codes provided by MT service
        if (languages != null) {
            for (Language language : languages) {
                // Retrieve standardized language for current machine language
                String languageCode;
                try {
                    // Service codes that cannot become a locale are logged at warn level and
                    // skipped, so one bad entry does not abort the whole match.
                    languageCode = Locale.makeLocale(language.getLanguage()).getCode();
                } catch (Exception e) {
                    if (getLogger().isWarnEnabled()) {
                        getLogger().warn(e.getMessage());
                    }
                    continue;
                }
                // Identify source and target languages
                if (sourceCode.startsWith(languageCode)) {
                    // The raw service code is stored because it is what the translate calls later
                    // receive.
                    ld.setSource(language.getLanguage());
                }
                if (targetCode.startsWith(languageCode)) {
                    ld.setTarget(language.getLanguage());
                }
            }
        }

        // A null languages array leaves both sides unset, so this check fails for the source
        // first.
        if (ld.getSource() == null) {
            // No source language match was found
            throw new TmNonMatchingLocalesException(String.format(Messages.getString("GoogleTranslateTmConnector.0"),
                                                                  sourceCode));
        }
        if (ld.getTarget() == null) {
            // No target language match was found
            throw new TmNonMatchingLocalesException(String.format(Messages.getString("GoogleTranslateTmConnector.0"),
                                                                  targetCode));
        }
        _languages = ld;
    }

    @Override
    protected ServerInfo connectInternal() throws TmException {
        GoogleTranslateTmConnectionInfo connectionInfo = (GoogleTranslateTmConnectionInfo) getConnectionInfo();
        String apiKey = connectionInfo.getApiKey();
        Locale source = connectionInfo.getSource();
        Locale target = connectionInfo.getTarget();
        // Without both locales no translator is created and the connection fails with a locale
        // mismatch.
        if (source != null && target != null) {
            // The previous translator is closed before being replaced, so reconnecting does not
            // leave the old one open.
            if (_translator != null) {
                _translator.close();
            }
            _translator = createTranslatorInstance(apiKey);
            Language[] languages;
            try {
                // Each failure type is mapped to a TmException; I/O problems become TmIoException,
                // and the cause's message is appended where one is used.
                languages = _translator.languages(null);
            } catch (URISyntaxException e) {
                throw new TmException(Messages.getString("GoogleTranslateTmConnector.2"), e);
            } catch (IOException e) {
                throw new TmIoException(Messages.getString("GoogleTranslateTmConnector.3") + e.getMessage(), e);
            } catch (TranslatorException e) {
                throw new TmException(Messages.getString("GoogleTranslateTmConnector.4") + e.getMessage(), e);
            }
            setLanguages(source, target, languages);
            // The name is left null, and the version is read from the jar that contains the
            // Translator class.
            return new GoogleTranslateServerInfo(null, source, target, MtUtils.getJarVersion(Translator.class), apiKey);
        }
        throw new TmNonMatchingLocalesException(Messages.getString("GoogleTranslateTmConnector.1"));
    }

    /**
     * Overridable factory called on every connect with the key from the connection info, which may
     * be null.
     */
    protected Translator createTranslatorInstance(String apiKey) {
        return new Translator(apiKey);
    }

    @Override
    protected void disconnectInternal() {
        // Expects a translator created by connectInternal; afterwards the getters return null
        // until the next connect.
        _translator.close();
        _translator = null;
        _languages = null;
    }

    MtLanguageDirection getLanguages() {
        return _languages;
    }

    SAXParser getParser() {
        return _parser;
    }

    Translator getTranslator() {
        return _translator;
    }
}
