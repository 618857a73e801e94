/*
 * Carries the tuning values for a penalizer as a mutable bean. It holds integer and double weights
 * with built-in defaults, minimum and maximum bounds for the tag, whitespace and non-literal
 * weights, and a CRC check mode. It also holds flags for contextual TUs, plus references to
 * attribute, auto-correction and original-filename settings. Every setter just assigns its field
 * and every getter returns it, so nothing is validated or derived, and a minimum above its maximum
 * is accepted. Golden and penalizable attributes are held twice, as deprecated string sets and as
 * configuration objects, and the two are stored independently.
 */
package org.brarimex.tm3.api.configuration.penalizer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.brarimex.tm3.api.PenalizerGoldenAttributeConfiguration;
import org.brarimex.tm3.api.PenalizerPenalizableAttributeConfiguration;

public class PenalizerConfiguration
{
  /**
   * Four CRC check modes, each tied to the lowercase word that names it in text.
   */
  public enum CRCCheckType
  {
    DISABLED("disabled"),

    FULL("full"),

    NONE("none"),

    PARTIAL("partial");

    /**
     * Maps a word back to its constant by exact, case-sensitive comparison with each constant's
     * type(). For example "partial" gives PARTIAL, while "Partial" or null matches nothing and
     * throws a RuntimeException naming the value. Since the four words differ, the order of the
     * checks does not change the result.
     */
    public static CRCCheckType getType(String type)
    {
      if (FULL.type().equals(type))
      {
        return FULL;
      }
      else if (PARTIAL.type().equals(type))
      {
        return PARTIAL;
      }
      else if (DISABLED.type().equals(type))
      {
        return DISABLED;
      }
      else if (NONE.type().equals(type))
      {
        return NONE;
      }
      else
      {
        throw new RuntimeException("Invalid CRCCheckType value `" + type + "'.");
      }
    }

    private String _type;

    private CRCCheckType(String type)
    {
      _type = type;
    }

    /**
     * Returns the word given to the constructor, so getType(x.type()) returns x for each of the
     * four constants.
     */
    public String type()
    {
      return _type;
    }
  }

  /**
   * The integer weights below keep the defaults set here until a setter changes them. The MT
   * weight of 15 is the largest int default, and several weights start at 0.
   */
  private int                                     _alignValue                 = 3;

  private int                                     _attributesValue            = 0;

  /**
   * Null until setAutoCorrectorConfig is called; nothing in this class builds a default.
   */
  private AutoCorrectorConfiguration              _autoCorrectorConfig;

  private int                                     _caseValue                  = 1;

  /**
   * Defaults to FULL. setCRCCheckType accepts any value, including null, which getCRCCheckType
   * then returns.
   */
  private CRCCheckType                            _crcCheckType               = CRCCheckType.FULL;

  /**
   * The only contextual-TU flag that starts true; enablePrivateContextTUs and
   * enableMultiTransInContextTUs both start false.
   */
  private boolean                                 _enableSecondaryTmInContextTUs = true;

  /**
   * Independent of enableAutoCorrection: this flag starts true while that one starts false, and
   * neither setter touches the other.
   */
  private boolean                                 _enableTagCorrection        = true;

  /**
   * Typed form of the golden attribute settings. It is null until set and is not kept in step with
   * the deprecated goldenAttributes set.
   */
  private PenalizerGoldenAttributeConfiguration   _goldenAttributes           = null;

  private int                                     _localTmValue               = 0;

  private int                                     _mtValue                    = 15;

  private int                                     _multipleTransValue         = 1;

  /**
   * The non-literal, tag and whitespace groups each have a double weight of 0.5 with int bounds of
   * 1 and 10. The setters enforce neither the bounds nor that the minimum stays at or below the
   * maximum.
   */
  private int                                     _nonLiteralMaxValue         = 10;

  private int                                     _nonLiteralMinValue         = 1;

  private double                                  _nonLiteralValue            = 0.5;

  /**
   * Null until set; it holds an Apache Commons Configuration object as given.
   */
  private Configuration                           _originalFilenameHelperConfig;

  private PenalizerPenalizableAttributeConfiguration _penalizableAttributes      = null;

  /**
   * Private TUs default to a weight of 2, while public TUs default to 0.
   */
  private int                                     _privateTuValue             = 2;

  private int                                     _publicTuValue              = 0;

  private int                                     _remoteTmValue              = 0;

  private int                                     _secondaryTmValue           = 0;

  /**
   * Null until set, unlike the two deprecated sets, which start as empty HashSets.
   */
  private List<String>                            _singleWordList;

  private int                                     _singleWordValue            = 0;

  private int                                     _tagMaxValue                = 10;

  private int                                     _tagMinValue                = 1;

  private double                                  _tagValue                   = 0.5;

  private int                                     _whitespaceMaxValue         = 10;

  private int                                     _whitespaceMinValue         = 1;

  private double                                  _whitespaceValue            = 0.5;

  private boolean                                 enableAutoCorrection        = false;

  private boolean                                 enableMultiTransInContextTUs= false;

  private boolean                                 enablePrivateContextTUs     = false;

  /**
   * The deprecated sets start empty, but their setters replace the reference, so a caller can
   * leave null here. Their getters return the live set, not a copy.
   */
  private Set<String>                             goldenAttributes            = new HashSet<String>();

  private Set<String>                             penalizableAttributes       = new HashSet<String>();

  public int getAlignValue()
  {
    return _alignValue;
  }

  public int getAttributesValue()
  {
    return _attributesValue;
  }

  public AutoCorrectorConfiguration getAutoCorrectorConfig()
  {
    return _autoCorrectorConfig;
  }

  public CRCCheckType getCRCCheckType()
  {
    return _crcCheckType;
  }

  public int getCaseValue()
  {
    return _caseValue;
  }

  /**
   * Reads only the deprecated set; values supplied through setGoldenAttributesConfiguration do not
   * appear here.
   */
  @Deprecated
  public Set<String> getGoldenAttributes()
  {
    return goldenAttributes;
  }

  public PenalizerGoldenAttributeConfiguration getGoldenAttributesConfiguration()
  {
    return _goldenAttributes;
  }

  public int getLocalTmValue()
  {
    return _localTmValue;
  }

  public int getMtValue()
  {
    return _mtValue;
  }

  public int getMultipleTransValue()
  {
    return _multipleTransValue;
  }

  public int getNonLiteralMaxValue()
  {
    return _nonLiteralMaxValue;
  }

  public int getNonLiteralMinValue()
  {
    return _nonLiteralMinValue;
  }

  public double getNonLiteralValue()
  {
    return _nonLiteralValue;
  }

  public Configuration getOriginalFilenameHelperConfig()
  {
    return _originalFilenameHelperConfig;
  }

  /**
   * Reads only the deprecated set; it is unaffected by setPenalizableAttributesConfiguration.
   */
  @Deprecated
  public Set<String> getPenalizableAttributes()
  {
    return penalizableAttributes;
  }

  public PenalizerPenalizableAttributeConfiguration getPenalizableAttributesConfiguration()
  {
    return _penalizableAttributes;
  }

  public int getPrivateTuValue()
  {
    return _privateTuValue;
  }

  public int getPublicTuValue()
  {
    return _publicTuValue;
  }

  public int getRemoteTmValue()
  {
    return _remoteTmValue;
  }

  public int getSecondaryTmValue()
  {
    return _secondaryTmValue;
  }

  public List<String> getSingleWordList()
  {
    return _singleWordList;
  }

  public int getSingleWordValue()
  {
    return _singleWordValue;
  }

  public int getTagMaxValue()
  {
    return _tagMaxValue;
  }

  public int getTagMinValue()
  {
    return _tagMinValue;
  }

  public double getTagValue()
  {
    return _tagValue;
  }

  public int getWhitespaceMaxValue()
  {
    return _whitespaceMaxValue;
  }

  public int getWhitespaceMinValue()
  {
    return _whitespaceMinValue;
  }

  public double getWhitespaceValue()
  {
    return _whitespaceValue;
  }

  /**
   * @return true if AutoCorrection was enabled
   */
  public boolean isEnableAutoCorrection()
  {
    return enableAutoCorrection;
  }

  /**
   * @return <i>true</i> if multi-translations should be used for penalizing
   *         contextual TUs
   */
  public boolean isEnableMultiTransInContextTUs()
  {
    return enableMultiTransInContextTUs;
  }

  /**
   * @return <i>true</i> if private TUs should always be considered for
   *         penalizing contextual TUs
   */
  public boolean isEnablePrivateContextTUs()
  {
    return enablePrivateContextTUs;
  }

  /**
   * @return <i>true</i> if secondary TMs should be used for penalizing
   *         contextual TUs
   */
  public boolean isEnableSecondaryTmInContextTUs()
  {
    return _enableSecondaryTmInContextTUs;
  }

  public boolean isEnableTagCorrection()
  {
    return _enableTagCorrection;
  }

  public void setAlignValue(int alignValue)
  {
    _alignValue = alignValue;
  }

  public void setAttributesValue(int attributesValue)
  {
    _attributesValue = attributesValue;
  }

  public void setAutoCorrectorConfig(AutoCorrectorConfiguration config)
  {
    _autoCorrectorConfig = config;
  }

  public void setCRCCheckType(CRCCheckType type)
  {
    _crcCheckType = type;
  }

  public void setCaseValue(int caseValue)
  {
    _caseValue = caseValue;
  }

  /**
   * Indicate whether AutoCorrection is enabled or not
   */
  public void setEnableAutoCorrection(boolean enableAutoCorrection)
  {
    this.enableAutoCorrection = enableAutoCorrection;
  }

  /**
   * If enabled, multi-translations should be used for penalizing contextual
   * TUs
   */
  public void setEnableMultiTransInContextTUs(boolean flag)
  {
    enableMultiTransInContextTUs = flag;
  }

  /**
   * If enabled, private TUs should always be considered for penalizing
   * contextual TUs
   */
  public void setEnablePrivateContextTUs(boolean flag)
  {
    enablePrivateContextTUs = flag;
  }

  /**
   * If enabled, secondary TMs should be used for penalizing contextual TUs
   */
  public void setEnableSecondaryTmInContextTUs(boolean enableSecondaryTmInContextTUs)
  {
    _enableSecondaryTmInContextTUs = enableSecondaryTmInContextTUs;
  }

  public void setEnableTagCorrection(boolean enableTagCorrection)
  {
    _enableTagCorrection = enableTagCorrection;
  }

  /**
   * Replaces the whole set rather than merging the new entries into the current one.
   */
  @Deprecated
  public void setGoldenAttributes(Set<String> goldenAttributes)
  {
    this.goldenAttributes = goldenAttributes;
  }

  public void setGoldenAttributesConfiguration(PenalizerGoldenAttributeConfiguration conf)
  {
    _goldenAttributes = conf;
  }

  public void setLocalTmValue(int localTmValue)
  {
    _localTmValue = localTmValue;
  }

  public void setMtValue(int mtValue)
  {
    _mtValue = mtValue;
  }

  public void setMultipleTransValue(int multipleTransValue)
  {
    _multipleTransValue = multipleTransValue;
  }

  public void setNonLiteralMaxValue(int nonLiteralMaxValue)
  {
    _nonLiteralMaxValue = nonLiteralMaxValue;
  }

  public void setNonLiteralMinValue(int nonLiteralMinValue)
  {
    _nonLiteralMinValue = nonLiteralMinValue;
  }

  public void setNonLiteralValue(double nonLiteralValue)
  {
    _nonLiteralValue = nonLiteralValue;
  }

  public void setOriginalFilenameHelperConfig(Configuration config)
  {
    _originalFilenameHelperConfig = config;
  }

  @Deprecated
  public void setPenalizableAttributes(Set<String> penalizableAttributes)
  {
    this.penalizableAttributes = penalizableAttributes;
  }

  public void setPenalizableAttributesConfiguration(PenalizerPenalizableAttributeConfiguration conf)
  {
    _penalizableAttributes = conf;
  }

  public void setPrivateTuValue(int privateTuValue)
  {
    _privateTuValue = privateTuValue;
  }

  public void setPublicTuValue(int publicTuValue)
  {
    _publicTuValue = publicTuValue;
  }

  public void setRemoteTmValue(int remoteTmValue)
  {
    _remoteTmValue = remoteTmValue;
  }

  public void setSecondaryTmValue(int secondaryTmValue)
  {
    _secondaryTmValue = secondaryTmValue;
  }

  /**
   * Stores the caller's list reference as is, so later changes to that list show through
   * getSingleWordList.
   */
  public void setSingleWordList(List<String> words)
  {
    _singleWordList = words;
  }

  public void setSingleWordValue(int value)
  {
    _singleWordValue = value;
  }

  public void setTagMaxValue(int tagMaxValue)
  {
    _tagMaxValue = tagMaxValue;
  }

  public void setTagMinValue(int tagMinValue)
  {
    _tagMinValue = tagMinValue;
  }

  public void setTagValue(double tagValue)
  {
    _tagValue = tagValue;
  }

  public void setWhitespaceMaxValue(int whitespaceMaxValue)
  {
    _whitespaceMaxValue = whitespaceMaxValue;
  }

  public void setWhitespaceMinValue(int whitespaceMinValue)
  {
    _whitespaceMinValue = whitespaceMinValue;
  }

  public void setWhitespaceValue(double whitespaceValue)
  {
    _whitespaceValue = whitespaceValue;
  }
}
