/*
 * Provides the shared request flow for HTTP translation services. A single translate encodes
 * placeables in the source, has the subclass build the request, runs it through the HttpExecutor
 * with the subclass's parser, and then decodes placeables in the reply. Batch translate either
 * loops over single calls or, when multipleTranslationsSupported is true, sends one request and
 * decodes each reply by position. Language-direction checks go to a language provider that a
 * subclass must install through setLanguageProvider, just as it sets the address through
 * setHttpAddress.
 */
package org.brarimex.tm3.mt.translationservices;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.HttpClient;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionException;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.TmRemoteServerException;
import org.brarimex.tm3.api.TmUnauthenticatedIoException;
import org.brarimex.tm3.mt.placeablencoder.AbstractPlaceableEncoder;
import org.brarimex.tm3.mt.util.MtErrorHandler;

/**
 * Abstract class for generic translation service
 */
public abstract class AbstractTranslationService implements TranslationService {

    private static Log _logger = LogFactory.getLog(AbstractTranslationService.class);

    private HttpExecutor _engine;

    private String _httpAddress;

    /**
     * Stays null until a subclass calls setLanguageProvider; isLanguageDirectionSupported
     * dereferences it.
     */
    private AbstractLanguageProvider _languageProvider;

    /**
     * Assign a default HttpClient instance to the Http executor
     */
    protected AbstractTranslationService() {
        // Uses a default executor, while the other constructor wraps a caller-supplied HttpClient.
        _engine = new HttpExecutor();
    }

    /**
     * Assign the given HttpClient instance to the Http executor
     * @param client Http client to assign
     */
    protected AbstractTranslationService(HttpClient client) {
        _engine = new HttpExecutor(client);
    }

    /**
     * @return The HTTP endpoint to call the service
     */
    public String getHttpAddress() {
        return _httpAddress;
    }

    @Override
    public boolean isLanguageDirectionSupported(Locale sourceLocale, Locale targetLocale) throws TmException {
        // The provider turns a LocaleException into false, so an unsupported direction does not
        // throw from here.
        return getLanguageProvider().isLanguageDirectionSupported(sourceLocale, targetLocale);
    }

    @Override
    public String translate(String sourceText, Locale sourceLocale, Locale targetLocale) throws TmException {

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("AbstractTranslationService.1"), getServiceName(),
                            sourceText, sourceLocale, targetLocale));
        }

        String result = null;

        // Null, empty or whitespace-only text is returned as-is without an HTTP call; for example,
        // "  " comes back as "  ".
        if (StringUtils.isBlank(sourceText)) {
            result = sourceText;
        } else {
            // The same encoder instance must decode the reply, so the placeables restored match
            // those it encoded.
            AbstractPlaceableEncoder encoder = getEncoder();
            try {
                result = getEngine().execute(
                                createHttpMethod(encoder.encodePlaceables(sourceText), sourceLocale, targetLocale),
                                this::parseResponse);
            } catch (HttpClientExecutionException e) {
                MtErrorHandler.handleExecutorException(e);
            }
            // Any failure while decoding is wrapped as a TmParseException that keeps the cause.
            try {
                result = encoder.decodePlaceables(result);
            } catch (Exception e) {
                throw new TmParseException("Can't decode result", e);
            }
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("AbstractTranslationService.3"), getServiceName(), result));
        }

        return result;
    }

    @Override
    public String[] translate(String[] sourceTexts, Locale sourceLocale, Locale targetLocale) throws TmException {

        // Without batch support, each text costs a separate request through the single translate,
        // so blank entries pass through unchanged.
        if (!multipleTranslationsSupported()) {
            String[] result = new String[sourceTexts.length];
            for (int i = 0; i < sourceTexts.length; i++) {
                result[i] = translate(sourceTexts[i], sourceLocale, targetLocale);
            }
            return result;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("AbstractTranslationService.1"), getServiceName(),
                            Arrays.toString(sourceTexts), sourceLocale, targetLocale));
        }

        AbstractPlaceableEncoder[] encoders = new AbstractPlaceableEncoder[sourceTexts.length];
        for (int i = 0; i < sourceTexts.length; i++) {
            // One encoder per text, kept by index so that result[i] is decoded by the encoder that
            // encoded text i.
            encoders[i] = getEncoder();
            // The encoded text overwrites the entry in the caller's sourceTexts array.
            sourceTexts[i] = encoders[i].encodePlaceables(sourceTexts[i]);
        }

        String[] result = getEngine().execute(createHttpMethod(sourceTexts, sourceLocale, targetLocale),
                        this::parseResponseAsArray);

        // A missing reply or a count mismatch makes positional pairing impossible, so it fails
        // with TmRemoteServerException. Unlike the single path, blank inputs are sent rather than
        // skipped.
        if (result == null || result.length != sourceTexts.length) {
            throw new TmRemoteServerException(
                            String.format(Messages.getString("AbstractTranslationService.2"), getServiceName()));
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("AbstractTranslationService.3"), getServiceName(),
                            Arrays.toString(result)));
        }

        for (int i = 0; i < result.length; i++) {
            // Each reply is decoded in place by its own text's encoder, which relies on the parser
            // keeping reply order equal to request order.
            result[i] = encoders[i].decodePlaceables(result[i]);
        }
        return result;
    }

    /**
     * Creates an HttpMethod to perform a translation request
     */
    protected abstract BaseHttpRequest createHttpMethod(String sourceText, Locale sourceLocale, Locale targetLocale)
                    throws TmUnauthenticatedIoException;

    /**
     * Creates an HttpMethod to perform a translation request
     */
    protected abstract BaseHttpRequest createHttpMethod(String[] sourceTexts, Locale sourceLocale, Locale targetLocale)
                    throws TmException;

    /**
     * Called once per text on every translation; the returned encoder both encodes the request
     * text and decodes the reply.
     */
    protected abstract AbstractPlaceableEncoder getEncoder();

    /**
     * Gets HTTP engine instance
     */
    protected HttpExecutor getEngine() {
        return _engine;
    }

    /**
     * @return The service's language provider
     */
    protected AbstractLanguageProvider getLanguageProvider() {
        return _languageProvider;
    }

    /**
     * Gets a log instance
     */
    protected Log getLogger() {
        return _logger;
    }

    /**
     * @return True if the translation service supports a batch request, false otherwise
     */
    protected abstract boolean multipleTranslationsSupported();

    /**
     * Parses the HTTP response and extracts the translation
     *
     * @return The parsed results
     */
    protected abstract String parseResponse(String response);

    /**
     * Parses the HTTP response and extracts the translation
     *
     * @return The parsed results
     */
    protected abstract String[] parseResponseAsArray(String response);

    /**
     * @param httpAddress The HTTP endpoint to call the service
     */
    protected void setHttpAddress(String httpAddress) {
        _httpAddress = httpAddress;
    }

    /**
     * @param languageProvider The language provider instance to be used with this service
     */
    protected void setLanguageProvider(AbstractLanguageProvider languageProvider) {
        _languageProvider = languageProvider;
    }
}
