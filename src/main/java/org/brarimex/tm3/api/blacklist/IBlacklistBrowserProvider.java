/*
 * Supplies an IBlacklistBrowser for reading and editing stored blacklist terms.
 */
package org.brarimex.tm3.api.blacklist;

public interface IBlacklistBrowserProvider {

  IBlacklistBrowser getBrowser();

}
