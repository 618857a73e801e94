package org.brarimex.tm3.mt.googletranslate2;

/**
 * Source and target language codes of the translation service, chosen by the connector from the
 * connection locales at connect time.
 */
public class MtLanguageDirection {
	private String _source;

	private String _target;

	public String getSource() {
		return _source;
	}

	public String getTarget() {
		return _target;
	}

	public void setSource(String source) {
		_source = source;
	}

	public void setTarget(String target) {
		_target = target;
	}
}
