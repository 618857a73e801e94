/*
 * Reads the attributes of a start tag one character at a time, after TagHandler hands over the
 * first character past the tag name. The name runs up to '=', the first quote opens the value, and
 * the matching quote stores the entity-decoded value on the parent tag and resets for the next
 * attribute; '/' or '>' outside a value goes back to TagHandler.
 */
package org.brarimex.tm3.penalizer.util;

import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.penalizer.util.TextTagList.TextOrTag;

public class AttributeHandler implements TextTagHandler {
    private StringBuilder _name;
    /**
     * Zero while no quote is open, otherwise the quote character that closes the value.
     */
    private char _quote;
    private TagHandler _parent;
    private StringBuilder _value;

    public AttributeHandler(TagHandler parent) {
        _quote = 0;
        _parent = parent;
        _name = new StringBuilder();
    }

    @Override
    public TextOrTag getItem() {
        return null;
    }

    @Override
    public TextTagHandler handle(char ch) {
        if ((ch == '/') || (ch == '>')) {
            if (_value == null) {
                return _parent.handle(ch);
            } else {
                _value.append(ch);
            }
        } else if (Character.isWhitespace(ch)) {
            if ((_value != null) && ((_quote != 0) || (_value.length() > 0))) {
                _value.append(ch);
            }
        } else if (ch == '=') {
            if (_value != null) {
                _value.append(ch);
            } else {
                _value = new StringBuilder();
            }
        } else if (_value == null) {
            _name.append(ch);
        } else {
            if ((ch == '"') || (ch == '\'')) {
                // Only a quote before any value character opens the value; in id="a>b" the '>' is
                // kept as text.
                if ((_value.length() == 0) && (_quote == 0)) {
                    _quote = ch;
                    return this;
                }

                if (_quote == ch) {
                    _parent.getTag().addAttribute(_name.toString(), XmlUtils.decodeXmlEntities(_value));

                    _name.setLength(0);
                    _value = null;
                    _quote = 0;

                    return this;
                }
            }
            _value.append(ch);
        }
        return this;
    }
}
