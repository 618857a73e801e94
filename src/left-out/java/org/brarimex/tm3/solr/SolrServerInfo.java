/*
 * Extends ServerInfo with a Lucene version and a Solr server type, both of which can also be set
 * after construction. Each constructor delegates to the matching ServerInfo constructor, and
 * equals and hashCode extend the inherited versions with the two extra fields.
 */
package org.brarimex.tm3.solr;

import org.apache.lucene.util.Version;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.CustomAttributeSchema;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.commonlayer.model.SolrServerType;

public class SolrServerInfo extends ServerInfo {
	private static final long serialVersionUID = 1L;

	private Version _luceneVersion;

	private SolrServerType _type;

	public SolrServerInfo() {
		super();
	}

	public SolrServerInfo(final String name, final Locale sourceLocale, final Locale targetLocale,
			final String version) {
		super(name, sourceLocale, targetLocale, version);
	}

	public SolrServerInfo(final String name, final Locale sourceLocale, final Locale targetLocale,
			final String version, final CustomAttributeSchema schema, final boolean contextMode, final boolean readOnly,
			final boolean admin) {
		super(name, sourceLocale, targetLocale, version, schema, contextMode, readOnly, admin);
	}

	public SolrServerInfo(final String name, final Locale sourceLocale, final Locale targetLocale,
			final String version, final CustomAttributeSchema schema, final boolean contextMode,
			final Version luceneVersion, final boolean readOnly, final boolean admin, final SolrServerType type) {
		super(name, sourceLocale, targetLocale, version, schema, contextMode, readOnly, admin);
		_luceneVersion = luceneVersion;
		_type = type;
	}

	/**
	 * The four-argument super constructor has no readOnly parameter, so readOnly is applied
	 * afterwards through setReadOnly.
	 */
	public SolrServerInfo(final String name, final Locale sourceLocale, final Locale targetLocale,
			final String version, final Version luceneVersion, final boolean readOnly, final SolrServerType type) {
		super(name, sourceLocale, targetLocale, version);
		_luceneVersion = luceneVersion;
		setReadOnly(readOnly);
		_type = type;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		// Inherited fields are compared first, and only then the class and the two local fields.
		if (!super.equals(obj))
			return false;
		// Uses exact class comparison, so an instance of a subclass never equals a SolrServerInfo
		// even when every field matches.
		if (getClass() != obj.getClass())
			return false;
		final SolrServerInfo other = (SolrServerInfo) obj;
		// Both local fields are compared with !=, which means identity for the Version object and
		// for the type enum constant.
		if (_luceneVersion != other._luceneVersion)
			return false;
		if (_type != other._type)
			return false;
		return true;
	}

	public Version getLuceneVersion() {
		return _luceneVersion;
	}

	public SolrServerType getType() {
		return _type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Null fields add 0, so the hash is defined before the version or type has been set; for
		// example, with both null the result is 31 * (31 * super.hashCode()).
		result = prime * result + ((_luceneVersion == null) ? 0 : _luceneVersion.hashCode());
		result = prime * result + ((_type == null) ? 0 : _type.hashCode());
		return result;
	}

	public void setLuceneVersion(final Version luceneVersion) {
		_luceneVersion = luceneVersion;
	}

	public void setType(final SolrServerType type) {
		_type = type;
	}

}
