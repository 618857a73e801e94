/*
 * Decides whether a match stays golden and what attribute penalty it gets, by checking each
 * configured attribute spec against the match's attribute map, with the document's value for the
 * same attribute added as an extra value to compare against. Golden checks go through the context
 * comparator and stop at the first spec that fails. Penalty checks use the plain comparator in one
 * of two ways. Either the first failing spec costs the configuration's single penalty, or, when
 * any spec carries its own positive penalty value, every failing spec adds its own penalty. Both
 * comparators are built once per instance and hold only their operator maps, so one instance can
 * serve many matches.
 */
package org.brarimex.tm3.penalizer2.attributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.api.PenalizerAttributeConfiguration.PenalizerAttributeOperator;
import org.brarimex.tm3.api.PenalizerAttributeConfiguration.PenalizerAttributeSpec;
import org.brarimex.tm3.api.PenalizerGoldenAttributeConfiguration;
import org.brarimex.tm3.api.PenalizerPenalizableAttributeConfiguration;
import org.brarimex.tm3.api.configuration.OriginalFilenameHelper;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.penalizer2.Match;
import org.brarimex.tm3.penalizer2.TmMatchPenalizer;

public class AttributePenalizator {

    /**
     * Logs under the TmMatchPenalizer category, so these debug lines appear alongside that class's
     * output.
     */
    private static final Log logger = LogFactory.getLog(TmMatchPenalizer.class);

    private AttributesComparator _attributesComparator;

    private ContextAttributeComparator _contextAttributeComparator;

    private OriginalFilenameHelper _originalFilenameHelper;

    private PenalizerConfiguration _penalizerConfiguration;

    /**
     * Builds a new instance on each call; nothing is cached or shared between instances.
     */
    public static AttributePenalizator getInstance(OriginalFilenameHelper originalFilenameHelper,
            PenalizerConfiguration penalizerConfiguration) {
        return new AttributePenalizator(originalFilenameHelper, penalizerConfiguration);
    }

    private AttributePenalizator(OriginalFilenameHelper originalFilenameHelper,
            PenalizerConfiguration penalizerConfiguration) {
        _originalFilenameHelper = originalFilenameHelper;
        _penalizerConfiguration = penalizerConfiguration;
        _attributesComparator = new AttributesComparator();
        _contextAttributeComparator = new ContextAttributeComparator();
    }

    /**
     * Returns false at the first golden spec the match fails. Returns true when there is no golden
     * configuration, the spec list is null or empty, or every spec passes.
     */
    public boolean isGoldenByAttributes(Match tu, Map<String, String> attributeMap) {

        if (logger.isDebugEnabled()) {
            logger.debug("------");
            logger.debug("Golden TU check with doc attrs = " + attributeMap);
        }

        PenalizerGoldenAttributeConfiguration goldenConfig = getPenalizerConfiguration()
                .getGoldenAttributesConfiguration();

        if (Objects.nonNull(goldenConfig)) {
            List<PenalizerAttributeSpec> specs = goldenConfig.getSpecs();
            if (CollectionUtils.isNotEmpty(specs)) {
                for (PenalizerAttributeSpec spec : specs) {
                    // A spec with no names or exactly one name is checked by spec.getName(). A
                    // spec with two or more names passes if any one of its names passes.
                    if (CollectionUtils.isEmpty(spec.getNames()) || spec.getNames().size() == 1) {
                        // Passing true selects the context comparator, whose operator mapping
                        // differs from the one the penalty check uses.
                        if (!compareAttribute(spec, tu.getAttributeMap(), attributeMap, true)) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("   golden status vetoed because of attribute diff for " + spec.getName()
                                        + " " + spec.getOperator().operator() + " " + spec.getValues());
                            }
                            return false;
                        }
                    } else {
                        if (!compareContextMultipleAttribute(spec, tu.getAttributeMap(), attributeMap)) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("   golden status vetoed because of attribute diff for " + spec.getNames()
                                        + " " + spec.getOperator().operator() + " " + spec.getValues());
                            }
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Takes the summing path only when some spec has a positive penalty value; otherwise the first
     * failing spec costs the configuration's single penalty. With no penalizable configuration the
     * result is 0.
     */
    public int penalizeAttributes(final Match tu, final Map<String, String> attributeMap) {
        int result;
        if (getPenalizerConfiguration().getPenalizableAttributesConfiguration() != null) {
            if (shouldPenalizeAttributesSeparate(getPenalizerConfiguration().getPenalizableAttributesConfiguration())) {
                result = penalizeAttributesSeparate(tu, attributeMap,
                        getPenalizerConfiguration().getPenalizableAttributesConfiguration());
            } else {
                result = penalizeAttributes(tu, attributeMap,
                        getPenalizerConfiguration().getPenalizableAttributesConfiguration());
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Looks up the TU value for spec.getName() and checks it against the spec's values plus the
     * document's value. When the spec's isEmpty flag is set, every configured value is kept,
     * including empty ones, so an empty string can match a missing TU value through areEmptyEqual.
     * Otherwise null and empty values are dropped.
     */
    private boolean compareAttribute(PenalizerAttributeSpec spec, Map<String, String> tuAttrs,
            Map<String, String> attributeMap, boolean context) {

        PenalizerAttributeOperator op = spec.getOperator();
        String name = spec.getName();
        List<String> values = new ArrayList<String>();
        if (spec.getValues() != null) {
            for (String value : spec.getValues()) {
                if (spec.isEmpty()) {
                    values.add(value);
                }
                if (!spec.isEmpty() && StringUtils.isNotEmpty(value)) {
                    values.add(value);
                }
            }
        }

        String tuValue = tuAttrs.get(name);

        // This appends the document's value to values, so the list the comparator sees can be
        // longer than the spec's configured list.
        tuValue = overwriteKnownAttribute(tuValue, name, attributeMap, values);

        return context ? getContextAttributeComparator().compareAttributes(tuValue, values, op)
                : getAttributesComparator().compareAttributes(tuValue, values, op);
    }

    /**
     * Tries each name in turn and returns true at the first one that passes. Returns false if none
     * pass, including when every name is skipped.
     */
    private boolean compareContextMultipleAttribute(PenalizerAttributeSpec spec, Map<String, String> tuAttrs,
            Map<String, String> attributeMap) {
        PenalizerAttributeOperator op = spec.getOperator();
        List<String> values = new ArrayList<String>();
        String tuValue;
        if (spec.getValues() != null) {
            for (String value : spec.getValues()) {
                if (spec.isEmpty()) {
                    values.add(value);
                }
                if (!spec.isEmpty() && StringUtils.isNotEmpty(value)) {
                    values.add(value);
                }
            }
        }

        for (String name : spec.getNames()) {
            tuValue = tuAttrs.get(name);
            // A fresh copy per name keeps one name's document value out of the next name's
            // comparison. Example: values [x] with doc a=y and b=z gives [x, y] for a and [x, z]
            // for b.
            List<String> tempValues = new ArrayList<String>(values);
            tuValue = overwriteKnownAttribute(tuValue, name, attributeMap, tempValues);
            // A name with no TU value and nothing to compare against is skipped rather than
            // counted as passing. The single-name path differs: there canCompare would let such a
            // spec pass.
            if (StringUtils.isEmpty(tuValue) && CollectionUtils.isEmpty(tempValues)) {
                continue;
            }
            if (getContextAttributeComparator().compareAttributes(tuValue, tempValues, op)) {
                return true;
            }
        }

        return false;
    }

    private AttributesComparator getAttributesComparator() {
        return _attributesComparator;
    }

    private ContextAttributeComparator getContextAttributeComparator() {
        return _contextAttributeComparator;
    }

    private OriginalFilenameHelper getOriginalFilenameHelper() {
        return _originalFilenameHelper;
    }

    private PenalizerConfiguration getPenalizerConfiguration() {
        return _penalizerConfiguration;
    }

    /**
     * Adds the document's non-empty value for name to the caller's values list and returns the TU
     * value. The TU value changes only for filename, and a null document map leaves both
     * unchanged.
     */
    private String overwriteKnownAttribute(String tuValue, String name, Map<String, String> attributeMap,
            List<String> values) {
        if (attributeMap != null) {
            // overwrite a few known attributes
            if (name.equalsIgnoreCase("filename")) {
                // filename attribute requires cleaning of the fileId before
                // match
                if (tuValue != null && getOriginalFilenameHelper() != null) {
                    tuValue = getOriginalFilenameHelper().getOriginalFilename(tuValue);
                }

                String docValue = attributeMap.get(name);
                if (getOriginalFilenameHelper() != null) {
                    // The document value is cleaned the same way as the TU value, so both sides
                    // are compared in the same form. Without a helper, both are compared as
                    // stored.
                    docValue = getOriginalFilenameHelper().getOriginalFilename(docValue);
                }
                if (StringUtils.isNotEmpty(docValue)) {
                    values.add(docValue);
                }

            } else {
                String docValue = attributeMap.get(name);
                if (StringUtils.isNotEmpty(docValue)) {
                    values.add(docValue);
                }
            }
        }
        return tuValue;
    }

    /**
     * All-or-nothing scoring. Returns 0 when the config is null, the penalty is 0 or the specs are
     * null. Otherwise returns the full configured penalty as soon as one spec fails, without
     * checking the rest. Example: penalty 20 with the second of three specs failing gives 20.
     */
    private int penalizeAttributes(final Match tu, Map<String, String> attributeMap,
            PenalizerPenalizableAttributeConfiguration config) {
        if (config == null || config.getPenalty() == 0) {
            return 0;
        }
        List<PenalizerAttributeSpec> specs = config.getSpecs();
        if (specs == null) {
            return 0;
        }
        int max = specs.size();
        for (int i = 0; i < max; i++) {
            PenalizerAttributeSpec spec = specs.get(i);
            // False selects the plain comparator, where a false result means this spec's condition
            // was hit and the penalty applies.
            if (!compareAttribute(spec, tu.getAttributeMap(), attributeMap, false)) {
                return config.getPenalty();
            }
        }
        return 0;
    }

    /**
     * Adds one penalty per failing spec: the spec's own value when non-zero, otherwise the
     * configuration penalty, truncated to int at the end. Example: config penalty 10 with failing
     * specs valued 5 and 0 gives 5 + 10 = 15. Only reached after shouldPenalizeAttributesSeparate
     * found a non-null spec list.
     */
    private int penalizeAttributesSeparate(final Match tu, Map<String, String> attributeMap,
            PenalizerPenalizableAttributeConfiguration config) {
        Double penalty = 0d;
        List<PenalizerAttributeSpec> specs = config.getSpecs();
        int max = specs.size();
        for (int i = 0; i < max; i++) {
            PenalizerAttributeSpec spec = specs.get(i);
            if (!compareAttribute(spec, tu.getAttributeMap(), attributeMap, false)) {
                penalty += (spec.getPenaltyValue() == 0) ? config.getPenalty() : spec.getPenaltyValue();
            }
        }
        return penalty.intValue();
    }

    /**
     * Returns true as soon as any spec has a positive penalty value; a null config or spec list
     * yields false.
     */
    private boolean shouldPenalizeAttributesSeparate(PenalizerPenalizableAttributeConfiguration config) {
        if (config != null && config.getSpecs() != null) {
            for (PenalizerAttributeSpec spec : config.getSpecs())
                if (spec.getPenaltyValue() > 0) {
                    return true;
                }
            return false;
        }
        return false;
    }

}
