/*
 * Maps constants to property key strings. The first two are standard Java system properties; the
 * last two share the luceneengine.backup.wf prefix.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.model;

public enum PropertyKeys {

    SYSTEM_FILE_SEPARATOR("file.separator"),
    SYSTEM_TEMP_DIR("java.io.tmpdir"),
    WF_BACKUP_BUFFER_SIZE("luceneengine.backup.wf.bufferSize"),
    WF_BACKUP_GLOSSARY_DIR("luceneengine.backup.wf.glossaryDir");

    private String _key;

    private PropertyKeys(String key) {
        _key = key;
    }

    public String getKey() {
        return _key;
    }
}
