/*
 * Supplies the translation memory operations object for a given TmsKey, failing with
 * OperationsException.
 */
package org.brarimex.tm3.httpconnector.servlet;

import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.TmsKey;

public interface ITmsOperationsFactory {

	ITmsOperations getOperations(TmsKey key) throws OperationsException;

}
