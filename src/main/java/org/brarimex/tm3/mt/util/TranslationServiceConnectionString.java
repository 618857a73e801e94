/*
 * Parses a machine-translation service connection URL of the form address?type=name&key=value&...
 * into a parameter map and derives a display name from it. fromText hands the text to processUrl,
 * which records the address before '?' and passes the first pair to processInternal. For a
 * standard instance that pair must be type=, and its value picks one of the IConnectionString
 * handlers; for a custom instance it is kept as an ordinary parameter. handleParams then feeds
 * each later pair through addParam, which lets the handler vet the key and stores the
 * UTF-8-decoded value in the inherited _params. Last, the handler's validateUrl checks the whole
 * map and its createName builds _name, and the getters read the results.
 */
package org.brarimex.tm3.mt.util;

import com.google.common.base.Enums;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.mt.model.DeepLFormality;
import org.brarimex.tm3.mt.model.GooglePremiumEditionModel;
import org.brarimex.tm3.mt.model.MicrosoftRegion;
import org.brarimex.tm3.mt.translationservice.TranslationServiceType;

public class TranslationServiceConnectionString extends AbstractMTConnectionString {

    /**
     * Per-service strategy chosen in processInternal: validateKey runs once per parsed pair, then
     * validateUrl and createName run once each, in that order, after all pairs are stored.
     */
    private interface IConnectionString {

        String createName();

        void validateKey(String key) throws TmURIParseException;

        void validateUrl() throws TmURIParseException;
    }

    /**
     * Builds an instance in custom mode, so the first pair is not required to be type= and the
     * list goes to the custom handler's validator.
     */
    public static TranslationServiceConnectionString getCustomMtInstance(List<String> userParams) {
        return new TranslationServiceConnectionString(userParams);
    }

    /**
     * Builds a standard instance whose URL must start its query with type=.
     */
    public static TranslationServiceConnectionString getInstance() {
        return new TranslationServiceConnectionString();
    }

    /**
     * Set only by the list constructor; it switches processInternal between the type= dispatch and
     * the custom handler.
     */
    private boolean _customMt = false;

    private String _customMtSearchParam;

    private String _name;

    /**
     * Everything before the '?' in the parsed URL; stays null if the text has no '?'.
     */
    private String _adress;

    private Map<String, String> _testCustomMtParams;

    private TranslationServiceType _type;

    private List<String> _userParams;

    /**
     * Clears the inherited map so that each instance starts parsing with no parameters.
     */
    private TranslationServiceConnectionString(List<String> userParams) {
        _params.clear();
        _customMt = true;
        _userParams = userParams;
    }

    private TranslationServiceConnectionString() {
        _params.clear();
    }

    /**
     * StringUtils.isEmpty rejects both null and "" before any parsing. Returns this so the call
     * can be chained after getInstance.
     */
    public TranslationServiceConnectionString fromText(String url) throws TmURIParseException, UnsupportedEncodingException {

        if (StringUtils.isEmpty(url)) {
            throw new TmURIParseException(Messages.getString("TranslationServiceConnectionString.5")); //$NON-NLS-1$
        }

        processUrl(url);

        return this;
    }

    public String getAdress() {
        return _adress;
    }

    public String getAzureKey() {
        return _params.get("azurekey"); //$NON-NLS-1$
    }

    public String getCategory() {

        return _params.get("category"); //$NON-NLS-1$
    }

    public String getClientId() {

        return _params.get("clientid"); //$NON-NLS-1$
    }

    public String getClientSecret() {

        return _params.get("clientsecret"); //$NON-NLS-1$
    }

    public String getCustomMtSearchParam() {
        return _customMtSearchParam;
    }

    /**
     * An absent or empty value gives DEFAULT. Otherwise the value is uppercased and matched to a
     * constant, and any failure of that lookup is rethrown as a TmURIParseException that quotes
     * the bad value.
     */
    public DeepLFormality getDeepLFormality() throws TmURIParseException {
        String formality = _params.get("formality"); //$NON-NLS-1$

        if (StringUtils.isNotEmpty(formality)) {
            try {
                return DeepLFormality.valueOf(formality.toUpperCase());
            } catch (Exception e) {
                throw new TmURIParseException(
                        String.format(Messages.getString("TranslationServiceConnectionString.9"), formality)); //$NON-NLS-1$
            }
        }

        return DeepLFormality.DEFAULT;
    }

    public String getDeeplApiKey() {
        return _params.get("authkey"); //$NON-NLS-1$
    }

    public GooglePremiumEditionModel getGoogleModel() throws TmURIParseException {

        return getGoogleModelInternal();
    }

    /**
     * Uppercases the stored value and looks up the constant, falling back to GLOBAL when it is
     * empty. No exception is converted here; the Microsoft handler's validateUrl runs the same
     * uppercase lookup during fromText and rejects names with no matching constant.
     */
    public MicrosoftRegion getMicrosoftRegion() {
        if (StringUtils.isNotEmpty(_params.get("region"))) { //$NON-NLS-1$
            return MicrosoftRegion.valueOf(_params.get("region").toUpperCase()); //$NON-NLS-1$
        }

        return MicrosoftRegion.GLOBAL;
    }

    public String getName() {
        return _name;
    }

    public String getPremiumKey() {

        return _params.get("premiumkey"); //$NON-NLS-1$
    }

    /**
     * Reads the "src" pair through the inherited getLocale, which may throw TmURIParseException.
     */
    public Locale getSourceLocale() throws TmURIParseException {
        return getLocale("src"); //$NON-NLS-1$
    }

    public String getSystranGateway() {

        return _params.get("systrangateway"); //$NON-NLS-1$
    }

    public String getSystranKey() {

        return _params.get("systrankey"); //$NON-NLS-1$
    }

    public Locale getTargetLocale() throws TmURIParseException {
        return getLocale("tgt"); //$NON-NLS-1$
    }

    /**
     * Holds whatever the custom handler's validateUrl got from the validator's
     * generateTestHttpParams; it is only set for custom instances.
     */
    public Map<String, String> getTestCustomMtAddress() {
        return _testCustomMtParams;
    }

    public TranslationServiceType getType() {
        return _type;
    }

    public String getUserWorldLingoName() {

        return _params.get("user"); //$NON-NLS-1$
    }

    public String getWorldLingoPassword() {

        return _params.get("password"); //$NON-NLS-1$
    }

    /**
     * start is the first key character, middle the '=' index and end the index one past the value.
     * The range is checked before the substrings are cut, the key must be non-empty, and the
     * handler may reject it. Only the value is URL-decoded, so for "name=a%20b" the stored value
     * is "a b".
     */
    private void addParam(String url, int start, int middle, int end, IConnectionString cs)
            throws TmURIParseException, UnsupportedEncodingException {

        checkIndex(start, middle, end);

        String key = url.substring(start, middle);

        if (StringUtils.isEmpty(key)) {
            throw new TmURIParseException(Messages.getString("TranslationServiceConnectionString.2")); //$NON-NLS-1$
        }

        cs.validateKey(key);

        String value = url.substring(middle + 1, end);

        _params.put(key, URLDecoder.decode(value, StandardCharsets.UTF_8));
    }

    /**
     * With no model, or an empty one, the result is BASE. Otherwise the value is matched
     * case-insensitively through toUpperCase, and any lookup failure becomes a TmURIParseException
     * naming the value.
     */
    private GooglePremiumEditionModel getGoogleModelInternal() throws TmURIParseException {
        if (StringUtils.isEmpty(_params.get("model"))) { //$NON-NLS-1$
            return GooglePremiumEditionModel.BASE;
        }

        try {

            return GooglePremiumEditionModel.valueOf(_params.get("model").toUpperCase()); //$NON-NLS-1$

        } catch (Exception e) {
            throw new TmURIParseException(
                    String.format(Messages.getString("TranslationServiceConnectionString.8"), _params.get("model"))); //$NON-NLS-1$ //$NON-NLS-2$
        }

    }

    /**
     * Scans from start to the end of the text. middle follows the latest '=', and each '&' closes
     * one pair. The final character closes the last pair with end = length. For
     * "authkey=abc&src=en" starting at 25 in a longer URL, the '&' at 36 adds (25,32,36) and the
     * last character at 42 adds (37,40,43).
     */
    private void handleParams(int start, String url, IConnectionString cs)
            throws TmURIParseException, UnsupportedEncodingException {

        int startIndex = start;
        int middle = 0;
        int end = 0;
        char ch = 0;
        int length = url.length();

        for (int i = startIndex; i < length; i++) {

            ch = url.charAt(i);

            if (ch == '=') {
                middle = i;
            }

            if (ch == '&') {
                end = i;
                addParam(url, startIndex, middle, end, cs);
                startIndex = end + 1;
            }

            // Without this, the last pair would be lost, because it has no trailing '&' to close
            // it.
            if (i + 1 == length) {
                addParam(url, startIndex, middle, i + 1, cs);
            }
        }
    }

    /**
     * Handles the first pair of the query. In standard mode the key must be exactly "type" and its
     * decoded value must be non-empty. That value selects the handler and sets _type, and an
     * unknown name throws. In custom mode the pair goes straight into _params. In both modes
     * parsing then continues just after end. When the first pair was the whole query, end equals
     * the length, so handleParams gets a start past the text and adds nothing.
     */
    private IConnectionString processInternal(String url, int start, int middle, int end)
            throws TmURIParseException, UnsupportedEncodingException {

        checkIndex(start, middle, end);
        String type = null;

        if (!_customMt) {
            type = url.substring(start, middle);

            if (StringUtils.isEmpty(type) || !StringUtils.equals("type", type)) { //$NON-NLS-1$
                throw new TmURIParseException(String
                        .format(Messages.getString("TranslationServiceConnectionString.12"), type, "type")); //$NON-NLS-1$//$NON-NLS-2$
            }

            // Moves start past the '=' so that the substring below is only the service name.
            start = middle + 1;

            type = URLDecoder.decode(url.substring(start, end), StandardCharsets.UTF_8);

            if (StringUtils.isEmpty(type)) {
                throw new TmURIParseException(String.format(Messages.getString("TranslationServiceConnectionString.3"), //$NON-NLS-1$
                        type));
            }
        }

        IConnectionString connectionString = null;

        if (_customMt) {
            connectionString = new CustomMtConnectionString(_userParams);
            setType(TranslationServiceType.CUSTOM);
            addParam(url, start, middle, end, connectionString);
        } else {
            switch (type) {
                case "microsoft":
                    connectionString = new MicrosoftConnectionString();
                    setType(TranslationServiceType.MICROSOFT);
                    break;
                case "google":
                    connectionString = new GoogleConnectionString();
                    setType(TranslationServiceType.GOOGLE);
                    break;
                case "worldlingo":
                    connectionString = new WorldLingoConnectionString();
                    setType(TranslationServiceType.WORLD_LINGO);
                    break;
                case "babelfish":
                    connectionString = new BabelFishConnectionString();
                    setType(TranslationServiceType.BABEL_FISH);
                    break;
                case "deepl":
                    connectionString = new DeeplConnectionString();
                    setType(TranslationServiceType.DEEPL);
                    break;
                case "systran":
                    connectionString = new SystranConnectionString();
                    setType(TranslationServiceType.SYSTRAN);
                    break;
                default:
                    throw new TmURIParseException(String
                            .format(Messages.getString("TranslationServiceConnectionString.1"), type)); //$NON-NLS-1$
            }
        }

        // Must run after a handler is chosen, because every later key is checked by that handler's
        // validateKey.
        handleParams(end + 1, url, connectionString);

        return connectionString;
    }

    private void processUrl(String url) throws TmURIParseException, UnsupportedEncodingException {
        int i = 0;
        int start = 0;
        int middle = 0;
        int end = 0;

        char ch = 0;
        IConnectionString connectionString = null;

        for (;; i++) {

            // Reaching the end without an '&' means the query holds a single pair, closed at the
            // full length.
            if (url.length() <= i) {
                connectionString = processInternal(url, start, middle, url.length());
                break;
            }

            ch = url.charAt(i);

            if (ch == '?') {
                setAdress(url, i);
                start = i + 1;
            }

            if (ch == '=') {
                middle = i;
            }

            if (ch == '&' || i == url.length()) {

                end = i;
                connectionString = processInternal(url, start, middle, end);
                break;
            }
        }

        // validateUrl must come before createName: the custom validator replaces _params, and
        // createName reads the map as it stands then.
        connectionString.validateUrl();
        _name = connectionString.createName();
    }

    private void setAdress(String url, int index) {
        _adress = url.substring(0, index);
    }

    private void setCustomMtSearchParam(String customMtSearchParam) {
        _customMtSearchParam = customMtSearchParam;
    }

    private void setTestCustomMtParams(Map<String, String> testCustomMtParams) {
        _testCustomMtParams = testCustomMtParams;
    }

    private void setType(TranslationServiceType type) {
        _type = type;
    }

    /**
     * Inner (non-static) classes below read and write the enclosing instance's _params and address
     * directly.
     */
    private class BabelFishConnectionString implements IConnectionString {

        /**
         * Builds address?type=babelfish followed by the source and target pairs; no credential is
         * added for this service.
         */
        @Override
        public String createName() {

            StringBuilder builder = new StringBuilder();

            builder.append(getAdress());
            builder.append('?');

            appendToBuilder(builder, "type", "babelfish", false); //$NON-NLS-1$ //$NON-NLS-2$

            appendSourceAndTarget(builder);
            return builder.toString();
        }

        @Override
        public void validateKey(String key) throws TmURIParseException {
            // Accepts only keys from the service's required set or the shared optional set; the
            // name is passed for the error message.
            checkKey(key, MtConnectionStringConstants.BABEL_FISH_REQUIRED, MtConnectionStringConstants.OPTIONAL,
                    "babelfish"); //$NON-NLS-1$
        }

        @Override
        public void validateUrl() throws TmURIParseException {
            checkRequired(MtConnectionStringConstants.BABEL_FISH_REQUIRED, "babelfish", null); //$NON-NLS-1$
        }

    }

    private class DeeplConnectionString implements IConnectionString {

        /**
         * Emits type, then authkey through appendToBuilder with a null value and the flag set,
         * then the locales. A formality present in the map is appended as given, without the
         * uppercase check that getDeepLFormality applies.
         */
        @Override
        public String createName() {

            StringBuilder builder = new StringBuilder();

            builder.append(getAdress());
            builder.append('?');
            appendToBuilder(builder, "type", "deepl", false); //$NON-NLS-1$ //$NON-NLS-2$
            builder.append('&');
            appendToBuilder(builder, "authkey", null, true); //$NON-NLS-1$
            appendSourceAndTarget(builder);

            Map<String, String> params = getParams();

            if (params.containsKey("formality")) { //$NON-NLS-1$
                String formality = params.get("formality"); //$NON-NLS-1$

                builder.append('&');
                builder.append("formality"); //$NON-NLS-1$
                builder.append('=');
                builder.append(formality);
            }

            return builder.toString();
        }

        @Override
        public void validateKey(String key) throws TmURIParseException {
            checkKey(key, MtConnectionStringConstants.DEEPL_REQUIRED, MtConnectionStringConstants.DEEPL_OPTIONAL,
                    "deepl"); //$NON-NLS-1$
        }

        @Override
        public void validateUrl() throws TmURIParseException {
            checkRequired(MtConnectionStringConstants.DEEPL_REQUIRED, "deepl", null); //$NON-NLS-1$
        }

    }

    private class GoogleConnectionString implements IConnectionString {

        @Override
        public String createName() {

            // Always writes a model pair. When none was parsed, it writes BASE in lowercase, so
            // the name shows the same default that getGoogleModel returns.
            StringBuilder builder = new StringBuilder();

            builder.append(getAdress());
            builder.append('?');
            appendToBuilder(builder, "type", "google", false); //$NON-NLS-1$ //$NON-NLS-2$
            builder.append('&');
            appendToBuilder(builder, "premiumkey", null, true); //$NON-NLS-1$
            if (_params.get("model") != null) { //$NON-NLS-1$
                builder.append('&');
                appendToBuilder(builder, "model", _params.get("model"), false); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                builder.append('&');
                appendToBuilder(builder, "model", GooglePremiumEditionModel.BASE.toString().toLowerCase(), false); //$NON-NLS-1$
            }
            appendSourceAndTarget(builder);
            return builder.toString();

        }

        @Override
        public void validateKey(String key) throws TmURIParseException {
            checkKey(key, MtConnectionStringConstants.GOOGLE_PREMIUM_REQUIRED,
                    MtConnectionStringConstants.GOOGLE_PREMIUM_OPTIONAL, "google"); //$NON-NLS-1$

        }

        @Override
        public void validateUrl() throws TmURIParseException {
            checkRequired(MtConnectionStringConstants.GOOGLE_PREMIUM_REQUIRED, "google", null); //$NON-NLS-1$

        }

    }

    /**
     * Used only in custom mode. It accepts any key and leaves checking and rewriting of the map to
     * CustomMtUrlValidator.
     */
    private class CustomMtConnectionString implements IConnectionString {

        private List<String> _userParams;

        /**
         * A null or empty list becomes an immutable empty list, so the validator is never handed
         * null from here.
         */
        CustomMtConnectionString(List<String> userParams) {
            if (CollectionUtils.isEmpty(userParams)) {
                _userParams = List.of();
            } else {
                _userParams = userParams;
            }
        }

        @Override
        public String createName() {

            StringBuilder builder = new StringBuilder();

            builder.append(getAdress());

            builder.append('?');

            // Takes the entry out of the map, so the marker itself is never written into the name
            // and is gone from _params afterwards.
            String customMtKeyValue = _params.remove("custom_key_value"); //$NON-NLS-1$

            String[] keys = _params.keySet().toArray(new String[_params.keySet().size()]);

            boolean isNotFirst = false;

            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];

                if (key.equalsIgnoreCase("src") || key.equalsIgnoreCase("tgt")) { //$NON-NLS-1$ //$NON-NLS-2$
                    continue;
                }

                // Puts '&' only between emitted pairs, so skipped src/tgt keys leave no stray
                // separator.
                if (isNotFirst) {
                    builder.append('&');
                }

                if (key.equalsIgnoreCase(customMtKeyValue)) {
                    builder.append(customMtKeyValue);
                    builder.append('=');
                    builder.append("*****"); //$NON-NLS-1$
                } else {
                    builder.append(key);
                    builder.append('=');
                    builder.append(_params.get(key));
                }

                isNotFirst = true;
            }

            return builder.toString();
        }

        @Override
        public void validateKey(String key) throws TmURIParseException {
            // Do nothing
        }

        @Override
        public void validateUrl() throws TmURIParseException {
            // Runs the validator over the parsed map and the user list. It then takes from the
            // validator the replacement map, the search parameter and the test parameters, in that
            // order, so they all derive from the validated state.
            CustomMtUrlValidator urlValidator = CustomMtUrlValidator.getInstance(_params, _userParams);
            urlValidator.validateUrl();

            // The validator recreates the parameters
            _params = urlValidator.getRecreatedParams();

            setCustomMtSearchParam(urlValidator.getCustomMtSearchParam());

            setTestCustomMtParams(urlValidator.generateTestHttpParams());
        }

    }

    private class MicrosoftConnectionString implements IConnectionString {

        /**
         * Writes the azurekey credential when present, and otherwise clientid plus clientsecret.
         * It adds category only if parsed and always writes a region, GLOBAL's name by default,
         * before the locales.
         */
        @Override
        public String createName() {

            StringBuilder builder = new StringBuilder();

            builder.append(getAdress());
            builder.append('?');
            appendToBuilder(builder, "type", "microsoft", false); //$NON-NLS-1$//$NON-NLS-2$
            if (_params.get("azurekey") != null) { //$NON-NLS-1$
                builder.append('&');
                appendToBuilder(builder, "azurekey", null, true); //$NON-NLS-1$
            } else {
                builder.append('&');
                appendToBuilder(builder, "clientid", _params.get("clientid"), false); //$NON-NLS-1$ //$NON-NLS-2$
                builder.append('&');
                appendToBuilder(builder, "clientsecret", null, true); //$NON-NLS-1$
            }

            if (_params.get("category") != null) { //$NON-NLS-1$
                builder.append('&');
                appendToBuilder(builder, "category", _params.get("category"), false); //$NON-NLS-1$ //$NON-NLS-2$
            }

            builder.append('&');
            String region = MicrosoftRegion.GLOBAL.getName();
            if (StringUtils.isNotEmpty(_params.get("region"))) { //$NON-NLS-1$
                region = _params.get("region"); //$NON-NLS-1$
            }

            appendToBuilder(builder, "region", region, false); //$NON-NLS-1$
            appendSourceAndTarget(builder);

            return builder.toString();
        }

        @Override
        public void validateKey(String key) throws TmURIParseException {
            // The accepted keys are the union of both credential styles' required sets plus the
            // Microsoft optional set, because the style is only known once all pairs are read.
            Set<String> required = new HashSet<>();
            required.addAll(MtConnectionStringConstants.AZURE_REQUIRED);
            required.addAll(MtConnectionStringConstants.MICROSOFT_REQUIRED);

            checkKey(key, required, MtConnectionStringConstants.MICROSOFT_OPTIONAL, "microsoft"); //$NON-NLS-1$

        }

        @Override
        public void validateUrl() throws TmURIParseException {

            // The presence of azurekey picks which required set must be complete. The other set is
            // passed along to the inherited checkRequired.
            if (_params.containsKey("azurekey")) { //$NON-NLS-1$
                checkRequired(MtConnectionStringConstants.AZURE_REQUIRED, "microsoft", //$NON-NLS-1$
                        MtConnectionStringConstants.MICROSOFT_REQUIRED);
            } else {
                checkRequired(MtConnectionStringConstants.MICROSOFT_REQUIRED, "microsoft", //$NON-NLS-1$
                        MtConnectionStringConstants.AZURE_REQUIRED);
            }

            // Rejects a region whose uppercased form has no MicrosoftRegion constant, which keeps
            // getMicrosoftRegion's valueOf from meeting an unknown name later.
            if (_params.containsKey("region")) { //$NON-NLS-1$
                String region = _params.get("region"); //$NON-NLS-1$
                if (!Enums.getIfPresent(MicrosoftRegion.class, region.toUpperCase()).isPresent()) {
                    throw new TmURIParseException(String.format(Messages.getString("TranslationServiceConnectionString.4"), region)); //$NON-NLS-1$
                }
            }
        }

    }

    private class SystranConnectionString implements IConnectionString {

        /**
         * Writes type, the gateway value, the key through appendToBuilder with a null value and
         * the flag set, then the locales.
         */
        @Override
        public String createName() {

            StringBuilder builder = new StringBuilder();

            builder.append(getAdress());
            builder.append('?');
            appendToBuilder(builder, "type", "systran", false); //$NON-NLS-1$//$NON-NLS-2$
            builder.append('&');
            appendToBuilder(builder, "systrangateway", getSystranGateway(), false); //$NON-NLS-1$
            builder.append('&');
            appendToBuilder(builder, "systrankey", null, true); //$NON-NLS-1$
            appendSourceAndTarget(builder);

            return builder.toString();
        }

        @Override
        public void validateKey(String key) throws TmURIParseException {
            checkKey(key, MtConnectionStringConstants.SYSTRAN_REQUIRED, MtConnectionStringConstants.OPTIONAL,
                    "systran"); //$NON-NLS-1$

        }

        @Override
        public void validateUrl() throws TmURIParseException {
            checkRequired(MtConnectionStringConstants.SYSTRAN_REQUIRED, "systran", null); //$NON-NLS-1$

        }

    }

    private class WorldLingoConnectionString implements IConnectionString {

        /**
         * Writes type, the user value, the password through appendToBuilder with a null value and
         * the flag set, then the locales.
         */
        @Override
        public String createName() {

            StringBuilder builder = new StringBuilder();

            builder.append(getAdress());
            builder.append('?');
            appendToBuilder(builder, "type", "worldlingo", false); //$NON-NLS-1$ //$NON-NLS-2$
            builder.append('&');
            appendToBuilder(builder, "user", _params.get("user"), false); //$NON-NLS-1$ //$NON-NLS-2$
            builder.append('&');
            appendToBuilder(builder, "password", null, true); //$NON-NLS-1$
            appendSourceAndTarget(builder);

            return builder.toString();
        }

        @Override
        public void validateKey(String key) throws TmURIParseException {
            // The allowed keys are the WorldLingo required set plus the shared optional set; any
            // other key throws during parsing.
            checkKey(key, MtConnectionStringConstants.WORLD_LINGO_REQUIRED, MtConnectionStringConstants.OPTIONAL,
                    "worldlingo"); //$NON-NLS-1$

        }

        @Override
        public void validateUrl() throws TmURIParseException {
            checkRequired(MtConnectionStringConstants.WORLD_LINGO_REQUIRED, "worldlingo", null); //$NON-NLS-1$

        }

    }

}
