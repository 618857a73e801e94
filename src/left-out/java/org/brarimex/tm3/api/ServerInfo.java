/*
 * A serializable value object that describes a server: its name, source and target locales,
 * version, custom attribute schema, and three flags (context mode, read-only and admin). The two
 * constructors fill either the first four fields or all eight, and the setters can change any
 * field later. equals and hashCode both use all eight fields with null-safe comparison, so an
 * instance held in a hash-based collection must not be changed while it is stored there.
 */
package org.brarimex.tm3.api;

import java.io.Serializable;

import org.brarimex.foundation.locale.Locale;

public class ServerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _name;
	private Locale _sourceLocale;
	private Locale _targetLocale;
	private String _version;
	private CustomAttributeSchema _schema;
	private boolean _contextMode;
	private boolean _readOnly;
	private boolean _admin;

	public ServerInfo() {
	}

	/**
	 * The schema stays null and all three flags stay false, so this object equals a
	 * full-constructor instance only if that one was built with a null schema and all flags false.
	 */
	public ServerInfo(String name, Locale sourceLocale, Locale targetLocale, String version) {
		_name = name;
		_sourceLocale = sourceLocale;
		_targetLocale = targetLocale;
		_version = version;
	}

	public ServerInfo(String name, Locale sourceLocale, Locale targetLocale, String version, CustomAttributeSchema schema, boolean contextMode, boolean readOnly, boolean admin) {
		_name = name;
		_sourceLocale = sourceLocale;
		_targetLocale = targetLocale;
		_version = version;
		_schema = schema;
		_contextMode = contextMode;
		_readOnly = readOnly;
		_admin = admin;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Because this compares exact classes rather than using instanceof, a subclass instance
		// never equals a plain ServerInfo, even when every field matches.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ServerInfo other = (ServerInfo) obj;
		if (_admin != other._admin) {
			return false;
		}
		if (_contextMode != other._contextMode) {
			return false;
		}
		// Reference fields are compared null-safely: two nulls count as equal, and a null against
		// a non-null value makes the objects unequal.
		if (_name == null) {
			if (other._name != null) {
				return false;
			}
		} else if (!_name.equals(other._name)) {
			return false;
		}
		if (_readOnly != other._readOnly) {
			return false;
		}
		if (_schema == null) {
			if (other._schema != null) {
				return false;
			}
		} else if (!_schema.equals(other._schema)) {
			return false;
		}
		if (_sourceLocale == null) {
			if (other._sourceLocale != null) {
				return false;
			}
		} else if (!_sourceLocale.equals(other._sourceLocale)) {
			return false;
		}
		if (_targetLocale == null) {
			if (other._targetLocale != null) {
				return false;
			}
		} else if (!_targetLocale.equals(other._targetLocale)) {
			return false;
		}
		if (_version == null) {
			if (other._version != null) {
				return false;
			}
		} else if (!_version.equals(other._version)) {
			return false;
		}
		return true;
	}

	public String getName() {
		return _name;
	}

	public CustomAttributeSchema getSchema() {
		return _schema;
	}

	public Locale getSourceLocale() {
		return _sourceLocale;
	}

	public Locale getTargetLocale() {
		return _targetLocale;
	}

	public String getVersion() {
		return _version;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each flag contributes 1231 or 1237, the same values Boolean.hashCode uses. Every field
		// that equals checks is mixed into the hash, so equal objects always produce equal hashes.
		result = prime * result + (_admin ? 1231 : 1237);
		result = prime * result + (_contextMode ? 1231 : 1237);
		result = prime * result + (_name == null ? 0 : _name.hashCode());
		result = prime * result + (_readOnly ? 1231 : 1237);
		result = prime * result + (_schema == null ? 0 : _schema.hashCode());
		result = prime * result + (_sourceLocale == null ? 0 : _sourceLocale.hashCode());
		result = prime * result + (_targetLocale == null ? 0 : _targetLocale.hashCode());
		result = prime * result + (_version == null ? 0 : _version.hashCode());
		return result;
	}

	public boolean isAdmin() {
		return _admin;
	}

	public boolean isContextMode() {
		return _contextMode;
	}

	public boolean isReadOnly() {
		return _readOnly;
	}

	public void setAdmin(boolean admin) {
		_admin = admin;
	}

	public void setContextMode(boolean contextMode) {
		_contextMode = contextMode;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setReadOnly(boolean readOnly) {
		_readOnly = readOnly;
	}

	public void setSchema(CustomAttributeSchema schema) {
		_schema = schema;
	}

	public void setSourceLocale(Locale sourceLocale) {
		_sourceLocale = sourceLocale;
	}

	public void setTargetLocale(Locale targetLocale) {
		_targetLocale = targetLocale;
	}

	public void setVersion(String version) {
		_version = version;
	}

	@Override
	public String toString() {
		// Only the name is returned, so this yields null when no name is set, and two servers with
		// the same name print identically.
		return getName();
	}
}
