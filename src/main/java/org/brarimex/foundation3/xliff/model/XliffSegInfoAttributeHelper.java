/*
 * Parses the element's seginfo attribute once, at construction, into a key/value map. Reads are
 * served from that map, and each change made through the add and update methods is written back to
 * the element at once. Editing time, break count and split/merge type are stored as strings under
 * fixed keys; the numeric getters turn a missing or non-numeric value into -1. When the map
 * becomes empty, the attribute is removed rather than written empty.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.brarimex.foundation3.xliff.splitmerge.SegmentSplitMergeType;
import org.dom4j.Element;

/**
 * Segment information of an element, kept in its gs4tr:seginfo attribute.
 */
public class XliffSegInfoAttributeHelper {

    private static final String SEGINFO_ATTRIBUTE = "gs4tr:seginfo";

    private static final String SET = "set";

    private static final String SET_BREAKS = "setbreaks";

    private static final String SPLIT_MERGE = "splitmerge";

    private final Element _element;

    private final Map<String, String> _attributes;

    public XliffSegInfoAttributeHelper(Element element) {
        _element = element;
        // A missing attribute gives an empty map, because parse returns an empty map for null or
        // blank input.
        _attributes = XliffUserAttributeHelper.parse(element.attributeValue(SEGINFO_ATTRIBUTE));
    }

    /**
     * A null value removes the key.
     */
    public void addSegInfoAttribute(String key, String value) {
        if (value == null) {
            _attributes.remove(key);
        } else {
            _attributes.put(key, value);
        }
        // Writing after each change keeps the element in step; edits made directly through
        // getSegInfoAttributes reach the element only when one of the add methods runs.
        store();
    }

    public void addSegInfoAttributes(Map<String, String> attributes) {
        // Unlike addSegInfoAttribute, entries with null values in the passed map are put as given
        // rather than removing their keys.
        if (attributes != null) {
            _attributes.putAll(attributes);
        }
        store();
    }

    public String getSegInfoAttribute(String key) {
        return _attributes.get(key);
    }

    /**
     * The live map; changes are written to the element by the next add.
     */
    public Map<String, String> getSegInfoAttributes() {
        return _attributes;
    }

    /**
     * Segment editing time, -1 when unknown.
     */
    public int getSET() {
        return NumberUtils.toInt(_attributes.get(SET), -1);
    }

    public void updateSET(int set) {
        addSegInfoAttribute(SET, String.valueOf(set));
    }

    /**
     * Number of breaks during the editing time, -1 when unknown.
     */
    public short getSetBreaks() {
        // A stored value outside the short range wraps when narrowed; for example, 40000 reads
        // back as -25536.
        return (short) NumberUtils.toInt(_attributes.get(SET_BREAKS), -1);
    }

    public void updateSETBreaks(short setBreaks) {
        addSegInfoAttribute(SET_BREAKS, String.valueOf(setBreaks));
    }

    public SegmentSplitMergeType getSplitMergeType() {
        return SegmentSplitMergeType.get(_attributes.get(SPLIT_MERGE));
    }

    public void updateSplitMergeType(SegmentSplitMergeType type) {
        // A null type removes the key, which also drops the whole attribute if it was the last
        // key.
        addSegInfoAttribute(SPLIT_MERGE, type == null ? null : type.value());
    }

    private void store() {
        // dom4j removes an attribute when it is given a null value, so an empty map leaves the
        // element without seginfo.
        _element.addAttribute(SEGINFO_ATTRIBUTE,
                _attributes.isEmpty() ? null : XliffUserAttributeHelper.serialize(_attributes));
    }
}
