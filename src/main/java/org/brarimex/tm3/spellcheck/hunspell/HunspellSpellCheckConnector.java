/*
 * Connects a spell checker to a shared Hunspell dictionary described by the connection info.
 * connectInternal acquires the dictionary from HunspellDictionaryProvider and reports the locale
 * taken from the URL, disconnectInternal releases that reference, and finalize disconnects as a
 * last resort. The checker built in the constructor reads the dictionary through getHunspellDic,
 * which holds null before connecting and after disconnecting.
 */
package org.brarimex.tm3.spellcheck.hunspell;

import dk.dren.hunspell.Hunspell.Dictionary;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.spellcheck.ISpellCheckConnector;
import org.brarimex.tm3.api.spellcheck.ISpellChecker;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;

public class HunspellSpellCheckConnector extends AbstractConnector implements ISpellCheckConnector {

	private static final Log LOG = LogFactory.getLog(HunspellSpellCheckConnector.class);

	private File _dictionary;

	private Dictionary _hunspellDic;

	/**
	 * Built once per connector, so its suggestion cache survives disconnects and reconnects.
	 */
	private final ISpellChecker _spellChecker;

	public HunspellSpellCheckConnector(HunspellSpellCheckConnectionInfo connectionInfo) {
		super(connectionInfo);
		_spellChecker = new HunspellSpellChecker(this, connectionInfo.getSpellCheckCacheSize(),
				connectionInfo.getSpellcheckIgnoreRegexHolders());
	}

	public ISpellChecker getChecker() {
		return _spellChecker;
	}

	public boolean isUpdateable() {
		return false;
	}

	private File getDictionary() {
		return _dictionary;
	}

	private void setDictionary(File dictionary) {
		_dictionary = dictionary;
	}

	private void setHunspellDic(Dictionary hunspellDic) {
		_hunspellDic = hunspellDic;
	}

	protected ServerInfo connectInternal() throws TmException {
		HunspellSpellCheckConnectionInfo connectionInfo = (HunspellSpellCheckConnectionInfo) getConnectionInfo();
		// A relative path here is normalised to an absolute file by the provider, so it shares an
		// entry with the same file given absolutely.
		File dictionary = new File(connectionInfo.getConnectionUrl());
		// A failure to load propagates as TmException before the dictionary file is set, so a
		// later disconnect or finalize releases no reference it never took.
		setHunspellDic(HunspellDictionaryProvider.getDictionary(dictionary));
		setDictionary(dictionary);
		Locale locale = connectionInfo.getLocaleFromUrl();
		// The URL-derived locale is passed in both locale positions.
		return new ServerInfo(null, locale, locale, null);
	}

	/**
	 * Releases only when a dictionary file is recorded; a failed release is logged as a warning,
	 * and the fields are cleared in finally so a second call releases nothing more.
	 */
	protected void disconnectInternal() {
		File dictionary = getDictionary();
		if (dictionary != null) {
			try {
				HunspellDictionaryProvider.release(dictionary);
			} catch (Throwable e) {
				if (LOG.isWarnEnabled()) {
					LOG.warn(e.getMessage(), e);
				}
			} finally {
				setDictionary(null);
				setHunspellDic(null);
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Gives back the provider reference of a connector that was dropped while still connected;
		// after an explicit disconnect this call does nothing.
		disconnectInternal();
		super.finalize();
	}

	Dictionary getHunspellDic() {
		return _hunspellDic;
	}
}
