/*
 * Five locale acceptance levels, declared in order from NONE to EXACT, and ordinal() follows that
 * declared order.
 */
package org.brarimex.tm3.api;

public enum LocaleAcceptanceLevel
{
    NONE, LANGUAGE, COUNTRY, PARTIAL, EXACT
}
