/*
 * Contract for a sink that accepts glossary terms one by one until closed.
 */
package org.brarimex.tm3.api.glossary;

import org.brarimex.tm3.api.TmException;

public interface IGlossaryWriter {

  void close();

  void writeTerm(Term term) throws TmException;
}
