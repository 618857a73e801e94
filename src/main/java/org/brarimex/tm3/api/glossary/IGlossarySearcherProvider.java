/*
 * Supplies an IGlossarySearcher and declares no checked exception.
 */
package org.brarimex.tm3.api.glossary;

public interface IGlossarySearcherProvider {

  IGlossarySearcher getSearcher();
}
