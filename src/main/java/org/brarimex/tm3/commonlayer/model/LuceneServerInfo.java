/*
 * Extends the generic server description with a short code, a project short code, a repository
 * type and a numeric repository version. equals and hashCode first defer to ServerInfo and then
 * fold in these four fields, treating two null strings as equal. The base fields and all four
 * extra fields must match for two instances to be equal.
 */
package org.brarimex.tm3.commonlayer.model;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ServerInfo;

public class LuceneServerInfo extends ServerInfo {

    private static final long serialVersionUID = 1L;

    private String _projectShortCode;

    private String _repositoryType;

    private int _repositoryVersion;

    private String _shortCode;

    public LuceneServerInfo(String name, Locale sourceLocale, Locale targetLocale, String version, String shortCode,
	    String projectShortCode, String repositoryType, int repositoryVersion) {

	super(name, sourceLocale, targetLocale, version);
	_shortCode = shortCode;
	_projectShortCode = projectShortCode;
	_repositoryType = repositoryType;
	_repositoryVersion = repositoryVersion;
    }

    @Override
    public boolean equals(final Object obj) {
	if (this == obj) {
	    return true;
	}
	// super.equals runs before any null check here, so whether a null argument reaches
	// obj.getClass() depends on how ServerInfo.equals treats null.
	if (!super.equals(obj)) {
	    return false;
	}
	// Exact class match, so a subclass instance never equals this one even when every field
	// agrees.
	if (getClass() != obj.getClass()) {
	    return false;
	}
	LuceneServerInfo other = (LuceneServerInfo) obj;
	if (_projectShortCode == null) {
	    if (other._projectShortCode != null) {
		return false;
	    }
	} else if (!_projectShortCode.equals(other._projectShortCode)) {
	    return false;
	}
	if (_repositoryType == null) {
	    if (other._repositoryType != null) {
		return false;
	    }
	} else if (!_repositoryType.equals(other._repositoryType)) {
	    return false;
	}
	if (_repositoryVersion != other._repositoryVersion) {
	    return false;
	}
	if (_shortCode == null) {
	    if (other._shortCode != null) {
		return false;
	    }
	} else if (!_shortCode.equals(other._shortCode)) {
	    return false;
	}
	return true;
    }

    public String getProjectShortCode() {
	return _projectShortCode;
    }

    public String getRepositoryType() {
	return _repositoryType;
    }

    public int getRepositoryVersion() {
	return _repositoryVersion;
    }

    public String getShortCode() {
	return _shortCode;
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	// Starting from the base hash makes the fields compared by super.equals feed the result too.
	// Each step multiplies by 31 and adds one field, with null strings counting as 0. For example,
	// a base hash of 1, all strings null and version 2 give 31, then 961, then 29793, then 923583.
	int result = super.hashCode();
	result = prime * result
		+ (_projectShortCode == null ? 0 : _projectShortCode.hashCode());
	result = prime * result
		+ (_repositoryType == null ? 0 : _repositoryType.hashCode());
	result = prime * result + _repositoryVersion;
	result = prime * result
		+ (_shortCode == null ? 0 : _shortCode.hashCode());
	return result;
    }
}
