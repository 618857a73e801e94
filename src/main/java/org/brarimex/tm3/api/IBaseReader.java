/*
 * Both default setters throw UnsupportedOperationException, so an implementation must override
 * whichever one it supports before callers can use it.
 */
package org.brarimex.tm3.api;

public interface IBaseReader {

    default void setSourceLocaleAcceptanceLevel(LocaleAcceptanceLevel sourceLocaleAcceptanceLevel) {
        throw new UnsupportedOperationException();
    }

    default void setTargetLocaleAcceptanceLevel(LocaleAcceptanceLevel targetLocaleAcceptanceLevel) {
        throw new UnsupportedOperationException();
    }
}
