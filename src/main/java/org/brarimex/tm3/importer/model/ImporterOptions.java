package org.brarimex.tm3.importer.model;

/**
 * Per-import options handed to the import connector with each batch. The connectors of this
 * build take their options from their own settings, so it carries none yet.
 */
public class ImporterOptions {
}
