/*
 * Carries the server details returned on connect. The base name, locale pair and version go to
 * ServerInfo, and this class adds a locale array plus the user's name and id, all set once at
 * construction.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ServerInfo;

/**
 * What a glossary server answers on connect: the glossary's locales and the logged-in user.
 */
public class TermManagerServerInfo extends ServerInfo {

    private static final long serialVersionUID = 1L;

    private final Locale[] _locales;

    private final String _username;

    private final String _userId;

    public TermManagerServerInfo(String name, Locale sourceLocale, Locale targetLocale, String version,
            Locale[] locales, String username, String userId) {
        super(name, sourceLocale, targetLocale, version);
        // The array is stored as given, so later changes the caller makes to it show through
        // getLocales.
        _locales = locales;
        _username = username;
        _userId = userId;
    }

    public Locale[] getLocales() {
        return _locales;
    }

    public String getUserId() {
        return _userId;
    }

    public String getUsername() {
        return _username;
    }
}
