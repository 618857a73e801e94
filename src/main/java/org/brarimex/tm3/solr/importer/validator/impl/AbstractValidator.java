/*
 * Holds the configuration each concrete validator reads during validate: the file path, the
 * invalid-item handler, the progress listener, the source and target locales and their acceptance
 * levels. Subclasses see the locales only after prepareValidator has run, so that call must come
 * before validate.
 */
package org.brarimex.tm3.solr.importer.validator.impl;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.solr.importer.handler.InvalidItemHandler;
import org.brarimex.tm3.solr.importer.validator.IValidator;

abstract class AbstractValidator implements IValidator {

    protected String _fileName;

    protected InvalidItemHandler _handler;

    protected ProcessStatusListener _listener;

    /**
     * Both acceptance levels stay LANGUAGE unless a caller sets them.
     */
    protected LocaleAcceptanceLevel _sourceLal = LocaleAcceptanceLevel.LANGUAGE;

    protected LocaleAcceptanceLevel _targetLal = LocaleAcceptanceLevel.LANGUAGE;

    protected Locale _sourceLocale;

    protected Locale _targetLocale;

    public AbstractValidator(String fileName) {
        _fileName = fileName;
    }

    @Override
    public void prepareValidator(ServerInfo serverInfo) {
        // Until this runs both locales are null, and validators such as TmxTmValidator call
        // normalizeTmxLocale on them during validation.
        _sourceLocale = serverInfo.getSourceLocale();
        _targetLocale = serverInfo.getTargetLocale();
    }

    @Override
    public void setInvalidItemHandler(InvalidItemHandler handler) {
        _handler = handler;
    }

    @Override
    public void setListener(ProcessStatusListener listener) {
        _listener = listener;
    }

    @Override
    public void setSourceLocaleAcceptanceLevel(LocaleAcceptanceLevel sourceLal) {
        _sourceLal = sourceLal;
    }

    @Override
    public void setTargetLocaleAcceptanceLevel(LocaleAcceptanceLevel targetLal) {
        _targetLal = targetLal;
    }

}
