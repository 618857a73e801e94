package org.brarimex.tm3.mt.translationservices;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmException;

/**
 * Defines the methods a translation service should implement
 */
public interface TranslationService {

    /**
     * @return The service's name
     */
    String getServiceName();

    /**
     * Checks if the specified pair of locales is supported by the service
     *
     * @param sourceLocale The source locale
     * @param targetLocale The target locale
     * @return true if the pair is supported, false otherwise
     */
    boolean isLanguageDirectionSupported(Locale sourceLocale, Locale targetLocale) throws TmException;

    /**
     * Translate text from source to target locale.
     *
     * @param sourceText   The text to translate
     * @param sourceLocale The source locale
     * @param targetLocale The target locale
     * @return The translation
     */
    String translate(String sourceText, Locale sourceLocale, Locale targetLocale) throws TmException;

    /**
     * Translate text from source to target locale.
     *
     * @param sourceTexts   The input texts
     * @param sourceLocale The source locale
     * @param targetLocale The target locale
     *
     * @return The translations
     */
    String[] translate(String[] sourceTexts, Locale sourceLocale, Locale targetLocale) throws TmException;
}
