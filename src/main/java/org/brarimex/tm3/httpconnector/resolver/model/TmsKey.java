/*
 * Holds the project, memory, user, password and session that identify one connection. newKey is
 * the checked way to build a key: it validates the inputs, splits the location into project and
 * memory, and assigns a fresh random session. The session is part of equals and hashCode, so two
 * keys built from identical arguments are never equal. The setters leave every field mutable, so a
 * key must not be changed while stored in a hash collection.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

import java.util.UUID;

import org.brarimex.tm3.api.TmParseException;

public class TmsKey {

    /**
     * Separator between project and memory in a location string.
     */
    private static final String DASH = "/";

    public static TmsKey newKey( String location, String user, String password )
            throws TmParseException
    {
        TmsKey key = new TmsKey();

        // Any null argument, or a location without the separator, is rejected with a
        // TmParseException before splitting.
        if ( location == null || user == null || password == null || !location.contains( DASH ) )
        {
            throw new TmParseException( Messages.getString( "TmsKey.1" ) );
        }

        // location has the form "project/tm"
        String[] parts = location.split( DASH );

        // String.split drops trailing empty parts, so "project/" or "/" yields fewer than two
        // parts and is rejected here; "/tm" passes with an empty project.
        if ( parts.length < 2 )
        {
            throw new TmParseException( Messages.getString( "TmsKey.1" ) );
        }

        // Only the first two parts are kept: "a/b/c" gives project "a" and memory "b", and "c" is
        // ignored.
        key.setProject( parts[0] );
        key.setTm( parts[1] );
        key.setUser( user );
        key.setPass( password );
        key.setSession( UUID.randomUUID().toString() );
        return key;
    }

    private String _project;

    private String _tm;

    private String _user;

    private String _pass;

    private String _session;

    /**
     * Compares all five fields, password and session included, with null equal only to null.
     */
    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        final TmsKey other = (TmsKey) obj;
        if ( _pass == null )
        {
            if ( other._pass != null )
            {
                return false;
            }
        }
        else if ( !_pass.equals( other._pass ) )
        {
            return false;
        }
        if ( _project == null )
        {
            if ( other._project != null )
            {
                return false;
            }
        }
        else if ( !_project.equals( other._project ) )
        {
            return false;
        }
        if ( _session == null )
        {
            if ( other._session != null )
            {
                return false;
            }
        }
        else if ( !_session.equals( other._session ) )
        {
            return false;
        }
        if ( _tm == null )
        {
            if ( other._tm != null )
            {
                return false;
            }
        }
        else if ( !_tm.equals( other._tm ) )
        {
            return false;
        }
        if ( _user == null )
        {
            if ( other._user != null )
            {
                return false;
            }
        }
        else if ( !_user.equals( other._user ) )
        {
            return false;
        }
        return true;
    }

    public String getPass()
    {
        return _pass;
    }

    public String getProject()
    {
        return _project;
    }

    public String getSession()
    {
        return _session;
    }

    public String getTm()
    {
        return _tm;
    }

    public String getUser()
    {
        return _user;
    }

    /**
     * Mixes the same five fields as equals, so equal keys always hash alike.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( _pass == null ) ? 0 : _pass.hashCode() );
        result = prime * result + ( ( _project == null ) ? 0 : _project.hashCode() );
        result = prime * result + ( ( _session == null ) ? 0 : _session.hashCode() );
        result = prime * result + ( ( _tm == null ) ? 0 : _tm.hashCode() );
        result = prime * result + ( ( _user == null ) ? 0 : _user.hashCode() );
        return result;
    }

    public void setPass( String pass )
    {
        _pass = pass;
    }

    public void setProject( String project )
    {
        _project = project;
    }

    public void setSession( String session )
    {
        _session = session;
    }

    public void setTm( String tm )
    {
        _tm = tm;
    }

    public void setUser( String user )
    {
        _user = user;
    }
}
