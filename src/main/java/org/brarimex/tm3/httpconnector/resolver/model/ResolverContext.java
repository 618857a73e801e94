package org.brarimex.tm3.httpconnector.resolver.model;

import org.brarimex.foundation.locale.Locale;

/**
 * The context contains the information needed for resolving arguments and
 * result objects.
 */
public class ResolverContext
{

    /** The Constant CURRENT_VERSION. */
    public static final int CURRENT_VERSION = 9;

    /** The connection name. */
    private String _connectionName;

    /** The project name. */
    private String _projectName;

    /**
     * Boolean, not boolean, so null means unset. XliffTmSegmentResolver treats a null secondary as
     * false.
     */
    private Boolean _readOnly;

    private Boolean _secondary;

    /** The server name. */
    private String _serverName;

    /**
     * The source and target locales are applied to every segment resolved with this context,
     * whatever the node holds.
     */
    private Locale _sourceLocale;

    /**
     * The target locale
     */
    private Locale _targetLocale;

    /**
     * Gets the connection name.
     *
     * @return the connection name
     */
    public String getConnectionName()
    {
        return _connectionName;
    }

    /**
     * Gets the project name.
     *
     * @return the project name
     */
    public String getProjectName()
    {
        return _projectName;
    }

    /**
     * Returns null until setReadOnly is called, so callers must handle null before unboxing.
     */
    public Boolean getReadOnly()
    {
        return _readOnly;
    }

    public Boolean getSecondary()
    {
        return _secondary;
    }

    /**
     * Gets the server name.
     *
     * @return the server name
     */
    public String getServerName()
    {
        return _serverName;
    }

    /**
     * Gets the source locale.
     *
     * @return the source locale
     */
    public Locale getSourceLocale()
    {
        return _sourceLocale;
    }

    /**
     * Gets the target locale.
     *
     * @return the target locale
     */
    public Locale getTargetLocale()
    {
        return _targetLocale;
    }

    public void setConnectionName( String connectionName )
    {
        _connectionName = connectionName;
    }

    public void setProjectName( String projectName )
    {
        _projectName = projectName;
    }

    public void setReadOnly( Boolean readOnly )
    {
        _readOnly = readOnly;
    }

    public void setSecondary( Boolean secondary )
    {
        _secondary = secondary;
    }

    public void setServerName( String serverName )
    {
        _serverName = serverName;
    }

    public void setSourceLocale( Locale sourceLocale )
    {
        _sourceLocale = sourceLocale;
    }

    public void setTargetLocale( Locale targetLocale )
    {
        _targetLocale = targetLocale;
    }
}
