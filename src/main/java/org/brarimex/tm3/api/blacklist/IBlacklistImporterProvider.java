/*
 * Supplies the deprecated IBlacklistImporter for loading blacklist terms.
 */
package org.brarimex.tm3.api.blacklist;

public interface IBlacklistImporterProvider {

  IBlacklistImporter getImporter();

}
