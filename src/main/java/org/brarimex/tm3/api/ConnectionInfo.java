package org.brarimex.tm3.api;

import java.io.Serializable;

import org.brarimex.foundation.locale.Locale;

/**
 * The <code>ConnectionInfo</code> class holds a connection name.
 * <p>
 * In addition, it provides an optional comment, session and source/target locale. The class doesn't check if they are
 * set or not.
 * </p>
 * <p>
 * In addition, <code>useSessionTime</code> field indicates if session start time should be used when setting translated
 * segments' modifyTime fields. Set it to "true" when batch processing commands that modify content (e.g. merge).
 * </p>
 */
public abstract class ConnectionInfo implements Serializable {

    /**
     * This name is used if you don't set a session user. It is initialized from the
     * <code>user.name</code> system property, falling back to "system" if that property is not set.
     */
    public static final String DEFAULT_SESSION_NAME = System.getProperty(
            "user.name", "system");

    /**
     * The ID is fixed at 1, so added or removed fields do not by themselves break deserialization
     * of older streams.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Comment.
     */
    private String _comment = null;

    /**
     * Connection name.
     */
    private String _name;

    /**
     * Session user.
     */
    private String _sessionUser = DEFAULT_SESSION_NAME;

    /**
     * Source locale.
     */
    private Locale _source;

    /**
     * Target locale.
     */
    private Locale _target;

    /**
     * The user-agent string to be used to export files.
     */
    private String _userAgent;

    /**
     * Field to indicate that session start time should be used when setting the modifyTime of modified segments.
     */
    private boolean _useSessionTime = false;

    /**
     * Default constructor.
     */
    public ConnectionInfo() {
        // do nothing
    }

    /**
     * Create a alternate/short version of the display name for use with filenames etc.
     * The default implementation returns simply the name.
     * @return the display name
     */
    public String createAndSetDisplayName() {
        // Subclasses may override this. This default returns null when no name is set.
        return getName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Classes must match exactly, so instances of two different subclasses are never equal
        // even with identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        // All seven fields take part, including the comment and the user agent. Two infos with the
        // same name but different comments are therefore unequal.
        final ConnectionInfo other = (ConnectionInfo) obj;
        if (_comment == null) {
            if (other._comment != null) {
                return false;
            }
        } else if (!_comment.equals(other._comment)) {
            return false;
        }
        if (_name == null) {
            if (other._name != null) {
                return false;
            }
        } else if (!_name.equals(other._name)) {
            return false;
        }
        if (_sessionUser == null) {
            if (other._sessionUser != null) {
                return false;
            }
        } else if (!_sessionUser.equals(other._sessionUser)) {
            return false;
        }
        if (_source == null) {
            if (other._source != null) {
                return false;
            }
        } else if (!_source.equals(other._source)) {
            return false;
        }
        if (_target == null) {
            if (other._target != null) {
                return false;
            }
        } else if (!_target.equals(other._target)) {
            return false;
        }
        if (_useSessionTime != other._useSessionTime) {
            return false;
        }
        if (_userAgent == null) {
            if (other._userAgent != null) {
                return false;
            }
        } else if (!_userAgent.equals(other._userAgent)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the comment.
     * 
     * @return Comment.
     */
    public String getComment() {
        return _comment;
    }

    /**
     * Returns the name.
     * 
     * @return Name.
     */
    public String getName() {
        return _name;
    }

    /**
     * Returns the session user.
     * 
     * @return Session user.
     */
    public String getSessionUser() {
        return _sessionUser;
    }

    /**
     * Returns the source locale.
     * 
     * @return Source locale.
     */
    public Locale getSource() {
        return _source;
    }

    /**
     * Returns the target locale.
     * 
     * @return Target locale.
     */
    public Locale getTarget() {
        return _target;
    }

    /**
     * Returns the user-agent for exports.
     * 
     * @return User-agent.
     */
    public String getUserAgent() {
        return _userAgent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // This uses the same seven fields as equals. The fields are mutable, so changing one after
        // insertion into a hash collection makes the entry unreachable.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((_comment == null) ? 0 : _comment.hashCode());
        result = prime * result + ((_name == null) ? 0 : _name.hashCode());
        result = prime * result
                + ((_sessionUser == null) ? 0 : _sessionUser.hashCode());
        result = prime * result + ((_source == null) ? 0 : _source.hashCode());
        result = prime * result + ((_target == null) ? 0 : _target.hashCode());
        // 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
        result = prime * result + (_useSessionTime ? 1231 : 1237);
        result = prime * result
                + ((_userAgent == null) ? 0 : _userAgent.hashCode());
        return result;
    }

    /**
     * Indicates if the session start time should be used for setting the modifyTime field when translated segments are
     * modified during batch processing command execution (e.g. merge).
     * 
     * @return "True" if modifyTime should set to session start time.
     */
    public boolean isUseSessionTime() {
        return _useSessionTime;
    }

    /**
     * Sets the comment.
     * 
     * @param comment A comment.
     */
    public void setComment(final String comment) {
        _comment = comment;
    }

    /**
     * Sets the name.
     * 
     * @param name A name.
     */
    public void setName(final String name) {
        _name = name;
    }

    /**
     * Sets the session user.
     * 
     * @param sessionUser A user name to be used in the session
     */
    public void setSessionUser(final String sessionUser) {
        // Null is accepted and replaces the DEFAULT_SESSION_NAME default.
        _sessionUser = sessionUser;
    }

    /**
     * Sets the source locale.
     * 
     * @param source Source locale.
     */
    public void setSource(final Locale source) {
        // The type is the foundation Locale class, not java.util.Locale.
        _source = source;
    }

    /**
     * Sets the target locale.
     * 
     * @param target Target locale.
     */
    public void setTarget(final Locale target) {
        _target = target;
    }

    /**
     * Sets the user-agent for export files.
     * 
     * @param userAgent User-agent.
     */
    public void setUserAgent(final String userAgent) {
        _userAgent = userAgent;
    }

    /**
     * Sets the session time flag. Typically this is set to "true" for batch processing commands that modify content
     * (e.g. merge).
     * 
     * @param useSessionTime Set to "True" if modifyTime field is to be set to session start time.
     */
    public void setUseSessionTime(final boolean useSessionTime) {
        _useSessionTime = useSessionTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Returns null when no name is set.
        return getName();
    }
}
