package org.brarimex.tm3.mt.translationservice;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ServerInfo;

/**
 * Server info of a connected translation service: the service name, the language direction the
 * searcher translates with, and the version.
 */
public class TranslationServiceServerInfo extends ServerInfo {
  private static final long serialVersionUID = 1L;

  /**
   * An MT service holds no entries, so the size is 0, and the service type stays on the
   * connection info where callers read it; neither is kept here.
   */
  public TranslationServiceServerInfo(String name, Locale sourceLocale, Locale targetLocale,
      String version, long size, TranslationServiceType serviceType) {
    super(name, sourceLocale, targetLocale, version);
  }
}
