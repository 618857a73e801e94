/*
 * Supplies an IBlacklistExporter for writing blacklist terms out.
 */
package org.brarimex.tm3.api.blacklist;

public interface IBlacklistExporterProvider {

  IBlacklistExporter getExporter();

}
