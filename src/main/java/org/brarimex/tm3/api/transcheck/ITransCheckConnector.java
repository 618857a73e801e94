/*
 * Joins IConnector and ITransCheckerProvider, so such a connector also supplies a segment checker.
 */
package org.brarimex.tm3.api.transcheck;

import org.brarimex.tm3.api.IConnector;

public interface ITransCheckConnector extends IConnector, ITransCheckerProvider
{
    // EMPTY
}
