/*
 * Hands out the deprecated ITmImporter that ITmComponentProvider exposes.
 */
package org.brarimex.tm3.api;

public interface ITmImporterProvider
{
    ITmImporter getImporter();
}
