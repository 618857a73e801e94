/*
 * Server details for a connected translation session that add an HTTP referrer to the base server
 * info and fold it into equality and hashing.
 */
package org.brarimex.tm3.mt.googletranslate;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ServerInfo;

public final class GoogleTranslateServerInfo extends ServerInfo {
	private static final long serialVersionUID = 1L;

	private String _httpReferrer;

	public GoogleTranslateServerInfo(String name, Locale sourceLocale, Locale targetLocale, String version,
			String httpReferrer) {
		super(name, sourceLocale, targetLocale, version);
		_httpReferrer = httpReferrer;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The base fields are compared first; the exact-class check after it means a subclass
		// instance never equals this one.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		GoogleTranslateServerInfo other = (GoogleTranslateServerInfo) obj;
		if (_httpReferrer == null) {
			if (other._httpReferrer != null) {
				return false;
			}
		} else if (!_httpReferrer.equals(other._httpReferrer)) {
			return false;
		}
		return true;
	}

	public String getHttpReferrer() {
		return _httpReferrer;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// A null referrer contributes 0, so the result is then just 31 times the base hash.
		result = prime * result + ((_httpReferrer == null) ? 0 : _httpReferrer.hashCode());
		return result;
	}

}
