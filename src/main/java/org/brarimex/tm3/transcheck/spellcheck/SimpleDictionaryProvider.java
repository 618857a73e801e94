/*
 * Resolves a locale code to one dictionary jar. It builds a file-name prefix from the code and
 * scans the directory given to the constructor for jars that start with it. When several jars
 * match, the one whose name sorts last ignoring case wins. When none match or the directory can't
 * be listed, provide returns null.
 */
package org.brarimex.tm3.transcheck.spellcheck;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Finds dictionary jars named "org.brarimex.hunspell.<code>-<suffix>.jar" in one directory that must
 * already exist.
 */
public class SimpleDictionaryProvider implements DictionaryProvider {

	protected static final String HUNSPELL_DICTIONARIES_DIRECTORY_NOT_NULL = "hunspellDictionariesDirectory must be specified";
	protected static final String LOCALE_CODE_NOT_NULL = "Locale code must be specified";
	protected static final String HUNSPELL_DICTIONARIES_DIRECTORY_MUST_BE_DIRECTORY = "Make sure that path to the directory has been specified for hunspell dictionaries directory.";

	private static final String HUNSPELL_DICTIONARY_PREFIX = "org.brarimex.hunspell";
	private static final String DOT = ".";
	private static final String DASH = "-";
	private static final String DOT_JAR = ".jar";

	private final File _hunspellDictionariesDirectory;

	/**
	 * The directory is validated only here, so a directory removed later shows up as a null
	 * listing in provide rather than an exception.
	 */
	public SimpleDictionaryProvider(File hunspellDictionariesDirectory) {
		if (hunspellDictionariesDirectory == null) {
			throw new IllegalArgumentException(HUNSPELL_DICTIONARIES_DIRECTORY_NOT_NULL);
		}

		_hunspellDictionariesDirectory = hunspellDictionariesDirectory;

		if (!_hunspellDictionariesDirectory.isDirectory()) {
			throw new IllegalArgumentException(HUNSPELL_DICTIONARIES_DIRECTORY_MUST_BE_DIRECTORY);
		}
	}

	@Override
	public File provide(String localeCode) {
		if (localeCode == null) {
			throw new IllegalArgumentException(LOCALE_CODE_NOT_NULL);
		}

		StringBuilder dictionaryName = new StringBuilder();
		dictionaryName.append(HUNSPELL_DICTIONARY_PREFIX);
		dictionaryName.append(DOT);
		// "en-US" becomes the prefix "org.brarimex.hunspell.en.us-". The trailing dash stops "en"
		// from also matching "en.us" jars.
		dictionaryName.append(localeCode.toLowerCase().replace(DASH, DOT));
		dictionaryName.append(DASH);

		// listFiles returns null if the directory can't be read, which the check below turns into
		// a null result.
		File[] dictionaries = _hunspellDictionariesDirectory.listFiles(
				(dir, name) -> name.startsWith(dictionaryName.toString()) && name.endsWith(DOT_JAR));

		File matchingDictionary = null;
		if (dictionaries != null && dictionaries.length > 0) {
			// Sorting descending, case-insensitively, puts "...-2.0.jar" before "...-1.0.jar", so
			// get(0) takes the highest name. The order is textual, so a "-9" suffix sorts ahead of
			// "-10".
			List<File> sortedDictionaries = Arrays.stream(dictionaries).sorted(
					(entry1, entry2) -> entry2.getName().compareToIgnoreCase(entry1.getName())).toList();
			matchingDictionary = sortedDictionaries.get(0);
		}

		return matchingDictionary;
	}
}
