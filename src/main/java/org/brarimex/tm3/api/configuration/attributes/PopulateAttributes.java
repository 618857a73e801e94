/*
 * Standalone holder, not a subclass of AbstractAttributes, for a filename, a hard-coded attribute
 * map and a list of attribute names.
 */
package org.brarimex.tm3.api.configuration.attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopulateAttributes {

    private String filename;

    /**
     * The map and the list are final and created up front, so their getters never return null;
     * with no setters, callers fill them through the returned references.
     */
    private final Map<String, String> hardCodedPopulateAttributes = new HashMap<>();

    private final List<String> txlfPopulateAttributes = new ArrayList<>();

    public String getFilename() {
        return filename;
    }

    public Map<String, String> getHardCodedPopulateAttributes() {
        return hardCodedPopulateAttributes;
    }

    public List<String> getTxlfPopulateAttributes() {
        return txlfPopulateAttributes;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
