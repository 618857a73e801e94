/*
 * Connection settings for the first-version translation service, built either empty or by parsing
 * a connection string into a name, source and target locales and an HTTP referer. The referer is
 * kept beside the base fields and takes part in equals and hashCode, so two infos with the same
 * base values but different referers are unequal.
 */
package org.brarimex.tm3.mt.googletranslate;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.mt.util.MtGoogleConnectionString;

/**
 * Connection info for the Google Translate V1 machine translation service,
 * parsed from a Google V1 connection string.
 */
public final class GoogleTranslateTmConnectionInfo extends TmConnectionInfo {
	/**
	 * Pattern matching Google V1 connection URLs.
	 */
	public static final Pattern GOOGLE_V1_LOGIN = Pattern
			.compile("^(http|https|mt|mts)://google.com/translate\\?version=V1.+$");

	private static final long serialVersionUID = 1L;

	private String _httpReferer;

	public GoogleTranslateTmConnectionInfo() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param url
	 * @throws UnsupportedEncodingException 
	 */
	public GoogleTranslateTmConnectionInfo(String url) throws TmURIParseException, UnsupportedEncodingException {
		super();
		setUrl(url);
	}

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Two null referers count as equal; otherwise string equality decides.
		GoogleTranslateTmConnectionInfo other = (GoogleTranslateTmConnectionInfo) obj;
		if (_httpReferer == null) {
			if (other._httpReferer != null) {
				return false;
			}
		} else if (!_httpReferer.equals(other._httpReferer)) {
			return false;
		}
		return true;
	}

	public String getHttpReferer() {
		return _httpReferer;
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((_httpReferer == null) ? 0 : _httpReferer.hashCode());
		return result;
	}

	public void setHttpReferer(String httpReferer) {
		_httpReferer = httpReferer;
	}

	private void setUrl(String url) throws TmURIParseException, UnsupportedEncodingException {
		// Parsing goes through the V1 variant of the connection-string parser. Its key becomes the
		// referer, and the name and locales are copied onto the base info. A malformed string
		// surfaces as TmURIParseException before any field is set.
		MtGoogleConnectionString connection = MtGoogleConnectionString.getV1Instance().fromText(url);

		setHttpReferer(connection.getKey());
		setSource(connection.getSourceLocale());
		setTarget(connection.getTargetLocale());
		setName(connection.getName());
	}
}
