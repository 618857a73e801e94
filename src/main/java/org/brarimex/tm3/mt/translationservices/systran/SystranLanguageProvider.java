/*
 * Fetches the language pairs a Systran account supports and answers whether a source and target
 * locale pair is among them. setApiKey stores the key and calls loadLanguages, which posts once to
 * the HTTP address plus key, parses the JSON languagePairs array into LanguagePair objects and
 * keeps them sorted in _languages. getLanguageDirection maps both locales to language strings and
 * binary-searches that array, so it relies on loadLanguages having run first.
 */
package org.brarimex.tm3.mt.translationservices.systran;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.IHttpResponseParser;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionException;
import org.brarimex.foundation3.httpclient.model.PostRequest;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.mt.translationservices.AbstractLanguageProvider;
import org.brarimex.tm3.mt.util.MtErrorHandler;

public class SystranLanguageProvider extends AbstractLanguageProvider {

    /**
     * Pairs are ordered first by source and then by target, so the set built in loadLanguages
     * comes out sorted the way Arrays.binarySearch expects.
     */
    class LanguagePair implements Comparable<LanguagePair> {

        private String _source;
        private String _target;

        public LanguagePair(String source, String target) {
            _source = source;
            _target = target;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            LanguagePair other = (LanguagePair) obj;
            // The enclosing provider is part of equality, so pairs from two provider instances are
            // never equal even when their texts match.
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (_source == null) {
                if (other._source != null)
                    return false;
            } else if (!_source.equals(other._source))
                return false;
            if (_target == null) {
                if (other._target != null)
                    return false;
            } else if (!_target.equals(other._target))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The outer instance and both null-tolerant fields are folded in, matching the fields
            // equals compares, so equal pairs get equal hashes.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((_source == null) ? 0 : _source.hashCode());
            result = prime * result + ((_target == null) ? 0 : _target.hashCode());
            return result;
        }

        private SystranLanguageProvider getOuterType() {
            return SystranLanguageProvider.this;
        }

        String getSource() {
            return _source;
        }

        String getTarget() {
            return _target;
        }

        @Override
        public int compareTo(LanguagePair o) {
            // Plain String ordering: ("de","en") sorts before ("en","de"), which sorts before
            // ("en","fr"); only a match on both fields returns 0.
            int sourceCompare = getSource().compareTo(o.getSource());
            if (sourceCompare != 0) {
                return sourceCompare;
            }
            int targetCompare = getTarget().compareTo(o.getTarget());
            if (targetCompare != 0) {
                return targetCompare;
            }
            return 0;
        }

    }

    private static final String LANGUAGE_PAIRS = "languagePairs";
    private static final String SOURCE_LANGUAGE = "source";
    private static final String TARGET_LANGUAGE = "target";

    /**
     * Stays null until loadLanguages runs; after that it is either empty or sorted and free of
     * duplicates.
     */
    private LanguagePair[] _languages;

    private String _apiKey;

    protected SystranLanguageProvider(HttpExecutor engine, String httpAddress) {
        super(engine, httpAddress);
    }

    public String getApiKey() {
        return _apiKey;
    }

    @Override
    public String getLanguageDirection(Locale source, Locale target) {
        String src = getSourceLanguage(source);
        String tgt = getTargetLanguage(target);

        LanguagePair pair = new LanguagePair(src, tgt);
        // A negative result means the pair is not in the sorted array; the exact negative value is
        // not used.
        int position = Arrays.binarySearch(_languages, pair);

        if (position < 0) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            // For languages "en" and "fr" the direction string is "en|fr".
            return builder.append(src).append("|").append(tgt).toString();
        }
    }

    @Override
    public String getSourceLanguage(Locale locale) {
        return locale.getLanguage();
    }

    @Override
    public String getTargetLanguage(Locale locale) {
        return locale.getLanguage();
    }

    /**
     * Setting a key loads the language list at once; because loadLanguages does nothing once
     * _languages is set, a second call with another key keeps the first list.
     */
    public void setApiKey(String apiKey) throws TmException {
        _apiKey = apiKey;
        loadLanguages();
    }

    @Override
    protected void loadLanguages() throws TmException {
        if (_languages == null) {
            if (StringUtils.isBlank(getApiKey())) {
                // A blank or null key yields an empty list, so every lookup in
                // getLanguageDirection returns null and no request is sent.
                _languages = new LanguagePair[0];
            } else {
                // The key goes straight onto the end of the address; the service passes an address
                // ending in "key=", so the key becomes that query value.
                String url = getHttpAddress().concat(getApiKey());

                PostRequest req = new PostRequest(url);

                try {
                    _languages = getEngine().execute(req, new IHttpResponseParser<LanguagePair[]>() {
                        @Override
                        public LanguagePair[] parse(String response) {
                            return parseResponse(response);
                        }

                        private LanguagePair[] parseResponse(String response) {
                            // The TreeSet drops duplicate pairs by compareTo and iterates in
                            // sorted order, which is what makes the array safe for binary search.
                            SortedSet<LanguagePair> languages = new TreeSet<LanguagePair>();
                            try {
                                if (response != null) {
                                    ObjectMapper mapper = new ObjectMapper();
                                    JsonNode node = mapper.readTree(response);
                                    if (node.findValue(LANGUAGE_PAIRS) != null) {
                                        ArrayNode jsonLanguages = (ArrayNode) node.get(LANGUAGE_PAIRS);

                                        for (int index = 0; index < jsonLanguages.size(); index++) {
                                            JsonNode language = jsonLanguages.get(index);

                                            String src = language.get(SOURCE_LANGUAGE).asText();
                                            String tgt = language.get(TARGET_LANGUAGE).asText();

                                            if (tgt != null && src != null) {
                                                languages.add(new LanguagePair(src, tgt));
                                            }
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // Parse failures leave the parser as unchecked exceptions carrying
                                // the service name, rather than as IOException.
                                throw new RuntimeException(
                                        String.format(Messages.getString("SystranLanguageProvider.4"), //$NON-NLS-1$
                                                SystranTranslationService.SERVICENAME));
                            }
                            // A null response or one with no languagePairs gives an empty array,
                            // not null.
                            return languages.toArray(new LanguagePair[languages.size()]);
                        }
                    });

                } catch (HttpClientExecutionException e) {
                    // Execution failures go to the shared MT error handler; _languages is only
                    // assigned when the call returns a parsed array.
                    MtErrorHandler.handleExecutorException(e);
                }
            }
        }
    }
}
