/*
 * Supplies a CSV input stream for one project and locale pair, restricted by a since date and a
 * blacklist flag.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager;

import java.io.InputStream;
import java.util.Date;

import org.brarimex.foundation.locale.Locale;

public interface TermManagerCsvProvider {

  InputStream provideCsvInputStream(Date since, String project, Locale sourceLocale,
      Locale targetLocale, boolean blacklist);

}
