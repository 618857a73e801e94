/*
 * Builds a list of single-character replacement rules from configuration keys. loadUserConfig
 * reads keys that start with "pseudotranslator.search", and loadSystemConfig reads keys that start
 * with "pseudotranslator.default.search". The suffix of each such key locates its replace and
 * expansion keys, and addRule validates all three values before adding the rule. Both loaders
 * clear the list first, so the last call decides what getRules returns.
 */
package org.brarimex.tm3.pseudotranslator;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;

/**
 * Collection of pseudotranslation rules.
 */
public class PseudoTranslationRules {

  private static final String CONFIG_DEFAULT_SEARCH = "pseudotranslator.default.search";
  private static final String CONFIG_DEFAULT_REPLACE = "pseudotranslator.default.replace";
  private static final String CONFIG_DEFAULT_EXPANSION = "pseudotranslator.default.expansion";

  public static final String CONFIG_SEARCH    = "pseudotranslator.search";
  public static final String CONFIG_REPLACE   = "pseudotranslator.replace";
  public static final String CONFIG_EXPANSION = "pseudotranslator.expansion";

  /**
   * Filled in the order in which the configuration yields its keys.
   */
  private ArrayList<PseudoTranslationRule> rules = new ArrayList<PseudoTranslationRule>();

  public void loadUserConfig(Configuration config)
  {
    // Cleared even when config is null, which leaves no rules.
    rules.clear();
    if(config == null)
    {
      return;
    }
    Iterator<String> iterator = (Iterator<String>)config.getKeys();
    while(iterator.hasNext())
    {
      String key = iterator.next();
      handleConfigKey(key, config);
    }
  }
  public void loadSystemConfig(Configuration config)
  {
    rules.clear();
    if(config == null) return;

    Iterator<String> iterator = (Iterator<String>)config.getKeys();
    while(iterator.hasNext())
    {
      String key = iterator.next();
      handleDefaultConfigKey(key, config);
    }
  }
  private void handleConfigKey(String key, Configuration config)
  {
    // Example: "pseudotranslator.search.2" gives the suffix ".2", so replace is read from
    // "pseudotranslator.replace.2" and expansion from "pseudotranslator.expansion.2".
    if(key.startsWith(CONFIG_SEARCH))
    {
      String num = getNumberExtension(key, CONFIG_SEARCH);
      String search = config.getString(key);
      String replace = config.getString(CONFIG_REPLACE + num);
      // Expansion defaults to 1 when its key is absent.
      int    expansion = config.getInt(CONFIG_EXPANSION + num, 1);
      addRule(rules, search, replace, expansion, key);
    }
  }
  private void handleDefaultConfigKey(String key, Configuration config)
  {
    if(key.startsWith(CONFIG_DEFAULT_SEARCH))
    {
      String num = getNumberExtension(key, CONFIG_DEFAULT_SEARCH);
      String search = config.getString(key);
      String replace = config.getString(CONFIG_DEFAULT_REPLACE + num);
      int    expansion = config.getInt(CONFIG_DEFAULT_EXPANSION + num, 1);
      addRule(rules, search, replace, expansion, key);
    }
  }
  private void addRule(ArrayList<PseudoTranslationRule> rules, String search, String replace, int expansion, String key)
  {
    // Search must be exactly one non-blank character; null, empty, whitespace-only or longer
    // values are rejected.
    if(StringUtils.isBlank(search) || (search.length() > 1))
    {
      throw new InvalidArgumentException("pseudo translation key " + key + " is invalid");
    }
    // Replace must contain a non-whitespace character, and it is stored trimmed.
    if(StringUtils.isBlank(replace))
    {
      throw new InvalidArgumentException("pseudo translation key " + key + " has invalid target");
    }
    // Accepts expansion values from 0 through 99.
    if(expansion < 0 || expansion >= 100)
    {
      throw new InvalidArgumentException("pseudo translation expansion for key " + key + " is not in [0..100]");
    }
    // A throw above stops the loading, and rules added for earlier keys stay in the list.
    rules.add(new PseudoTranslationRule(search.trim(),replace.trim(),expansion));
  }

  /*
  * returns the part of the key that follows the prefix
  */
  private String getNumberExtension(String key, String prefix)
  {
    return key.substring(prefix.length());
  }

  public ArrayList<PseudoTranslationRule> getRules()
  {
    // Returns the list itself, so a later load changes what callers already hold.
    return rules;
  }

}
