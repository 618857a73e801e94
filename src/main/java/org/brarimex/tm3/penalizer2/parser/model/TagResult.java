/*
 * Bundles what a tag scan yields: the tags found, the text elements, and whether any letter was
 * seen.
 */
package org.brarimex.tm3.penalizer2.parser.model;

import java.util.ArrayList;
import java.util.List;

public class TagResult {

	private List<Tag> _tags;

	private List<TextElement> _textElements;

	private boolean _letterExists;

	/**
	 * Leaves the text element list null, unlike the no-argument constructor, so getTextElements
	 * returns null until setTextElements is called.
	 */
	public TagResult(List<Tag> tags, boolean letterExists) {
		_tags = tags;
		_letterExists = letterExists;
	}

	public TagResult() {
		_tags = new ArrayList<>();
		_textElements = new ArrayList<>();
		_letterExists = false;
	}

	public List<Tag> getTags() {
		return _tags;
	}

	public List<TextElement> getTextElements() {
		return _textElements;
	}

	public boolean isLetterExists() {
		return _letterExists;
	}

	public void setLetterExists(boolean letterExists) {
		_letterExists = letterExists;
	}

	public void setTags(List<Tag> tags) {
		_tags = tags;
	}

	public void setTextElements(List<TextElement> textElements) {
		_textElements = textElements;
	}

}
