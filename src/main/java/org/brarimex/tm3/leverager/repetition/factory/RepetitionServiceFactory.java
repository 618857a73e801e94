/*
 * Chooses a repetition service from the leverage configuration. With counting off it returns the
 * no-op Empty service. With counting on it builds a RepetitionServiceImpl from the system
 * configuration, both locales, the persistent and in-RAM flags, and the fuzzy repetition minimum
 * score.
 */
package org.brarimex.tm3.leverager.repetition.factory;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.configuration.leverage.LeverageConfiguration;
import org.brarimex.tm3.leverager.repetition.RepetitionService;
import org.brarimex.tm3.leverager.repetition.impl.RepetitionServiceImpl;

public class RepetitionServiceFactory {

    public RepetitionService createService(final Configuration systemConfig, final Locale sourceLocale,
            final Locale targetLocale, final LeverageConfiguration leverageConfig) throws TmException {
        if (leverageConfig.isCountRepetitions()) {
            final boolean inRam = leverageConfig.isInRam();
            final boolean persitent = leverageConfig.isPersistentTempTm();
            // The persistent flag outranks inRam, because the implementation ignores inRam
            // whenever persistent is true.
            return new RepetitionServiceImpl(sourceLocale, targetLocale, systemConfig, persitent, inRam,
                    leverageConfig.getFuzzyRepetitionMinScore());
        }
        return new RepetitionService.Empty();
    }

}
