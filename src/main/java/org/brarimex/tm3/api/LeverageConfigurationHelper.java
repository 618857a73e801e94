/*
 * Reads numbered prioritization settings from a Commons Configuration into three lists of priority
 * attributes, and writes such lists back under the same keys. The constructor runs three loaders.
 * Each loader walks the keys under a prefix and takes the suffix after a driving key, which is the
 * name key or, for dates, the priority key. It uses that suffix to find the sibling keys of the
 * same entry. Creation and modification variants share one list per kind and are told apart by a
 * flag on each attribute. The static persist methods reverse this, numbering entries from .1; the
 * five-argument form adds value keys after the four-argument form has run.
 */
package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.tm3.api.configuration.attributes.LeverageAttributes;
import org.brarimex.tm3.api.configuration.attributes.priority.AttributePriority;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageDateAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageUserAttribute;

/**
 * Instances only read the configuration: the constructor fills the lists once and the getters
 * expose them.
 */
public class LeverageConfigurationHelper {

    /**
     * Each PREFIX constant is the root passed to getKeys, and the NAME and PRIORITY keys below it
     * take a per-entry suffix, so one entry is tm.prioritization.leverageAttr.name.1 paired with
     * tm.prioritization.leverageAttr.priority.1.
     */
    public static final String   CONFIG_LEVERAGE_ATTR_PREFIX             = "tm.prioritization.leverageAttr";

    public static final String   CONFIG_LEVERAGE_ATTR_NAME               = "tm.prioritization.leverageAttr.name";

    public static final String   CONFIG_LEVERAGE_ATTR_PRIORITY           = "tm.prioritization.leverageAttr.priority";

    public static final String   CONFIG_CREATIONUSER_PREFIX              = "tm.prioritization.creationUser";

    public static final String   CONFIG_CREATIONUSER_NAME                = "tm.prioritization.creationUser.name";

    public static final String   CONFIG_CREATIONUSER_PRIORITY            = "tm.prioritization.creationUser.priority";

    public static final String   CONFIG_MODIFICATIONUSER_PREFIX          = "tm.prioritization.modificationUser";

    public static final String   CONFIG_MODIFICATIONUSER_NAME            = "tm.prioritization.modificationUser.name";

    public static final String   CONFIG_MODIFICATIONUSER_PRIORITY        = "tm.prioritization.modificationUser.priority";

    /**
     * Date entries have no name key: their priority key drives the loop, and the start, end and
     * inclusive keys share its suffix.
     */
    public static final String   CONFIG_CREATIONDATE_PREFIX              = "tm.prioritization.creationDate";

    public static final String   CONFIG_CREATIONDATE_STARTVALUE          = "tm.prioritization.creationDate.startValue";

    public static final String   CONFIG_CREATIONDATE_STARTINCLUSIVE      = "tm.prioritization.creationDate.startInclusive";

    public static final String   CONFIG_CREATIONDATE_ENDVALUE            = "tm.prioritization.creationDate.endValue";

    public static final String   CONFIG_CREATIONDATE_ENDINCLUSIVE        = "tm.prioritization.creationDate.endInclusive";

    public static final String   CONFIG_CREATIONDATE_PRIORITY            = "tm.prioritization.creationDate.priority";

    public static final String   CONFIG_MODIFICATIONDATE_PREFIX          = "tm.prioritization.modificationDate";

    public static final String   CONFIG_MODIFICATIONDATE_STARTVALUE      = "tm.prioritization.modificationDate.startValue";

    public static final String   CONFIG_MODIFICATIONDATE_STARTINCLUSIVE  = "tm.prioritization.modificationDate.startInclusive";

    public static final String   CONFIG_MODIFICATIONDATE_ENDVALUE        = "tm.prioritization.modificationDate.endValue";

    public static final String   CONFIG_MODIFICATIONDATE_ENDINCLUSIVE    = "tm.prioritization.modificationDate.endInclusive";

    public static final String   CONFIG_MODIFICATIONDATE_PRIORITY        = "tm.prioritization.modificationDate.priority";

    /**
     * Stays null, not empty, when the configuration is null or holds no matching entries; the same
     * holds for the two lists below, so callers of the getters must check for null.
     */
    private List<PriorityLeverageAttribute>     _leverageAttributes = null;

    private List<PriorityLeverageUserAttribute> _userAttributes     = null;

    private List<PriorityLeverageDateAttribute> _dateAttributes     = null;

    /**
     * A null configuration leaves all three lists null. An IllegalArgumentException from a bad
     * priority in any loader aborts construction.
     */
    public LeverageConfigurationHelper(Configuration config){
        if (config == null){
            return;
        }

        loadLeverageAttributes(config);
        loadUserAttributes(config);
        loadDateAttributes(config);
    }

    @SuppressWarnings("unchecked")
    private void loadLeverageAttributes(Configuration config) {
        ArrayList<PriorityLeverageAttribute> specs = new ArrayList<PriorityLeverageAttribute>();

        // getKeys with a prefix yields the prefix key itself and the keys below it. Only keys
        // starting with the name constant open an entry, so the priority keys under the same
        // prefix are skipped here and reached through their suffix instead.
        Iterator<String> keys = config.getKeys(CONFIG_LEVERAGE_ATTR_PREFIX);
        while (keys.hasNext()) {
            String key = keys.next();
            if ((key.equals(CONFIG_LEVERAGE_ATTR_PREFIX))
                    || (!key.startsWith(CONFIG_LEVERAGE_ATTR_NAME))) {
                continue;
            }

            // The suffix is everything after the name constant. For example, key
            // tm.prioritization.leverageAttr.name.2 gives .2, which then selects
            // tm.prioritization.leverageAttr.priority.2.
            String ext = getNumberExtension(key, CONFIG_LEVERAGE_ATTR_NAME);

            String name = config.getString(key);
            // No default priority is given, so a missing priority key is passed on to valueOf as
            // null.
            String prio = config.getString(CONFIG_LEVERAGE_ATTR_PRIORITY + ext, null);

            AttributePriority priority = AttributePriority.valueOf(prio);
            if (priority == null) {
                throw new IllegalArgumentException("Illegal or missing priority `" + prio + "'.");
            }

            specs.add(new PriorityLeverageAttribute(name, priority));
        }

        if (specs.size() > 0) {
            _leverageAttributes = specs;
        }
    }

    /**
     * Creation-user entries are read first and modification-user entries second, into one list.
     * Order within each group follows the configuration's key iteration, and the flag set on each
     * attribute is what persist later uses to split them again.
     */
    private void loadUserAttributes(Configuration config) {
        ArrayList<PriorityLeverageUserAttribute> specs = new ArrayList<PriorityLeverageUserAttribute>();

        for (Iterator<String> keys = config.getKeys(CONFIG_CREATIONUSER_PREFIX); keys.hasNext(); ) {
            String key = keys.next();
            if ((key.equals(CONFIG_CREATIONUSER_PREFIX))
                    || (!key.startsWith(CONFIG_CREATIONUSER_NAME))) {
                continue;
            }

            String ext = getNumberExtension(key, CONFIG_CREATIONUSER_NAME);
            String value = config.getString(key);

            String prio = config.getString(CONFIG_CREATIONUSER_PRIORITY + ext, null);
            AttributePriority priority = AttributePriority.valueOf(prio);
            if (priority == null) {
                throw new IllegalArgumentException("Illegal or missing priority `" + prio + "'.");
            }

            PriorityLeverageUserAttribute temp = new PriorityLeverageUserAttribute(value, priority);
            temp.setCreationUser(true);

            specs.add(temp);
        }

        // Same steps as the creation loop, using the modificationUser keys. Numbering is
        // independent, so creationUser.name.1 and modificationUser.name.1 are two separate
        // entries.
        for (Iterator<?> keys = config.getKeys(CONFIG_MODIFICATIONUSER_PREFIX); keys.hasNext(); ) {
            String key = (String) keys.next();
            if ((key.equals(CONFIG_MODIFICATIONUSER_PREFIX))
                    || (!key.startsWith(CONFIG_MODIFICATIONUSER_NAME))) {
                continue;
            }

            String ext = getNumberExtension(key, CONFIG_MODIFICATIONUSER_NAME);
            String value = config.getString(key);

            String prio = config.getString(CONFIG_MODIFICATIONUSER_PRIORITY + ext, null);
            AttributePriority priority = AttributePriority.valueOf(prio);
            if (priority == null) {
                throw new IllegalArgumentException("Illegal or missing priority `" + prio + "'.");
            }

            PriorityLeverageUserAttribute temp = new PriorityLeverageUserAttribute(value, priority);
            temp.setCreationUser(false);

            specs.add(temp);
        }

        if (specs.size() > 0) {
            _userAttributes = specs;
        }
    }

    /**
     * Unlike the other loaders, the date loaders key off the priority constant, so an entry exists
     * only if its priority key is present. Start and end values are read as strings with a null
     * default and handed to UTC.parseNoSeparators. Both inclusive flags default to true when
     * absent.
     */
    private void loadDateAttributes(Configuration config) {
        ArrayList<PriorityLeverageDateAttribute> specs = new ArrayList<PriorityLeverageDateAttribute>();

        for (Iterator<String> keys = config.getKeys(CONFIG_CREATIONDATE_PREFIX); keys.hasNext(); ) {
            String key = keys.next();
            if ((key.equals(CONFIG_CREATIONDATE_PREFIX))
                    || (!key.startsWith(CONFIG_CREATIONDATE_PRIORITY))) {
                continue;
            }

            PriorityLeverageDateAttribute temp;

            // For example, key tm.prioritization.creationDate.priority.3 gives .3, which is then
            // used for startValue.3, endValue.3, startInclusive.3 and endInclusive.3.
            String ext = getNumberExtension(key, CONFIG_CREATIONDATE_PRIORITY);
            String prio = config.getString(key);

            Date startDate = UTC.parseNoSeparators(config.getString(CONFIG_CREATIONDATE_STARTVALUE
                    + ext, null));
            boolean startInclusive = config.getBoolean(CONFIG_CREATIONDATE_STARTINCLUSIVE + ext,
                    true);
            Date endDate = UTC.parseNoSeparators(config.getString(CONFIG_CREATIONDATE_ENDVALUE
                    + ext, null));
            boolean endInclusive = config.getBoolean(CONFIG_CREATIONDATE_ENDINCLUSIVE + ext, true);

            AttributePriority priority = AttributePriority.valueOf(prio);
            if (priority == null) {
                throw new IllegalArgumentException("Illegal or missing priority `" + prio + "'.");
            }

            // The last argument true marks a creation-date range; the modification loop passes
            // false, and persist splits the list on isCreationDate.
            temp = new PriorityLeverageDateAttribute(priority, startDate, endDate, startInclusive,
                    endInclusive, true);
            specs.add(temp);
        }

        // Same reading as the creation loop, using the modificationDate keys, with its own suffix
        // numbering.
        for (Iterator<String> keys = config.getKeys(CONFIG_MODIFICATIONDATE_PREFIX); keys
                .hasNext(); ) {

            String key = keys.next();
            if ((key.equals(CONFIG_MODIFICATIONDATE_PREFIX))
                    || (!key.startsWith(CONFIG_MODIFICATIONDATE_PRIORITY))) {
                continue;
            }

            PriorityLeverageDateAttribute temp;

            String ext = getNumberExtension(key, CONFIG_MODIFICATIONDATE_PRIORITY);
            String prio = config.getString(key);

            Date startDate = UTC.parseNoSeparators(config.getString(CONFIG_MODIFICATIONDATE_STARTVALUE
                    + ext, null));
            Date endDate = UTC.parseNoSeparators(config.getString(CONFIG_MODIFICATIONDATE_ENDVALUE
                    + ext, null));
            boolean startInclusive = config.getBoolean(CONFIG_MODIFICATIONDATE_STARTINCLUSIVE
                    + ext, true);
            boolean endInclusive = config.getBoolean(CONFIG_MODIFICATIONDATE_ENDINCLUSIVE + ext,
                    true);

            AttributePriority priority = AttributePriority.valueOf(prio);
            if (priority == null) {
                throw new IllegalArgumentException("Illegal or missing priority `" + prio + "'.");
            }

            temp = new PriorityLeverageDateAttribute(priority, startDate, endDate, startInclusive,
                    endInclusive, false);

            specs.add(temp);
        }

        if (specs.size() > 0) {
            _dateAttributes = specs;
        }
    }

    /**
     * Returns the key's tail after the prefix, dot included. Every caller has already checked that
     * the key starts with the prefix, so the substring stays in range.
     */
    private String getNumberExtension(String key, String prefix) {
        return key.substring(prefix.length());
    }

    /**
     * Returns the held list itself, or null when nothing was loaded.
     */
    public List<PriorityLeverageAttribute> getLeverageAttributes() {
        return _leverageAttributes;
    }

    public List<PriorityLeverageUserAttribute> getUserAttributes() {
        return _userAttributes;
    }

    public List<PriorityLeverageDateAttribute> getDateAttributes() {
        return _dateAttributes;
    }

    /**
     * Writes each list under its keys with suffixes .1, .2 and so on; a null list writes nothing
     * for its kind. This overload is package-private, and the public five-argument overload calls
     * it first.
     */
    static void persist(Configuration config, List<PriorityLeverageAttribute> leverageAttributes,
            List<PriorityLeverageUserAttribute> userAttributes, List<PriorityLeverageDateAttribute> dateAttributes) {
        if (leverageAttributes != null) {
            int count = 1;
            PriorityLeverageAttribute attr;
            int max = leverageAttributes.size();
            for (int i = 0; i < max; i++) {
                attr = leverageAttributes.get(i);
                // count starts at 1 and grows once per element, so element i gets suffix .(i+1).
                // The five-argument persist relies on this to put each value key beside its name
                // key.
                String ext = "." + String.valueOf(count++);
                config.setProperty(CONFIG_LEVERAGE_ATTR_NAME + ext, attr.getKey());
                config.setProperty(CONFIG_LEVERAGE_ATTR_PRIORITY + ext, attr.getPriority().name());
            }
        }

        // Two passes over the same list, each with its own counter: the first writes only creation
        // users and the second only modification users. For example, [creation A, modification B,
        // creation C] writes creationUser .1 = A and .2 = C, and modificationUser .1 = B.
        if (userAttributes != null) {
            int count = 1;
            PriorityLeverageUserAttribute attr;
            int max = userAttributes.size();
            for (int i = 0; i < max; i++) {
                attr = userAttributes.get(i);
                if (attr.isCreationUser()) {
                    String ext = "." + String.valueOf(count++);
                    config.setProperty(CONFIG_CREATIONUSER_NAME + ext, attr.getValue());
                    config.setProperty(CONFIG_CREATIONUSER_PRIORITY + ext, attr.getPriority().name());
                }
            }

            int count1 = 1;
            PriorityLeverageUserAttribute attr1;
            int max1 = userAttributes.size();
            for (int i = 0; i < max1; i++) {
                attr1 = userAttributes.get(i);
                if (!attr1.isCreationUser()) {
                    String ext = "." + String.valueOf(count1++);
                    config.setProperty(CONFIG_MODIFICATIONUSER_NAME + ext, attr1.getValue());
                    config.setProperty(CONFIG_MODIFICATIONUSER_PRIORITY + ext, attr1.getPriority()
                            .name());
                }
            }
        }

        // Same two-pass split for dates. Each entry writes its start and end through
        // UTC.valueOfNoSeparators, its two inclusive flags and its priority name, which together
        // are the keys the date loader reads for one suffix.
        if (dateAttributes != null) {
            int count = 1;
            PriorityLeverageDateAttribute attr;
            int max = dateAttributes.size();
            for (int i = 0; i < max; i++) {
                attr = dateAttributes.get(i);
                if (attr.isCreationDate()) {
                    String ext = "." + String.valueOf(count++);
                    config.setProperty(CONFIG_CREATIONDATE_STARTVALUE + ext,
                            UTC.valueOfNoSeparators(attr.getStartDate()));
                    config.setProperty(CONFIG_CREATIONDATE_ENDVALUE + ext,
                            UTC.valueOfNoSeparators(attr.getEndDate()));
                    config.setProperty(CONFIG_CREATIONDATE_STARTINCLUSIVE + ext,
                            attr.isIncludeStart());
                    config.setProperty(CONFIG_CREATIONDATE_ENDINCLUSIVE + ext, attr.isIncludeEnd());
                    // The priority key is the one the loader iterates on, so without it the other
                    // keys of this suffix would be ignored when reading.
                    config.setProperty(CONFIG_CREATIONDATE_PRIORITY + ext, attr.getPriority()
                            .name());
                }
            }

            int count1 = 1;
            PriorityLeverageDateAttribute attr1;
            int max1 = dateAttributes.size();
            for (int i = 0; i < max1; i++) {
                attr1 = dateAttributes.get(i);
                if (attr1.isCreationDate() == false) {
                    String ext = "." + String.valueOf(count1++);
                    config.setProperty(CONFIG_MODIFICATIONDATE_STARTVALUE + ext,
                            UTC.valueOfNoSeparators(attr1.getStartDate()));
                    config.setProperty(CONFIG_MODIFICATIONDATE_ENDVALUE + ext,
                            UTC.valueOfNoSeparators(attr1.getEndDate()));
                    config.setProperty(CONFIG_MODIFICATIONDATE_STARTINCLUSIVE + ext,
                            attr1.isIncludeStart());
                    config.setProperty(CONFIG_MODIFICATIONDATE_ENDINCLUSIVE + ext,
                            attr1.isIncludeEnd());
                    config.setProperty(CONFIG_MODIFICATIONDATE_PRIORITY + ext, attr1.getPriority()
                            .name());
                }
            }
        }
    }

    /**
     * As the four-argument persist. With the new attribute format on, each leverage attribute also
     * gets the value key that LeverageAttributesExtractor reads back, e.g.
     * tm.prioritization.leverageAttr.value.1: "%value%" for a TXLF query attribute, "%notempty%"
     * for an empty-query one, else its fixed value; a name in none of them gets no value key.
     */
    public static void persist(Configuration config, List<PriorityLeverageAttribute> leverageAttributes,
            List<PriorityLeverageUserAttribute> userAttributes, List<PriorityLeverageDateAttribute> dateAttributes,
            LeverageAttributes attributes) {
        persist(config, leverageAttributes, userAttributes, dateAttributes);
        // Beyond the base keys nothing more is written without a leverage list, without an
        // attributes object, or when its new-attribute switch is off.
        if (leverageAttributes == null || attributes == null || !attributes.isNewAttributesEnabled()) {
            return;
        }
        // Index i+1 matches the suffix the base persist gave the same element; for example, the
        // third attribute has name.3 and gets value.3.
        for (int i = 0; i < leverageAttributes.size(); i++) {
            String name = leverageAttributes.get(i).getKey();
            String value = null;
            // The checks run in this order, so a name in both the TXLF and the empty-query sets
            // gets %value%. The hard-coded map lookup can also return null, which leaves that
            // entry without a value key.
            if (attributes.getTxlfQueryAttributes() != null && attributes.getTxlfQueryAttributes().contains(name)) {
                value = "%value%";
            } else if (attributes.getEmptyQueryAttributes() != null && attributes.getEmptyQueryAttributes().contains(name)) {
                value = "%notempty%";
            } else if (attributes.getHardCodedQueryAttributes() != null) {
                value = attributes.getHardCodedQueryAttributes().get(name);
            }
            if (value != null) {
                config.setProperty("tm.prioritization.leverageAttr.value." + (i + 1), value);
            }
        }
    }

}
