/*
 * Holds the datatype value the exporter writes and the importer requires.
 */
package org.brarimex.tm3.txml.utils;

public interface Constants {
    String DATATYPE = "txlf";
}
