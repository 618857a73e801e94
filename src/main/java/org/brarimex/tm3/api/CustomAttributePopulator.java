package org.brarimex.tm3.api;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;

/**
 * Helper class to populate Custom Attributes
 */
@Deprecated
public class CustomAttributePopulator {

    /**
     * "Fills" Custom Attributes with the values extracted from Document.
     * 
     * @param attributesTemplate
     *            Names of attributes to populate 
     * @param filename
     *            filename of original document
     * @param documentAttrs
     *            document attributes
     * @return LinkedHashMap of filled attributes
     */
    public static Map<String, String> fillAttributesTemplateFromDocument(
            Map<String, String> attributesTemplate,
            String filename,
            Map<String, String> documentAttrs) {
        // The template is copied, so the caller's map is not changed. LinkedHashMap keeps the
        // template's key order.
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>(
                attributesTemplate);
        String key;

        // process SystemAttributes
        key = SystemAttributeEnum.FILENAME.attribute();
        // The template requests an attribute by holding the exact value "true". Any other value,
        // or no entry, removes the key. Keys this method does not handle are kept unchanged.
        if ("true".equals(result.get(key))) {
           result.put(key, filename);
        } else {
            result.remove(key);
        }

        return result;
    }

    /**
     * "Fills" Custom Attributes with the values extracted from Paragraph.
     * 
     * @param attributesTemplate
     *            Names of attributes to populate
     * @param para
     *            attributes values are extracted from
     * 
     * @return LinkedHashMap of filled attributes
     */
    public static Map<String, String> fillAttributesTemplateFromPara(
            Map<String, String> attributesTemplate,
            XliffParagraph para) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>(
                attributesTemplate);
        String key = null;

        // process CustomAttributes
        key = CustomAttributeEnum.PROPERTY_NAME.attribute();
        if ("true".equals(result.get(key))) {
            // This puts null when the paragraph lacks the attribute, so the key stays with a null
            // value.
            result.put(key, para.getUserAttributes().get(key));
        } else {
            result.remove(key);
        }
        
        key = CustomAttributeEnum.PO_CONTEXT.attribute();
        if ("true".equals(result.get(key))) {
           result.put(key, para.getUserAttributes().get(key));
        } else {
           result.remove(key);
        }
        
        key = CustomAttributeEnum.BL_SID.attribute();
        if ("true".equals(result.get(key))) {
           result.put(key, para.getUserAttributes().get(key));
        } else {
           result.remove(key);
        }
        
        key = CustomAttributeEnum.RESX_NAME.attribute();
        if ("true".equals(result.get(key))) {
           result.put(key, para.getUserAttributes().get(key));
        } else {
           result.remove(key);
        }
        
        key = CustomAttributeEnum.JSON_CONTEXT.attribute();
        if ("true".equals(result.get(key))) {
           result.put(key, para.getUserAttributes().get(key));
        } else {
           result.remove(key);
        }
        
        key = CustomAttributeEnum.DATATYPE.attribute();
        if ("true".equals(result.get(key))) {
           // getDatatype never returns null or empty, and falls back to "unknown".
           result.put(key, DatatypeUtils.getDatatype(para));
        } else {
           result.remove(key);
        }
        
        return result;
    }
    
    /**
     * "Fills" Custom Attributes with the values extracted from neighbor segments.
     * 
     * @param attributesTemplate
     *            Names of attributes to populate 
     * @param segment
     *            attributes values are extracted from
     * @return the given template map with the neighbor segment attributes added
     */
    public static Map<String, String> fillAttributesTemplateWithPrevNextSegments(
            Map<String, String> attributesTemplate,
            XliffSegment segment) {
        // Unlike the other fill methods, this changes and returns the caller's own map, so that
        // map must be modifiable.
        Map<String, String> result = attributesTemplate;
        XliffSegment prevSegment = segment.getPreviousSegment();
        XliffSegment nextSegment = segment.getNextSegment();

        // The first or last segment has no neighbour. The key is then not written, and any value
        // already in the map stays.
        if (prevSegment != null) {
            result.put(CustomAttributeEnum.PREVIOUS_SEGMENT.attribute(),
                    prevSegment.getSource().getTextWithWhite());
        }

        if (nextSegment != null) {
           result.put(CustomAttributeEnum.NEXT_SEGMENT.attribute(),
                nextSegment.getSource().getTextWithWhite());
        }

        return result;
    }
}
