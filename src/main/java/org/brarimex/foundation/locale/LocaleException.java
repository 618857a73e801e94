package org.brarimex.foundation.locale;

/**
 * Thrown for a locale code that is malformed, unknown or not enabled. Unchecked: most callers pass
 * codes they already trust.
 */
public class LocaleException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LocaleException(String message) {
		super(message);
	}
}
