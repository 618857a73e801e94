/*
 * Hands out the ITmExporter that ITmComponentProvider exposes.
 */
package org.brarimex.tm3.api;

public interface ITmExporterProvider
{
    ITmExporter getExporter();
}
