/*
 * Reads a tag after '<': it collects the name, hands attributes to AttributeHandler, and on '>'
 * either opens a nested TextTagListHandler for the content or, when a '/' was seen, adds the tag
 * to the parent list and returns to it. Closing tags reach it through that '/', so in <b>x</b> the
 * name "b" after '/' is ignored and '>' adds the finished tag.
 */
package org.brarimex.tm3.penalizer.util;

import org.brarimex.tm3.penalizer.util.TextTagList.Tag;
import org.brarimex.tm3.penalizer.util.TextTagList.TextOrTag;

public class TagHandler implements TextTagHandler {
    private boolean _complete;
    private StringBuilder _name;
    private TextTagListHandler _parent;
    private Tag _tag;

    public TagHandler(TextTagListHandler parent) {
        _parent = parent;
        _name = new StringBuilder();
    }

    @Override
    public TextOrTag getItem() {
        return _tag;
    }

    public Tag getTag() {
        return _tag;
    }

    public TextTagHandler handle(char ch) {
        if (Character.isWhitespace(ch)) {
            if (_tag == null) {
                _tag = new Tag(_name.toString());
            }
            return this;
        } else if (ch == '/') {
            _complete = true;
            if (_tag == null) {
                _tag = new Tag(_name.toString());
            }
            return this;
        } else if (ch == '>') {
            if (_complete) {
                _parent.addChild(_tag);
                return _parent;
            }
            if (_tag == null) {
                _tag = new Tag(_name.toString());
            }
            return new TextTagListHandler(this);
        } else if (_tag == null) {
            _name.append(ch);
            return this;
        } else if (!_complete) {
            return new AttributeHandler(this).handle(ch);
        } else {
            return this;
        }
    }
}
