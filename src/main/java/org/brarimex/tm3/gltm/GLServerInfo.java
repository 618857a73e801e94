package org.brarimex.tm3.gltm;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ServerInfo;

/**
 * Instances of this class represent meta information about a remote TM server.
 */
public final class GLServerInfo extends ServerInfo {

    private static final long serialVersionUID = 1L;

    private boolean _serverReadWrite;
    private boolean _adminMode;
    private String  _workgroupId;

    /**
     * Read-only state is derived from isServerReadWrite, so it always starts as the opposite of
     * that flag.
     */
    public GLServerInfo(final String databaseName, final Locale sourceLocale, final Locale targetLocale,
            final String version, final boolean isAdmin, final boolean isServerReadWrite, final String workgroupId) {
        super(databaseName, sourceLocale, targetLocale, version);
        _adminMode = isAdmin;
        _serverReadWrite = isServerReadWrite;
        _workgroupId = workgroupId;
        // set readonly if server says it is readonly
        setReadOnly(!isServerReadWrite);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Fields of the base class are compared first, and then the admin flag, read-write flag
        // and workgroup id.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GLServerInfo other = (GLServerInfo) obj;
        if (_adminMode != other._adminMode) {
            return false;
        }
        if (_serverReadWrite != other._serverReadWrite) {
            return false;
        }
        if (_workgroupId == null) {
            if (other._workgroupId != null) {
                return false;
            }
        }
        else if (!_workgroupId.equals(other._workgroupId)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the workgroup id
     */
    public String getWorkgroupId() {
        return _workgroupId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode returns. Keep this method in step with
        // equals: it must hash only fields that equals compares.
        result = prime * result + (_adminMode ? 1231 : 1237);
        result = prime * result + (_serverReadWrite ? 1231 : 1237);
        result = prime * result + ((_workgroupId == null) ? 0 : _workgroupId.hashCode());
        return result;
    }

    /**
     * Returns true if the underlying TM server should use the capabilities granted to an administrator.
     */
    public boolean isAdminMode() {
        return _adminMode;
    }

    /**
     * Checks if is server read write.
     */
    public boolean isServerReadWrite() {
        return _serverReadWrite;
    }
}
