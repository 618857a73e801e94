/*
 * Shares loaded Hunspell dictionaries among callers by counting references per absolute dictionary
 * file. getDictionary loads a dictionary on the first request and only increments its count on
 * later ones, release decrements the count and destroys the dictionary when it reaches zero, and a
 * JVM shutdown hook destroys whatever is still loaded. Every method that touches the static map is
 * static synchronized, so the map and its counters change only under the class lock. Each
 * successful getDictionary call must be matched by exactly one release for the same file.
 */
package org.brarimex.tm3.spellcheck.hunspell;

import dk.dren.hunspell.Hunspell;
import dk.dren.hunspell.Hunspell.Dictionary;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.collections.keyvalue.DefaultKeyValue;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.api.TmException;

final class HunspellDictionaryProvider {

	/**
	 * Each file maps to a pair whose key is the reference count (MutableInt) and whose value is
	 * the loaded Dictionary. Keys are absolute files, so relative and absolute spellings of one path
	 * share one entry.
	 */
	private static final Map<File, KeyValue> _dictionaries = new HashMap<>();

	private static final Log LOG = LogFactory.getLog(HunspellDictionaryProvider.class);

	// Register shutdown hook

	static {
		// The hook runs close at JVM exit, so dictionaries still referenced at that point are
		// destroyed too.
		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				close();
			}

		});
	}

	/**
	 * Destroys every entry whatever its reference count; a failing destroy is only logged so the
	 * remaining entries are still processed, and clearing the map afterwards means a later release
	 * finds nothing and a later getDictionary loads afresh.
	 */
	private static synchronized void close() {
		Map<File, KeyValue> dictionaries = getDictionaries();
		for (Entry<File, KeyValue> entry : dictionaries.entrySet()) {
			String absolutePath = entry.getKey().getAbsolutePath();
			try {
				long time = System.currentTimeMillis();
				((Dictionary) entry.getValue().getValue()).destroy();
				if (LOG.isInfoEnabled()) {
					String rawMessage = Messages.getString("HunspellDictionaryProvider.2"); //$NON-NLS-1$
					LOG.info(String.format(rawMessage, absolutePath, Long.valueOf(System.currentTimeMillis() - time)));
				}
			} catch (Throwable e) {
				if (LOG.isErrorEnabled()) {
					LOG.error(Messages.getString("HunspellDictionaryProvider.3"), e); //$NON-NLS-1$
				}
			}
			// Runs even when destroy threw, so the Hunspell singleton drops its entry for this
			// path in every case.
			Hunspell.getInstance().destroyDictionary(absolutePath);
		}
		dictionaries.clear();
	}

	private static Map<File, KeyValue> getDictionaries() {
		return _dictionaries;
	}

	/**
	 * Normalising to an absolute file makes "en_US" and "/work/en_US" (when the working directory
	 * is /work) share one entry, so two such calls load once and leave the count at 2. Any
	 * Throwable from loading becomes a TmException and nothing is stored.
	 */
	static synchronized Dictionary getDictionary(File dictionary) throws TmException {
		dictionary = dictionary.getAbsoluteFile();
		Map<File, KeyValue> dictionaries = getDictionaries();
		if (dictionaries.containsKey(dictionary)) {
			KeyValue keyValue = dictionaries.get(dictionary);
			((MutableInt) keyValue.getKey()).increment();

			return (Dictionary) keyValue.getValue();
		}

		Dictionary hunspellDic;
		String absolutePath = dictionary.getAbsolutePath();
		try {
			long time = System.currentTimeMillis();
			hunspellDic = Hunspell.getInstance().getDictionary(absolutePath);
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format(Messages.getString("HunspellDictionaryProvider.0"), absolutePath, //$NON-NLS-1$
						Long.valueOf(System.currentTimeMillis() - time)));
			}
		} catch (Throwable e) {
			throw new TmException(String.format(Messages.getString("HunspellDictionaryProvider.1"), absolutePath), e); //$NON-NLS-1$
		}

		// The entry is stored only after a successful load, so a failed load leaves no count
		// behind to release.
		getDictionaries().put(dictionary, new DefaultKeyValue(new MutableInt(1), hunspellDic));

		return hunspellDic;
	}

	/**
	 * A file with no entry is ignored without error. With a count of 2 a call only lowers it to 1;
	 * with a count of 1 it drops to 0 and the dictionary is destroyed and removed.
	 */
	static synchronized void release(File dictionary) throws TmException {
		dictionary = dictionary.getAbsoluteFile();
		Map<File, KeyValue> dictionaries = getDictionaries();
		if (dictionaries.containsKey(dictionary)) {
			KeyValue keyValue = dictionaries.get(dictionary);
			MutableInt referenceCounter = (MutableInt) keyValue.getKey();
			// Only checked when assertions are enabled; otherwise the counter is decremented
			// unconditionally.
			assert referenceCounter.intValue() > 0;
			referenceCounter.decrement();
			if (referenceCounter.intValue() == 0) {
				String absolutePath = dictionary.getAbsolutePath();
				try {
					// Actually destroy dictionary
					long time = System.currentTimeMillis();
					((Dictionary) keyValue.getValue()).destroy();
					if (LOG.isInfoEnabled()) {
						String rawMessage = Messages.getString("HunspellDictionaryProvider.2"); //$NON-NLS-1$
						LOG.info(
								String.format(
										rawMessage, absolutePath, Long.valueOf(System.currentTimeMillis() - time)));
					}
				} catch (Throwable e) {
					// When destroy fails, the exception leaves here after the entry is removed
					// from the map.
					throw new TmException(Messages.getString("HunspellDictionaryProvider.3"), e); //$NON-NLS-1$
				} finally {
					// Remove dictionary from map
					dictionaries.remove(dictionary);
					// Being in the finally block, the singleton forgets this path even when
					// destroy failed.
					Hunspell.getInstance().destroyDictionary(absolutePath);
				}
			}
		}
	}
}
