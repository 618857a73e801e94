/*
 * Rewrites the parameters of a custom machine-translation URL template by filling {...}
 * placeholders with user-supplied values, and infers src, tgt, the search-text parameter and the
 * key parameter. validateUrl drives the work: each parameter either goes through parseValue for
 * substitution or is copied as is. Every inserted or literal value is scanned by parseLocale via
 * CustomMtLocaleExtractor, and the results collect in the recreated map. The search parameter is
 * chosen only after all parameters are processed, and a src holding two codes is split last. Each
 * instance from getInstance starts with empty state that one validateUrl call builds up.
 */
package org.brarimex.tm3.mt.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.TmURIParseException;

public class CustomMtUrlValidator {

    private boolean _localeFounded;

    /**
     * Position 0 fills {key}, 1 fills {sl} and 2 fills {tl}; other placeholders read the entry at
     * _userParamsIndex.
     */
    private List<String> _userParams;

    /**
     * Output map in parameter order; besides the rebuilt parameters it gains src, tgt and
     * custom_key_value entries.
     */
    private Map<String, String> _recreatedParams;

    private Map<String, String> _params;

    private String _customMtSearchParam;

    /**
     * Counts the key, sl and tl placeholders filled; other placeholders read at this index without
     * advancing it.
     */
    private int _userParamsIndex;

    private CustomMtUrlValidator(Map<String, String> params, List<String> userParams) {
        // Null or empty user values become an empty list, so later size checks need no null test.
        if (CollectionUtils.isEmpty(userParams)) {
            _userParams = List.of();
        } else {
            _userParams = userParams;
        }

        _params = params;
        // Starts as false, so the first locale found outside an sl or tl placeholder is stored as
        // src and later ones as tgt.
        _localeFounded = false;
        _recreatedParams = new LinkedHashMap<String, String>();
        _userParamsIndex = 0;
    }

    public static CustomMtUrlValidator getInstance(Map<String, String> params, List<String> userParams) {
        return new CustomMtUrlValidator(params, userParams);
    }

    public Map<String, String> generateTestHttpParams() {
        // Returns a fresh empty map on each call; it reads none of this instance's state.
        return new HashMap<String, String>();
    }

    public String getCustomMtSearchParam() {
        return _customMtSearchParam;
    }

    public Map<String, String> getRecreatedParams() {
        return _recreatedParams;
    }

    public void validateUrl() throws TmURIParseException {
        // The keys are copied to an array so setCustomMtSearchParam can scan them later and fall
        // back to the last one.
        String[] keys = getParams().keySet().toArray(new String[getParams().keySet().size()]);

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String value = getParams().get(key);

            // Only a value that both starts with '{' and ends with '}' is treated as a template;
            // others are copied and only scanned for locales.
            if (value.startsWith(MtConnectionStringConstants.CUSTOM_MT_VALUE_START) &&
                    value.endsWith(MtConnectionStringConstants.CUSTOM_MT_VALUE_END)) {
                parseValue(value.toCharArray(), key);
            } else {
                parseLocale(value, StringUtils.EMPTY);
                getRecreatedParams().put(key, value);
            }
        }

        // Catches more key, sl or tl placeholders than user values, e.g. {sl} in three parameters
        // with two user values counts 3 > 2.
        if (getUserParamsIndex() > getUserParams().size()) {
            throw new TmURIParseException(Messages.getString("TranslationServiceConnectionString.13")); //$NON-NLS-1$
        }

        // Runs after the loop because it relies on which keys ended up in the recreated map.
        setCustomMtSearchParam(keys);

        validateLocales();
    }

    private Map<String, String> getParams() {
        return _params;
    }

    private List<String> getUserParams() {
        return _userParams;
    }

    private int getUserParamsIndex() {
        return _userParamsIndex;
    }

    private boolean isLocaleFounded() {
        return _localeFounded;
    }

    private void parseLocale(String params, String param) {
        List<String> list = CustomMtLocaleExtractor.extractLocales(params);

        // One locale is placed by the placeholder name; with no tl or sl name, the first such
        // locale goes to src and later ones to tgt. Zero or more than two locales change nothing.
        if (list.size() == 1) {
            if (param.equalsIgnoreCase(MtConnectionStringConstants.CUSTOM_TARGET_LANGUAGE)) {
                getRecreatedParams().put(MtConnectionStringConstants.TARGET, list.get(0));

            } else if (param.equalsIgnoreCase(MtConnectionStringConstants.CUSTOM_SOURCE_LANGUAGE)) {
                getRecreatedParams().put(MtConnectionStringConstants.SOURCE, list.get(0));

            } else if (isLocaleFounded()) {
                getRecreatedParams().put(MtConnectionStringConstants.TARGET, list.get(0));

            } else {
                setLocaleFounded(true);
                getRecreatedParams().put(MtConnectionStringConstants.SOURCE, list.get(0));
            }
        } else if (list.size() == 2) {
            getRecreatedParams().put(MtConnectionStringConstants.SOURCE, list.get(0));
            getRecreatedParams().put(MtConnectionStringConstants.TARGET, list.get(1));

            setLocaleFounded(true);
        }
    }

    private void parseValue(char[] valueAsChar, String key) throws TmURIParseException {
        StringBuilder builderValue = new StringBuilder();

        for (int j = 0; j < valueAsChar.length; j++) {
            // e.g. with user values [K, en, fr], the value "{sl}-{tl}" yields "en-fr", src en and
            // tgt fr if both are known codes, and _userParamsIndex 2.
            if (valueAsChar[j] == MtConnectionStringConstants.CUSTOM_MT_VALUE_START.charAt(0)) {
                j++;

                String userParam = StringUtils.EMPTY;
                StringBuilder builder = new StringBuilder();

                // Always reaches a '}', since the value ends with one; names are then compared
                // ignoring case, and a key, sl or tl placeholder whose fixed slot is missing from
                // the user values falls through to the final branch.
                while (valueAsChar[j] != MtConnectionStringConstants.CUSTOM_MT_VALUE_END.charAt(0)) {
                    builder.append(valueAsChar[j]);
                    j++;
                }

                if (builder.toString().equalsIgnoreCase(MtConnectionStringConstants.CUSTOM_SOURCE_LANGUAGE) &&
                        getUserParams().size() > 1) {
                    userParam = getUserParams().get(1);
                    _userParamsIndex++;
                } else if (builder.toString().equalsIgnoreCase(MtConnectionStringConstants.CUSTOM_TARGET_LANGUAGE) &&
                        getUserParams().size() > 2) {
                    userParam = getUserParams().get(2);
                    _userParamsIndex++;
                } else if (builder.toString().equalsIgnoreCase(MtConnectionStringConstants.CUSTOM_SEARCH_KEY_PARAM) &&
                        getUserParams().size() > 0) {
                    userParam = getUserParams().get(0);
                    _userParamsIndex++;
                    // Records which parameter holds the key, under custom_key_value.
                    getRecreatedParams().put(MtConnectionStringConstants.CUSTOM_SEARCH_API_KEY, key);
                } else if (builder.toString().equalsIgnoreCase(MtConnectionStringConstants.CUSTOM_SEARCH_PARAM)) {
                    // {ss} inserts nothing; it only marks this parameter as the one carrying the
                    // search text.
                    _customMtSearchParam = key;
                } else {
                    if (getUserParamsIndex() < getUserParams().size()) {
                        userParam = getUserParams().get(getUserParamsIndex());
                    } else {
                        throw new TmURIParseException(Messages.getString("TranslationServiceConnectionString.13")); //$NON-NLS-1$
                    }
                }

                // Empty user values are neither appended nor scanned for locales.
                if (StringUtils.isNotEmpty(userParam)) {
                    parseLocale(userParam, builder.toString());
                    builderValue.append(userParam);
                }

                builder.setLength(0);
            } else {
                builderValue.append(valueAsChar[j]);
            }
        }

        // A template that produced nothing, such as "{ss}" alone, is not added, which
        // setCustomMtSearchParam relies on.
        if (builderValue.length() > 0) {
            getRecreatedParams().put(key, builderValue.toString());
        }
    }

    private void setCustomMtSearchParam(String[] keys) {
        // Skipped when a {ss} placeholder already chose the parameter.
        if (StringUtils.isEmpty(_customMtSearchParam)) {

            boolean searchParamFounded = Boolean.FALSE;

            for (String key : keys) {
                String value = getParams().get(key);

                if (!getRecreatedParams().containsKey(key)) {
                    // Length 4 with "ss" inside matches a raw value such as "{ss}", looking only
                    // at keys left out of the recreated map.
                    if (value.length() == 4 && value.contains(MtConnectionStringConstants.CUSTOM_SEARCH_PARAM)) {
                        _customMtSearchParam = key;
                        searchParamFounded = Boolean.TRUE;
                        break;
                    }
                }
            }

            if (!searchParamFounded) {
                for (String key : keys) {
                    String value = getParams().get(key);

                    if (!getRecreatedParams().containsKey(key)) {
                        // Next fallback: any omitted key whose raw value is a template.
                        if (value.startsWith(MtConnectionStringConstants.CUSTOM_MT_VALUE_START) &&
                                value.endsWith(MtConnectionStringConstants.CUSTOM_MT_VALUE_END)) {
                            _customMtSearchParam = key;
                            searchParamFounded = Boolean.TRUE;
                            break;
                        }
                    }
                }
            }

            if (!searchParamFounded) {
                // Last resort: the final parameter.
                _customMtSearchParam = keys[keys.length - 1];
            }
        }
    }

    private void setLocaleFounded(boolean localeFounded) {
        _localeFounded = localeFounded;
    }

    private void validateLocales() throws TmURIParseException {
        // Applies only when an unlabelled locale set the flag and no tgt was found; e.g. src
        // "en-us" becomes src en and tgt us.
        if (isLocaleFounded() &&
                StringUtils.isEmpty(getRecreatedParams().get(MtConnectionStringConstants.TARGET))) {
            String value = getRecreatedParams().get(MtConnectionStringConstants.SOURCE);

            if (StringUtils.isNotEmpty(value)) {
                List<String> list = CustomMtLocaleExtractor.splitOnLocaleSeparator(value);

                if (list.size() == 2) {
                    getRecreatedParams().put(MtConnectionStringConstants.SOURCE, list.get(0));
                    getRecreatedParams().put(MtConnectionStringConstants.TARGET, list.get(1));
                }
            }
        }
    }
}
