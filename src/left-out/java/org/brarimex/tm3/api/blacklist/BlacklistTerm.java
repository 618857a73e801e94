/*
 * Holds one blacklist entry as a serializable bean: the term text, its locale, optional
 * replacement suggestions, the blacklist and server it belongs to, audit dates and users, and two
 * boxed match flags. Every constructor except the empty one and the copy one funnels into the
 * five-argument constructor, which sets only id, text, suggestions, locale and blacklist name, so
 * all other fields start null until their setters run.
 */
package org.brarimex.tm3.api.blacklist;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import org.brarimex.foundation.locale.Locale;

public class BlacklistTerm implements Serializable {
	private static final long serialVersionUID = 1L;

	private String _blacklistName;
	private String _serverName;
	private Locale _locale;
	private String[] _suggestions;
	private String _text;
	private String _id;
	private Date _creationDate;
	private String _creationUser;
	private Date _modificationDate;
	private String _modificationUser;
	private Boolean _fuzzy;
	private Boolean _caseMatch;

	public BlacklistTerm() {
	}

	/**
	 * Copies id, text, suggestions, locale, blacklist name, both dates, both users and the case
	 * flag, but not the fuzzy flag or server name, which stay null. The suggestions array and the
	 * Date objects are shared with the source rather than cloned, so mutating them affects both
	 * terms.
	 */
	public BlacklistTerm(BlacklistTerm source) {
		this(source.getId(), source.getText(), source.getSuggestions(), source.getLocale(), source.getBlacklistName());
		setCreationDate(source.getCreationDate());
		setModificationDate(source.getModificationDate());
		setCreationUser(source.getCreationUser());
		setModificationUser(source.getModificationUser());
		setCaseMatch(source.getCaseMatch());
	}

	/**
	 * Generates a random UUID string as id, so two terms built from the same text and locale still
	 * get different ids; suggestions and blacklist name are left null.
	 */
	public BlacklistTerm(String text, Locale locale) {
		this(UUID.randomUUID().toString(), text, null, locale, null);
	}

	public BlacklistTerm(String id, String term, Locale locale) {
		this(id, term, null, locale, null);
	}

	public BlacklistTerm(String id, String term, String[] suggestions, Locale locale) {
		this(id, term, suggestions, locale, null);
	}

	public BlacklistTerm(String id, String term, String[] suggestions, Locale locale, String blacklistName) {
		_id = id;
		_text = term;
		_suggestions = suggestions;
		_locale = locale;
		_blacklistName = blacklistName;
	}

	public BlacklistTerm(String term, String[] suggestions, Locale locale) {
		this(UUID.randomUUID().toString(), term, suggestions, locale, null);
	}

	public String getBlacklistName() {
		return _blacklistName;
	}

	/**
	 * Boxed Boolean, like getFuzzy, so it returns null when never set, and unboxing that null into
	 * a boolean throws NullPointerException.
	 */
	public Boolean getCaseMatch() {
		return _caseMatch;
	}

	public Date getCreationDate() {
		return _creationDate;
	}

	public String getCreationUser() {
		return _creationUser;
	}

	public Boolean getFuzzy() {
		return _fuzzy;
	}

	public String getId() {
		return _id;
	}

	public Locale getLocale() {
		return _locale;
	}

	public Date getModificationDate() {
		return _modificationDate;
	}

	public String getModificationUser() {
		return _modificationUser;
	}

	/**
	 * Returns the stored array itself, so a caller that changes its elements changes this term.
	 */
	public String[] getSuggestions() {
		return _suggestions;
	}

	public String getServerName() {
		return _serverName;
	}

	public String getText() {
		return _text;
	}

	public void setBlacklistName(String blacklistName) {
		_blacklistName = blacklistName;
	}

	public void setCaseMatch(Boolean caseMatch) {
		_caseMatch = caseMatch;
	}

	public void setCreationDate(Date creationDate) {
		_creationDate = creationDate;
	}

	public void setCreationUser(String creationUser) {
		_creationUser = creationUser;
	}

	public void setFuzzy(Boolean fuzzy) {
		_fuzzy = fuzzy;
	}

	public void setId(String id) {
		_id = id;
	}

	public void setLocale(Locale locale) {
		_locale = locale;
	}

	public void setModificationDate(Date modificationDate) {
		_modificationDate = modificationDate;
	}

	public void setModificationUser(String modificationUser) {
		_modificationUser = modificationUser;
	}

	public void setServerName(String serverName) {
		_serverName = serverName;
	}

	public void setSuggestions(String[] suggestions) {
		_suggestions = suggestions;
	}

	public void setText(String term) {
		_text = term;
	}
}
