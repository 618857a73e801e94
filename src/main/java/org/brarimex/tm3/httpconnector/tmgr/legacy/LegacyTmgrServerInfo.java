package org.brarimex.tm3.httpconnector.tmgr.legacy;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ServerInfo;

/**
 * Server info of a legacy term-manager connection: the glossary's locales and the logged-in user's
 * id (the user name is read but not kept).
 */
public class LegacyTmgrServerInfo extends ServerInfo {

    private static final long serialVersionUID = 1L;

    private final Locale[] _locales;

    private final String _userId;

    public LegacyTmgrServerInfo(String name, Locale sourceLocale, Locale targetLocale, String version,
            Locale[] locales, String username, String userId) {
        super(name, sourceLocale, targetLocale, version);
        _locales = locales;
        _userId = userId;
    }

    public Locale[] getLocales() {
        return _locales;
    }

    public String getUserId() {
        return _userId;
    }
}
