/*
 * Mutable set of six boolean switches read and written through plain getters and setters; the
 * constructor turns on only the email and url switches.
 */
package org.brarimex.tm3.api.similarity;

public class AutoCorrectionConfig {
	private boolean _autocorrection;
	private boolean _punctuations;
	private boolean _numbers;
	private boolean _email;
	private boolean _url;
	private boolean _tags;
	
	/**
	 * Defaults: email and url start true; autocorrection, punctuations, numbers and tags start
	 * false, and only the setters change them afterwards.
	 */
	public AutoCorrectionConfig() {
		super();
		_autocorrection = false;
		_punctuations = false;
		_numbers = false;
		_email = true;
		_url = true;
		_tags = false;
	}

	public boolean isAutocorrection() {
		return _autocorrection;
	}

	public boolean isEmail() {
		return _email;
	}

	public boolean isNumbers() {
		return _numbers;
	}

	public boolean isPunctuations() {
		return _punctuations;
	}

	public boolean isTags() {
		return _tags;
	}

	public boolean isUrl() {
		return _url;
	}

	/**
	 * Accepts any boolean; no other switch in this class depends on this one.
	 */
	public void setAutocorrection(boolean autocorrection) {
		_autocorrection = autocorrection;
	}

	public void setEmail(final boolean value) {
		_email = value;
	}

	public void setNumbers(final boolean value) {
		_numbers = value;
	}

	public void setPunctuations(final boolean value) {
		_punctuations = value;
	}

	public void setTags(final boolean value) {
		_tags = value;
	}

	public void setUrl(final boolean value) {
		_url = value;
	}
	

}
