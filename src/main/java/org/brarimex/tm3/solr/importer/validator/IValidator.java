/*
 * Contract for a validator that scans an import file and tallies its items into ImportStatistics.
 * Callers set the handler, listener and acceptance levels and call prepareValidator to supply the
 * project locales before calling validate.
 */
package org.brarimex.tm3.solr.importer.validator;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.solr.importer.handler.InvalidItemHandler;

/**
 * Validator interface
 * 
 */
public interface IValidator {

    public ImportStatistics validate();

    public void setListener(ProcessStatusListener listener);

    public void setInvalidItemHandler(InvalidItemHandler handler);

    public void prepareValidator(ServerInfo serverInfo);

    public void setSourceLocaleAcceptanceLevel(LocaleAcceptanceLevel sourceLal);

    public void setTargetLocaleAcceptanceLevel(LocaleAcceptanceLevel targetLal);

    /**
     * Validators that do not override this inherit the default, so calling it on them throws
     * UnsupportedOperationException; among these validators only WfTmValidator overrides it.
     */
    default void setIgnorePrivate(boolean ignore) {
        throw new UnsupportedOperationException();
    }

}
