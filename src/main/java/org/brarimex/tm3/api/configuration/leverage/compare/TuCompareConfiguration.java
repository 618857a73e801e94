package org.brarimex.tm3.api.configuration.leverage.compare;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the Tu comparison settings: four boolean switches plus lists of attribute, date and
 * user rules.
 */
public class TuCompareConfiguration {

  private List<TuAttributeCompareConfiguration> _attributesConfiguration;

  /**
   * The defaults are false for this switch and _privateMatchesFirst, and true for
   * _newerMatchesFirst and _preferCrc.
   */
  private boolean _compareByPriorityFirst = false;

  private List<TuDateCompareConfiguration> _datesConfiguration;

  private boolean _newerMatchesFirst = true;

  private boolean _preferCrc = true;

  private boolean _privateMatchesFirst = false;

  private List<TuUserCompareConfiguration> _usersConfiguration;

  /**
   * Starts each list as an empty ArrayList, so a new instance returns non-null lists that callers
   * can fill through the getters.
   */
  public TuCompareConfiguration() {
    _attributesConfiguration = new ArrayList<TuAttributeCompareConfiguration>();
    _datesConfiguration = new ArrayList<TuDateCompareConfiguration>();
    _usersConfiguration = new ArrayList<TuUserCompareConfiguration>();
  }

  /**
   * All three list getters return the live list, not a copy, so adding to the returned list
   * changes this configuration.
   */
  public List<TuAttributeCompareConfiguration> getAttributesConfiguration() {
    return _attributesConfiguration;
  }

  public List<TuDateCompareConfiguration> getDatesConfiguration() {
    return _datesConfiguration;
  }

  public List<TuUserCompareConfiguration> getUsersConfiguration() {
    return _usersConfiguration;
  }

  public boolean isCompareByPriorityFirst() {
    return _compareByPriorityFirst;
  }

  public boolean isNewerMatchesFirst() {
    return _newerMatchesFirst;
  }

  public boolean isPreferCrc() {
    return _preferCrc;
  }

  public boolean isPrivateMatchesFirst() {
    return _privateMatchesFirst;
  }

  /**
   * The list setters replace the stored reference without copying. Passing null makes the matching
   * getter return null instead of an empty list.
   */
  public void setAttributesConfiguration(List<TuAttributeCompareConfiguration> attributesConfiguration) {
    _attributesConfiguration = attributesConfiguration;
  }

  public void setCompareByPriorityFirst(boolean compareByPriorityFirst) {
    _compareByPriorityFirst = compareByPriorityFirst;
  }

  public void setDatesConfiguration(List<TuDateCompareConfiguration> datesConfiguration) {
    _datesConfiguration = datesConfiguration;
  }

  public void setNewerMatchesFirst(boolean newerMatchesFirst) {
    _newerMatchesFirst = newerMatchesFirst;
  }

  public void setPreferCrc(boolean preferCrc) {
    _preferCrc = preferCrc;
  }

  public void setPrivateMatchesFirst(boolean privateMatchesFirst) {
    _privateMatchesFirst = privateMatchesFirst;
  }

  public void setUsersConfiguration(List<TuUserCompareConfiguration> usersConfiguration) {
    _usersConfiguration = usersConfiguration;
  }
}
