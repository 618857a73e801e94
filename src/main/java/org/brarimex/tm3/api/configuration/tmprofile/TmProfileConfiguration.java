/*
 * Holds the settings of one TM profile as a mutable bean. It bundles a cleanup, a leverage, a
 * segmenter and a word-count configuration with a boolean flag and one attribute string. The
 * constructor fills each of the four nested configurations with a fresh instance, so their getters
 * return non-null values until a setter replaces one. TmProfileExternalItem wraps this object for
 * exchange and names which nested fields are left out.
 */
package org.brarimex.tm3.api.configuration.tmprofile;

import org.brarimex.tm3.api.configuration.cleanup.CleanupConfiguration;
import org.brarimex.tm3.api.configuration.leverage.LeverageConfiguration;
import org.brarimex.tm3.api.configuration.segmenter.SegmenterConfiguration;
import org.brarimex.tm3.api.configuration.segmenter.WordCountConfiguration;

public class TmProfileConfiguration {

  private CleanupConfiguration _cleanupConfiguration;

  private LeverageConfiguration _leverageConfiguration;

  /**
   * Starts false, and only setNewConfigEnabled changes it.
   */
  private boolean _newConfigEnabled = false;

  /**
   * Has no default and stays null until setPenalizableProjectAttributeValue is called.
   */
  private String _penalizableProjectAttributeValue;

  private SegmenterConfiguration _segmenterConfiguration;

  private WordCountConfiguration _wordCountConfiguration;

  /**
   * Each nested configuration gets its own new instance here, so two profiles built this way share
   * no nested state.
   */
  public TmProfileConfiguration() {
    _leverageConfiguration = new LeverageConfiguration();
    _cleanupConfiguration = new CleanupConfiguration();
    _segmenterConfiguration = new SegmenterConfiguration();
    _wordCountConfiguration = new WordCountConfiguration();
  }

  public CleanupConfiguration getCleanupConfiguration() {
    return _cleanupConfiguration;
  }

  public LeverageConfiguration getLeverageConfiguration() {
    return _leverageConfiguration;
  }

  public String getPenalizableProjectAttributeValue() {
    return _penalizableProjectAttributeValue;
  }

  public SegmenterConfiguration getSegmenterConfiguration() {
    return _segmenterConfiguration;
  }

  public WordCountConfiguration getWordCountConfiguration() {
    return _wordCountConfiguration;
  }

  public boolean isNewConfigEnabled() {
    return _newConfigEnabled;
  }

  /**
   * Each setter stores the reference it is given as is, so a caller that keeps that object can
   * still change the profile through it.
   */
  public void setCleanupConfiguration(CleanupConfiguration cleanupConfiguration) {
    this._cleanupConfiguration = cleanupConfiguration;
  }

  public void setLeverageConfiguration(LeverageConfiguration leverageConfiguration) {
    this._leverageConfiguration = leverageConfiguration;
  }

  public void setNewConfigEnabled(boolean newConfigEnabled) {
    this._newConfigEnabled = newConfigEnabled;
  }

  public void setPenalizableProjectAttributeValue(String penalizableProjectAttributeValue) {
    this._penalizableProjectAttributeValue = penalizableProjectAttributeValue;
  }

  public void setSegmenterConfiguration(SegmenterConfiguration segmenterConfiguration) {
    this._segmenterConfiguration = segmenterConfiguration;
  }

  public void setWordCountConfiguration(WordCountConfiguration wordCountConfiguration) {
    this._wordCountConfiguration = wordCountConfiguration;
  }

}
