/*
 * Bundles the five blacklist providers, so one object supplies the searcher, updater, browser,
 * importer and exporter.
 */
package org.brarimex.tm3.api.blacklist;

public interface IBlacklistComponentProvider extends IBlacklistSearcherProvider, IBlacklistUpdaterProvider,
    IBlacklistBrowserProvider, IBlacklistImporterProvider, IBlacklistExporterProvider {

}
