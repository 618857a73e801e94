/*
 * Holds the key/value parameters of a machine-translation connection string in an
 * insertion-ordered map and gives subclasses shared helpers over it. The check methods validate
 * parsed input and throw TmURIParseException with a localized message on the first violation. The
 * append methods write parameters back out as key=value pairs joined by '&'. getLocale turns a
 * stored value into a Locale, so the map must be filled before the checks and getLocale are used.
 */
package org.brarimex.tm3.mt.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation.locale.LocaleException;
import org.brarimex.tm3.api.TmURIParseException;

public abstract class AbstractMTConnectionString {
    /**
     * LinkedHashMap keeps parameters in the order they were put, so iterating reproduces the input
     * order; getParams returns this same map, so a caller's changes are seen by every helper here.
     */
    protected Map<String, String> _params = new LinkedHashMap<String, String>();

    public Map<String, String> getParams() {
        return _params;
    }

    /**
     * Each present parameter is preceded by '&', so the builder is expected to already hold
     * earlier content; src always comes before tgt and neither value is masked.
     */
    protected void appendSourceAndTarget(StringBuilder builder) {
        if (_params.get(MtConnectionStringConstants.SOURCE) != null) {
            builder.append(MtConnectionStringConstants.PARAM_SEPARATOR);
            appendToBuilder(builder, MtConnectionStringConstants.SOURCE, _params.get(MtConnectionStringConstants.SOURCE),
                    Boolean.FALSE);
        }

        if (_params.get(MtConnectionStringConstants.TARGET) != null) {
            builder.append(MtConnectionStringConstants.PARAM_SEPARATOR);
            appendToBuilder(builder, MtConnectionStringConstants.TARGET, _params.get(MtConnectionStringConstants.TARGET),
                    Boolean.FALSE);
        }
    }

    /**
     * With hidden true the value is replaced by the mask, e.g. key "password" gives
     * "password=*****".
     */
    protected void appendToBuilder(StringBuilder builder, String key, String value, boolean hidden) {
        builder.append(key);
        builder.append(MtConnectionStringConstants.PARAM_KEY_VALUE_SEPARATOR);
        builder.append(hidden ? MtConnectionStringConstants.HIDDEN : value);
    }

    /**
     * Passes only when atIndex <= excIndex <= questionIndex; e.g. 3, 7, 10 passes, while 8, 7, 10
     * or 3, 12, 10 throws.
     */
    protected void checkIndex(int atIndex, int excIndex, int questionIndex) throws TmURIParseException {
        if (atIndex > excIndex || atIndex > questionIndex) {
            throw new TmURIParseException(Messages.getString("AbstractMTConnectionString.0")); //$NON-NLS-1$
        }

        if (excIndex > questionIndex) {
            throw new TmURIParseException(Messages.getString("AbstractMTConnectionString.0")); //$NON-NLS-1$
        }
    }

    protected void checkKey(String key, Set<String> requiredKeys, Set<String> optionalKeys, String mtType)
            throws TmURIParseException {
        // A key must belong to one of the two sets, otherwise the message names both the key and
        // the service type.
        if (!requiredKeys.contains(key) && !optionalKeys.contains(key)) {
            throw new TmURIParseException(String
                    .format(Messages.getString("TranslationServiceConnectionString.12"), key, mtType));
        }
    }

    protected void checkRequired(Set<String> requiredKeys, String mtType, Set<String> excludedKeys)
            throws TmURIParseException {
        int foundKeys = 0;
        // Fails on the first required key whose value is null or absent; an empty required set
        // passes.
        for (String key : requiredKeys) {
            if (_params.get(key) != null) {
                foundKeys++;
            } else {
                throw new TmURIParseException(
                        String.format(Messages.getString("TranslationServiceConnectionString.6"), mtType)); //$NON-NLS-1$
            }
        }

        if (foundKeys != requiredKeys.size()) {
            throw new TmURIParseException(
                    String.format(Messages.getString("TranslationServiceConnectionString.6"), mtType)); //$NON-NLS-1$
        }

        // A null excludedKeys skips this check; any excluded key with a non-null value is
        // rejected.
        if (excludedKeys != null) {
            for (String key : excludedKeys) {
                if (_params.get(key) != null) {
                    throw new TmURIParseException(
                            String.format(Messages.getString("TranslationServiceConnectionString.7"), key, mtType));
                }
            }
        }
    }

    protected Locale getLocale(String paramKey) throws TmURIParseException {
        // An absent key gives null rather than an error; a value that Locale.makeLocale rejects
        // becomes a parse exception naming the key.
        if (!_params.containsKey(paramKey)) {
            return null;
        }
        try {
            return Locale.makeLocale(_params.get(paramKey));
        } catch (LocaleException e) {
            throw new TmURIParseException(
                    String.format(Messages.getString("AbstractMTConnectionString.2"), paramKey)); //$NON-NLS-1$
        }
    }
}
