/*
 * Mutable pair of library languages giving the direction of translation, from source to target,
 * with setters that can replace either side after construction.
 */
package org.brarimex.tm3.mt.googletranslate;

import com.google.api.translate.Language;

public class MtLanguageDirection {
	private Language _source = null;

	private Language _target = null;

	public MtLanguageDirection(Language source, Language target) {
		_source = source;
		_target = target;
	}

	public Language getSource() {
		return _source;
	}

	public Language getTarget() {
		return _target;
	}

	public void setSource(Language source) {
		_source = source;
	}

	public void setTarget(Language target) {
		_target = target;
	}
}
