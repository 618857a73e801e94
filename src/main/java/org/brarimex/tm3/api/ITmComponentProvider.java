/*
 * Combines the searcher, updater, browser, importer and exporter providers into one type that adds
 * no members of its own.
 */
package org.brarimex.tm3.api;

public interface ITmComponentProvider extends ITmSearcherProvider, ITmUpdaterProvider, ITmBrowserProvider,
           ITmImporterProvider, ITmExporterProvider
{
}
