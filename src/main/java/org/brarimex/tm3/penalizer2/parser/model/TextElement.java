/*
 * One piece of segment content with a label saying whether it is whitespace, a tag or text; both
 * content and label can change after construction.
 */
package org.brarimex.tm3.penalizer2.parser.model;

public class TextElement {

	public static enum TYPE {
		WHITESPACE, TAG, TEXT;
	}

	private String _content;

	private TYPE _type;

	public TextElement(String content, TYPE type) {
		_content = content;
		_type = type;
	}

	public String getContent() {
		return _content;
	}

	public TYPE getType() {
		return _type;
	}

	public void setContent(String content) {
		_content = content;
	}

	public void setType(TYPE type) {
		_type = type;
	}

	@Override
	public String toString() {
		return "TextElement{" + "_content='" + _content + '\'' + ", _type=" + _type + '}';
	}
}
