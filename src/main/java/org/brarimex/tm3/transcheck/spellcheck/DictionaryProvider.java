/*
 * Looks up the dictionary file that serves a given locale code.
 */
package org.brarimex.tm3.transcheck.spellcheck;

import java.io.File;

public interface DictionaryProvider {
	File provide(String localeCode);
}
