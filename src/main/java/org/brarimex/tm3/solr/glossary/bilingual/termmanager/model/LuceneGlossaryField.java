/*
 * An enum with a single constant, FUZZY, and no other members.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.model;

public enum LuceneGlossaryField {

    FUZZY;
}
