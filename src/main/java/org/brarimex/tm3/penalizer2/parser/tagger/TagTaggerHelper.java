/*
 * Finds where a tag that starts at a given index ends and captures its text. initialize picks a
 * tagger by tag name, process runs it, and the getters read content, equiv-text value, end index
 * and type from that same tagger, so initialize must come first. The concrete taggers differ only
 * in their type and the closing name they look for, such as ph> for PH. The shared scan in
 * processInternal ends a tag either at /> seen before any >, or at a slash followed by the
 * tagger's own closing name.
 */
package org.brarimex.tm3.penalizer2.parser.tagger;

import java.util.Locale;

import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.tm3.penalizer2.parser.model.TaggerConstants;

@SuppressWarnings("nls")
class TagTaggerHelper {

	class BptTagTagger extends AbstractTagTagger {

		@Override
		public PlaceableTagName getType() {
			return PlaceableTagName.BPT;
		}

		/**
		 * Every concrete tag method starts the position at the tag's start index, so a scan that
		 * finds no end leaves it there with the empty content set by initialize.
		 */
		public void tag(char[] chars, int index) {
			setPosition(index);
			processInternal(chars, index, BPT_CLOSE_TAG);
		}

	}

	class BxTagTagger extends AbstractTagTagger {

		@Override
		public PlaceableTagName getType() {
			return PlaceableTagName.BX;
		}

		public void tag(char[] chars, int index) {
			setPosition(index);
			processInternal(chars, index, BX_CLOSE_TAG);
		}

	}

	class EptTagTagger extends AbstractTagTagger {

		@Override
		public PlaceableTagName getType() {
			return PlaceableTagName.EPT;
		}

		public void tag(char[] chars, int index) {
			setPosition(index);
			processInternal(chars, index, EPT_CLOSE_TAG);
		}

	}

	abstract class AbstractTagTagger implements TagTagger {

		private String _eqvText = "";

		private String _content;

		private int _position = 0;

		@Override
		public String getContent() {
			return _content;
		}

		@Override
		public String getEqvivalentText() {
			return _eqvText;
		}

		@Override
		public int getTagPosition() {
			return _position;
		}

		@Override
		public void initialize() {
			_eqvText = "";
			_position = 0;
			_content = "";
		}

		// Matches "equiv-text=" (without the opening quote).
		boolean isEqvAttribute(char[] chars, int index) {
			// Compares EQUIV_TEXT.length - 1 = 11 characters, which is equiv-text=; the quote
			// after them is not checked here. The length test keeps index + 10 inside the array.
			if (chars[index] != EQUIV_TEXT_BEGIN_CHARACTER || chars.length < index + EQUIV_TEXT.length - 1) {
				return false;
			}
			for (int i = 0, j = index; j < index + EQUIV_TEXT.length - 1; i++, j++) {
				if (chars[j] != EQUIV_TEXT[i]) {
					return false;
				}
			}
			return true;
		}

		// Returns the index of the closing quote of the attribute value.
		int processEquivalentText(char[] chars, int index) {
			// eqIndex points at the opening quote. Example: equiv-text="ab" at index 0 gives
			// eqIndex 11 and reads a and b from 12 and 13. It returns 14, the closing quote, and
			// the caller's i++ then steps past it. Without a closing quote the value runs to the
			// end, and the result equals chars.length.
			int eqIndex = index + EQUIV_TEXT.length - 1;
			StringBuilder eqTextBuilder = new StringBuilder();
			for (int i = eqIndex + 1; i < chars.length; i++) {
				if (chars[i] == TaggerConstants.QUOTE) {
					break;
				} else {
					eqTextBuilder.append(chars[i]);
				}
			}
			setEquvivalentText(eqTextBuilder.toString());
			return eqIndex + eqTextBuilder.length() + 1;
		}

		/**
		 * Rebuilds the tag text in builder from index onward; the equiv-text attribute is
		 * re-emitted as its prefix, value and closing quote, matching the input. subtag turns true
		 * at the first > after the start; after that, /> no longer ends the tag and only the
		 * tagger's own closing name does.
		 */
		void processInternal(char[] chars, int index, char[] tagName) {
			StringBuilder builder = new StringBuilder(20);
			boolean subtag = false;
			for (int i = index; i < chars.length; i++) {
				if (Character.isWhitespace(chars[i])) {
					builder.append(chars[i]);
				} else if (isEqvAttribute(chars, i)) { // equiv-text
					// attribute.
					i = processEquivalentText(chars, i);
					builder.append(EQUIV_TEXT);
					builder.append(getEqvivalentText());
					builder.append(TaggerConstants.QUOTE);
				} else {
					builder.append(chars[i]);
					if (i > index && chars[i] == TaggerConstants.TAG_CLOSE && !subtag) {
						subtag = true;
					}

					// Example with ph>: in <ph>x</ph> the > at 3 sets subtag, and the slash at 6
					// is followed by p, h and > at 7 to 9. j therefore reaches 10 = 6 + 3 + 1, the
					// position becomes 9 and the content is <ph>x</ph>. The match is
					// case-sensitive against the lowercase name.
					if (chars[i] == TaggerConstants.TAG_SLASH) {
						if (!subtag && i + 1 < chars.length && chars[i + 1] == TaggerConstants.TAG_CLOSE) {
							builder.append(TaggerConstants.TAG_CLOSE);
							setPosition(i + 1);
							setContent(builder.toString());
							return;
						}

						// Guarantees that indices i + 1 through i + tagName.length exist.
						if (chars.length > i + tagName.length) {
							int error = 0;
							int j = i + 1;
							while (error < tagName.length && j < chars.length) {
								if (tagName[error] != chars[j]) {
									break;
								}
								error++;
								j++;
							}

							// j reaches this value only when every character of the closing name
							// matched.
							if (j == i + tagName.length + 1) {
								setPosition(i + tagName.length);
								builder.append(tagName);
								setContent(builder.toString());
								return;
							}

						}
					}
				}
			}

		}

		void setContent(String content) {
			_content = content;
		}

		void setEquvivalentText(String equivText) {
			_eqvText = equivText;
		}

		void setPosition(int position) {
			_position = position;
		}

	}

	class ExTagTagger extends AbstractTagTagger {

		@Override
		public PlaceableTagName getType() {
			return PlaceableTagName.EX;
		}

		public void tag(char[] chars, int index) {
			setPosition(index);
			processInternal(chars, index, EX_CLOSE_TAG);
		}

	}

	class ItTagTagger extends AbstractTagTagger {

		@Override
		public PlaceableTagName getType() {
			return PlaceableTagName.IT;
		}

		public void tag(char[] chars, int index) {
			setPosition(index);
			processInternal(chars, index, IT_CLOSE_TAG);
		}

	}

	class PHTagTagger extends AbstractTagTagger {

		@Override
		public PlaceableTagName getType() {
			return PlaceableTagName.PH;
		}

		public void tag(char[] chars, int index) {
			setPosition(index);
			processInternal(chars, index, PH_CLOSE_TAG);
		}

	}

	class SubTagTagger extends AbstractTagTagger {

		/**
		 * Returns null, so the helper reports a null type after a sub tag.
		 */
		@Override
		public PlaceableTagName getType() {
			return null;
		}

		public void tag(char[] chars, int index) {
			setPosition(index);
			processInternal(chars, index, SUB_CLOSE_TAG);
		}

	}

	class XTagTagger extends AbstractTagTagger {

		@Override
		public PlaceableTagName getType() {
			return PlaceableTagName.X;
		}

		public void tag(char[] chars, int index) {
			setPosition(index);
			processInternal(chars, index, X_CLOSE_TAG);
		}

	}

	private interface TagTagger {

		String getContent();
		String getEqvivalentText();
		int getTagPosition();

		PlaceableTagName getType();

		void initialize();
		void tag(char[] chars, int index);

	}

	private static final char EQUIV_TEXT_BEGIN_CHARACTER = 'e';

	/**
	 * Each closing name is the enum constant name lowercased plus >, for example BPT gives bpt>.
	 */
	private static final char[] BPT_CLOSE_TAG = (PlaceableTagName.BPT.name() + "" + TaggerConstants.TAG_CLOSE).toLowerCase()
			.toCharArray();

	private static final char[] BX_CLOSE_TAG = (PlaceableTagName.BX.name() + "" + TaggerConstants.TAG_CLOSE)
			.toLowerCase().toCharArray();

	private static final char[] EPT_CLOSE_TAG = (PlaceableTagName.EPT.name() + "" + TaggerConstants.TAG_CLOSE).toLowerCase()
			.toCharArray();

	private static final char[] EQUIV_TEXT = "equiv-text=\"".toCharArray();

	private static final char[] EX_CLOSE_TAG = (PlaceableTagName.EX.name() + "" + TaggerConstants.TAG_CLOSE)
			.toLowerCase().toCharArray();

	private static final char[] IT_CLOSE_TAG = (PlaceableTagName.IT.name() + "" + TaggerConstants.TAG_CLOSE)
			.toLowerCase(Locale.ROOT).toCharArray();

	private static final char[] PH_CLOSE_TAG = (PlaceableTagName.PH.name() + "" + TaggerConstants.TAG_CLOSE)
			.toLowerCase().toCharArray();

	private static final char[] SUB_CLOSE_TAG = ("sub" + "" + TaggerConstants.TAG_CLOSE).toCharArray();

	private static final char[] X_CLOSE_TAG = (PlaceableTagName.X.name() + "" + TaggerConstants.TAG_CLOSE).toLowerCase()
			.toCharArray();

	/**
	 * Null until initialize runs; process and every getter read it.
	 */
	private TagTagger _current;

	String getContent() {
		return getCurrentTagTagger().getContent();
	}

	String getEqvText() {
		return getCurrentTagTagger().getEqvivalentText();
	}

	int getPosition() {
		return getCurrentTagTagger().getTagPosition();
	}

	PlaceableTagName getType() {
		return getCurrentTagTagger().getType();
	}

	/**
	 * sub is matched by exact name first. Any other name must equal an enum constant name ignoring
	 * case, or valueOf throws IllegalArgumentException. Constants without a case leave the
	 * previous tagger in place.
	 */
	void initialize(String name) {
		if (name.equals("sub")) {
			setCurrent(new SubTagTagger());
		} else {
			switch (PlaceableTagName.valueOf(name.toUpperCase(Locale.ROOT))) {

			case IT:
				setCurrent(new ItTagTagger());
				break;

			case PH:
				setCurrent(new PHTagTagger());
				break;

			case BPT:
				setCurrent(new BptTagTagger());
				break;

			case EPT:
				setCurrent(new EptTagTagger());
				break;

			case BX:
				setCurrent(new BxTagTagger());
				break;

			case X:
				setCurrent(new XTagTagger());
				break;

			case EX:
				setCurrent(new ExTagTagger());
				break;
			default:
				break;
			}
		}
	}

	void process(char[] chars, int index) {
		getCurrentTagTagger().tag(chars, index);
	}

	private TagTagger getCurrentTagTagger() {
		return _current;
	}

	private void setCurrent(TagTagger current) {
		_current = current;
		_current.initialize();
	}

}
