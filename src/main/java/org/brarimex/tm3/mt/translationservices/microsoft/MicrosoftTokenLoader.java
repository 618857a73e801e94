/*
 * Obtains a token with an OAuth2 client-credentials POST that sends the scope, client id and
 * secret, then reads access_token and expires_in from the JSON reply. Changing either credential
 * to a different value resets the cached token and expiry, so the next getAuthToken fetches a new
 * one. An error reply stores error_description and leaves the data null, which makes loadToken
 * throw. JSON of any other shape makes parse throw AuthenticationException.
 */
package org.brarimex.tm3.mt.translationservices.microsoft;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.httpclient.model.UrlEncodedFormPostRequest;
import org.brarimex.tm3.mt.translationservices.AuthToken;
import org.brarimex.tm3.mt.translationservices.ITokenResponseParser;
import org.brarimex.tm3.mt.translationservices.model.AuthenticationException;
import org.brarimex.tm3.mt.util.MtUtils;

public class MicrosoftTokenLoader extends AbstractMicrosoftTokenLoader {

	private class Parser implements ITokenResponseParser {

		private static final String ACCESS_TOKEN = "access_token";
		private static final String ERROR = "error";
		private static final String ERROR_DESCRIPTION = "error_description";
		private static final String EXPIRES_IN = "expires_in";

		private AuthToken _data;
		private String _errorMessage;

		@Override
		public AuthToken getData() {
			return _data;
		}

		@Override
		public String getErrorMessage() {
			return _errorMessage;
		}

		@Override
		public boolean hasError() {
			// In the error case parse still returns true, but this returns true because no token
			// was stored.
			return getData() == null;
		}

		@Override
		public Boolean parse(String data) {

			if (StringUtils.isEmpty(data)) {
				return false;
			}

			try {
				JSONObject object = JSONObject.fromObject(data);
				// The error field is checked first, so a reply that has both fields is treated as
				// an error.
				if (object.has(ERROR)) {
        	parseErrorMessage(object);
        } else if (object.has(ACCESS_TOKEN)) {
					parseToken(object);
        } else {
					throw new AuthenticationException(
							"Error while parsing token. Invalid data format.");
        }
			} catch (JSONException e) {
				throw new AuthenticationException("Error while getting token", e);
			}
			return true;
		}

		private void parseErrorMessage(JSONObject object) throws JSONException {
			// json-lib's getString throws JSONException when the key is absent, and parse turns
			// that into AuthenticationException.
			String errorMessage = object.getString(ERROR_DESCRIPTION);
			setErrorMessage(errorMessage);
		}

		private void parseToken(JSONObject object) throws JSONException {
			String tokenVal = object.getString(ACCESS_TOKEN);
			// The base class reads this value as seconds to compute the expiry; a value that is
			// not an integer throws JSONException.
			int expiresIn = object.getInt(EXPIRES_IN);
			AuthToken token = new AuthToken(tokenVal, expiresIn);
			setData(token);
		}

		private void setData(AuthToken data) {
			_data = data;
		}

		private void setErrorMessage(String errorMessage) {
			_errorMessage = errorMessage;
		}
	}

	private static final Log _logger = LogFactory.getLog(MicrosoftTokenLoader.class);
	private static final String SCOPE = "http://api.microsofttranslator.com";
	private final String URL = MtUtils.host("https://datamarket.accesscontrol.windows.net/v2/OAuth2-13");

	/**
	 * Starts empty rather than null; the one-argument constructor passes null, which differs from
	 * "" and so is stored after an invalidation.
	 */
	private String _clientId = "";
	private String _clientSecret = "";

	public MicrosoftTokenLoader(HttpExecutor engine) {
		this(null, null, engine);
	}

	/**
	 * Creates a token loader that authenticates with the given client
	 * credentials.
	 * 
	 * @param clientId
	 *            the client id
	 * @param clientSecret
	 *            the client secret
	 */
	public MicrosoftTokenLoader(String clientId, String clientSecret, HttpExecutor engine) {
		super(engine);
		setClientId(clientId);
		setClientSecret(clientSecret);
	}

	public void setClientId(String clientId) {
		// StringUtils.equals treats two nulls as equal, so setting the same value again keeps the
		// cached token.
		if (!StringUtils.equals(_clientId, clientId)) {
			invalidateToken();
		}
		_clientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		if (!StringUtils.equals(_clientSecret, clientSecret)) {
			invalidateToken();
		}
		_clientSecret = clientSecret;
	}

	private String getClientId() {
		return _clientId;
	}

	private String getClientSecret() {
		return _clientSecret;
	}

	private void invalidateToken() {

		if (_logger.isDebugEnabled()) {
			_logger.debug("Invalidating token");
		}
		// Both are reset, so tokenExpired returns true and getToken returns null until the next
		// load.
		setExpirationTimeStamp(TOKEN_EXPIRED);
		setToken(null);

	}

	@Override
	BaseHttpRequest createHttpRequest() {

		UrlEncodedFormPostRequest postMethod = new UrlEncodedFormPostRequest(URL);
		// The credentials are sent as form parameters, not headers, together with the fixed scope
		// and the client_credentials grant type.
		postMethod.addParam("scope", SCOPE);
		postMethod.addParam("client_id", getClientId());
		postMethod.addParam("client_secret", getClientSecret());
		postMethod.addParam("grant_type", "client_credentials");
		return postMethod;

	}

	@Override
	ITokenResponseParser getParser() {
		return new Parser();
	}

}
