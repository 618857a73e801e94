/*
 * Carries server details for a translation memory. The source and target locales go to ServerInfo,
 * while two locale acceptance levels, a type string and a URL are kept here as mutable properties.
 */
package org.brarimex.tm3.api.analyzer;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.ServerInfo;

public class TmServerInfo extends ServerInfo {
  private static final long serialVersionUID = 7744322438001799758L;

  private LocaleAcceptanceLevel _srcLal;

  private LocaleAcceptanceLevel _tgtLal;

  private String _tmType;

  private String _url;

  public TmServerInfo(Locale tmSrcLocale, Locale tmTgtLocale, LocaleAcceptanceLevel srcLal,
      LocaleAcceptanceLevel tgtLal, String tmType, String url) {
    // Only the two locales reach the ServerInfo constructor. Its first and last arguments are
    // passed as null, so this class leaves whatever the base class keeps there unset.
    super(null, tmSrcLocale, tmTgtLocale, null);

    _srcLal = srcLal;
    _tgtLal = tgtLal;
    _tmType = tmType;
    _url = url;
  }

  public LocaleAcceptanceLevel getSrcLal() {
    return _srcLal;
  }

  public LocaleAcceptanceLevel getTgtLal() {
    return _tgtLal;
  }

  public String getTmType() {
    return _tmType;
  }

  public String getUrl() {
    return _url;
  }

  public void setSrcLal(LocaleAcceptanceLevel srcLal) {
    _srcLal = srcLal;
  }

  public void setTgtLal(LocaleAcceptanceLevel tgtLal) {
    _tgtLal = tgtLal;
  }

  public void setTmType(String tmType) {
    _tmType = tmType;
  }

  public void setUrl(String url) {
    _url = url;
  }

}
