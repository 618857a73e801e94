/*
 * Holds an API key alongside the server description kept by ServerInfo. The key is part of
 * equality and hashing, so two instances are equal only when the inherited fields and the key both
 * match.
 */
package org.brarimex.tm3.mt.googletranslate2;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ServerInfo;

public class GoogleTranslateServerInfo extends ServerInfo {
	private static final long serialVersionUID = 1L;

	private String _apiKey;

	public GoogleTranslateServerInfo(String name, Locale sourceLocale,
			Locale targetLocale, String version, String apiKey) {
		super(name, sourceLocale, targetLocale, version);
		_apiKey = apiKey;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		GoogleTranslateServerInfo other = (GoogleTranslateServerInfo) obj;
		// A null key matches only another null key; otherwise the keys are compared with
		// String.equals.
		if (_apiKey == null) {
			if (other._apiKey != null)
				return false;
		} else if (!_apiKey.equals(other._apiKey))
			return false;
		return true;
	}

	public String getApiKey() {
		return _apiKey;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// A null key adds 0, which keeps hashCode consistent with equals treating two null keys as
		// equal.
		result = prime * result + ((_apiKey == null) ? 0 : _apiKey.hashCode());
		return result;
	}
}
