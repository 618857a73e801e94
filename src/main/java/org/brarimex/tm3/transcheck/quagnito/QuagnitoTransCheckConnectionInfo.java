/*
 * Carries the source and target locales plus a TransCheckConfig, which the connector in this
 * package reads when it connects.
 */
package org.brarimex.tm3.transcheck.quagnito;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.transcheck.TransCheckConnectionInfo;
import org.brarimex.tm3.transcheck.TransCheckConfig;

@Deprecated
public class QuagnitoTransCheckConnectionInfo extends TransCheckConnectionInfo {

    private static final long serialVersionUID = 1L;

    private TransCheckConfig config;

    public QuagnitoTransCheckConnectionInfo(Locale sourceLocale, Locale targetLocale, TransCheckConfig config) {
        super.setSource(sourceLocale);
        super.setTarget(targetLocale);
        // Called after setSource and setTarget, so both locales are already in place when the
        // display name is created.
        super.createAndSetDisplayName();

        this.config = config;
    }

    public TransCheckConfig getConfig() {
        return config;
    }

    public void setConfig(TransCheckConfig config) {
        this.config = config;
    }
}
