package org.brarimex.tm3.solr.glossary.bilingual.termmanager.model;

/**
 * Three constants with no fields or behaviour beyond their names.
 */
public enum TermManagerOperation {

    C, D, U;

}
