/*
 * Extends ServerInfo with two extra values, the Lucene version and the SolrServerType, both of
 * which take part in equals and hashCode. The constructors differ in which base fields they
 * forward. Those that take no luceneVersion or type leave these fields null until the setters are
 * called. The seven-argument form calls the four-argument super constructor, which has no
 * read-only flag, and then applies readOnly through setReadOnly.
 */
package org.brarimex.tm3.solr;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.CustomAttributeSchema;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.commonlayer.model.SolrServerType;

/**
 * Server info extended with the Lucene version and Solr server type
 */
public class SolrServerInfo extends ServerInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the object is built through a constructor that does not take it.
     */
    private org.apache.lucene.util.Version _luceneVersion;

    /**
     * Null when the object is built through a constructor that does not take it.
     */
    private SolrServerType _type;

    public SolrServerInfo() {
        super();
    }

    public SolrServerInfo(final String name, final Locale sourceLocale, final Locale targetLocale,
            final String version) {
        super(name, sourceLocale, targetLocale, version);
    }

    public SolrServerInfo(final String name, final Locale sourceLocale, final Locale targetLocale, final String version,
            final CustomAttributeSchema schema, final boolean contextMode, final boolean readOnly,
            final boolean admin) {
        super(name, sourceLocale, targetLocale, version, schema, contextMode, readOnly, admin);
    }

    public SolrServerInfo(final String name, final Locale sourceLocale, final Locale targetLocale, final String version,
            final CustomAttributeSchema schema, final boolean contextMode,
            final org.apache.lucene.util.Version luceneVersion, final boolean readOnly, final boolean admin,
            final SolrServerType type) {
        super(name, sourceLocale, targetLocale, version, schema, contextMode, readOnly, admin);
        _luceneVersion = luceneVersion;
        _type = type;
    }

    public SolrServerInfo(final String name, final Locale sourceLocale, final Locale targetLocale, final String version,
            final org.apache.lucene.util.Version luceneVersion, final boolean readOnly, final SolrServerType type) {
        super(name, sourceLocale, targetLocale, version);
        _luceneVersion = luceneVersion;
        setReadOnly(readOnly);
        _type = type;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        // Base fields are compared first. The cast below happens only after the exact runtime
        // class matches, so a subclass instance never equals a plain SolrServerInfo.
        if (!super.equals(obj)) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        SolrServerInfo other = (SolrServerInfo) obj;

        if (_luceneVersion != other._luceneVersion) {
            return false;
        }

        // The type is an enum, so comparing with != is identity comparison of its constants.
        if (_type != other._type) {
            return false;
        }

        return true;
    }

    public org.apache.lucene.util.Version getLuceneVersion() {
        return _luceneVersion;
    }

    public SolrServerType getType() {
        return _type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Each null field contributes 0, so instances with an unset version or type still hash
        // without error.
        result = prime * result + ((_luceneVersion == null) ? 0 : _luceneVersion.hashCode());
        result = prime * result + ((_type == null) ? 0 : _type.hashCode());

        return result;
    }

    public void setLuceneVersion(org.apache.lucene.util.Version luceneVersion) {
        _luceneVersion = luceneVersion;
    }

    public void setType(SolrServerType type) {
        _type = type;
    }
}
