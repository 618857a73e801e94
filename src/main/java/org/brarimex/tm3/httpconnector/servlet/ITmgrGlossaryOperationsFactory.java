/*
 * Maps a resolved TmgrKey to the glossary operations object that serves it, failing with
 * OperationsException.
 */
package org.brarimex.tm3.httpconnector.servlet;

import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.TmgrKey;

public interface ITmgrGlossaryOperationsFactory {

    ITmgrGlossaryOperations getOperations(TmgrKey key) throws OperationsException;

}
