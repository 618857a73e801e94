/*
 * Caches an access token fetched over HTTP and fetches a new one only after the stored expiry
 * time, kept in whole seconds, has passed. getAuthToken asks tokenExpired first; on expiry it
 * calls loadToken, which builds the request and parser through the two abstract hooks a subclass
 * supplies, runs them on the shared HttpExecutor and throws when the parser reports an error. The
 * new expiry is the current time plus the token's life span, minus five seconds. A subclass can
 * force a reload by setting the timestamp back to TOKEN_EXPIRED.
 */
package org.brarimex.tm3.mt.translationservices.microsoft;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.tm3.api.TmUnauthenticatedIoException;
import org.brarimex.tm3.mt.translationservices.AuthToken;
import org.brarimex.tm3.mt.translationservices.ITokenResponseParser;

/**
 * This class is responsible for obtaining the token from the web and caching
 * it until it expires.
 */
public abstract class AbstractMicrosoftTokenLoader {

	/**
	 * Sentinel expiry below any real timestamp in seconds, so tokenExpired returns true and the
	 * next getAuthToken loads a token.
	 */
	protected static final long TOKEN_EXPIRED = -1;

	/**
	 * Expiry in seconds since the epoch; it starts expired so the first getAuthToken call loads a
	 * token.
	 */
	private long _expirationTimeStamp = TOKEN_EXPIRED;
	private AuthToken _token;
	private final Log _logger = LogFactory.getLog(AbstractMicrosoftTokenLoader.class);
	private HttpExecutor _httpEngine;

	public AbstractMicrosoftTokenLoader(HttpExecutor httpEngine) {
		_httpEngine = httpEngine;
	}

	/**
	 * Returns the token value. If a token is not created or has expired,
	 * loads a new one.
	 */
	public String getAuthToken() throws TmUnauthenticatedIoException {

		if (tokenExpired()) {
			AuthToken token = loadToken();
			setToken(token);
			long currentTimeStamp = System.currentTimeMillis() / 1000;
			int expiresIn = getToken().getLifeSpan();
			// Example: now is 1000 s and the life span is 600 s, so the expiry is 1595 and the
			// token is replaced five seconds before its own end.
			long newTimeStamp = currentTimeStamp + expiresIn - 5; // Safety
																	// catch
			setExpirationTimeStamp(newTimeStamp);
		}
		return getAccessTokenInternal();
	}

	public HttpExecutor getHttpEngine() {
		return _httpEngine;
	}

	public AuthToken getToken() {
		return _token;
	}

	public void setExpirationTimeStamp(long expirationTimeStamp) {
		_expirationTimeStamp = expirationTimeStamp;
	}

	public void setHttpEngine(HttpExecutor httpEngine) {
		_httpEngine = httpEngine;
	}

	private String getAccessTokenInternal() {

		return getToken().getValue();
	}

	protected long getExpirationTimeStamp() {
		return _expirationTimeStamp;
	}

	protected AuthToken loadToken() throws TmUnauthenticatedIoException {

		if (_logger.isDebugEnabled()) {
			_logger.debug("Loading new token");
		}
		long timeStamp = System.currentTimeMillis();
		BaseHttpRequest httpMethod = createHttpRequest();
		ITokenResponseParser callback = getParser();
		getHttpEngine().execute(httpMethod, callback);
		// The parser's state is checked rather than execute's result; when it throws here, neither
		// the cached token nor the expiry has been changed yet.
		if (callback.hasError()) {
			throw new TmUnauthenticatedIoException("Wrong token value");
		}

		if (_logger.isDebugEnabled()) {
			String msg = String.format("Token obtained in %dms ", (System.currentTimeMillis() - timeStamp));
			_logger.debug(msg);
		}

		return callback.getData();

	}

	protected boolean tokenExpired() {
		long timeStampSec = System.currentTimeMillis() / 1000;
		// Strictly greater, so the token still counts as valid during the expiry second itself.
		if (timeStampSec > getExpirationTimeStamp()) {
			return true;
		}
		return false;
	}

	abstract BaseHttpRequest createHttpRequest();

	abstract ITokenResponseParser getParser();

	protected void setToken(AuthToken token) {
		_token = token;
	}
}
