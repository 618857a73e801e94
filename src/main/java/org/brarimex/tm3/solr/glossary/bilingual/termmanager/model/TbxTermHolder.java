/*
 * A mutable holder that keeps a TBX term together with its language locale and that language's
 * descriptions. It defines no equals or hashCode and is not Serializable, unlike the other
 * holders.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.model;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.tbx.TbxDescription;
import org.brarimex.foundation3.tbx.TbxTerm;

public class TbxTermHolder {

  private List<TbxDescription> _languageDescriptions;
  private Locale _languageLocale;
  private TbxTerm _term;

  /**
   * The description list is stored as passed, so later changes the caller makes to that list show
   * through getLanguageDescriptions.
   */
  public TbxTermHolder(TbxTerm term, Locale languageLocale, List<TbxDescription> languageDescriptions) {
    _term = term;
    _languageLocale = languageLocale;
    _languageDescriptions = languageDescriptions;
  }

  public List<TbxDescription> getLanguageDescriptions() {
    return _languageDescriptions;
  }

  public Locale getLanguageLocale() {
    return _languageLocale;
  }

  public TbxTerm getTerm() {
    return _term;
  }

  public void setLanguageDescriptions(List<TbxDescription> languageDescriptions) {
    _languageDescriptions = languageDescriptions;
  }

  public void setLanguageLocale(Locale languageLocale) {
    _languageLocale = languageLocale;
  }

  public void setTerm(TbxTerm term) {
    _term = term;
  }
}
