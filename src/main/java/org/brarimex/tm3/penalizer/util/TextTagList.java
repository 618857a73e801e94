/*
 * Holds inline markup as an ordered list of text runs, tags and processing instructions, and
 * parses it from a string through a chain of per-character handlers. The string constructor starts
 * a TextTagListHandler on this list; each handler returns the next one, tags collect their
 * attributes and nested content, and finished items are appended to the list of the enclosing
 * level. Parsed text is stored decoded and re-encoded by toString, so a parsed list prints back as
 * markup. The rid, id, text and leading or trailing tag queries scan only the top level, never
 * nested content.
 */
package org.brarimex.tm3.penalizer.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * This class is a wrapper around a list of objects that can be either text
 * segments or tags.
 * 
 */

public class TextTagList extends ArrayList<TextTagList.TextOrTag> {
    /**
     * Class representing a Processing Instruction within the content.
     */
    public static class PI implements TextOrTag {
        /**
         * Data stays null until setData or the two-argument constructor sets it.
         */
        private String _data;
        private String _name;

        /**
         * Copies name and data from another PI.
         */
        public PI(PI pi) {
            _name = pi._name;
            _data = pi._data;
        }

        public PI(String name) {
            _name = name;
        }

        public PI(String name, String data) {
            _name = name;
            _data = data;
        }

        public String getData() {
            return _data;
        }

        /**
         * A PI never carries an id.
         */
        public String getId() {
            return null;
        }

        public String getName() {
            return _name;
        }

        public boolean isPI() {
            return true;
        }

        /**
         * Matches only the exact lowercase name "sub".
         */
        public boolean isSub() {
            return "sub".equals(_name);
        }

        public boolean isTag() {
            return false;
        }

        public boolean isText() {
            return false;
        }

        public void setData(String data) {
            _data = data;
        }

        public void setName(String name) {
            _name = name;
        }

        /**
         * Leaves the data out, so <?go a b?> gives "<?go?>".
         */
        public String toCode() {
            return PI_START + _name + PI_END;
        }

        /**
         * Always adds a space after the name, so empty data gives "<?go ?>" and unset data prints
         * as "null".
         */
        public String toString() {
            return PI_START + _name + " " + _data + PI_END;
        }
    }

    /**
     * Class representing a markup tag
     * 
     */
    public static class Tag implements TextOrTag {

        /**
         * Working flags; reset sets both back to false.
         */
        public boolean deleted;
        public boolean matched;
        /**
         * Created on demand by addMappedTags and getMappedTags; reset sets it back to null.
         */
        public ArrayList<Tag> mappedTags;
        /**
         * Kept in insertion order so toString writes attributes as parsed; a repeated name
         * replaces the value but keeps its first position.
         */
        private Map<String, String> _attributes;
        /**
         * Null means no content and prints self-closed; an empty list, as parsed from <x></x>,
         * prints as <x></x>.
         */
        private TextTagList _content;
        private String _name;

        public Tag(String name) {
            _name = name;
            _attributes = new LinkedHashMap<String, String>();
        }

        /**
         * Stores the id under the XLIFF id attribute, so getId returns it.
         */
        public Tag(String name, String id) {
            _name = name;
            _attributes = new LinkedHashMap<String, String>();
            _attributes.put(XliffAttribute.ID_ATTRIBUTE.attribute(), id);
        }

        /**
         * The attribute map is copied, but the content list is shared with the other tag, and
         * matched, deleted and mappedTags start at their defaults.
         */
        public Tag(Tag other) {
            _name = other._name;
            _attributes = new LinkedHashMap<String, String>();
            _attributes.putAll(other._attributes);
            _content = other._content;
        }

        /**
         * Returns the value the name had before, or null if it was new.
         */
        public String addAttribute(String name, String value) {
            return _attributes.put(name, value);
        }

        /**
         * Creates the content list on the first child, which turns a self-closing tag into one
         * with content.
         */
        public void addChild(TextOrTag child) {
            if (_content == null) {
                _content = new TextTagList();
            }
            _content.add(child);
        }

        /**
         * Appends to any tags already mapped; the argument must not be null.
         */
        public void addMappedTags(ArrayList<Tag> tags) {
            if (mappedTags == null) {
                mappedTags = new ArrayList<Tag>();
            }
            mappedTags.addAll(tags);
        }

        /**
         * Compares name, attributes and content only; the working flags and mappedTags are
         * ignored. Attribute order does not matter, and content is compared item by item, where a
         * PI, lacking its own equals, matches only itself.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Tag other = (Tag) obj;
            if (_attributes == null) {
                if (other._attributes != null) {
                    return false;
                }
            } else if (!_attributes.equals(other._attributes)) {
                return false;
            }
            if (_content == null) {
                if (other._content != null) {
                    return false;
                }
            } else if (!_content.equals(other._content)) {
                return false;
            }
            if (_name == null) {
                if (other._name != null) {
                    return false;
                }
            } else if (!_name.equals(other._name)) {
                return false;
            }
            return true;
        }

        public TextTagList getContent() {
            return _content;
        }

        /**
         * Null when the tag has no id attribute.
         */
        public String getId() {
            return _attributes.get(XliffAttribute.ID_ATTRIBUTE.attribute());
        }

        /**
         * @return the mappedTags
         */
        public ArrayList<Tag> getMappedTags() {
            // Never returns null; creates an empty list the first time.
            if (mappedTags == null) {
                mappedTags = new ArrayList<Tag>();
            }
            return mappedTags;
        }

        public String getName() {
            return _name;
        }

        /**
         * Each of these attribute lookups returns null when the attribute is absent.
         */
        public String getPos() {
            return _attributes.get(XliffAttribute.POS.attribute());
        }

        public String getRid() {
            return _attributes.get(XliffAttribute.REFERENCE_ID.attribute());
        }

        public String getType() {
            return _attributes.get(XliffAttribute.CTYPE.attribute());
        }

        /**
         * Hashes the same three fields equals compares, so equal tags hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + (_attributes == null ? 0 : _attributes.hashCode());
            result = prime * result
                    + (_content == null ? 0 : _content.hashCode());
            result = prime * result + (_name == null ? 0 : _name.hashCode());
            return result;
        }

        /**
         * The name tests compare exactly, so case must match the placeable tag name.
         */
        public boolean isBPT() {
            return PlaceableTagName.BPT.tagName().equals(_name);
        }

        public boolean isBX() {
            return PlaceableTagName.BX.tagName().equals(_name);
        }

        public boolean isEPT() {
            return PlaceableTagName.EPT.tagName().equals(_name);
        }

        public boolean isEX() {
            return PlaceableTagName.EX.tagName().equals(_name);
        }

        /**
         * Reads the first attribute and falls back to the second only when the first is absent;
         * parseBoolean yields true only for "true" in any case, so a missing or other value gives
         * false.
         */
        public boolean isFake() {

            String attr = _attributes.get(XliffAttribute.GS4TR_PLACEABLE_FAKE.attribute());

            if (attr == null) {
                attr = _attributes.get(XliffAttribute.PLACEABLE_FAKE.attribute());
            }

            return Boolean.parseBoolean(attr);
        }

        /**
         * Same test as isX.
         */
        public boolean isGenericPlaceholder() {
            return PlaceableTagName.X.tagName().equals(_name);
        }

        public boolean isIT() {
            return PlaceableTagName.IT.tagName().equals(_name);
        }

        public boolean isPH() {
            return PlaceableTagName.PH.tagName().equals(_name);
        }

        public boolean isPI() {
            return false;
        }

        public boolean isSub() {
            return "sub".equals(_name);
        }
        
        public boolean isTag() {
            return true;
        }
        
        public boolean isText() {
            return false;
        }
        
        public boolean isX() {
            return PlaceableTagName.X.tagName().equals(_name);
        }
        
        public String removeAttribute(String name) {
            return _attributes.remove(name);
        }

        /**
         * Needs content to exist and the index to be in range.
         */
        public TextOrTag removeChild(int index) {
            return _content.remove(index);
        }

        public void setContent(TextTagList content) {
            _content = content;
        }

        public void setName(String name) {
            _name = name;
        }

        /**
         * Locale.ROOT keeps the result independent of the default locale; "bpt" gives "BPT".
         */
        public String toCode() {
            return _name.toUpperCase(Locale.ROOT);
        }
        
        /**
         * Rebuilds the markup: each attribute value is fully entity-encoded inside double quotes,
         * and null content gives a self-closing form.
         */
        public String toString() {
            StringBuilder builder = new StringBuilder();

            builder.append('<').append(_name);
            for(Map.Entry<String, String> attribute : _attributes.entrySet()) {
                builder.append(' ').append(attribute.getKey()).append('=');
                builder.append('"');
                builder.append(XmlUtils.encodeXmlEntitiesFull(attribute.getValue()));
                builder.append('"');
            }
            if (_content == null) {
                builder.append("/>");
            } else {
                builder.append('>');
                builder.append(_content.toString());
                builder.append("</").append(_name).append('>');                
            }
            return builder.toString();
        }
    }

    /**
     * Class representing a text segment within the content.
     */
    public static class Text implements TextOrTag {
        /**
         * Holds the text decoded from XML entities when parsed.
         */
        private String _text;

        public Text(String text) {
            _text = text;
        }

        public Text(Text other) {
            _text = other._text;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Text other = (Text) obj;
            if (_text == null) {
                if (other._text != null) {
                    return false;
                }
            } else if (!_text.equals(other._text)) {
                return false;
            }
            return true;
        }

        public String getId() {
            return null;
        }

        public String getText() {
            return _text;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (_text == null ? 0 : _text.hashCode());
            return result;
        }

        public boolean isPI() {
            return false;
        }

        public boolean isTag() {
            return false;
        }

        public boolean isText() {
            return true;
        }

        public void setText(String text) {
            _text = text;
        }

        public String toCode() {
            return TEXT_CODE;
        }

        /**
         * Returns the raw text; TextTagList.toString adds the encoding.
         */
        public String toString() {
            return _text;
        }
    }

    /**
     * Interface implemented by the Text, Tag and PI classes.
     */
    public static interface TextOrTag {

        /**
         * Returns the id. Only a Tag can have an id; null for Text and PI.
         */
        public String getId();

        /**
         * Indicate whether this chunk is a PI
         */
        public boolean isPI();

        /**
         * Indicate whether this chunk is a tag
         */
        public boolean isTag();

        /**
         * Indicate whether this chunk is a text
         */
        public boolean isText();

        /**
         * Returns a display-friendly string for this chunk
         */
        public String toCode();
    }

    private static final long serialVersionUID = 1L;

    /**
     * Delimiters used by PI toCode and toString.
     */
    private static final String PI_END = "?>";

    private static final String PI_START = "<?";

    private static final String TEXT_CODE = "TXT";

    /**
     * Scans the given tags for the first bpt or bx whose rid equals the argument; rid must not be
     * null, and tags without a rid are skipped.
     */
    public static Tag getBptByRid(ArrayList<Tag> tags, String rid) {
        int max = tags.size();
        for (int i = 0; i < max; ++i) {
            Tag tag = tags.get(i);
            if ((tag.isBPT() || tag.isBX()) && rid.equals(tag.getRid())) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Same as the bpt lookup, but for ept or ex tags.
     */
    public static Tag getEptByRid(ArrayList<Tag> tags, String rid) {
        int max = tags.size();
        for (int i = 0; i < max; ++i) {
            Tag tag = tags.get(i);
            if ((tag.isEPT() || tag.isEX()) && rid.equals(tag.getRid())) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Creates a blank empty list
     */
    public TextTagList() {
        super();
    }

    /**
     * Creates a list from inline XLIFF content.
     */
    public TextTagList(String xliff) {
        // The root handler appends straight into this list; every character goes to the current
        // handler, which returns the one for the next character.
        TextTagListHandler root = new TextTagListHandler(this);
        TextTagHandler handler = root;
        int length = xliff.length();
        for (int i = 0; i < length; i++) {
            handler = handler.handle(xliff.charAt(i));
        }
        // Text is only flushed at '<', so for "a<x/>b" the "b" is still pending here and is added
        // now; the pending item goes to the top-level list even if a tag is still open.
        if (handler != root) {
            TextOrTag item = handler.getItem();
            // Some handlers, such as attribute and list handlers, have no pending item and return
            // null.
            if (item != null) {
                root.addChild(item);
            }
        }
    }

    /**
     * Creates a copy of the other list provided; each item is copied.
     */
    public TextTagList(TextTagList other) {
        // Each top-level item is copied, but a copied Tag still shares its content list; items
        // that are neither tag nor PI are taken to be Text.
        for (int i = 0, max = other.size(); i < max; ++i) {
            TextOrTag item = other.get(i);

            if (item.isTag()) {
                add(new Tag((Tag) item));
            } else if (item.isPI()) {
                add(new PI((PI) item));
            } else {
                add(new Text((Text) item));
            }
        }
    }

    /**
     * Returns the first bpt or bx tag with a matching rid. Null if not found.
     */
    public Tag getBptByRid(String rid) {
        // Top level only; rid must not be null.
        for (int i = 0, max = size(); i < max; ++i) {
            TextOrTag item = get(i);
            if (item.isTag()) {
                Tag tag = (Tag) item;
                if ((tag.isBPT() || tag.isBX()) && rid.equals(tag.getRid())) {
                    return tag;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first ept or ex tag with a matching rid. Null if not found.
     */
    public Tag getEptByRid(String rid) {
        for (int i = 0, max = size(); i < max; ++i) {
            TextOrTag item = get(i);
            if (item.isTag()) {
                Tag tag = (Tag) item;
                if ((tag.isEPT() || tag.isEX()) && rid.equals(tag.getRid())) {
                    return tag;
                }
            }
        }
        return null;
    }

    /**
     * Returns the last text chunk in this text or tag list. Returns null if
     * there is none.
     */
    public Text getLastText() {
        // Scans backwards so the first text found is the last one.
        for (int i = size() - 1; i >= 0; i--) {
            TextOrTag item = get(i);
            if (item.isText()) {
                return (Text) item;
            }
        }
        return null;
    }

    /**
     * Returns a list of tags at the beginning of the content. The list may be
     * empty.
     */
    public ArrayList<Tag> getLeadingTagList() {
        // Stops at the first non-tag, so a leading PI or text ends it; [a, text, b] gives [a].
        ArrayList<Tag> result = new ArrayList<Tag>();
        for (int i = 0, max = size(); i < max; i++) {
            TextOrTag obj = get(i);
            if (!obj.isTag()) {
                break;
            }
            result.add((Tag) obj);
        }
        return result;
    }

    /**
     * Returns the first tag with a matching id. Null if not found.
     */
    public Tag getTagById(String id) {
        // id must not be null; tags without an id are skipped.
        for (int i = 0, max = size(); i < max; ++i) {
            TextOrTag item = get(i);
            if (item.isTag()) {
                Tag tag = (Tag) item;
                if (id.equals(tag.getId())) {
                    return tag;
                }
            }
        }
        return null;
    }

    /**
     * Counts top-level tags only; PIs and text are not counted.
     */
    public int getTagCount() {
        int count = 0;
        for (int i = 0, max = size(); i < max; i++) {
            if (get(i).isTag()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a list of tags in this content. This does not include PIs. The
     * list may be empty.
     */
    public ArrayList<Tag> getTagList() {
        ArrayList<Tag> result = new ArrayList<Tag>();
        for (int i = 0, max = size(); i < max; i++) {
            TextOrTag obj = get(i);
            if (obj.isTag()) {
                result.add((Tag) obj);
            }
        }
        return result;
    }

    public int getTextCount() {
        int count = 0;
        for (int i = 0, max = size(); i < max; i++) {
            if (get(i).isText()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a list of texts in this content. This does not include tags. The
     * list may be empty.
     */
    public ArrayList<Text> getTextList() {
        ArrayList<Text> result = new ArrayList<Text>();
        for (int i = 0, max = size(); i < max; i++) {
            TextOrTag obj = get(i);
            if (obj.isText()) {
                result.add((Text) obj);
            }
        }
        return result;
    }

    /**
     * Returns a TextTagList with only the text.
     */
    public TextTagList getTextOnly() {
        // The result holds the same Text objects, not copies.
        TextTagList result = new TextTagList();
        for (int i = 0, max = size(); i < max; i++) {
            TextOrTag obj = get(i);
            if (obj.isText()) {
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * Joins the decoded text with no re-encoding, unlike toString.
     */
    public String getTextString() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0, max = size(); i < max; i++) {
            TextOrTag item = get(i);
            if (item.isText()) {
                buffer.append(item.toString());
            }
        }
        return buffer.toString();
    }

    /**
     * Returns a list of tags at the end of the content. The list may be empty.
     */
    public ArrayList<Tag> getTrailingTagList() {
        // Walks backwards and inserts each tag at the front, so [text, a, b] gives [a, b] in
        // original order.
        ArrayList<Tag> result = new ArrayList<Tag>();
        for (int i = size() - 1; i >= 0; i--) {
            TextOrTag obj = get(i);
            if (!obj.isTag()) {
                break;
            }
            result.add(0, (Tag) obj);
        }
        return result;
    }

    /**
     * Resets the matched and deleted to false for all the tags, and clears the
     * mappedTags
     */
    public void reset() {
        // Only top-level tags are reset; tags inside their content keep their flags.
        ArrayList<Tag> tags = getTagList();
        for (int i = 0, max = tags.size(); i < max; ++i) {
            Tag tag = tags.get(i);
            tag.matched = false;
            tag.deleted = false;
            tag.mappedTags = null;
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0, max = size(); i < max; i++) {
            TextOrTag item = get(i);
            if (item.isText()) {
                // Text is written with its XML entities encoded again.
                buffer.append(XmlUtils.encodeXmlEntities(item.toString()));
            } else {
                // Tags and PIs write their own markup, including any nested content.
                buffer.append(item.toString());
            }
        }
        return buffer.toString();
    }
}
