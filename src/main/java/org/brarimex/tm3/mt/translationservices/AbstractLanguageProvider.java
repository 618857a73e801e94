package org.brarimex.tm3.mt.translationservices;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.tm3.api.TmException;

/**
 * Abstract class for searching languages
 */
public abstract class AbstractLanguageProvider {

    private static Log _logger = LogFactory.getLog(AbstractLanguageProvider.class);

    private HttpExecutor _engine;

    private String _httpAddress;

    /**
     * The engine and address are only stored here for subclasses. This class sends no HTTP request
     * itself.
     */
    protected AbstractLanguageProvider(HttpExecutor engine, String httpAddress) {
        _engine = engine;
        _httpAddress = httpAddress;
    }

    /**
     * Returns supported direction for specified source and target locales
     */
    public abstract String getLanguageDirection(Locale sourceLocale, Locale targetLocale);

    /**
     * Return source language from supported list
     */
    public abstract String getSourceLanguage(Locale locale);

    /**
     * Return target language from supported list
     */
    public abstract String getTargetLanguage(Locale locale);

    /**
     * Check the language on supported list
     * @param source the source locale
     * @param target the target locale
     * @return true if the locale language is supported, otherwise false
     */
    public boolean isLanguageDirectionSupported(Locale source, Locale target) {
        // Only a non-empty direction string counts as supported; null or empty means unsupported.
        try {
            return StringUtils.isNotEmpty(getLanguageDirection(source, target));
        } catch (LocaleException e) {
            // LocaleException must be unchecked, since getLanguageDirection declares none. Any
            // other runtime exception is not caught here and propagates.
            if (_logger.isWarnEnabled()) {
                _logger.warn(e.getMessage());
            }
            // An unsupported direction is reported through a LocaleException
            return false;
        }
    }

    /**
     * Gets HTTP engine instance
     */
    protected HttpExecutor getEngine() {
        return _engine;
    }

    /**
     * @return The HTTP endpoint to call the service
     */
    protected String getHttpAddress() {
        return _httpAddress;
    }

    /**
     * Loads all languages for current translation service
     * @throws TmException
     */
    protected abstract void loadLanguages() throws TmException;
}
