/*
 * Reads and writes string properties by key; both calls may throw TmException.
 */
package org.brarimex.tm3.api.glossary;

import org.brarimex.tm3.api.TmException;

public interface IGlossaryPropertyProvider {

  String getProperty(String key) throws TmException;

  void setProperty(String key, String value) throws TmException;
}
