// Stand-in for org.google.translate.api.v2.core.model.Language of the Google Translate V2 client
// library, which no repository serves: one language code the API lists.
package org.google.translate.api.v2.core.model;

public class Language {
	private final String _language;

	public Language(String language) {
		_language = language;
	}

	public String getLanguage() {
		return _language;
	}
}
