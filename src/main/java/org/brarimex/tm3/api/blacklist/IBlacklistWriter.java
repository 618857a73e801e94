/*
 * Receives exported blacklist terms one at a time and is then closed.
 */
package org.brarimex.tm3.api.blacklist;

import org.brarimex.tm3.api.TmException;

public interface IBlacklistWriter {

  void close();

  void writeTerm(BlacklistTerm term) throws TmException;
}
