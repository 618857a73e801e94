/*
 * Describes a server: its name, version, source and target locales, attribute schema, project
 * name, and admin, context-mode and read-only flags. Instances are built through one of three
 * constructors or the setters and are compared by value. equals and hashCode use the same eight
 * fields and leave out the project name, so two instances that differ only in project name are
 * equal and hash alike.
 */
package org.brarimex.tm3.api;

import java.io.Serializable;

import org.brarimex.foundation.locale.Locale;

public class ServerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean _admin;

    private boolean _contextMode;

    private String _name;

    private String _projectName;

    private boolean _readOnly;

    private CustomAttributeSchema _schema;

    private Locale _sourceLocale;

    private Locale _targetLocale;

    private String _version;

    /**
     * Leaves every field null or false until the setters fill them.
     */
    public ServerInfo() {
    }

    /**
     * Leaves the schema and project name null and all three flags false.
     */
    public ServerInfo(String name, Locale sourceLocale, Locale targetLocale,
            String version) {
        _name = name;
        _sourceLocale = sourceLocale;
        _targetLocale = targetLocale;
        _version = version;
    }

    public ServerInfo(String name, Locale sourceLocale, Locale targetLocale,
            String version, CustomAttributeSchema schema, boolean contextMode,
            boolean readOnly, boolean admin) {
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
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so an instance of a subclass is never equal to a plain
        // ServerInfo.
        if (getClass() != obj.getClass())
            return false;
        ServerInfo other = (ServerInfo) obj;
        if (_admin != other._admin)
            return false;
        if (_contextMode != other._contextMode)
            return false;
        // Each object field follows the same pattern: null equals only null, and a non-null value
        // defers to its own equals.
        if (_name == null) {
            if (other._name != null)
                return false;
        } else if (!_name.equals(other._name))
            return false;
        if (_readOnly != other._readOnly)
            return false;
        if (_schema == null) {
            if (other._schema != null)
                return false;
        } else if (!_schema.equals(other._schema))
            return false;
        if (_sourceLocale == null) {
            if (other._sourceLocale != null)
                return false;
        } else if (!_sourceLocale.equals(other._sourceLocale))
            return false;
        if (_targetLocale == null) {
            if (other._targetLocale != null)
                return false;
        } else if (!_targetLocale.equals(other._targetLocale))
            return false;
        if (_version == null) {
            if (other._version != null)
                return false;
        } else if (!_version.equals(other._version))
            return false;
        return true;
    }

    public String getName() {
        return _name;
    }

    public String getProjectName() {
        return _projectName;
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
        // Mixes the same fields as equals, in the same order. Each step multiplies by 31 and adds
        // the field's hash; booleans add 1231 for true and 1237 for false, as Boolean.hashCode
        // does, and null fields add 0. With admin false, the first step gives 31 * 1 + 1237 =
        // 1268, and int overflow on later steps wraps around.
        final int prime = 31;
        int result = 1;
        result = prime * result + (_admin ? 1231 : 1237);
        result = prime * result + (_contextMode ? 1231 : 1237);
        result = prime * result + ((_name == null) ? 0 : _name.hashCode());
        result = prime * result + (_readOnly ? 1231 : 1237);
        result = prime * result + ((_schema == null) ? 0 : _schema.hashCode());
        result = prime * result
                + ((_sourceLocale == null) ? 0 : _sourceLocale.hashCode());
        result = prime * result
                + ((_targetLocale == null) ? 0 : _targetLocale.hashCode());
        result = prime * result + ((_version == null) ? 0 : _version.hashCode());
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

    /**
     * The project name is outside equals and hashCode, so setting it does not change equality or
     * the hash.
     */
    public void setProjectName(String projectName) {
        _projectName = projectName;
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
        // Returns only the name, which is null when no name was set.
        return getName();
    }
}
