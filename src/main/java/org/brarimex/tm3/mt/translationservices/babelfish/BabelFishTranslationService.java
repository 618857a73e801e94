/*
 * Sends one text at a time to the web translation page as a form POST and pulls the result out of
 * the returned HTML. The language pair comes from a BabelFishLanguageProvider, which both
 * constructors create with this service's engine and address; that constructor fetches the page,
 * so building the service needs the network. Batch translation is not offered, and both
 * array-based methods throw UnsupportedOperationException.
 */
package org.brarimex.tm3.mt.translationservices.babelfish;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hc.client5.http.classic.HttpClient;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.httpclient.model.UrlEncodedFormPostRequest;
import org.brarimex.tm3.api.TmUnauthenticatedIoException;
import org.brarimex.tm3.mt.placeablencoder.AbstractPlaceableEncoder;
import org.brarimex.tm3.mt.placeablencoder.DefaultPlaceableEncoder;
import org.brarimex.tm3.mt.translationservices.AbstractTranslationService;
import org.brarimex.tm3.mt.util.MtUtils;

public class BabelFishTranslationService extends AbstractTranslationService {

    public static final String SERVICENAME = "BabelFish"; //$NON-NLS-1$

    private static final String ENCODING = "UTF-8";

    /**
     * Instance field, not static, because it is needed during construction; it is passed both to
     * setHttpAddress and to the language provider.
     */
    private final String HTTP_ADDRESS = MtUtils.host("http://babelfish.yahoo.com/translate_txt");

    private static final Pattern TEXT_AREA_END = Pattern.compile("</div>",
            Pattern.DOTALL);

    /**
     * Matches the result div and the opening tag of the first div nested inside it; the translated
     * text begins right after that inner tag.
     */
    private static final Pattern TEXT_AREA_START = Pattern.compile(
            "<div\\s+id=\"result\">[^<]*<div\\s+([^>]*)>", Pattern.DOTALL);

    public BabelFishTranslationService() throws TmUnauthenticatedIoException {
        setHttpAddress(HTTP_ADDRESS);
        // The provider loads its direction list here and may throw TmUnauthenticatedIoException,
        // which aborts construction.
        setLanguageProvider(
                new BabelFishLanguageProvider(getEngine(), HTTP_ADDRESS));
    }

    public BabelFishTranslationService(final HttpClient client)
            throws TmUnauthenticatedIoException {
        super(client);
        setHttpAddress(HTTP_ADDRESS);
        setLanguageProvider(
                new BabelFishLanguageProvider(getEngine(), HTTP_ADDRESS));
    }

    @Override
    public String getServiceName() {
        return SERVICENAME;
    }

    @Override
    protected BaseHttpRequest createHttpMethod(String sourceText,
            Locale sourceLocale, Locale targetLocale) {

        UrlEncodedFormPostRequest request = new UrlEncodedFormPostRequest(
                getHttpAddress());

        // The charset matches the "ei" parameter below, so the text is both encoded and declared
        // as UTF-8.
        request.setCharset(ENCODING);

        request.addParam("ei", "UTF-8");
        request.addParam("doit", "done");
        request.addParam("fr", "bf-home");
        request.addParam("intl", Integer.toString(1));
        request.addParam("tt", "urltext");
        request.addParam("trtext", sourceText);
        // getLanguageDirection throws LocaleException for an unknown pair, so no request is built
        // for it.
        request.addParam("lp",
                getLanguageProvider().getLanguageDirection(sourceLocale,
                        targetLocale));
        request.addParam("btnTrTxt", "Translate");

        return request;
    }

    @Override
    protected BaseHttpRequest createHttpMethod(String[] sourceTexts,
            Locale sourceLocale, Locale targetLocale) {
        // Batch requests are refused, which matches multipleTranslationsSupported returning false.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean multipleTranslationsSupported() {
        return false;
    }

    @Override
    protected String parseResponse(String response) {
        Matcher matcher = TEXT_AREA_START.matcher(response);
        if (matcher.find(0)) {
            int beginPos = matcher.end();
            matcher = TEXT_AREA_END.matcher(response);
            // Takes everything up to the first closing div after the inner tag; for "<div
            // id="result"><div style="x"> Hola </div>" the result is "Hola".
            if (matcher.find(beginPos)) {
                int endPos = matcher.start();
                return response.substring(beginPos, endPos).trim();
            }
        }
        // Returns null when either the result block or its closing tag is missing.
        return null;
    }

    @Override
    protected String[] parseResponseAsArray(String response) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected AbstractPlaceableEncoder getEncoder() {
        return new DefaultPlaceableEncoder();
    }

}
