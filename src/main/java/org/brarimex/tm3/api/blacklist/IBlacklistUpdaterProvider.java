/*
 * Supplies an IBlacklistUpdater for adding and removing blacklist terms.
 */
package org.brarimex.tm3.api.blacklist;

public interface IBlacklistUpdaterProvider {

  IBlacklistUpdater getUpdater();

}
