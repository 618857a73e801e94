/*
 * Combines a generic IConnector with every blacklist component provider in one type.
 */
package org.brarimex.tm3.api.blacklist;

import org.brarimex.tm3.api.IConnector;

public interface IBlacklistConnector extends IConnector, IBlacklistComponentProvider {

}
