package org.brarimex.tm3.penalizer.exchangeproject;

import org.brarimex.foundation3.exchangeproject.XConfig;
import org.brarimex.foundation3.exchangeproject.items.ExternalExchangeableItem;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;

@Deprecated
public class PenalizerExternalItem extends ExternalExchangeableItem {

    /** The _penalizable project attribute value. */
    private String _penalizableProjectAttributeValue;

    /** The _penalizer configuration. */
    private PenalizerConfiguration _penalizerConfiguration;

    public void configure(XConfig xconfig) {
        // Serializes _penalizerConfiguration under the element name "penalizer configuration".
        xconfig.aliasField("penalizer configuration", PenalizerExternalItem.class,
                "_penalizerConfiguration");
        // The auto-corrector configuration inside the penalizer configuration is left out of the
        // exchanged data.
        xconfig.omitField(PenalizerConfiguration.class, "_autoCorrectorConfig");
    }

    /**
     * Gets the penalizable project attribute value.
     *
     * @return the penalizable project attribute value
     */
    public String getPenalizableProjectAttributeValue() {
        return _penalizableProjectAttributeValue;
    }

    /**
     * Gets the penalizer configuration.
     *
     * @return the penalizer configuration
     */
    public PenalizerConfiguration getPenalizerConfiguration() {
        return _penalizerConfiguration;
    }

    /**
     * Sets the penalizable project attribute value.
     *
     * @param penalizableProjectAttributeValue
     *            the new penalizable project attribute value
     */
    public void setPenalizableProjectAttributeValue(String penalizableProjectAttributeValue) {
        _penalizableProjectAttributeValue = penalizableProjectAttributeValue;
    }

    /**
     * Sets the penalizer configuration.
     *
     * @param penalizerConfiguration
     *            the new penalizer configuration
     */
    public void setPenalizerConfiguration(PenalizerConfiguration penalizerConfiguration) {
        _penalizerConfiguration = penalizerConfiguration;
    }
}
