/*
 * Parses a machine-translation connection URI of the form address?version=V&name=value... into the
 * inherited _params map and checks it against one of two fixed profiles, picked by the V1 or V2
 * factory. fromText hands the text to processUrl, which scans it one character at a time. On the
 * first '?' it calls setAdress, on the first '&' it calls handleVersion, and for each later pair,
 * including the last one, it calls handleParams. checkParameters runs at the end. getName writes
 * the parsed state back out as URI text.
 */
package org.brarimex.tm3.mt.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmURIParseException;

/**
 * URI Format: <[base_uri]>?version=[version]&param1=[value1]&param2=[value2]...
 */
public class MtGoogleConnectionString extends AbstractMTConnectionString {

    /**
     * Holds the text before the '?'. It is set only by parsing and is null until fromText
     * succeeds.
     */
    private String _adress;
    /**
     * Name of the parameter that getKey reads: "referer" for V1 and "apikey" for V2. getName also
     * writes it out.
     */
    private String _key;
    private String _version;
    /**
     * Every name in this set must appear in the URI, or checkParameters throws.
     */
    private Set<String> _requierd;
    /**
     * All of these names must appear together, or none of them may appear.
     */
    private Set<String> _optional;

    public static MtGoogleConnectionString getV1Instance() {
        return new MtGoogleConnectionString(MtConnectionStringConstants.REQUIRED_V1, "referer", "V1");
    }

    public static MtGoogleConnectionString getV2Instance() {
        return new MtGoogleConnectionString(MtConnectionStringConstants.REQUIRED_V2, "apikey", "V2");
    }

    private MtGoogleConnectionString(Set<String> required, String key,
            String version) {
        // Each new instance starts with no parsed parameters.
        _params.clear();
        _requierd = required;
        _key = key;
        _version = version;
        _optional = MtConnectionStringConstants.OPTIONAL;
    }

    /**
     * Fills this same instance and returns it. _params is not cleared here, so parsing the same
     * key again on this instance is rejected as a duplicate by handleParams.
     */
    public MtGoogleConnectionString fromText(String uri)
            throws TmURIParseException, UnsupportedEncodingException {

        if (StringUtils.isEmpty(uri)) {
            throw new TmURIParseException(
                    Messages.getString("MtGoogleConnectionString.0"));
        }

        processUrl(uri);

        return this;
    }

    public String getKey() {
        return _params.get(_key);
    }

    public String getName() {

        StringBuilder sb = new StringBuilder();

        sb.append(_adress).append('?');
        appendToBuilder(sb, "version", _version, false);
        sb.append('&');

        appendToBuilder(sb, _key, null, true);

        appendSourceAndTarget(sb);

        return sb.toString();
    }

    public Locale getSourceLocale() throws TmURIParseException {
        return getLocale("src");
    }

    public Locale getTargetLocale() throws TmURIParseException {
        return getLocale("tgt");
    }

    /**
     * Example: if three optional names exist and only two are present, then i is 2, which is
     * neither 0 nor 3, so parsing fails.
     */
    private void checkParameters() throws TmURIParseException {

        int i = 0;
        for (String str : _requierd) {
            if (_params.containsKey(str)) {
                i++;
            }
        }
        if (i != _requierd.size()) {
            throw new TmURIParseException(String.format(Messages
                    .getString("TranslationServiceConnectionString.6"),
                    _adress));
        }

        i = 0;
        for (String str : _optional) {
            if (_params.containsKey(str)) {
                i++;
            }
        }
        if (i != 0 && i != _optional.size()) {
            throw new TmURIParseException(String.format(Messages
                    .getString("TranslationServiceConnectionString.6"),
                    _adress));
        }
    }

    /**
     * The key is uri[start, middle) and the value is uri[middle + 1, end), with end being the '&'
     * or the string length. An empty key or value fails. The value is URL-decoded as UTF-8 before
     * it is stored.
     */
    private void handleParams(String uri, int start, int middle, int end)
            throws TmURIParseException, UnsupportedEncodingException {

        checkIndex(start, middle, end);

        String key = uri.substring(start, middle);
        if (StringUtils.isEmpty(key)) {
            throw new TmURIParseException(
                    Messages.getString("MtGoogleConnectionString.2"));
        }

        checkKey(key, _requierd, _optional, _adress);

        String value = uri.substring(middle + 1, end);
        if (StringUtils.isNotEmpty(value)) {
            // Map.put returns the previous value, so a non-null result means the key was already
            // present. That makes a repeated key an error.
            if (_params.put(key, URLDecoder.decode(value, "UTF-8")) != null) {
                throw new TmURIParseException(String.format(Messages
                        .getString("MtGoogleConnectionString.4"), key));
            }
        } else {
            throw new TmURIParseException(String.format(Messages.getString("MtGoogleConnectionString.5"), key));
        }
    }

    /**
     * The first pair must be named exactly "version". Its decoded value must equal this instance's
     * _version, so "version=V1" is rejected on a V2 instance.
     */
    private void handleVersion(String uri, int start, int middle, int end)
            throws TmURIParseException, UnsupportedEncodingException {

        checkIndex(start, middle, end);

        String key = uri.substring(start, middle);
        if (StringUtils.isNotEmpty(key)) {
            if (!StringUtils.equals(key, "version")) {
                throw new TmURIParseException(String.format(
                        Messages.getString("MtGoogleConnectionString.6"), key));
            }
        } else {
            throw new TmURIParseException(String.format(Messages
                    .getString("MtGoogleConnectionString.7"), key));
        }

        String value = uri.substring(middle + 1, end);
        if (StringUtils.isEmpty(value)
                || !StringUtils.equals(
                        URLDecoder.decode(value, "UTF-8"), _version)) {
            throw new TmURIParseException(String.format(Messages
                    .getString("MtGoogleConnectionString.8"), value));
        }
    }

    /**
     * Trace for "h?version=V2&apikey=k": '?' at 1 sets the address to "h". The '&' at 12 checks
     * "version"/"V2". Then the final character, at index 19, triggers handleParams with end 20,
     * giving "apikey"/"k". Text with no '&' never reaches either handler, so only checkParameters
     * judges it.
     */
    private void processUrl(String uri) throws TmURIParseException,
            UnsupportedEncodingException {
        int ind = 0;
        int start = 0;
        int end = 0;
        int and = 0;
        int beforeparams = 0;
        char c = 0;
        int length = uri.length();

        // beforeparams 0: address and version part, 1: remaining parameters
        while (ind < length) {
            c = uri.charAt(ind);

            if (beforeparams == 0) {
                if ('?' == c) {
                    setAdress(uri, ind);
                    start = ind + 1;
                }
                if ('=' == c) {
                    end = ind;
                }
                if ('&' == c) {
                    and = ind;
                    handleVersion(uri, start, end, and);
                    // The extra increment, together with the one at the end of the loop, moves the
                    // scan past the character that follows the '&'.
                    ind++;
                    beforeparams = 1;
                    start = ind;
                }
            } else if (beforeparams == 1) {
                if ('=' == c) {
                    end = ind;
                }
                if ('&' == c) {
                    and = ind;
                    handleParams(uri, start, end, and);
                    ind++;
                    start = ind;
                }

                // The last pair has no trailing '&', so it is handled when the scan reaches the
                // final character, using the string length as its end.
                if (ind + 1 == length) {
                    and = ind + 1;
                    handleParams(uri, start, end, and);
                    // Makes ind exceed the length so the loop stops.
                    ind++;
                }
            }

            ind++;
        }
        checkParameters();
    }

    private void setAdress(String uri, int ind) throws TmURIParseException {
        // A '?' at index 0 would leave the address empty, so it is rejected.
        if (ind != 0) {
            _adress = uri.substring(0, ind);
        } else {
            throw new TmURIParseException(
                    Messages.getString("MtGoogleConnectionString.9"));
        }
    }
}
