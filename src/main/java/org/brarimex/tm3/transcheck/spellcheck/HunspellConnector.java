/*
 * Builds and connects a Hunspell spell-check provider for one locale. It finds a dictionary jar
 * through SimpleDictionaryProvider. If no jar matches the locale code, it retries once with a
 * replacement code from a classpath properties file. It then extracts the jar's .aff and .dic pair
 * into a per-locale folder and connects a SpellCheckRepositoriesProvider to the extracted files.
 * The replacement table is loaded once in the constructor and reused by every later call.
 */
package org.brarimex.tm3.transcheck.spellcheck;

import static java.util.Arrays.asList;
import static org.brarimex.foundation.locale.Locale.makeLocale;
import static org.brarimex.tm3.spellcheck.model.SpellCheckUrlProtocol.HUNSPELL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.commonlayer.ConnectorProvider;
import org.brarimex.tm3.commonlayer.SpellCheckRepositoriesProvider;
import org.brarimex.tm3.spellcheck.DefaultSpellCheckConnectorProvider;
import org.brarimex.tm3.spellcheck.hunspell.HunspellSpellCheckConnectionInfo;
import org.brarimex.tm3.transcheck.locale.replacement.LocaleReplacementsReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HunspellConnector {

	private static final Logger LOG = LoggerFactory.getLogger(HunspellConnector.class);

	protected static final String HUNSPELL_DICTIONARIES_DIRECTORY_NOT_NULL = "hunspellDictionariesDirectory must be specified";
	protected static final String UNPACKED_DICTIONARIES_DIRECTORY_NOT_NULL = "unpackedDictionariesDirectory must be specified";
	protected static final String LOCALE_NOT_NULL = "Locale must be specified";
	protected static final String UNPACKED_DICTIONARIES_DIRECTORY_MUST_BE_DIRECTORY = "Make sure that path to the directory has been specified for unpacked dictionaries directory";

	private static final String DOT_AFF = ".aff";
	private static final String DOT_DIC = ".dic";

	private static final String SLASH = "/";

	private static final String HUNSPELL_DICTONARY_LOCALE_REPLACEMENTS = "hunspellDictionaryLocaleReplacements.properties";

	private final LocaleReplacementsReader _localeReplacementsReader;

	/**
	 * Any IOException while loading the replacement table is rethrown unchecked, so construction
	 * fails instead of yielding a connector without replacements.
	 */
	public HunspellConnector() {
		_localeReplacementsReader = new LocaleReplacementsReader();

		Properties replacementProperties = new Properties();
		try (InputStream propertiesStream = getClass().getClassLoader()
				.getResourceAsStream(HUNSPELL_DICTONARY_LOCALE_REPLACEMENTS)) {
			replacementProperties.load(propertiesStream);

			getLocaleReplacementsReader().loadLocaleReplacements(replacementProperties);
		} catch (FileNotFoundException t) {
			throw new RuntimeException(t);
		} catch (IOException t) {
			throw new RuntimeException(t);
		}
	}

	/**
	 * Returns a connected provider, or null when neither the locale's code nor its replacement has
	 * a matching jar. Arguments are all checked before any file access, and any later failure is
	 * wrapped in a RuntimeException.
	 */
	public SpellCheckRepositoriesProvider createHunspellSpellcheckProvider(File hunspellDictionariesDirectory,
			Locale locale, File unpackedDictionariesDirectory) {
		if (hunspellDictionariesDirectory == null) {
			throw new IllegalArgumentException(HUNSPELL_DICTIONARIES_DIRECTORY_NOT_NULL);
		}

		if (locale == null) {
			throw new IllegalArgumentException(LOCALE_NOT_NULL);
		}

		if (unpackedDictionariesDirectory == null) {
			throw new IllegalArgumentException(UNPACKED_DICTIONARIES_DIRECTORY_NOT_NULL);
		} else {
			if (!unpackedDictionariesDirectory.isDirectory()) {
				throw new IllegalArgumentException(UNPACKED_DICTIONARIES_DIRECTORY_MUST_BE_DIRECTORY);
			}
		}

		try {
			Locale dictLocale = locale;
			String dictLocaleCode = locale.getCode();

			SimpleDictionaryProvider provider = new SimpleDictionaryProvider(hunspellDictionariesDirectory);
			File dictionary = provider.provide(dictLocaleCode);

			// The replacement lookup runs only when the exact code finds no jar, asks for a strict
			// match (findLooseMatch is false), and is tried once rather than chained.
			if (dictionary == null) {
				boolean findLooseMatch = false;
				String suggestedLocaleReplacement = getLocaleReplacementsReader().getLocaleReplacement(dictLocaleCode,
						findLooseMatch);
				if (suggestedLocaleReplacement != null) {
					// From here on dictLocaleCode names the replacement, which the warning below
					// and the jar entry names in unpackDictionary rely on.
					dictLocale = makeLocale(suggestedLocaleReplacement);
					dictLocaleCode = dictLocale.getCode();
					dictionary = provider.provide(dictLocaleCode);
				}
			}

			SpellCheckRepositoriesProvider result = null;

			if (dictionary != null) {
				// The requested code names the output files while dictLocaleCode names the jar
				// entries. For example, if "de-AT" were served by "de-DE", "de-DE/de-DE.aff" would
				// be read and written out as "de-AT/de-AT.aff".
				File unpackedDictionary = unpackDictionary(dictionary, locale.getCode(), dictLocaleCode,
						unpackedDictionariesDirectory);
				if (unpackedDictionary != null) {
					// The URL is the HUNSPELL protocol prefix plus the extensionless base path,
					// e.g. "<unpacked>/de-AT/de-AT", which shares its base name with the extracted
					// .aff and .dic files.
					HunspellSpellCheckConnectionInfo info = new HunspellSpellCheckConnectionInfo(
							HUNSPELL.getProtocol() + unpackedDictionary.getAbsolutePath());
					// The source is the requested locale, not the replacement, so callers see the
					// locale they asked for.
					info.setSource(locale);

					result = new SpellCheckRepositoriesProvider(
							new ConnectorProvider(asList(new DefaultSpellCheckConnectorProvider())), asList(info));
					// Connected here so the returned provider is ready to use.
					result.connect();

				}
			} else {
				// dictLocaleCode is either the original code, when no replacement is known, or a
				// replacement that also had no jar.
				LOG.warn(String.format("Dictionary not found for specified locale code %s, neither found dictionary for replacement %s",
						locale.getCode(), dictLocaleCode));
			}

			return result;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private LocaleReplacementsReader getLocaleReplacementsReader() {
		return _localeReplacementsReader;
	}

	/**
	 * Copies both entries into unpackedDictionariesDirectory under the requested locale's code,
	 * overwriting any earlier copies, and returns the shared base path without extension.
	 */
	private File unpackDictionary(File inputDictionaryJarFile, String localeCode, String dictionaryLocaleCode,
			File unpackedDictionariesDirectory) throws IOException {
		File unpackedDictionary = null;

		try (JarFile jarFile = new JarFile(inputDictionaryJarFile)) {
			File dictionaryFolder = new File(unpackedDictionariesDirectory, localeCode);
			// forceMkdir creates the folder and any parents, and throws if a plain file already
			// has that name.
			FileUtils.forceMkdir(dictionaryFolder);

			String dictionaryAff = dictionaryLocaleCode + SLASH + dictionaryLocaleCode + DOT_AFF;
			ZipEntry affEntry = jarFile.getEntry(dictionaryAff);

			String dictionaryDic = dictionaryLocaleCode + SLASH + dictionaryLocaleCode + DOT_DIC;
			ZipEntry dicEntry = jarFile.getEntry(dictionaryDic);

			try (InputStream affStream = jarFile.getInputStream(affEntry);
					InputStream dicStream = jarFile.getInputStream(dicEntry)) {

				String aff = localeCode + SLASH + localeCode + DOT_AFF;
				String dic = localeCode + SLASH + localeCode + DOT_DIC;

				FileUtils.copyInputStreamToFile(affStream, new File(unpackedDictionariesDirectory, aff));
				FileUtils.copyInputStreamToFile(dicStream, new File(unpackedDictionariesDirectory, dic));
			}

			unpackedDictionary = new File(dictionaryFolder, localeCode);
		}

		return unpackedDictionary;
	}

}
