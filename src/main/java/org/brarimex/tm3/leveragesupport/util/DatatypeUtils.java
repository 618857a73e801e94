/*
 * Decides whether a paragraph's datatype is in a fixed set of formats treated as having no CRC. It
 * also resolves a paragraph's datatype, falling back to its document's datatype and then to
 * "unknown". The three-argument check first looks at the paragraph's user attributes when a
 * new-style attribute configuration is supplied, and otherwise falls back to the plain set lookup.
 */
package org.brarimex.tm3.leveragesupport.util;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.tm3.api.configuration.attributes.TxlfAttributes;

public class DatatypeUtils {
    public static boolean datatypeHasNoCRC(String datatype) {
        return ArrayUtils.contains(datatypesWithoutCRC, datatype);
    }

    /**
     * Returns true early when the paragraph has any user attributes and either the config extracts
     * all of them, a configured attribute name has a non-empty value, or any user attribute key
     * starts with a configured prefix. In every other case it defers to the datatype set. A null
     * config, or one with old config enabled, skips the attribute checks entirely.
     */
    public static boolean datatypeHasNoCRC(String datatype, XliffParagraph paragraph,
            TxlfAttributes txlfAttributes) {

        if (txlfAttributes != null && !txlfAttributes.isOldConfigEnabled()) {
            Map<String, String> userAttributes = paragraph.getUserAttributes();
            if (MapUtils.isNotEmpty(userAttributes)) {
                if (txlfAttributes.isExtractAll()) {
                    return true;
                } else {
                    for (String attributeName : txlfAttributes.getAttributesNames()) {
                        if (StringUtils.isNotEmpty(userAttributes.get(attributeName))) {
                            return true;
                        }
                    }
                    for (String attributePrefix : txlfAttributes.getAttributeNameStartsWith()) {
                        for (String userAttributeName : userAttributes.keySet()) {
                            if (userAttributeName.startsWith(attributePrefix)) {
                                return true;
                            }
                        }
                    }
                }
            }

            return datatypeHasNoCRC(datatype);
        } else {
            return datatypeHasNoCRC(datatype);
        }
    }

    /**
     * Example: a paragraph datatype of "" with a document datatype of "po" yields "po". If both
     * are empty, or the document is null, the result is "unknown", so the result is never empty.
     */
    public static String getDatatype(XliffParagraph paragraph) {
        String type = paragraph.getDatatype();
        if (StringUtils.isEmpty(type)) {
            XliffDocument doc = paragraph.getDocument();
            if (doc != null) {
                type = doc.getDatatype();
            }
        }
        if (StringUtils.isEmpty(type))
            type = "unknown";
        return type;
    }

    /**
     * Matched exactly and case-sensitively by ArrayUtils.contains, so each format is listed both
     * with and without the "x-" prefix.
     */
    static String[] datatypesWithoutCRC = {"x-frequents", "frequents", "x-po", "po", "x-resx", "resx", "x-json", "json",
        "x-javaprop", "javaprop", "x-javaprop-msg", "javaprop-msg", "x-javaprop-html", "javaprop-html",
        "x-javaprop-text", "javaprop-text", "x-generic-prop", "generic-prop"};

}
