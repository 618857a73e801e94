/*
 * Describes a connection to the V2 translation service. It can be built empty and filled through
 * setters, or built from a connection string that is parsed into an API key, source and target
 * locales and a name. The API key takes part in equals and hashCode on top of the inherited
 * fields.
 */
package org.brarimex.tm3.mt.googletranslate2;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.mt.util.MtGoogleConnectionString;

public class GoogleTranslateTmConnectionInfo extends TmConnectionInfo {
    private static final long serialVersionUID = 1L;
    public static final Pattern GOOGLE_V2_LOGIN = Pattern.compile("^(http|https|mt|mts)://google.com/translate\\?version=V2.+$");

    private String _apiKey;

    public GoogleTranslateTmConnectionInfo() {
    }

    /**
     * Parse and encoding failures from the connection string reach the caller, so no instance is
     * returned for text that cannot be parsed.
     */
    public GoogleTranslateTmConnectionInfo(String url) throws TmURIParseException, UnsupportedEncodingException {
        setUrl(url);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GoogleTranslateTmConnectionInfo other = (GoogleTranslateTmConnectionInfo) obj;
        // Uses the same null-tolerant key comparison as the server info, so the two classes agree
        // on when keys are equal.
        if (_apiKey == null) {
            if (other._apiKey != null) {
                return false;
            }
        } else if (!_apiKey.equals(other._apiKey)) {
            return false;
        }
        return true;
    }

    public String getApiKey() {
        return _apiKey;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((_apiKey == null) ? 0 : _apiKey.hashCode());
        return result;
    }

    public void setApiKey(String apiKey) {
        _apiKey = apiKey;
    }

    private void setUrl(String url) throws TmURIParseException, UnsupportedEncodingException {
        // Every field this class sets comes from the one parsed V2 connection string, so key,
        // locales and name always describe the same connection.
        MtGoogleConnectionString connection = MtGoogleConnectionString.getV2Instance().fromText(url);
        setApiKey(connection.getKey());
        setSource(connection.getSourceLocale());
        setTarget(connection.getTargetLocale());
        setName(connection.getName());
    }
}
