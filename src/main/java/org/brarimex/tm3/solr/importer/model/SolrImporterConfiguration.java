/*
 * Holds the Solr-specific import settings on top of the inherited importer settings, as plain
 * getters and setters: server info, connector, source and target locale acceptance levels, and
 * update option. Equality and hashing cover both the inherited state and these five fields, so two
 * configurations match only when every one of them agrees. The text form reports the reader class,
 * batch size, update option and two inherited flags.
 */
package org.brarimex.tm3.solr.importer.model;

import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.importer.model.ImporterConfiguration;
import org.brarimex.tm3.solr.BaseSolrConnector;

public class SolrImporterConfiguration
    extends ImporterConfiguration {

    private ServerInfo _serverInfo;

    private BaseSolrConnector<?> _solrConnector;

    private LocaleAcceptanceLevel _sourceLal;

    private LocaleAcceptanceLevel _targetLal;

    private UpdateOption _updateOption;

    @Override
    public boolean equals( Object obj ) {
        if ( this == obj ) {
            return true;
        }

        // Delegating to the superclass first means the inherited settings must match before any of
        // the five local fields is compared.
        if ( !super.equals( obj ) ) {
            return false;
        }

        // An exact class match is used rather than instanceof, so a subclass instance never equals
        // a plain SolrImporterConfiguration and equality stays symmetric.
        if ( getClass() != obj.getClass() ) {
            return false;
        }

        final SolrImporterConfiguration other = (SolrImporterConfiguration) obj;
        if ( _serverInfo == null ) {
            if ( other._serverInfo != null ) {
                return false;
            }
        } else if ( !_serverInfo.equals( other._serverInfo ) ) {
            return false;
        }

        if ( _solrConnector == null ) {
            if ( other._solrConnector != null ) {
                return false;
            }
        } else if ( !_solrConnector.equals( other._solrConnector ) ) {
            return false;
        }

        // The remaining three fields are compared by reference, which also treats two nulls as
        // equal.
        if ( _sourceLal != other._sourceLal ) {
            return false;
        }

        if ( _targetLal != other._targetLal ) {
            return false;
        }

        if ( _updateOption != other._updateOption ) {
            return false;
        }

        return true;
    }

    public ServerInfo getServerInfo() {
        return _serverInfo;
    }

    public BaseSolrConnector<?> getSolrConnector() {
        return _solrConnector;
    }

    public LocaleAcceptanceLevel getSourceLal() {
        return _sourceLal;
    }

    public LocaleAcceptanceLevel getTargetLal() {
        return _targetLal;
    }

    public UpdateOption getUpdateOption() {
        return _updateOption;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the inherited hash and folds in each field as result = 31 * result + h,
        // using 0 for null. These are the same five fields equals compares, so equal
        // configurations hash alike. For example, an inherited hash of 1 and a server info hash of
        // 2 give 33 after the first step.
        int result = super.hashCode();
        result = prime * result + ( ( _serverInfo == null ) ? 0 : _serverInfo.hashCode() );
        result = prime * result + ( ( _solrConnector == null ) ? 0 : _solrConnector.hashCode() );
        result = prime * result + ( ( _sourceLal == null ) ? 0 : _sourceLal.hashCode() );
        result = prime * result + ( ( _targetLal == null ) ? 0 : _targetLal.hashCode() );
        result = prime * result + ( ( _updateOption == null ) ? 0 : _updateOption.hashCode() );

        return result;
    }

    public void setServerInfo( ServerInfo serverInfo ) {
        _serverInfo = serverInfo;
    }

    public void setSolrConnector( BaseSolrConnector<?> solrConnector ) {
        _solrConnector = solrConnector;
    }

    public void setSourceLal( LocaleAcceptanceLevel sourceLal ) {
        _sourceLal = sourceLal;
    }

    public void setTargetLal( LocaleAcceptanceLevel targetLal ) {
        _targetLal = targetLal;
    }

    public void setUpdateOption( UpdateOption updateOption ) {
        _updateOption = updateOption;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( "SolrImporterConfiguration" );
        sb.append( " : [" );
        sb.append( "Reader class: " );
        // A reader must be set before calling this, because getReader() is dereferenced to print
        // its class name. Server info, connector and locale levels are left out of the text.
        sb.append( getReader().getClass().getName() );
        sb.append( ", Batch size: " );
        sb.append( getBatchSize() );
        sb.append( ", Update option: " );
        sb.append( _updateOption );
        sb.append( ", Keep newer: " );
        sb.append( isKeepNewer() ? "Yes" : "No" );
        sb.append( ", File errors on import: " );
        sb.append( isFileErrorOnImport() ? "Yes" : "No" );
        sb.append( "]" );

        return sb.toString();
    }
}
