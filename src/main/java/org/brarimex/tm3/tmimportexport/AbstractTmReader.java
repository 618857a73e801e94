/*
 * Holds the options shared by TM readers and hands them to subclasses. These are whether
 * modification user and date are taken as creation data, and a locale acceptance level each for
 * source and target. Callers set them through the public setters; subclasses read them through the
 * protected getters and use isLocaleAccept to compare a file locale with a project locale.
 */
package org.brarimex.tm3.tmimportexport;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ITmReader;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;

public abstract class AbstractTmReader implements ITmReader {

    private boolean _modificationAsCreation;

    private LocaleAcceptanceLevel _sourceLal;

    private LocaleAcceptanceLevel _targetLal;

    /**
     * Defaults: modification-as-creation is off, and both acceptance levels are LANGUAGE.
     */
    public AbstractTmReader() {
        _modificationAsCreation = false;
        _sourceLal = LocaleAcceptanceLevel.LANGUAGE;
        _targetLal = LocaleAcceptanceLevel.LANGUAGE;
    }

    @Override
    public void setModificationAsCreationUserDate(boolean modificationAsCreation) {
        _modificationAsCreation = modificationAsCreation;
    }

    public void setSourceLocaleAcceptanceLevel(LocaleAcceptanceLevel level) {
        _sourceLal = level;
    }

    public void setTargetLocaleAcceptanceLevel(LocaleAcceptanceLevel level) {
        _targetLal = level;
    }

    protected LocaleAcceptanceLevel getSourceLal() {
        return _sourceLal;
    }

    protected LocaleAcceptanceLevel getTargetLal() {
        return _targetLal;
    }

    /**
     * Turns both locale strings into Locale objects with Locale.makeLocale and lets
     * LocaleAcceptanceHelper.check decide at the given level. Callers pass getSourceLal or
     * getTargetLal as the level.
     */
    protected boolean isLocaleAccept(String fileLocale, String projectLocale, LocaleAcceptanceLevel level) {
        return LocaleAcceptanceHelper.check(Locale.makeLocale(fileLocale), Locale.makeLocale(projectLocale), level);
    }

    protected boolean isModificationAsCreation() {
        return _modificationAsCreation;
    }

}
