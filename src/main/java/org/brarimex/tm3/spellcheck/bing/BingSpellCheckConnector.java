/*
 * Spell-check connector for Bing. It keeps the connection info and an HTTP client, owns a single
 * BingSpellChecker built against itself, and creates communicators from the connection info on
 * request. Connecting yields server info that holds the configured locale, and disconnecting
 * clears that info.
 */
package org.brarimex.tm3.spellcheck.bing;

import org.apache.hc.client5.http.classic.HttpClient;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.spellcheck.ISpellCheckConnector;
import org.brarimex.tm3.api.spellcheck.ISpellChecker;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;

public class BingSpellCheckConnector extends AbstractConnector implements ISpellCheckConnector {

    private final HttpClient _httpClient;

    private final ISpellChecker _spellChecker;

    public BingSpellCheckConnector(BingSpellcheckConnectionInfo connectionInfo, HttpClient httpClient)
        throws TmParseException {
        super(connectionInfo);
        _httpClient = httpClient;
        // The checker is handed this connector while it is still being constructed; the HTTP
        // client field is already set by then.
        _spellChecker = new BingSpellChecker(this);
    }

    @Override
    public ISpellChecker getChecker() {
        return _spellChecker;
    }

    @Override
    public boolean isUpdateable() {
        return false;
    }

    public BingSpellCheckCommunicator provideBingCommunicator() {
        // Each call returns a new communicator, so a client ID learned by one communicator is not
        // seen by the next.
        return provideBingCommunicatorInternal();
    }

    private HttpClient getHttpClient() {
        return _httpClient;
    }

    private BingSpellCheckCommunicator provideBingCommunicatorInternal() {
        BingSpellcheckConnectionInfo connectionInfo = (BingSpellcheckConnectionInfo) getConnectionInfo();

        String url = connectionInfo.provideUrlWithParameters();
        String apiKey = connectionInfo.getApiKey();
        int maxTextLenght = connectionInfo.getMaxTextLenght();

        // The URL, key and length limit are read from the connection info each time a communicator
        // is built.
        return new BingSpellCheckCommunicator(getHttpClient(), url, apiKey, maxTextLenght);
    }

    @Override
    protected ServerInfo connectInternal() throws TmException {
        BingSpellcheckConnectionInfo connectionInfo = (BingSpellcheckConnectionInfo) getConnectionInfo();

        Locale locale = Locale.makeLocale(connectionInfo.getLocaleCode());

        // The configured locale is passed for both locale arguments, and the other two arguments
        // are null.
        return new ServerInfo(null, locale, locale, null);
    }

    @Override
    protected void disconnectInternal() {
        setServerInfo(null);
    }

    @Override
    protected void finalize() throws Throwable {
        // Clears the server info when the object is finalized, then runs the superclass finalizer.
        disconnectInternal();
        super.finalize();
    }
}
