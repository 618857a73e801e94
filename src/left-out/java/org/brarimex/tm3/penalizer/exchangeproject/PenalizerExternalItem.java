/*
 * Carries a penalizer configuration with a project attribute value as an exchangeable item, and
 * declares how its fields are named or left out when exchanged.
 */
package org.brarimex.tm3.penalizer.exchangeproject;

import org.brarimex.foundation3.exchangeproject.XConfig;
import org.brarimex.foundation3.exchangeproject.items.ExternalExchangeableItem;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;

/**
 * DO NOT USE this class to define penalizer configuration import/export data.
 *
 * This class is deprecated.
 */
@Deprecated
public class PenalizerExternalItem extends ExternalExchangeableItem {

    private String _penalizableProjectAttributeValue;
    private PenalizerConfiguration _penalizerConfiguration;

    @Override
    public void configure(XConfig config) {

        // The configuration field is exchanged under the readable alias "penalizer configuration"
        // instead of its field name, and the configuration's _autoCorrectorConfig field is left
        // out of the exchanged data entirely.
        config.aliasField("penalizer configuration", PenalizerExternalItem.class, "_penalizerConfiguration");
        config.omitField(PenalizerConfiguration.class, "_autoCorrectorConfig");
    }

    public String getPenalizableProjectAttributeValue() {
        return _penalizableProjectAttributeValue;
    }

    public PenalizerConfiguration getPenalizerConfiguration() {
        return _penalizerConfiguration;
    }

    public void setPenalizableProjectAttributeValue(String attributeValue) {
        _penalizableProjectAttributeValue = attributeValue;

    }

    public void setPenalizerConfiguration(PenalizerConfiguration penalizerConfiguration) {
        _penalizerConfiguration = penalizerConfiguration;
    }
}
