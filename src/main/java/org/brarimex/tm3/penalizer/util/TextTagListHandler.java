/*
 * Reads the content of a list, at the top level or inside a tag, choosing after each '<' between a
 * closing tag, a PI and a TagHandler, and otherwise starting a TextHandler. A closing tag stores
 * the collected list as the enclosing tag's content before that tag finishes.
 */
package org.brarimex.tm3.penalizer.util;

import org.brarimex.tm3.penalizer.util.TextTagList.TextOrTag;

public class TextTagListHandler implements TextTagHandler {
    /**
     * Set by '<' here or by TextHandler; a second '<' in a row drops the first.
     */
    protected boolean _ltRead;
    /**
     * Null at the top level, where a '/' after '<' goes to the TagHandler branch.
     */
    private TagHandler _parent;
    private TextTagList _textTagList;

    public TextTagListHandler(TagHandler parent) {
        _parent = parent;
        _textTagList = new TextTagList();
    }

    public TextTagListHandler(TextTagList textTagList) {
        _textTagList = textTagList;
    }

    public void addChild(TextOrTag textOrTag) {
        _textTagList.add(textOrTag);
    }

    @Override
    public TextOrTag getItem() {
        return null;
    }

    @Override
    public TextTagHandler handle(char ch) {
        if (ch == '<') {
            _ltRead = true;
            return this;
        } else if (_ltRead) {
            _ltRead = false;

            if ((ch == '/') && (_parent != null)) {
                // When a closing tag is found, the current content list is
                // assigned to the parent, then the closing tag is processed
                // at the parent's level.
                _parent.getTag().setContent(_textTagList);

                return _parent.handle(ch);
            } else if (ch == '?') {
                // The PIHandler starts at the character after '?'.
                return new PIHandler(this);
            } else {
                return new TagHandler(this).handle(ch);
            }
        } else {
            return new TextHandler(this).handle(ch);
        }
    }
}
