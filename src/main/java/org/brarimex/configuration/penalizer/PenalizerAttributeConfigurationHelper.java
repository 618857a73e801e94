/*
 * Reads and writes penalizer attribute rules, kept as numbered property groups (name, operator,
 * values and, for penalizable rules, a penalty) in an Apache Commons Configuration. The public
 * create methods pass a key family to createConfiguration, which groups properties by their
 * numeric suffix and builds one spec per group through addSpec. The persist methods go the other
 * way through persistAttributes, which rewrites the whole family with 1-based indices that the
 * reader can parse back. The boolean "tm.attributes.new" changes how values are filtered on read
 * and how they are encoded on write.
 */
package org.brarimex.configuration.penalizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.tm3.api.PenalizerAttributeConfiguration;
import org.brarimex.tm3.api.PenalizerAttributeConfiguration.PenalizerAttributeOperator;
import org.brarimex.tm3.api.PenalizerAttributeConfiguration.PenalizerAttributeSpec;
import org.brarimex.tm3.api.PenalizerGoldenAttributeConfiguration;
import org.brarimex.tm3.api.PenalizerPenalizableAttributeConfiguration;
import org.brarimex.tm3.api.configuration.attributes.LeverageAttributes;

public class PenalizerAttributeConfigurationHelper {    

    private static final String DOT = ".";

    /**
     * Returns null when no context spec survives filtering; the caller must handle that.
     */
    public static PenalizerGoldenAttributeConfiguration createContextAttributeConfiguration(
                                                                                            final Configuration config) {
        return createConfiguration(config, "penalizer.tm.context",
                                   "penalizer.tm.context.name",
                                   "penalizer.tm.context.op",
                                   "penalizer.tm.context.value", null);
    }

    public static PenalizerGoldenAttributeConfiguration createGoldenAttributeConfiguration(
                                                                                           final Configuration config) {
        return createConfiguration(config, "penalizer.tm.golden",
                                   "penalizer.tm.golden.name",
                                   "penalizer.tm.golden.op",
                                   "penalizer.tm.golden.value", null);
    }

    /**
     * Only this create method passes a penalty key, so only it yields the penalizable type with a
     * global penalty.
     */
    public static PenalizerPenalizableAttributeConfiguration createPenalizableAttributeConfiguration(
                                                                                                      final Configuration config) {
        return createConfiguration(config, "penalizer.tm.attributes",
                                   "penalizer.tm.attributes.name",
                                   "penalizer.tm.attributes.op",
                                   "penalizer.tm.attributes.value",
                                   "penalizer.tm.attributes.penalty");
    }

    public static void persistGoldenAttributeConfiguration(
    		
                                                            final Configuration config,
                                                            final PenalizerGoldenAttributeConfiguration conf, 
                                                            final LeverageAttributes leverageAttributes) {
        persistAttributes(config, conf, "penalizer.tm.context",
                          "penalizer.tm.context.name",
                          "penalizer.tm.context.op",
                          "penalizer.tm.context.value", null, leverageAttributes );
    }

    public static void persistPenalizableAttributeConfiguration(
                                                                 final Configuration config,
                                                                 final PenalizerPenalizableAttributeConfiguration conf, 
                                                                 final LeverageAttributes leverageAttributes) {
        persistAttributes(config, conf, "penalizer.tm.attributes",
                          "penalizer.tm.attributes.name",
                          "penalizer.tm.attributes.op",
                          "penalizer.tm.attributes.value",
                          "penalizer.tm.attributes.penalty", leverageAttributes);
    }

    /**
     * Builds one spec from a group's raw values and adds it to specs only if the mode allows it;
     * specs is the accumulator shared with createConfiguration.
     */
    private static void addSpec(
                                 String op,
                                 String name,
                                 double localPenalty,
                                 List<String> values,
                                 boolean newConfigEnabled,
                                 List<PenalizerAttributeSpec> specs) {
        List<String> result = new ArrayList<>();

        boolean specialNotationFounded = false;
        
        for (String v : values) {
            // The validity check comes first, so invalid values are logged and dropped in both
            // modes, even the markers.
            if (!ConfigurationHelper.isValidValue(v)) {
                ConfigurationHelper.logWrongProperty(v);          
            } else if (newConfigEnabled && v.equalsIgnoreCase("%empty%")) {                          
                // In the new mode "%empty%" is stored as an empty string, which later sets the
                // spec's empty flag.
                result.add(StringUtils.EMPTY);
            } else if (newConfigEnabled && v.equalsIgnoreCase("%value%")) {
                //placeholder value is not stored, only its presence is recorded
                specialNotationFounded = true;
            } else if (newConfigEnabled && StringUtils.isEmpty(v)) {
                continue;                      
            } else {
                result.add(v);
            }
        }

        // The loop runs before this check, so a group with no operator still logs its invalid
        // values before it fails; the message then shows "null".
        if (op == null) {
            throw new IllegalArgumentException(
                    "Illegal or missing operator `" + op + "'.");
        }
        PenalizerAttributeOperator operator = PenalizerAttributeOperator
                .toEnum(op);
        PenalizerAttributeSpec spec = new PenalizerAttributeSpec(name, operator,
                result, localPenalty);
        // Example in the new mode: values ["%empty%", "a", ""] give result ["", "a"], so the flag
        // is set.
        if(!result.isEmpty() && newConfigEnabled && result.contains(StringUtils.EMPTY)) {
        	spec.setEmpty(true);
        }
       
        // In the new mode a group whose values were all blank or invalid, with no "%value%"
        // marker, is dropped silently; in the old mode every group is kept, even with an empty
        // list.
        if(newConfigEnabled && (!result.isEmpty() || specialNotationFounded)) { 
        	specs.add(spec);                
        } else if(!newConfigEnabled) { 
        	specs.add(spec);                
        }
    }

    /**
     * Walks every key under prefixKey, takes keys that start with nameKey as group anchors, and
     * builds each group's other keys from the same suffix; the result type depends on whether
     * penaltyKey is given.
     */
    private static <T extends PenalizerAttributeConfiguration> T createConfiguration(
                                                                                     final Configuration config,
                                                                                     final String prefixKey,
                                                                                     final String nameKey,
                                                                                     final String operatorKey,
                                                                                     final String valueKey,
                                                                                     final String penaltyKey) {
        //Checks is new Penalization attributes configuration enabled
        boolean newConfigEnabled = newConfigEnabled(config);

        List<PenalizerAttributeSpec> specs = new ArrayList<>();

        // The global penalty stays 0 when the penalty key is missing.
        int penalty = 0;

        Iterator<?> keys = config.getKeys(prefixKey);

        String key;

        while (keys.hasNext()) {
            key = (String) keys.next();
            // Some Configuration implementations return the prefix key itself among the keys, so
            // it is skipped.
            if (key.equals(prefixKey)) {
                continue;
            }

            // Only the exact penalty key is the global penalty; indexed keys such as "penalty.1"
            // fall through and are skipped by the name check below.
            if (StringUtils.isNotEmpty(penaltyKey) && key.equals(penaltyKey)) {
                penalty = config.getInt(key);
                continue;
            }

            if (!key.startsWith(nameKey)) {
                continue;
            }

            // For key "penalizer.tm.attributes.name.2" this yields ".2", which is appended to the
            // op, value and penalty keys of the same group.
            String ext = getNumberExtension(key, nameKey);

            String name = ConfigurationHelper.getStringValue(config, key, null);
            if (name == null) {
                continue;
            }

            // A missing operator gives null here, and addSpec then throws, aborting the whole
            // read.
            String op = ConfigurationHelper.getStringValue(config, operatorKey + ext, null);
            
            // Golden and context groups have no penalty key, so their local penalty stays 0.
            double localPenalty = 0;
            if (StringUtils.isNotEmpty(penaltyKey)) {
                localPenalty = ConfigurationHelper.getDoubleValue(config, penaltyKey+ext, 0);
            }

            List<String> values = org.brarimex.foundation3.configuration.ConfigurationHelper.getList(config, valueKey + ext, new ArrayList<String>());           

            addSpec(op, name, localPenalty, values, newConfigEnabled, specs);      
        }

        //For a case, when we have not got correct attributes configuration
        if (specs.size() == 0) {
            return null;
        }

        // The cast to T is unchecked; it holds only if the caller's declared return type matches
        // the penaltyKey choice made by the public method.
        if (StringUtils.isNotEmpty(penaltyKey)) {
            return (T) new PenalizerPenalizableAttributeConfiguration(specs,
                                                                      penalty);
        } else {
            return (T) new PenalizerGoldenAttributeConfiguration(specs);
        }
    }

    /**
     * Returns the key's tail after the prefix, dot included, such as ".3"; it assumes key starts
     * with prefix.
     */
    private static String getNumberExtension(String key, String prefix) {
        return key.substring(prefix.length());
    }

    /**
     * Chooses the values to write for one spec, turning the spec's state back into the marker
     * strings that addSpec reads.
     */
    private static List<String> getValues(Configuration configuration, PenalizerAttributeSpec spec, LeverageAttributes leverageAttributes) {
    
        if (newConfigEnabled(configuration)){
            // A spec flagged empty is written as "%empty%" alone, so any other values it held are
            // not persisted.
            if (spec.isEmpty()){
                return List.of("%empty%");
            }else if(leverageAttributes != null && CollectionUtils.isNotEmpty(leverageAttributes.getTxlfPenalizationAttributes()) && leverageAttributes.getTxlfPenalizationAttributes().contains(spec.getName())) {
                //mark Penalization Attributes values as TXLF
                return List.of("%value%");
            }else { 
            	return spec.getValues();
            }                           
        }else {
        	return spec.getValues();
        } 
    }

  //Reads 'tm.attributes.new' property from the configuration 
    private static boolean newConfigEnabled(Configuration configuration) {
        // A missing property means the old mode.
        return configuration.getBoolean("tm.attributes.new", false);    
    }

    /**
     * Rewrites one key family from conf; a null conf or spec list leaves the configuration
     * untouched.
     */
    private static void persistAttributes(
                                           final Configuration config,
                                           final PenalizerAttributeConfiguration conf,
                                           final String prefixKey,
                                           final String nameKey,
                                           final String operatorKey,
                                           final String valueKey,
                                           final String penaltyKey,
                                           final LeverageAttributes leverageAttributes) {

        if (conf == null || conf.getSpecs() == null) {
            return;
        }
        // All keys under the prefix are cleared first, so groups with higher indices from an
        // earlier save don't survive when fewer specs are written.
        org.brarimex.foundation3.configuration.ConfigurationHelper.clearProperties(config, prefixKey);
        // The cast relies on only the penalizable caller passing a penalty key.
        if (StringUtils.isNotEmpty(penaltyKey)) {
            config.setProperty(penaltyKey,
                               ((PenalizerPenalizableAttributeConfiguration) conf)
                                       .getPenalty());
                  
        }

        List<PenalizerAttributeSpec> specs = conf.getSpecs();

        for (int i = 0; i < specs.size(); i++) {
            PenalizerAttributeSpec spec = specs.get(i);

            // Indices start at 1, and with DOT they form suffixes such as ".1" that
            // getNumberExtension reads back.
            int index = i + 1;

            config.setProperty(nameKey + DOT + index, spec.getName());
            config.setProperty(operatorKey + DOT + index,
                               spec.getOperator().operator());
            // The new-mode check is repeated per spec from the configuration being written, so it
            // follows whatever "tm.attributes.new" holds at this time.
            List<String> values = getValues(config, spec, leverageAttributes);       
            
            config.setProperty(valueKey + DOT + index, values);

            // A local penalty of 0 or less is not written; on read a missing key defaults to 0, so
            // zero values round-trip, while negative ones come back as 0.
            if (StringUtils.isNotEmpty(penaltyKey)
                && spec.getPenaltyValue() > 0) {
                config.setProperty(penaltyKey + DOT + index,
                                   spec.getPenaltyValue());
            }
        }
    }
}
