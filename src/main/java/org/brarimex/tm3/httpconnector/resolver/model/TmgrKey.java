/*
 * Holds one term-manager login as plain mutable fields. The factory method checks the credentials,
 * turns the locales into their codes and makes the session id, while the setters change any field
 * afterwards with no checks.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

import java.util.UUID;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmParseException;

/**
 * Term-manager credentials (project, user, password), the language direction as locale codes and a
 * session id.
 */
public class TmgrKey {

    /**
     * Project, user and password are required; a missing locale is kept as null. Every call gets a
     * new random session.
     */
    public static TmgrKey newKey(String project, String user, String password, Locale source, Locale target)
            throws TmParseException {
        if (project == null || user == null || password == null) {
            // The message text comes from this package's bundle.
            throw new TmParseException(Messages.getString("TmgrKey.1"));
        }
        TmgrKey key = new TmgrKey();
        key.setProject(project);
        key.setUser(user);
        key.setPass(password);
        key.setSource(source == null ? null : source.getCode());
        key.setTarget(target == null ? null : target.getCode());
        // The random UUID makes two keys with the same project, user and password differ, so each
        // connect gets its own session entry and its own repository operations.
        key.setSession(UUID.randomUUID().toString());
        return key;
    }

    private String _project;

    private String _user;

    private String _pass;

    private String _source;

    private String _target;

    /**
     * Set once by newKey; RepositoryGlossaryServer uses it both as its map key and as the user id
     * handed to the client.
     */
    private String _session;

    public String getPass() {
        return _pass;
    }

    public String getProject() {
        return _project;
    }

    public String getSession() {
        return _session;
    }

    public String getSource() {
        return _source;
    }

    public String getTarget() {
        return _target;
    }

    public String getUser() {
        return _user;
    }

    public void setPass(String pass) {
        _pass = pass;
    }

    public void setProject(String project) {
        _project = project;
    }

    public void setSession(String session) {
        _session = session;
    }

    public void setSource(String source) {
        _source = source;
    }

    public void setTarget(String target) {
        _target = target;
    }

    public void setUser(String user) {
        _user = user;
    }
}
