/*
 * Builds the penalizer's golden and penalizable attribute configurations from numbered Commons
 * Configuration keys and writes them back. Each entry starts at a name key whose suffix selects
 * its op and value keys. The operator text goes through PenalizerAttributeOperator.toEnum, and the
 * values are read as a list. The penalizable set also carries one integer penalty key. The create
 * methods return null rather than an empty configuration, and the persist methods pass the prefix
 * to clearProperties before writing entries numbered from .0.
 */
package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.configuration.ConfigurationHelper;
import org.brarimex.tm3.api.PenalizerAttributeConfiguration.PenalizerAttributeOperator;
import org.brarimex.tm3.api.PenalizerAttributeConfiguration.PenalizerAttributeSpec;

public class PenalizerAttributeConfigurationHelper {

    public static final String CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_NAME    = "penalizer.tm.attributes.name";

    public static final String CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_OP      = "penalizer.tm.attributes.op";

    public static final String CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_PENALTY = "penalizer.tm.attributes.penalty";

    public static final String CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_PREFIX  = "penalizer.tm.attributes";

    public static final String CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_VALUE   = "penalizer.tm.attributes.value";

    public static final String CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_NAME        = "penalizer.tm.golden.name";

    public static final String CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_OP          = "penalizer.tm.golden.op";

    public static final String CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_PREFIX      = "penalizer.tm.golden";

    public static final String CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_VALUE       = "penalizer.tm.golden.value";

    public static PenalizerGoldenAttributeConfiguration createGoldenAttributeConfiguration(Configuration config) {
        ArrayList<PenalizerAttributeSpec> specs = new ArrayList<PenalizerAttributeSpec>();

        // getKeys yields the prefix key and the keys below it. Only name keys open an entry, so op
        // and value keys are reached through the suffix; for example, penalizer.tm.golden.name.0
        // reads op.0 and value.0.
        Iterator<String> keys = config.getKeys(CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_PREFIX);
        while (keys.hasNext()) {
            String key = keys.next();
            if ((key.equals(CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_PREFIX))
                    || (!key.startsWith(CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_NAME))) {
                continue;
            }

            String ext = getNumberExtension(key, CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_NAME);
            String name = config.getString(key);
            String op = config.getString(CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_OP + ext, null);
            // The values are read as one list under a single key, with null given as the default
            // for a missing key.
            List<String> values = ConfigurationHelper.getList(config,
                    CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_VALUE + ext, null);

            PenalizerAttributeOperator operator = PenalizerAttributeOperator.toEnum(op);
            // A missing op key hands null to toEnum, and a null result from toEnum stops loading
            // with an IllegalArgumentException naming the text.
            if (operator == null) {
                throw new IllegalArgumentException("Illegal or missing operator `" + op + "'.");
            }

            specs.add(new PenalizerAttributeSpec(name, operator, values));
        }

        // Returns null, not an empty configuration, when no name key was found.
        return (specs.size() == 0) ? null : new PenalizerGoldenAttributeConfiguration(specs);
    }

    public static PenalizerPenalizableAttributeConfiguration createPenalizableAttributeConfiguration(Configuration config) {
        ArrayList<PenalizerAttributeSpec> specs = new ArrayList<PenalizerAttributeSpec>();
        // Stays 0 when no penalty key is present.
        int penalty = 0;

        Iterator<String> keys = config.getKeys(CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_PREFIX);
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals(CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_PREFIX)) {
                continue;
            }

            // The penalty key sits under the same prefix as the entries, so it is matched before
            // the name filter. getInt fails on a value that is not an integer. A penalty with no
            // name keys still yields null below.
            if (key.equals(CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_PENALTY)) {
                penalty = config.getInt(key);
                continue;
            }

            if (!key.startsWith(CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_NAME)) {
                continue;
            }

            String ext = getNumberExtension(key, CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_NAME);
            String name = config.getString(key);
            String op = config.getString(CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_OP + ext, null);
            List<String> values = ConfigurationHelper
                    .getList(config, CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_VALUE + ext, null);

            PenalizerAttributeOperator operator = PenalizerAttributeOperator.toEnum(op);
            if (operator == null) {
                throw new IllegalArgumentException("Illegal or missing operator `" + op + "'.");
            }

            specs.add(new PenalizerAttributeSpec(name, operator, values));
        }

        return (specs.size() == 0) ? null : new PenalizerPenalizableAttributeConfiguration(specs,
                penalty);
    }

    public static void persistGoldenAttributeConfiguration(Configuration config,
            PenalizerGoldenAttributeConfiguration conf) {
        ConfigurationHelper.clearProperties(config, CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_PREFIX);
        // With no conf or no specs, the method stops after the clearProperties call and writes no
        // golden keys.
        if ((conf == null) || (conf.getSpecs() == null)) {
            return;
        }

        PenalizerAttributeSpec spec;

        List<PenalizerAttributeSpec> specs = conf.getSpecs();
        int max = specs.size();
        for (int i = 0; i < max; i++) {
            spec = specs.get(i);

            // Suffixes start at .0 here, unlike the .1 numbering of the leverage keys; the loaders
            // accept any tail after the name constant, so .0 reads back.
            config.setProperty(CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_NAME + "." + i, spec.getName());
            config.setProperty(CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_OP + "." + i, spec.getOperator()
                    .operator());
            config.setProperty(CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_VALUE + "." + i,
                    spec.getValues());
        }
    }

    public static void persistPenalizableAttributeConfiguration(Configuration config,
            PenalizerPenalizableAttributeConfiguration conf) {
        ConfigurationHelper.clearProperties(config, CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_PREFIX);
        if (conf == null) {
            return;
        }

        // The penalty is written even when specs are null, but
        // createPenalizableAttributeConfiguration returns null without name keys, so such a
        // penalty is not read back as a configuration.
        config.setProperty(CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_PENALTY, conf.getPenalty());

        if (conf.getSpecs() == null) {
            return;
        }

        PenalizerAttributeSpec spec;

        List<PenalizerAttributeSpec> specs = conf.getSpecs();
        int max = specs.size();
        for (int i = 0; i < max; i++) {
            spec = specs.get(i);

            config.setProperty(CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_NAME + "." + i,
                    spec.getName());
            config.setProperty(CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_OP + "." + i, spec
                    .getOperator().operator());
            config.setProperty(CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_VALUE + "." + i,
                    spec.getValues());
        }
    }

    /**
     * Returns the tail after the prefix, dot included; both callers pass only keys that start with
     * the prefix.
     */
    private static String getNumberExtension(String key, String prefix) {
        return key.substring(prefix.length());
    }
}
