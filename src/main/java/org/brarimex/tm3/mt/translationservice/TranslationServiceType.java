/*
 * Enumerates seven translation service kinds, one of them CUSTOM.
 */
package org.brarimex.tm3.mt.translationservice;

public enum TranslationServiceType {
    BABEL_FISH,
    DEEPL,
    GOOGLE,
    MICROSOFT,
    WORLD_LINGO,
    SYSTRAN,
    CUSTOM
}
