/*
 * Supplies an IGlossaryImporter, an interface marked deprecated.
 */
package org.brarimex.tm3.api.glossary;

public interface IGlossaryImporterProvider {

  IGlossaryImporter getImporter();
}
