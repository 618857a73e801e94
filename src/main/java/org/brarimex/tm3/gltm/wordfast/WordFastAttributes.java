/*
 * Parses and rebuilds a comma-separated header made of an attribute name, a default ID, then "ID
 * Name" pairs kept in a table keyed by ID. The string constructor parses through init. The setters
 * change one part and call buildAttribute to regenerate the header text.
 */
package org.brarimex.tm3.gltm.wordfast;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class WordFastAttributes { // AttributeName,DefaultID,ID Name[,ID Name]

    private String _sHeaderString = "";
    private String _sAttributeName;
    private String _sDefaultIDValue;
    private Hashtable<String, String> _htValues;

    public WordFastAttributes(String sWordFastAttribute) {
        init(sWordFastAttribute);
    }

    /**
     * The first set element becomes the default ID, and each element, up to 32, is written as a
     * pair whose ID and name are both that value; for name "Lang" and a set iterating A then B the
     * header is "Lang,A,A A,B B".
     */
    public WordFastAttributes(Set<String> attributes, String attributeName) {
        if (attributes != null && attributes.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(attributeName).append(",");

            String first = attributes.iterator().next();
            sb.append(first);

            Iterator<String> itKey = attributes.iterator();

            for (int count = 1; itKey.hasNext() && count <= 32; count++) {
                String value = itKey.next();
                sb.append(",").append(value).append(" ").append(value);
            }
            _sHeaderString = sb.toString();

        } else {
            init(null);
        }
    }

    /**
     * Missing name or default fields are left empty by catching the index error. Pair fields
     * without a space map the ID to itself and blank fields are skipped, so "Lang,EN,EN
     * English,FR" stores EN to English and FR to FR.
     */
    private void init(String inputString) {
        _sHeaderString = "";
        if (inputString == null) {
            return;
        }

        _sHeaderString = inputString;
        String[] sFields = inputString.split(",");
        _sAttributeName = "";
        try {
            _sAttributeName = sFields[0];
        } catch (Exception ex) {
        } // ignore exceptions here
        _sDefaultIDValue = "";
        try {
            _sDefaultIDValue = sFields[1];
        } catch (Exception ex) {
        } // ignore exceptions here
        _htValues = new Hashtable<String, String>();
        String sValue = "";
        String[] sValueFields = new String[2];
        for (int i = 2; i < sFields.length; i++) {
            sValue = sFields[i];
            if (sValue.trim().equals("")) {
                continue;
            }
            if (sValue.contains(" ")) {
                // Only the first two space-separated tokens are used, so a name with spaces keeps
                // just its first word.
                sValueFields = sValue.split(" ");
            } else {
                sValueFields[0] = sValue;
                sValueFields[1] = sValue;
            }

            _htValues.put(sValueFields[0], sValueFields[1]);
        }
    }

    public WordFastAttributes(String sSegmentAttributeValue, boolean bIsForTU) {
        _sAttributeName = "";
        _sDefaultIDValue = "";
        if (sSegmentAttributeValue != null) {
            _sDefaultIDValue = sSegmentAttributeValue;
        }
        _htValues = new Hashtable<String, String>();
    }

    public String getDefaultIDValue() {
        return _sDefaultIDValue;
    }

    public void setDefaultIDValue(String sDefaultIDValue) {
        _sDefaultIDValue = sDefaultIDValue;
        buildAttribute();
    }

    public String getAttributeName() {
        return _sAttributeName;
    }

    public void setAttributeName(String sAttributeName) {
        _sAttributeName = sAttributeName;
        buildAttribute();
    }

    public String getWordFastAttribute() {
        return _sHeaderString;
    }

    /**
     * Returns null when the default ID has no entry in the table.
     */
    public String getDefaultValueName() {
        return _htValues.get(_sDefaultIDValue);
    }

    public String getValueName(String sID) {
        return _htValues.get(sID);
    }

    /**
     * The first ID added while the default is empty becomes the default.
     */
    public void setValueName(String sID, String sValue) {
        _htValues.put(sID, sValue);
        if (_sDefaultIDValue.equals("")) {
            _sDefaultIDValue = sID;
        }
        buildAttribute();
    }

    /**
     * Returns the table the object itself uses, so editing it directly does not rebuild the
     * header.
     */
    public Hashtable<String, String> getValues() {
        return _htValues;
    }

    /**
     * Pair order follows Hashtable key iteration, not parse order; with an empty default ID only
     * the attribute name is written.
     */
    private void buildAttribute() {
        StringBuilder sbAttribute = new StringBuilder();

        sbAttribute.append(_sAttributeName);
        if (!_sDefaultIDValue.equals("")) {
            sbAttribute.append("," + _sDefaultIDValue);
            Iterator<String> itKey = _htValues.keySet().iterator();
            while (itKey.hasNext()) {
                String sId = itKey.next();
                String sName = _htValues.get(sId);
                sbAttribute.append("," + sId + " " + sName);
            }
        }

        _sHeaderString = sbAttribute.toString();
    }

}
