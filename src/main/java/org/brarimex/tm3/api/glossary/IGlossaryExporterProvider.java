/*
 * Supplies an IGlossaryExporter and declares no checked exception.
 */
package org.brarimex.tm3.api.glossary;

public interface IGlossaryExporterProvider {

  IGlossaryExporter getExporter();
}
