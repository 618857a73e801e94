/*
 * Maps locales to the service's language codes and fetches the set of supported translation
 * languages, using a bearer token from the token loader. Setting an Azure key or client
 * credentials passes them on to the loader, cast to the matching subclass, and then calls
 * loadLanguages. Any failure there becomes TmUnauthenticatedIoException, so bad credentials show
 * up when they are set. loadLanguages sends no request while credentials are missing. Once
 * _languages is non-null, no further request is made.
 */
package org.brarimex.tm3.mt.translationservices.microsoft;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.IHttpResponseParser;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.foundation3.httpclient.model.AuthorizationGetRequest;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionException;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmUnauthenticatedIoException;
import org.brarimex.tm3.mt.translationservices.AbstractLanguageProvider;
import org.brarimex.tm3.mt.translationservices.LocaleException;
import org.brarimex.tm3.mt.translationservices.Messages;
import org.brarimex.tm3.mt.util.MtErrorHandler;

class MicrosoftLanguageProvider extends AbstractLanguageProvider {

	private static final Log LOG = LogFactory.getLog(MicrosoftLanguageProvider.class);

	private static final String TRANSLATION_SCOPE = "translation";
	private static final String BEARER = "Bearer";
	private static final String SCOPE = "scope";
	private static final String API_VERSION = "api-version";
	private static final String VERSION = "3.0";

	/**
	 * Null until a load succeeds; it stays null while credentials are missing, so a later setter
	 * call can try again.
	 */
	private String[] _languages;
	private AbstractMicrosoftTokenLoader _tokenLoader;
	private String _clientId;
	private String _clientSecret;
	private String _azureKey;

	MicrosoftLanguageProvider(HttpExecutor engine, String httpAddress, AbstractMicrosoftTokenLoader tokenLoader) {
		super(engine, httpAddress);
		_tokenLoader = tokenLoader;
	}

	public String getAzureKey() {
		return _azureKey;
	}

	public String getClientId() {
		return _clientId;
	}

	public String getClientSecret() {
		return _clientSecret;
	}

	@Override
	public String getLanguageDirection(Locale source, Locale target) {
		// Example: en-US to de-DE gives "&from=en&to=de"; a null locale throws LocaleException
		// before any text is built.
		return "&from=" + getSourceLanguage(source) + "&to=" + getTargetLanguage(target);
	}

	@Override
	public String getSourceLanguage(Locale locale) {

		if (locale == null) {
			throw new LocaleException(Messages.getString("MicrosoftLanguageProvider.3"));
		}
		return getLanguage(locale);
	}

	@Override
	public String getTargetLanguage(Locale locale) {

		if (locale == null) {
			throw new LocaleException(Messages.getString("MicrosoftLanguageProvider.4"));
		}
		return getLanguage(locale);
	}

	public void setAzureKey(String azureKey) throws TmUnauthenticatedIoException {
		_azureKey = azureKey;
		// The cast is outside the try, so a loader of another type fails with ClassCastException
		// instead of being wrapped.
		MicrosoftAzureTokenLoader tokenLoader = (MicrosoftAzureTokenLoader) getTokenLoader();
		tokenLoader.setAzureKey(azureKey);
		try {
			loadLanguages();
		} catch (Exception e) {
			// Any exception, including runtime ones from parsing, is wrapped here, and _azureKey
			// keeps the new value.
			throw new TmUnauthenticatedIoException("Wrong autentificacion azure key ", e);
		}
	}

	public void setClientCredentials(String clientId, String clientSecret)
			throws TmUnauthenticatedIoException {
		setClientId(clientId);
		setClientSecret(clientSecret);
		// As in setAzureKey, this cast must match the loader passed to the constructor and is not
		// wrapped on failure.
		MicrosoftTokenLoader tokenLoader = (MicrosoftTokenLoader) getTokenLoader();
		tokenLoader.setClientId(clientId);
		tokenLoader.setClientSecret(clientSecret);
		try {
			loadLanguages();
		} catch (Exception e) {
			throw new TmUnauthenticatedIoException(String
					.format("Wrong autentificacion clientID: '%s' or clientSecret key ", clientId), e);
		}
	}

	public void setClientId(String clientId) {
		_clientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		_clientSecret = clientSecret;
	}

	public void setTokenLoader(MicrosoftTokenLoader loader) {
		_tokenLoader = loader;
	}

	private String getAuthToken() throws TmUnauthenticatedIoException {
		return getTokenLoader().getAuthToken();
	}

	private String getLanguage(Locale language) {
		String languageCode = language.getCode();
		// Null or empty codes are returned unchanged.
		if (StringUtils.isEmpty(languageCode)) {
			return languageCode;
		}
		// Traditional Chinese regions map before truncation; otherwise "zh-TW" would shorten to
		// "zh" and become "zh-Hans".
		if ("zh-TW".equals(languageCode)
	  || "zh-HK".equals(languageCode)) {

			return "zh-Hant";
		}
		else if (languageCode.length() > 2) {
			// Only codes longer than two characters are cut and lower-cased: "pt-BR" gives "pt",
			// while "EN" is returned as is.
			languageCode = languageCode.substring(0, 2).toLowerCase();
		}
		// Example: "zh-CN" is cut to "zh" and then returned as "zh-Hans".
		if ("zh".equals(languageCode)) {
			return "zh-Hans";
		}
		if ("zh".equals(languageCode)) {
			return "zh-Hans";
		}

		return languageCode;
	}

	private AbstractMicrosoftTokenLoader getTokenLoader() {
		return _tokenLoader;
	}

	private String[] parseResponse(String response) {
		// An empty response yields null, leaving _languages null so the next loadLanguages call
		// tries again.
		if (StringUtils.isEmpty(response)) {
			return null;
		}

		try {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode node = mapper.readTree(response);
			// The field names of the "translation" object are the language codes; their values are
			// ignored. The HashSet drops duplicates and keeps no order.
			Collection<String> languages = new HashSet<String>();
			if (node.findValue(TRANSLATION_SCOPE) != null) {
				ObjectNode data = (ObjectNode) node.get(TRANSLATION_SCOPE);
				Iterator<String> iterator = data.fieldNames();
				while (iterator.hasNext()) {
					languages.add(iterator.next());
				}
			}

			return languages.toArray(new String[languages.size()]);
		}
		catch (IOException e) {
			// The parse failure is logged and rethrown as MicrosoftTranslationServiceException,
			// with the raw response put into the message.
			LOG.error(e, e);
			throw new MicrosoftTranslationServiceException(
					String.format(Messages.getString("MicrosoftV3LanguageLoader.0"), response), e);
		}
	}

	@Override
	protected void loadLanguages() throws TmException {
		if (_languages == null) {
			// Requires either an Azure key or both a client id and a secret; otherwise the method
			// returns quietly and _languages stays null.
			if (StringUtils.isBlank(getAzureKey())
					&& (StringUtils.isBlank(_clientId) || StringUtils.isBlank(_clientSecret))) {
				return;
			}

			// This may trigger a token request through the loader, and a failure there propagates
			// as TmUnauthenticatedIoException.
			String headerValue = BEARER + " " + getAuthToken();

			AuthorizationGetRequest method = new AuthorizationGetRequest(getHttpAddress());
			method.setAuthorization(headerValue);
			method.addParam(SCOPE, TRANSLATION_SCOPE);
			method.addParam(API_VERSION, VERSION);

			try {
				_languages = getEngine().execute(method, new IHttpResponseParser<String[]>() {
					@Override
					public String[] parse(String response) {
						return parseResponse(response);
					}
				});
			}
			catch (HttpClientExecutionException e) {
				// Executor failures are passed to MtErrorHandler, and _languages is not assigned
				// in this path.
				MtErrorHandler.handleExecutorException(e);
			}
		}
	}
}
