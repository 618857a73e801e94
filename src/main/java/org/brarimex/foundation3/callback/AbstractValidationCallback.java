/*
 * Base class for callbacks that gather statistics while term entries are validated. It tracks
 * counts of terms and skipped entries, per-key counters, sets of descriptions, notes and unknown
 * statuses, and flags for an id column and for disallowed statuses. The getters return the live
 * maps and sets, so callers fill them directly. incrementCountPerLanguage updates whichever
 * counter map it is given. Subclasses implement the four notify methods to receive errors, fatal
 * errors, warnings and validated-term counts.
 */
package org.brarimex.foundation3.callback;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractValidationCallback {

	private int _currentTerm;
	private boolean _idColumnExist;
	private Map<String, Integer> _languageAttributeMap;
	private Map<String, Integer> _languageMap;
	/**
	 * This flag is not set in the constructor, so it starts as false.
	 */
	private boolean _notAllowedStatusPresent;
	/**
	 * This value is set once in the constructor and is only read back through
	 * getNotificationPerTerms.
	 */
	private int _notificatonPerTerms;
	private Set<String> _termDescriptions;
	private Map<String, Integer> _termEntryAttributesCount;
	private Set<String> _termEntryDescriptions;
	private Set<String> _termNotes;
	private int _totalTermEntrySkipped;
	private Set<String> _unknownStatuses;

	public AbstractValidationCallback(int notificationPerTerms) {

		_currentTerm = 0;

		_idColumnExist = false;

		_notificatonPerTerms = notificationPerTerms;

		// The counter maps are LinkedHashMaps, so their iteration follows the order in which keys
		// were first added.
		_languageMap = new LinkedHashMap<String, Integer>();

		_languageAttributeMap = new LinkedHashMap<String, Integer>();

		_termEntryAttributesCount = new LinkedHashMap<String, Integer>();

		_termDescriptions = new HashSet<String>();

		_unknownStatuses = new HashSet<String>();

		_termEntryDescriptions = new HashSet<String>();

		_termNotes = new HashSet<String>();

		_totalTermEntrySkipped = 0;
	}

	public Map<String, Integer> getLanguageAttributeMap() {

		return _languageAttributeMap;
	}

	public Map<String, Integer> getLanguageMap() {

		return _languageMap;
	}

	public int getNotificationPerTerms() {

		return _notificatonPerTerms;
	}

	public Set<String> getTermDescriptions() {

		return _termDescriptions;
	}

	public Map<String, Integer> getTermEntryAttributesCount() {

		return _termEntryAttributesCount;
	}

	public Set<String> getTermEntryDescriptions() {

		return _termEntryDescriptions;
	}

	public Set<String> getTermNotes() {

		return _termNotes;
	}

	public int getTotalTermEntrySkipped() {

		return _totalTermEntrySkipped;
	}

	/**
	 * Reads the same counter that incrementTotalTerms advances.
	 */
	public int getTotalTerms() {

		return getCurrentTerm();
	}

	public Set<String> getUnknownStatuses() {

		return _unknownStatuses;
	}

	/**
	 * Keys are trimmed, so "en" and "en " share one counter. For example, the keys "en", "en " and
	 * "de" produce {en=2, de=1}. A null key throws NullPointerException from trim.
	 */
	public void incrementCountPerLanguage(Map<String, Integer> map, String key) {

		String trimedKey = key.trim();

		if (map.containsKey(trimedKey)) {

			Integer count = map.get(trimedKey);
			Integer integer = count;
			count = Integer.valueOf(count.intValue() + 1);

			map.put(trimedKey, count);
		}

		else {

			map.put(trimedKey, 1);
		}
	}

	public void incrementSkippedTermEntries() {

		_totalTermEntrySkipped++;
	}

	public void incrementTotalTerms() {

		incCurrentTerm();
	}

	public boolean isIdColumnExist() {

		return _idColumnExist;
	}

	public boolean isNotAllowedStatusPresent() {

		return _notAllowedStatusPresent;
	}

	/**
	 * Subclasses decide how each of these notifications is reported.
	 */
	public abstract void notifyError(Exception exception);

	public abstract void notifyFatalError(Exception exception);

	public abstract void notifyTermsValidated(int temp);

	public abstract void notifyWarning(Exception exception);

	public void setIdColumnExist(boolean idColumnExist) {

		_idColumnExist = idColumnExist;
	}

	/**
	 * Replaces the whole map. Any reference obtained earlier from getLanguageAttributeMap keeps
	 * pointing to the old map.
	 */
	public void setLanguageAttributeMap(Map<String, Integer> languageAttributeMap) {

		_languageAttributeMap = languageAttributeMap;
	}

	public void setNotAllowedStatusPresent(boolean notAllowedStatusPresent) {

		_notAllowedStatusPresent = notAllowedStatusPresent;
	}

	private int getCurrentTerm() {

		return _currentTerm;
	}

	private void incCurrentTerm() {

		_currentTerm++;
	}
}
