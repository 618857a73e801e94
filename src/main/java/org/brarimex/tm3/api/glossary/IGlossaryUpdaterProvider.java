/*
 * Supplies an IGlossaryUpdater and declares no checked exception.
 */
package org.brarimex.tm3.api.glossary;

public interface IGlossaryUpdaterProvider {

  IGlossaryUpdater getUpdater();
}
