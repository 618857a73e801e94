/*
 * Compares a translation-memory match's attributes with the current document's attributes in two
 * ways. isGoldenByAttributes vetoes golden status when any golden spec fails under the context
 * comparator. penalizeAttributes turns failed penalizable specs into an integer penalty using the
 * plain comparator. That penalty is counted once for any failure, or summed per spec when some
 * spec carries its own penalty value. Both routes go through compareAttribute, which gathers the
 * spec's allowed values, appends the document's own value, and reduces filenames through the
 * optional helper.
 */
package org.brarimex.tm3.penalizer2.attributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
   * Messages are logged under the TmMatchPenalizer category, not this class.
   */
  private static final Log logger = LogFactory.getLog(TmMatchPenalizer.class);

  /**
   * This is the only way to build an instance, and each call returns a new one with fresh
   * comparators.
   */
  public static AttributePenalizator getInstance(
              OriginalFilenameHelper originalFilenameHelper,
              PenalizerConfiguration penalizerConfiguration) {
    return new AttributePenalizator(originalFilenameHelper,
        penalizerConfiguration);
  }

  private AttributesComparator _attributesComparator;
  private ContextAttributeComparator _contextAttributeComparator;
  private OriginalFilenameHelper _originalFilenameHelper;
  private PenalizerConfiguration _penalizerConfiguration;

  private AttributePenalizator(
              OriginalFilenameHelper originalFilenameHelper,
              PenalizerConfiguration penalizerConfiguration) {
    _originalFilenameHelper = originalFilenameHelper;
    _penalizerConfiguration = penalizerConfiguration;
    _attributesComparator = new AttributesComparator();
    _contextAttributeComparator = new ContextAttributeComparator();
  }

  /**
   * Returns true when there is no golden configuration or no specs. Otherwise the first spec that
   * fails under the context comparator ends the loop with false, so later specs are not checked.
   */
  public boolean isGoldenByAttributes(Match tu, Map<String, String> attributeMap) {

    if (logger.isDebugEnabled()) {
      logger.debug("------");
      logger.debug("Golden TU check with doc attrs = " + attributeMap);
    }

    PenalizerGoldenAttributeConfiguration goldenConfig = getPenalizerConfiguration().getGoldenAttributesConfiguration();
    if (goldenConfig != null) {
      List<PenalizerAttributeSpec> specs = goldenConfig.getSpecs();
      if (CollectionUtils.isNotEmpty(specs)) {
        for (int i = 0; i < specs.size(); i++) {
          PenalizerAttributeSpec spec = specs.get(i);
          // go through each spec and if ANY of them exclude golden status
          // then return false
          if (!compareAttribute(spec, tu.getAttributeMap(), attributeMap,
                                true)) {

            if (logger.isDebugEnabled()) {
              logger.debug("   golden status vetoed because of attribute diff for " + spec.getName() + " " + spec.getOperator().operator() + " " + spec.getValues());
            }

            return false; // exclude golden status
          }

        }
      }

    }

    return true;
  }

  /**
   * Separate mode is chosen when any spec has a positive penalty value. Without a penalizable
   * configuration the result is 0.
   */
  public int penalizeAttributes(Match tu, Map<String, String> attributeMap) {

    if (getPenalizerConfiguration()
            .getPenalizableAttributesConfiguration() != null) {
      if (shouldPenalizeAttributesSeparate(getPenalizerConfiguration()
              .getPenalizableAttributesConfiguration())) {
        return penalizeAttributesSeparate(tu, attributeMap,
                getPenalizerConfiguration()
                        .getPenalizableAttributesConfiguration());
      } else {
        return penalizeAttributes(tu, attributeMap,
                getPenalizerConfiguration()
                        .getPenalizableAttributesConfiguration());
      }

    }
    return 0;

  }

  /**
   * The value list is built fresh on each call. When spec.isEmpty() is true every configured value
   * is kept; otherwise null and empty ones are dropped, so spec values ["", "IT"] give ["IT"]. The
   * context flag picks ContextAttributeComparator for golden checks and AttributesComparator for
   * penalties.
   */
  private boolean compareAttribute(PenalizerAttributeSpec spec,
                                   Map<String, String> tuAttrs,
                                   Map<String, String> attributeMap,
                                   boolean context) {
    PenalizerAttributeOperator op = spec.getOperator();
    String name = spec.getName();
    List<String> values = new ArrayList<>(); // docAttrs value may be
    // added to this if known attribute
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
    // If the TU lacks the attribute, tuValue is null and is passed on to the comparator as is.
    String tuValue = tuAttrs.get(name);

    // This must run before the comparison, because it appends the document's value to values.
    tuValue = overwriteKnownAttribute(tuValue, name, attributeMap, values);

    return context ?
        getContextAttributeComparator().compareAttributes(tuValue, values, op)
        :
        getAttributesComparator().compareAttributes(tuValue, values, op);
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
   * Does nothing when attributeMap is null. Otherwise the document's value for name is appended to
   * values when it is non-empty. For "filename", in any case, both the TU value and the document
   * value first go through getOriginalFilename when a helper is set. Example: name "domain", spec
   * values ["IT"] and document {domain=Legal} leave values ["IT", "Legal"].
   */
  private String overwriteKnownAttribute(String tuValue, String name,
                                         Map<String, String> attributeMap,
                                         List<String> values) {
    if (attributeMap != null) {
      if (name.equalsIgnoreCase("filename")) {
        // for tu, get original filename part
        if (tuValue != null) {
          if (getOriginalFilenameHelper() != null) {
            tuValue = getOriginalFilenameHelper().getOriginalFilename(tuValue);
          }
        }
        // add original filename part to values
        String docValue = attributeMap.get(name);
        if (getOriginalFilenameHelper() != null) {
          docValue = getOriginalFilenameHelper()
                  .getOriginalFilename(docValue);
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
   * All or nothing: the configured penalty is returned once as soon as any spec fails, however
   * many fail. Example: penalty 5 with three specs, two of which fail, gives 5.
   */
  private int penalizeAttributes(Match tu, Map<String, String> attributeMap,
                                 PenalizerPenalizableAttributeConfiguration config) {

    if (config == null || config.getPenalty() == 0) {
      // not configured, or if penalty value is zero, we don't care at all
      return 0;
    }

    List<PenalizerAttributeSpec> specs = config.getSpecs();
    if (specs == null) {
      return 0;
    }
    int max = specs.size();

    for (int i = 0; i < max; i++) {
      PenalizerAttributeSpec spec = specs.get(i);
      // go through each spec and if ANY of them doesn't match
      // then return the penalty
      if (!compareAttribute(spec, tu.getAttributeMap(), attributeMap, false)) {
        return config.getPenalty();
      }

    }
    return 0;
  }

  /**
   * Reached only after shouldPenalizeAttributesSeparate found a spec list, so specs is non-null
   * here. Each failing spec adds its own penalty value, or the configuration's penalty when its
   * value is 0. Example: configuration penalty 5 and failing specs with values 2 and 0 give 2 + 5
   * = 7.
   */
  private int penalizeAttributesSeparate(Match tu, Map<String, String> attributeMap,
                                         PenalizerPenalizableAttributeConfiguration config) {

    Double penalty = 0.0;

    List<PenalizerAttributeSpec> specs = config.getSpecs();
    int max = specs.size();

    for (int i = 0; i < max; i++) {
      PenalizerAttributeSpec spec = specs.get(i);
      // sum up the penalties of all specs that don't match
      if (!compareAttribute(spec, tu.getAttributeMap(), attributeMap, false)) {
        // apply penalty for not matching attribute
        penalty += spec.getPenaltyValue() == 0 ? config.getPenalty() : spec.getPenaltyValue();
      }
    }

    // intValue truncates any fractional sum toward zero.
    return penalty.intValue();
  }

  /**
   * Returns true as soon as one spec has a penalty value above 0. A null configuration or a null
   * spec list gives false.
   */
  private boolean shouldPenalizeAttributesSeparate(PenalizerPenalizableAttributeConfiguration config) {
    if (config != null && config.getSpecs() != null) {
      for (PenalizerAttributeSpec spec : config.getSpecs()) {
        if (spec.getPenaltyValue() > 0) {
          return true;
        }
      }
    }

    return false;
  }
}
