// Stand-in for org.google.translate.api.v2.core.model.Translation of the Google Translate V2
// client library, which no repository serves: one translated text.
package org.google.translate.api.v2.core.model;

public class Translation {
	private final String _translatedText;

	public Translation(String translatedText) {
		_translatedText = translatedText;
	}

	public String getTranslatedText() {
		return _translatedText;
	}
}
