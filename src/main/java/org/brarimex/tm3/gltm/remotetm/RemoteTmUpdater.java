/*
 * Updates a remote translation memory with one XLIFF segment, following the given UpdateOption.
 * updateSegment rejects a blank source and handles SKIP and APPEND at once. For the other options
 * it asks the server for matches at a 100 threshold, using the segment's filtered attributes, then
 * scores and penalizes them with the configuration built in setConfiguration. It sorts them with a
 * shared comparator, picks one through getMatchForUpdate, and then returns without change, deletes
 * the match and adds, or only adds. The comparator keeps a reference attribute map that
 * updateSegment replaces before each sort.
 */
package org.brarimex.tm3.gltm.remotetm;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.configuration.penalizer.PenalizerConfigurationHelper;
import org.brarimex.foundation3.codec.CodesetChecker;
import org.brarimex.foundation3.codec.JavaUnicodeCodec;
import org.brarimex.tm3.api.SystemAttributeEnum;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.TmUpdateException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.gltm.GLTmQuery;
import org.brarimex.tm3.gltm.wordfast.WordFastDate;
import org.brarimex.tm3.penalizer2.FuzzyEvaluator;
import org.brarimex.tm3.util.wordfast.WordFastCodec;

public class RemoteTmUpdater {
  private static final Log logger = LogFactory
      .getLog(RemoteTmUpdater.class);
  /**
   * Both flags are read once, when the updater is created, so a later change of log level has no
   * effect on this instance.
   */
  private boolean debug = logger.isDebugEnabled();
  private boolean debugMatches = logger.isDebugEnabled();

  private RemoteTmServer tm;
  private PenalizerConfiguration m_penalizerConfiguration;

  /**
   * Orders matches by descending score, then puts a match whose attributes equal the reference map
   * first, then puts the newest creation date first. Example: two 100 matches with equal
   * attributes, created at 10:00:00.400 and 10:00:00.900, fall in the same second and compare as
   * 0, so the stable Collections.sort keeps them in their earlier order.
   */
  private class CompareTuOnScoreDate implements Comparator<TmSegmentMatch> {
    @Override
    public int compare(TmSegmentMatch s1, TmSegmentMatch s2) {
      if (s1.getScore() < s2.getScore()) {
        return 1;
      }
      if (s1.getScore() > s2.getScore()) {
        return -1;
      }
      if (refTuAttributeMap != null
          && s1.getAttributeMap() != null
          && s2.getAttributeMap() != null) {
        boolean s1same = sameCustomAttributes(s1, refTuAttributeMap);
        boolean s2same = sameCustomAttributes(s2, refTuAttributeMap);

        if (s1same != s2same) {
          if (s1same) {
            return -1;
          }
          return 1;
        }
      }

      // Integer division truncates the times to whole seconds, so differences below one second are
      // ignored.
      Long s1time =
          s1.getCreationDate().getTime() / 1000;
      Long s2time =
          s2.getCreationDate().getTime() / 1000;
      return (-(s1time.compareTo(s2time)));
    }

    public void setRefTuAttributeMap(Map<String, String> map) {
      refTuAttributeMap = map;
    }

    /**
     * This is null until setRefTuAttributeMap is called, and the attribute tie-break is skipped
     * while it is null.
     */
    Map<String, String> refTuAttributeMap;
  }

  /**
   * A single instance is reused, and its reference map is overwritten by every updateSegment call
   * before sorting.
   */
  private final CompareTuOnScoreDate compareTuOnScoreDate =
      new CompareTuOnScoreDate();

  public RemoteTmUpdater(RemoteTmServer tm) {
    this.tm = tm;
    // Building from an empty BaseConfiguration means m_penalizerConfiguration is set even if
    // setConfiguration is never called.
    this.setConfiguration(new BaseConfiguration());
  }

  /**
   * Whatever the supplied configuration says for the settings below is replaced. The ones tied to
   * where a unit comes from, such as remote, local, secondary, private, public, MT and alignment,
   * are set to 0. Case, non-literal, whitespace, tag and attribute settings are set to 1, and
   * auto-correction is turned off.
   */
  public void setConfiguration(Configuration config) {
    m_penalizerConfiguration =
        PenalizerConfigurationHelper.createPenalizerConfiguration(config);
    m_penalizerConfiguration.setRemoteTmValue(0);
    m_penalizerConfiguration.setLocalTmValue(0);
    m_penalizerConfiguration.setSecondaryTmValue(0);
    m_penalizerConfiguration.setMultipleTransValue(0);
    m_penalizerConfiguration.setPrivateTuValue(0);
    m_penalizerConfiguration.setPublicTuValue(0);

    m_penalizerConfiguration.setCaseValue(1);
    m_penalizerConfiguration.setNonLiteralValue(1.0);
    m_penalizerConfiguration.setWhitespaceValue(1.0);
    m_penalizerConfiguration.setTagValue(1.0);

    m_penalizerConfiguration.setAttributesValue(1);
    m_penalizerConfiguration.setMtValue(0);
    m_penalizerConfiguration.setAlignValue(0);
    m_penalizerConfiguration.setEnableAutoCorrection(false);
  }

  public boolean updateSegment(XliffTmSegment tu,
      UpdateOption option) throws TmException {
    String source =
        tu.getSource().getXliffContent();
    Map<String, String> attributeMap =
        extractAttributeMap(tu.getAttributeMap());
    HashMap<String, Character> tags = new HashMap<String, Character>();
    String wfSource =
        WordFastCodec.encodeXliffSource(source, tags);

    // This check runs before the option is looked at, so even SKIP throws on a blank source.
    if (StringUtils.isBlank(wfSource)) {
      throw new TmException("Empty source segment");
    }

    // SKIP and APPEND return before any query is made.
    if (UpdateOption.SKIP.equals(option)) {
      return false;
    } else if (UpdateOption.APPEND.equals(option)) {
      return tm.addTu(tu);
    }

    // look for corresponding TU using source and attributes
    GLTmQuery query = new GLTmQuery(new TmQuery(tu));
    query.setWorkgroup(tm.getWorkgroupId());
    query.setAttributeMap(attributeMap);
    // With a threshold of 100, only matches the server rates at 100 are asked for.
    query.setFuzzyThreshold(100);
    List<TmSegmentMatch> matches = tm.leverageSegment(query);
    FuzzyEvaluator.evaluateMatches(matches,
        query.getSegment(), 100);

    RemoteTmUpdaterPenalizer.penalizeMatches(matches, query,
        m_penalizerConfiguration);

    // For options that do not depend on identical attributes, the attribute penalty is added back,
    // so differing attributes cannot keep a match below 100. Example: a score of 97 with an
    // attribute penalty of 3 becomes 100, and the match can be chosen.
    if (!(UpdateOption.OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES.equals(option) ||
          UpdateOption.DONTOVERWRITE_WHEN_IDENTICAL_ATTRIBUTES
              .equals(option))) {
      int max = matches.size();
      for (int i = 0; i < max; i++) {
        TmSegmentMatch match = matches.get(i);
        // Give back the score lost to attribute differences
        int attrPenalty = match.getEvaluation().getAttributePenalty();
        match
            .setScore(match.getScore() + attrPenalty);
      }
    }

    // sort the list on score and date
    compareTuOnScoreDate.setRefTuAttributeMap(attributeMap);
    Collections.sort(matches,compareTuOnScoreDate);

    if (debugMatches) {
      System.err.println("Query: " + wfSource);
      System.err.println(matches.size() + " Results:");
      for (TmSegmentMatch m : matches) {
        System.err
            .println(m.getScore() + ": "
                + WordFastDate.valueOf(m.getCreationDate())
                + " - "
                + m.getXliffSourceContent()
                + " - "
                + m.getXliffTargetContent()
                + " "
                + (m.isPrivate() ? "PRIVATE" : "PUBLIC"));
        System.err.println(m.getEvaluation());
      }
    }
    // This depends on the list having just been sorted in descending score order.
    TmSegmentMatch match = getMatchForUpdate(matches);
    if (debugMatches) {
      if (match != null) {
        System.err
            .println("Using: " + WordFastDate.valueOf(match.getCreationDate())
                + " - "
                + match.getXliffSourceContent()
                + " - "
                + match.getXliffTargetContent()
                + " "
                + (match.isPrivate() ? "PRIVATE" : "PUBLIC"));
        System.err.println(match.getEvaluation());
      } else {
        System.err.println("No TU to delete found!");
      }
    }
    // With either DONTOVERWRITE option, any chosen match stops the update, even when its
    // attributes differ.
    if (match != null
        && (UpdateOption.DONTOVERWRITE.equals(option) || UpdateOption.DONTOVERWRITE_WHEN_IDENTICAL_ATTRIBUTES
            .equals(option)))
      return false;

    // When no match scores 100, the segment is simply added.
    if (match == null)
      return tm.addTu(tu);

    if (UpdateOption.OVERWRITE.equals(option) ||
        (UpdateOption.OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES.equals(option) &&
            sameCustomAttributes(match, attributeMap))) {

      boolean deleted
          = tm.deleteTu(match);
      // a failed delete is an error only when the match belongs to this TM's own scope
      if (!deleted && ((match.isPrivate() && tm.haveWorkgroupId()) ||
              (!match.isPrivate() && !tm.haveWorkgroupId()))) {
        // The match source is encoded only to build the error message.
        JavaUnicodeCodec codec =
            new JavaUnicodeCodec();
        codec.setCodesetChecker(new CodesetChecker("UTF8"));
        String xliff =
            codec.encode(match.getXliffSourceContent());
        if (debug) {
          System.err.println("Cannot delete TU `" + xliff + "'");
        }
        throw new TmUpdateException("Cannot delete "
            + (match.isPrivate() ? "private" : "public")
            + " TU `" + xliff + "'");
      }
    }

    // Also reached under OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES when the attributes differ, which
    // adds the segment without deleting the match.
    return tm.addTu(tu);
  }

  /**
   * Both loops stop at the first score below 100, which is only correct because the list is sorted
   * by descending score. When the server has a workgroup id, the first private 100 match wins.
   * Otherwise, or when none exists, the first 100 match wins, which is the one with equal
   * attributes and the newest date. Example: with a workgroup and [100 public newer, 100 private
   * older, 95], the private older match is returned.
   */
  private TmSegmentMatch getMatchForUpdate(List<TmSegmentMatch> matches) {
      if (matches.size() == 0) {
          return null;
      }
      boolean isPrivate = tm.haveWorkgroupId();
      if (isPrivate) {
          // Try to find a private 100% match first
          for (TmSegmentMatch match : matches) {
              if (match.isPrivate() && match.getScore() == 100) {
                  return match;
              }
              if (match.getScore() < 100) {
                  break;
              }
          }
      }

      // Return the most recent matched TU
      for (TmSegmentMatch match : matches) {
          if (match.getScore() == 100) {
              return match;
          }
          if (match.getScore() < 100) {
              break;
          }
      }
      return null;
  }

  private boolean sameCustomAttributes(TmSegmentMatch match,
      Map<String, String> attributeMap) {
      // Map.equals compares every entry, so the two maps must have exactly the same keys and
      // values.
      return match.getAttributeMap().equals(attributeMap);
  }

  /**
   * Keeps only the custom, filename, project and status attributes. A null map gives an empty map,
   * so the query and the comparisons always receive a non-null map.
   */
  private Map<String, String> extractAttributeMap(Map<String, String> map) {
      Map<String, String> result = new HashMap<String, String>();
      if (map != null) {
          for (String key : map.keySet()) {
              if (SystemAttributeEnum.CUSTOM.attribute().equals(key)
                      || SystemAttributeEnum.FILENAME.attribute().equals(key)
                      || SystemAttributeEnum.PROJECT.attribute().equals(key)
                      || SystemAttributeEnum.STATUS.attribute().equals(key)) {
                  result.put(key, map.get(key));
              }
          }
      }
      return result;
  }

}
