/*
 * Carries the settings a repetition cache needs: the names of context attributes, an embedded Solr
 * client, a collection and a subcollection name, and source and target locales. It is a plain
 * mutable bean with one getter and one setter per field and no checks, so each field stays null
 * until its setter is called.
 */
package org.brarimex.tm3.solr.tm.repetitioncache.model;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.IEmbeddedSolrClient;

public class RepetitionCacheProperties {

	private List<String> _contextAttributes;

	private IEmbeddedSolrClient _client;

	private String _collection;

	private Locale _srcLocale;

	private String _subcollection;

	private Locale _tgtLocale;

	public List<String> getContextAttributes() {
		return _contextAttributes;
	}

	public IEmbeddedSolrClient getClient() {
		return _client;
	}

	public String getCollection() {
		return _collection;
	}

	public Locale getSrcLocale() {
		return _srcLocale;
	}

	public String getSubcollection() {
		return _subcollection;
	}

	public Locale getTgtLocale() {
		return _tgtLocale;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show through the getter.
	 */
	public void setContextAttributes(List<String> contextAttributes) {
		this._contextAttributes = contextAttributes;
	}

	public void setClient(IEmbeddedSolrClient client) {
		this._client = client;
	}

	public void setCollection(String collection) {
		this._collection = collection;
	}

	public void setSrcLocale(Locale srcLocale) {
		this._srcLocale = srcLocale;
	}

	public void setSubcollection(String subcollection) {
		this._subcollection = subcollection;
	}

	public void setTgtLocale(Locale tgtLocale) {
		this._tgtLocale = tgtLocale;
	}
}
