/*
 * Collects a text run until '<', then adds it to the parent list with XML entities decoded and
 * returns the parent with its '<' flag set, since this handler already consumed that character.
 */
package org.brarimex.tm3.penalizer.util;

import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.penalizer.util.TextTagList.Text;
import org.brarimex.tm3.penalizer.util.TextTagList.TextOrTag;

public class TextHandler implements TextTagHandler {
    private TextTagListHandler _parent;
    private StringBuilder _text;

    public TextHandler(TextTagListHandler parent) {
        _parent = parent;
        _text = new StringBuilder();
    }

    @Override
    public TextOrTag getItem() {
        return new Text(XmlUtils.decodeXmlEntities(_text));
    }

    public TextTagHandler handle(char ch) {
        if (ch == '<') {
            _parent.addChild(getItem());
            _parent._ltRead = true;
            return _parent;
        } else {
            _text.append(ch);
            return this;
        }
    }
}
