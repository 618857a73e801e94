/*
 * A connector that also supplies every TM component, plus a boolean isMt flag.
 */
package org.brarimex.tm3.api;

public interface ITmConnector extends IConnector, ITmComponentProvider
{
    boolean isMt();
}
