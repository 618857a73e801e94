/*
 * Supplies an ITransChecker; ITransCheckConnector extends this to expose one.
 */
package org.brarimex.tm3.api.transcheck;

public interface ITransCheckerProvider
{
    ITransChecker getChecker();
}
