/*
 * Joins six glossary provider interfaces, so one object supplies properties, searcher, updater,
 * browser, importer and exporter.
 */
package org.brarimex.tm3.api.glossary;

public interface IGlossaryComponentProvider extends IGlossaryPropertyProvider, IGlossarySearcherProvider,
                                            IGlossaryUpdaterProvider,
                                            IGlossaryBrowserProvider,
                                            IGlossaryImporterProvider,
                                            IGlossaryExporterProvider
{}
