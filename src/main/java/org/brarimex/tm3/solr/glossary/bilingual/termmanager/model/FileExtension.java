/*
 * Maps each constant to its extension string, which is stored without a leading dot.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.model;

public enum FileExtension {

    CSV("csv"), DAT("dat"), TBX("tbx"), TMP("tmp"), TXT("txt"), XML("xml");

    private String _extension;

    private FileExtension(String extension) {
        _extension = extension;
    }

    public String getExtension() {
        return _extension;
    }
}
