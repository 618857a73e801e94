// Stand-in for org.google.translate.api.v2.core.TranslatorException of the Google Translate V2
// client library, which no repository serves: an error the translation API reported.
package org.google.translate.api.v2.core;

public class TranslatorException extends Exception {
	private static final long serialVersionUID = 1L;

	public TranslatorException(String message) {
		super(message);
	}
}
