/*
 * Checks whether a known tag starts at a given index of a char array and, if so, returns its full
 * markup. parse runs a small state machine: '<', then the letters of the name, then on the first
 * non-letter it checks the name. One step later the TAG state hands the array and the original
 * index to TagTaggerHelper and copies its content, equiv text, end index and type into this object
 * for the getters. Any other path returns EMPTY. Each instance holds per-call state, so
 * getInstance creates a new one.
 */
package org.brarimex.tm3.penalizer2.parser.tagger;

import com.ibm.icu.lang.UCharacter;

import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.tm3.penalizer2.parser.model.TaggerConstants;

public class TagTagger implements ITagger {

	private enum States {
		START, TAG, TAG_NAME, TAG_START, NOT_A_TAG;
	}

	private StringBuilder _builder;

	private int _position;

	private TagTaggerHelper _tagHelper;

	private StringBuilder _tagNameBuilder;

	private String _equivText;

	private PlaceableTagName _type;

	private TagTagger() {
		setBuilder(new StringBuilder());
		_tagHelper = new TagTaggerHelper();
		setTagNameBuilder(new StringBuilder());
	}

	public static TagTagger getInstance() {
		return new TagTagger();
	}

	/**
	 * Accepts PlaceableTagName tags plus sub, the extra name that TagTaggerHelper.initialize
	 * handles itself.
	 */
	private static boolean isValidTagName(String name) {
		return PlaceableTagName.containsTag(name) || "sub".equals(name); //$NON-NLS-1$
	}

	public int getCurrentPosition() {
		return _position;
	}

	public String getEquivText() {
		return _equivText;
	}

	public PlaceableTagName getType() {
		return _type;
	}

	public String parse(int index, char[] chars) {
		initBeforeParse();
		States currentState = States.START;
		for (int i = index; i < chars.length; i++) {

			switch (currentState) {
			case START:
				currentState = startState(chars, i);
				break;
			case TAG_START:
				currentState = tagStartState(chars, i);
				break;
			case TAG_NAME:
				currentState = tagNameState(chars, currentState, i);
				break;
			// Reached one character after the name ended, so a name ending at the array's last
			// character never gets here and parse returns EMPTY. Example: <ph/> from 0, when ph
			// passes isValidTagName, goes TAG_START at index 0, TAG_NAME at 1 and 2, TAG at the
			// slash (3), and delegates at 4. The helper then returns <ph/> with end index 4.
			case TAG:
				_tagHelper.initialize(getTagNameBuilder()
						.toString());
				_tagHelper.process(chars, index);
				setEquivText(_tagHelper.getEqvText());
				// The helper's position is the index of the tag's last character, or the start
				// index when no end was found; in that case the content is empty.
				setCurrentPosition(_tagHelper.getPosition());
				setType(_tagHelper.getType());
				return _tagHelper.getContent();
			default:
				break;
			}
		}
		return TaggerConstants.EMPTY;
	}

	public void setType(PlaceableTagName type) {
		_type = type;
	}

	void setCurrentPosition(int position) {
		_position = position;
	}

	private StringBuilder getBuilder() {
		return _builder;
	}

	private StringBuilder getTagNameBuilder() {
		return _tagNameBuilder;
	}

	private void initBeforeParse() {
		setBuilder(new StringBuilder(20));
		setTagNameBuilder(new StringBuilder(30));
		setEquivText(null);
	}

	private void setBuilder(StringBuilder builder) {
		_builder = builder;
	}

	private void setEquivText(String equivText) {
		_equivText = equivText;
	}

	private void setTagNameBuilder(StringBuilder tagName) {
		_tagNameBuilder = tagName;
	}

	private States startState(char[] chars, int i) {
		States currentState;
		if (chars[i] == TaggerConstants.TAG_OPEN) {
			currentState = States.TAG_START;
		} else {
			currentState = States.NOT_A_TAG;
		}
		return currentState;
	}

	/**
	 * Letters extend the name; whitespace or any other character ends it, and the name then
	 * decides between TAG and NOT_A_TAG.
	 */
	private States tagNameState(char[] chars, States currentState, int i) {
		if (UCharacter.isLetter(chars[i])) {
			getTagNameBuilder().append(chars[i]);
			currentState = States.TAG_NAME;
		} else if (UCharacter.isWhitespace(chars[i])) {
			final String tagName = getTagNameBuilder()
					.toString();
			if (isValidTagName(tagName)) {
				getBuilder().append(tagName);
				getBuilder().append(chars[i]);
				currentState = States.TAG;
			} else {
				currentState = States.NOT_A_TAG;
			}
		} else {
			final String tagName = getTagNameBuilder()
					.toString();
			if (isValidTagName(tagName)) {
				getBuilder().append(tagName);
				currentState = States.TAG;
			} else {
				currentState = States.NOT_A_TAG;
			}
		}
		return currentState;
	}

	private States tagStartState(char[] chars, int i) {
		States currentState;
		if (UCharacter.isLetter(chars[i])) {
			getTagNameBuilder().append(chars[i]);
			currentState = States.TAG_NAME;
		} else {
			currentState = States.NOT_A_TAG;
		}
		return currentState;
	}

}
