/*
 * Base for import producers that keeps settings shared by readers: the server info given at
 * preparation, source and target locale acceptance levels, an ignore-private flag and a
 * modification-as-creation flag. Subclasses read these through the protected accessors. They use
 * isLocaleAccept to test a file's locale against a project's at a chosen level.
 */
package org.brarimex.tm3.solr.importer.reader;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.importer.producer.AbstractImportProducer;

public abstract class AbstractImportReader<T>
                                           extends AbstractImportProducer<T> {

    /**
     * Both levels default to LANGUAGE, so a reader whose levels are never set compares locales at
     * that level.
     */
    private LocaleAcceptanceLevel _sourceLal = LocaleAcceptanceLevel.LANGUAGE;

    private LocaleAcceptanceLevel _targetLal = LocaleAcceptanceLevel.LANGUAGE;

    private boolean _ignorePrivate = false;

    private ServerInfo _info;

    private boolean _modificationAsCreation;

    public ServerInfo getInfo() {
        return _info;
    }

    public boolean isIgnorePrivate() {
        return _ignorePrivate;
    }

    public void prepareReader( ServerInfo info ) {
        _info = info;
    }

    public void setIgnorePrivate( boolean ignore ) {
        _ignorePrivate = ignore;
    }

    public void setModificationAsCreation( boolean modificationAsCreation ) {
        _modificationAsCreation = modificationAsCreation;
    }

    public void setSourceLal( LocaleAcceptanceLevel lal ) {
        // A null level is ignored rather than stored, so the current value is kept and
        // getSourceLal never returns null. setTargetLal below behaves the same way.
        if ( lal != null ) {
            this._sourceLal = lal;
        }
    }

    public void setTargetLal( LocaleAcceptanceLevel lal ) {
        if ( lal != null ) {
            this._targetLal = lal;
        }
    }

    protected LocaleAcceptanceLevel getSourceLal() {
        return this._sourceLal;
    }

    protected LocaleAcceptanceLevel getTargetLal() {
        return this._targetLal;
    }

    protected boolean isLocaleAccept( String fileLocale, String projectLocale, LocaleAcceptanceLevel level ) {
        // Both strings are turned into Locale objects, and the comparison at the given level is
        // left to LocaleAcceptanceHelper.
        return LocaleAcceptanceHelper.check( Locale.makeLocale( fileLocale ), Locale.makeLocale( projectLocale ),
                                             level );
    }

    protected boolean isModificationAsCreation() {
        return _modificationAsCreation;
    }
}
