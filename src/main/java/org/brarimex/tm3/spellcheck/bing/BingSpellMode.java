package org.brarimex.tm3.spellcheck.bing;

import java.util.HashMap;
import java.util.Map;

/**
 * Spell-check modes, each holding the mode value sent in the request URL.
 */
public enum BingSpellMode {

  PROOF("proof"),
  SPELL("spell");

  /**
   * Keyed by the mode string and filled once when the class loads, so lookups are case-sensitive.
   */
  private static Map<String, BingSpellMode> map = new HashMap<String, BingSpellMode>();

  static {
    for (BingSpellMode mode : BingSpellMode.values()) {
      map.put(mode.getMode(), mode);
    }
  }

  /**
   * Method is used for checking if input value is valid SpellModeType
   * 
   * @param value
   *          SpellModeType as String
   * @return boolean
   */
  public static boolean isValid(String value) {
    return map.containsKey(value) ? true : false;
  }

  /**
   * Method is used to convert String value into SpellModeType
   * 
   * @param value
   *          SpellModeType as String
   * @return SpellModeType
   */
  public static BingSpellMode parse(String value) {
    BingSpellMode mode = map.get(value);
    if (mode == null) {
      // A null or unknown value throws instead of returning null.
      throw new IllegalArgumentException("SpellModeType is null for value: " + value);
    }
    return mode;
  }

  private String _mode;

  /**
   * SpellModeType constructor
   * 
   * @param mode
   *          SpellModeType as String
   */
  BingSpellMode(String mode) {
    _mode = mode;
  }

  public String getMode() {
    return _mode;
  }
}
