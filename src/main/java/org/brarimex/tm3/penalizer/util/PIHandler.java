/*
 * Builds a processing instruction after TextTagListHandler has consumed "<?": characters up to the
 * first whitespace form the name, and the rest form the data. A '?' is held back until the next
 * character shows whether it is the closing "?>", which adds the PI to the parent list and returns
 * the parent; otherwise the held '?' is written out before that character. For <?go a b?> the name
 * is "go" and the data "a b".
 */
package org.brarimex.tm3.penalizer.util;

import org.brarimex.tm3.penalizer.util.TextTagList.PI;
import org.brarimex.tm3.penalizer.util.TextTagList.TextOrTag;

public class PIHandler implements TextTagHandler {
    private StringBuilder _data;
    private StringBuilder _name;
    private TextTagListHandler _parent;
    private PI _pi;
    /**
     * True while a '?' is pending; a second '?' writes out the first and stays pending.
     */
    private boolean _questionRead;

    public PIHandler(TextTagListHandler parent) {
        _parent = parent;
        _name = new StringBuilder();
    }

    @Override
    public TextOrTag getItem() {
        return _pi;
    }

    @Override
    public TextTagHandler handle(char ch) {
        if (ch == '?') {
            if (_questionRead) {
                if (_pi == null) {
                    _name.append('?');
                } else {
                    _data.append('?');
                }
            }
            _questionRead = true;
            return this;
        } else if (_questionRead) {
            _questionRead = false;

            if (ch == '>') {
                // A PI without data ends right after its name
                if (_pi == null) {
                    _pi = new PI(_name.toString());
                    _data = new StringBuilder();
                }
                _pi.setData(_data.toString());
                _parent.addChild(_pi);
                return _parent;
            } else {
                if (_pi == null) {
                    _name.append('?');
                } else {
                    _data.append('?');
                }
            }
        }

        if (Character.isWhitespace(ch)) {
            if (_pi == null) {
                _pi = new PI(_name.toString());
                _data = new StringBuilder();
            } else {
                _data.append(ch);
            }
        } else if (_pi == null) {
            _name.append(ch);
        } else {
            _data.append(ch);
        }
        return this;
    }
}
