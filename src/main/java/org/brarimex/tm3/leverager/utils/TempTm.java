/*
 * Manages a Solr-backed scratch TM used during analysis to detect repetitions among document
 * segments. The constructor builds a penalizer configuration that switches off most penalties,
 * connects either a persistent local repository or a temporary one, and caches its searcher and
 * updater for later calls. add() stores each segment together with its analysis metadata, which
 * RepetitionInfo packs into string attributes. getMatch and getBestFuzzyMatch query the TM, and
 * RepetitionInfo's parsing constructor reads those attributes back. disconnect() closes the
 * underlying connector.
 */
package org.brarimex.tm3.leverager.utils;

import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.configuration.penalizer.PenalizerConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.LocalSolrRepositoryManager;
import org.brarimex.tm3.solr.SolrConnectorProvider;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.brarimex.tm3.solr.tm.model.TempSolrTmConnectionInfo;
import org.brarimex.tm3.solr.tm.model.TmUrlProtocol;

public class TempTm {

  /**
   * Analysis metadata for one stored segment. getTu writes the fields into the segment's attribute
   * map under the ATTR_ keys, and the single-argument constructor reads them back.
   */
  public static class RepetitionInfo {

    private boolean contextMatch;
    private int count = 0;
    private Date creationDate;
    private String creationUser;
    private int engine;
    private String filename;
    private boolean markedforMT;
    private boolean mtMatch;
    private boolean priGolden;
    private boolean priLeveragable;
    private int priScore = -1;
    private boolean priSecGolden;
    private boolean priSecLeveragable;
    private int priSecScore = -1;
    private boolean secondary;
    private String segid;
    private XliffTmSegment tu;

    /**
     * Expects every attribute written by getTu: Integer.parseInt throws NumberFormatException on a
     * missing count, score or engine value, while a missing boolean attribute silently reads as
     * false.
     */
    public RepetitionInfo(XliffTmSegment t) {
      tu = t;
      count = Integer.parseInt(tu.getAttributeMap().get(ATTR_COUNT));
      priScore = Integer.parseInt(tu.getAttributeMap().get(ATTR_PRISCORE));
      priSecScore = Integer.parseInt(tu.getAttributeMap().get(ATTR_PRISECSCORE));
      priLeveragable = Boolean.parseBoolean(tu.getAttributeMap().get(ATTR_PRILEVERAGABLE));
      priSecLeveragable = Boolean.parseBoolean(tu.getAttributeMap().get(ATTR_PRISECLEVERAGABLE));
      priGolden = Boolean.parseBoolean(tu.getAttributeMap().get(ATTR_PRIGOLDEN));
      priSecGolden = Boolean.parseBoolean(tu.getAttributeMap().get(ATTR_PRISECGOLDEN));
      secondary = Boolean.parseBoolean(tu.getAttributeMap().get(ATTR_ISSECONDARY));
      mtMatch = Boolean.parseBoolean(tu.getAttributeMap().get(ATTR_ISMTMATCH));
      contextMatch = Boolean.parseBoolean(tu.getAttributeMap().get(ATTR_ISCONTEXTMATCH));
      markedforMT = Boolean.parseBoolean(tu.getAttributeMap().get(ATTR_MARKEDFORMT));
      creationUser = tu.getAttributeMap().get(ATTR_CREATIONUSER);
      creationDate = UTC.parseNoSeparators(tu.getAttributeMap().get(ATTR_CREATIONDATE));
      filename = tu.getAttributeMap().get(ATTR_FILENAME);
      segid = tu.getAttributeMap().get(ATTR_SEGID);
      engine = Integer.parseInt(tu.getAttributeMap().get(ATTR_ENGINE));
    }

    /**
     * A freshly added segment starts with a repetition count of 1.
     */
    public RepetitionInfo(XliffTmSegment t, int priSc, int priSecSc, boolean priLev, boolean priSecLev, boolean priGold,
        boolean priSecGold, boolean secondary, boolean mtMatch, boolean contMatch, boolean markedForMT,
        String creationUser, Date creationDate, String filename, String segid, int engine) {
      tu = t;
      count = 1;
      priScore = priSc;
      priSecScore = priSecSc;
      priLeveragable = priLev;
      priSecLeveragable = priSecLev;
      priGolden = priGold;
      priSecGolden = priSecGold;
      this.secondary = secondary;
      this.mtMatch = mtMatch;
      contextMatch = contMatch;
      markedforMT = markedForMT;
      this.creationUser = creationUser;
      this.creationDate = creationDate;
      this.filename = filename;
      this.segid = segid;
      this.engine = engine;
    }

    public XliffTarget getBestMatch() {
      return tu.getTarget();
    }

    public int getCount() {
      return count;
    }

    public Date getCreationDate() {
      return creationDate;
    }

    public String getCreationUser() {
      return creationUser;
    }

    public int getEngine() {
      return engine;
    }

    public String getFilename() {
      return filename;
    }

    public int getPriScore() {
      return priScore;
    }

    public int getPriSecScore() {
      return priSecScore;
    }

    public String getSegid() {
      return segid;
    }

    /**
     * Mutates the wrapped segment in place, creating the attribute map if absent, so the object
     * returned carries every field as a string; a count of 3 is stored as "3" and the date via
     * UTC.valueOfNoSeparators.
     */
    public XliffTmSegment getTu() {
      if (tu.getAttributeMap() == null) {
        tu.setAttributeMap(new HashMap<>());
      }

      tu.getAttributeMap().put(ATTR_COUNT, String.valueOf(count));
      tu.getAttributeMap().put(ATTR_PRISCORE, String.valueOf(priScore));
      tu.getAttributeMap().put(ATTR_PRISECSCORE, String.valueOf(priSecScore));
      tu.getAttributeMap().put(ATTR_PRILEVERAGABLE, String.valueOf(priLeveragable));
      tu.getAttributeMap().put(ATTR_PRISECLEVERAGABLE, String.valueOf(priSecLeveragable));
      tu.getAttributeMap().put(ATTR_PRIGOLDEN, String.valueOf(priGolden));
      tu.getAttributeMap().put(ATTR_PRISECGOLDEN, String.valueOf(priSecGolden));
      tu.getAttributeMap().put(ATTR_ISSECONDARY, String.valueOf(secondary));
      tu.getAttributeMap().put(ATTR_ISMTMATCH, String.valueOf(mtMatch));
      tu.getAttributeMap().put(ATTR_ISCONTEXTMATCH, String.valueOf(contextMatch));
      tu.getAttributeMap().put(ATTR_MARKEDFORMT, String.valueOf(markedforMT));
      tu.getAttributeMap().put(ATTR_CREATIONUSER, creationUser);
      tu.getAttributeMap().put(ATTR_CREATIONDATE, UTC.valueOfNoSeparators(creationDate));
      tu.getAttributeMap().put(ATTR_FILENAME, filename);
      tu.getAttributeMap().put(ATTR_SEGID, segid);
      tu.getAttributeMap().put(ATTR_ENGINE, String.valueOf(engine));

      return tu;
    }

    /**
     * Changes only the field; the stored TM entry keeps its old count until getTu is written to
     * the TM again.
     */
    public void increaseRepetitionCount() {
      ++count;
    }

    public boolean isContextMatch() {
      return contextMatch;
    }

    public boolean isMarkedForMT() {
      return markedforMT;
    }

    public boolean isMtMatch() {
      return mtMatch;
    }

    public boolean isPriGolden() {
      return priGolden;
    }

    public boolean isPriLeveragable() {
      return priLeveragable;
    }

    public boolean isPriSecGolden() {
      return priSecGolden;
    }

    public boolean isPriSecLeveragable() {
      return priSecLeveragable;
    }

    public boolean isSecondary() {
      return secondary;
    }

  }

  /**
   * Shared by getTu and the parsing constructor; renaming a key makes previously stored segments
   * unreadable.
   */
  private static final String ATTR_COUNT = "count";
  private static final String ATTR_CREATIONDATE = "creationDate";
  private static final String ATTR_CREATIONUSER = "creationUser";
  private static final String ATTR_ENGINE = "engine";
  private static final String ATTR_FILENAME = "filename";
  private static final String ATTR_ISCONTEXTMATCH = "isContextMatch";
  private static final String ATTR_ISMTMATCH = "isMTMatch";
  private static final String ATTR_ISSECONDARY = "isSecondary";
  private static final String ATTR_MARKEDFORMT = "markedForMT";
  private static final String ATTR_PRIGOLDEN = "ispriGolden";
  private static final String ATTR_PRILEVERAGABLE = "ispriLeveragable";
  private static final String ATTR_PRISCORE = "priScore";
  private static final String ATTR_PRISECGOLDEN = "isprisecGolden";
  private static final String ATTR_PRISECLEVERAGABLE = "isprisecLeveragable";
  private static final String ATTR_PRISECSCORE = "prisecScore";
  private static final String ATTR_SEGID = "segid";
  /**
   * Persistent repositories get directory names of the form "analysistm-<random UUID>.tm".
   */
  private static final String PREFIX = "analysistm-";

  /**
   * One provider shared by every instance, used for both persistent and temporary repositories.
   */
  private static final SolrConnectorProvider SOLR_CONNECTOR_PROVIDER = new SolrConnectorProvider();
  private static final String SUFFIX = ".tm";

  private static final Log _logger = LogFactory.getLog(TempTm.class);

  private PenalizerConfiguration fuzzyPenalizationConfig;

  /**
   * The value 100 disables fuzzy repetition lookup; the setter keeps it within 0..100.
   */
  private int fuzzyRepetitionThreshold = 100;

  /**
   * Fixed at construction and used as the creation date of segments added without a best match.
   */
  private Date now = new Date();
  private ITmConnector tm;
  private ITmSearcher tmSearcher;

  private ITmUpdater tmUpdater;

  /**
   * The penalizer configuration must exist before either create method runs, since both copy it
   * into the connection info. The persistent path is logged at warn level; searcher and updater
   * are fetched once after connecting.
   */
  public TempTm(Locale source, Locale target, Configuration config, boolean persistent, boolean ignoreWhitespace,
      boolean inRam) throws TmException {
    fuzzyPenalizationConfig = createFuzzyPenalizationConfig(config, ignoreWhitespace);

    if (persistent) {
      this.setTm(createPersistentTm(source, target));

      if (_logger.isWarnEnabled()) {
        _logger.warn("Persistent analysis TM created in "
            + ((LocalSolrTmConnectionInfo) this.getTm().getConnectionInfo()).getPath());
      }
    } else {
      this.setTm(createTempTm(source, target, inRam));
    }

    this.setTmSearcher(this.getTm().getSearcher());
    this.setTmUpdater(this.getTm().getUpdater());
  }

  /**
   * Without a best match the source text doubles as the target and the TU is credited to "system"
   * at construction time. With one, the best match's target, user and date are used. The
   * creationUser and creationDate parameters go only into the metadata attributes; null filename
   * or segid are stored as "".
   */
  public void add(XliffSegment docSegment, XliffTmSegment bestMatch, int priSc, int priSecSc, boolean isPriLeveragabele,
      boolean isPriSecLeveragabele, boolean isPriGolden, boolean isPriSecGolden, boolean isSecondar, boolean mtMatch,
      boolean contMatch, boolean markedForMT, String creationUser, Date creationDate, String filename, String segid,
      int engine) throws TmException {
    XliffTmSegment tu;

    if (bestMatch == null) {
      tu = new XliffTmSegment(docSegment.getSource().getXliffContent(), docSegment.getSource().getXliffContent());
      tu.setCreationUser("system");
      tu.setCreationDate(now);
    } else {
      tu = new XliffTmSegment(docSegment.getSource().getXliffContent(), bestMatch.getTarget().getXliffContent());
      tu.setCreationUser(bestMatch.getCreationUser());
      tu.setCreationDate(bestMatch.getCreationDate());
    }

    RepetitionInfo info = new RepetitionInfo(tu, priSc, priSecSc, isPriLeveragabele, isPriSecLeveragabele, isPriGolden,
        isPriSecGolden, isSecondar, mtMatch, contMatch, markedForMT, creationUser, creationDate,
        filename != null ? filename : "", segid != null ? segid : "", engine);
    // getTu fills in the attribute map before the segment is appended.
    this.getTmUpdater().updateSegment(info.getTu(), UpdateOption.APPEND);
  }

  public void disconnect() {
    this.getTm().disconnect();
  }

  /**
   * Returns the first hit at or above the fuzzy repetition threshold, or null when there is none or
   * the threshold is 100, which disables fuzzy repetitions.
   */
  public XliffTmSegment getBestFuzzyMatch(XliffSegment docSegment) throws TmException {
    if (this.getFuzzyRepetitionThreshold() >= 100) {
      return null;
    }

    TmQuery query = new TmQuery(docSegment);
    query.setFuzzyThreshold(this.getFuzzyRepetitionThreshold());
    // The empty attribute map is set only on the fuzzy query; getMatch leaves it unset.
    query.setAttributeMap(new HashMap<>());

    List<XliffTmSegment> segments = this.getTmSearcher().search(query);
    if ((segments == null) || (segments.size() == 0)) {
      return null;
    }
    // Takes the first hit in the order the searcher returns them.
    return segments.get(0);
  }

  /**
   * Returns null when there is no fuzzy hit, including whenever the threshold is 100; a hit
   * lacking the stored attributes makes parsing throw.
   */
  public RepetitionInfo getBestFuzzyRepetitionInfo(XliffSegment docSegment) throws TmException {
    XliffTmSegment match = this.getBestFuzzyMatch(docSegment);
    if (match != null) {
      return new RepetitionInfo(match);
    }

    return null;
  }

  public int getFuzzyRepetitionThreshold() {
    return fuzzyRepetitionThreshold;
  }

  /**
   * The query threshold is capped at 90: the default 100 searches at 90, while a setting of 75
   * searches at 75. Unlike getBestFuzzyMatch, this lookup still runs when fuzzy repetitions are
   * disabled.
   */
  public XliffTmSegment getMatch(XliffSegment docSegment) throws TmException {
    TmQuery query = new TmQuery(docSegment);
    query.setFuzzyThreshold(this.getFuzzyRepetitionThreshold() > 90 ? 90 : this.getFuzzyRepetitionThreshold());

    List<XliffTmSegment> segments = this.getTmSearcher().search(query);
    if ((segments == null) || (segments.size() == 0)) {
      return null;
    }
    return segments.get(0);
  }

  public RepetitionInfo getRepetitionInfo(XliffSegment docSegment) throws TmException {
    XliffTmSegment match = this.getMatch(docSegment);
    if (match != null) {
      return new RepetitionInfo(match);
    }

    return null;
  }

  /**
   * Both bounds are inclusive.
   */
  public void setFuzzyRepetitionThreshold(int value) {
    if ((value < 0) || (value > 100)) {
      throw new IllegalArgumentException("fuzzyRepetitionThreshold must be in range [0..100] (100 to disable)");
    }
    fuzzyRepetitionThreshold = value;
  }

  /**
   * Starts from the configured penalizer and turns off tag auto-correction. Case, non-literal and
   * tag weights are set to 1, and whitespace to 0 when ignored, else 1. Origin, attribute, CRC and
   * single-word penalties are all cleared.
   */
  private PenalizerConfiguration createFuzzyPenalizationConfig(Configuration config, boolean ignoreWhitespace) {
    PenalizerConfiguration result = PenalizerConfigurationHelper.createPenalizerConfiguration(config);

    if (result.getAutoCorrectorConfig() != null) {
      result.getAutoCorrectorConfig().setCorrectTags(false);
    }

    result.setCaseValue(1);
    result.setNonLiteralValue(1.0);
    result.setWhitespaceValue(ignoreWhitespace ? 0.0 : 1.0);
    result.setTagValue(1.0);

    result.setLocalTmValue(0);
    result.setRemoteTmValue(0);
    result.setSecondaryTmValue(0);
    result.setPrivateTuValue(0);
    result.setPublicTuValue(0);
    result.setAlignValue(0);
    result.setMtValue(0);
    result.setMultipleTransValue(0);
    result.setAttributesValue(0);
    result.setPenalizableAttributesConfiguration(null);
    result.setGoldenAttributesConfiguration(null);
    result.setCRCCheckType(PenalizerConfiguration.CRCCheckType.DISABLED);

    result.setSingleWordList(null);
    result.setSingleWordValue(0);
    return result;
  }

  /**
   * The directory is resolved against the current working directory, and the repository is
   * registered with the LOCAL protocol prefix plus that absolute path before the connector is
   * obtained and connected.
   */
  private ITmConnector createPersistentTm(Locale source, Locale target) throws TmException {
    String name = PREFIX + UUID.randomUUID().toString() + SUFFIX;
    String directory = Paths.get(name).toAbsolutePath().toString();

    LocalSolrTmConnectionInfo info = new LocalSolrTmConnectionInfo();
    info.setPath(directory);
    info.setName("Temporary tm for leveraging");
    info.setSource(source);
    info.setTarget(target);
    info.setPenalizerConfig(fuzzyPenalizationConfig);

    LocalSolrRepositoryManager manager = SOLR_CONNECTOR_PROVIDER.createLocalRepositoryManager();
    manager.createRepository(name, TmUrlProtocol.LOCAL.getValue() + directory, source, target, SolrServerType.LOCAL_TM,
        false, null);

    ITmConnector result = (ITmConnector) SOLR_CONNECTOR_PROVIDER.getConnector(info);
    result.connect();

    return result;
  }

  /**
   * No repository is created explicitly here; the inRam flag is handed to the connection info.
   */
  private ITmConnector createTempTm(Locale source, Locale target, boolean inRam)
      throws TmException {
    TempSolrTmConnectionInfo info = new TempSolrTmConnectionInfo();
    info.setName("Temporary tm for leveraging");
    info.setSource(source);
    info.setTarget(target);
    info.setPenalizerConfig(fuzzyPenalizationConfig);
    info.setInRam(inRam);

    ITmConnector result = (ITmConnector) SOLR_CONNECTOR_PROVIDER.getConnector(info);
    result.connect();

    return result;
  }

  private ITmConnector getTm() {
    return tm;
  }

  private ITmSearcher getTmSearcher() {
    return tmSearcher;
  }

  private ITmUpdater getTmUpdater() {
    return tmUpdater;
  }

  private void setTm(ITmConnector tm) {
    this.tm = tm;
  }

  private void setTmSearcher(ITmSearcher tmSearcher) {
    this.tmSearcher = tmSearcher;
  }

  private void setTmUpdater(ITmUpdater tmUpdater) {
    this.tmUpdater = tmUpdater;
  }

}
