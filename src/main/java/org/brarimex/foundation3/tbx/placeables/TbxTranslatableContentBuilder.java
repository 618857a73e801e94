/*
 * Serialises one segment into an XML string by appending escaped text and placeable tags to the
 * buffer of a single DefaultTranslatableContent, in call order. Paired placeables given to
 * addPlaceable are tracked in two ways. A stack of type-to-tag maps makes each closing tag match
 * the opening tag most recently written. A map of still-open holders keyed by position makes
 * getTranslatableContent fail while any opening placeable lacks its close. Isolated placeables
 * from addIsolatedPlaceable are written as IT elements with a pos attribute and take part in
 * neither structure.
 */
package org.brarimex.foundation3.tbx.placeables;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableHolder;
import org.brarimex.foundation3.placeables.PlaceableManager;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.Sub;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.tbx.TbxAttribute;
import org.brarimex.foundation3.xml.XmlUtils;

public class TbxTranslatableContentBuilder implements TranslatableContentBuilder {

	public class DefaultTranslatableContent implements TranslatableContent {

		/**
		 * Holds the serialised XML; text is entity-encoded before it is appended here.
		 */
		private StringBuffer _buffer;

		private TranslatableContentType _translatableContentType;

		private DefaultTranslatableContent(
				TranslatableContentType translatableContentType) {
			_buffer = new StringBuffer();
			_translatableContentType = translatableContentType;
		}

		@Override
		public String getContent() {
			return getBuffer().toString();
		}

		@Override
		public TranslatableContentType getTranslatableContentType() {
			return _translatableContentType;
		}

		@Override
		public boolean isEmpty() {
			return (_buffer.length() == 0);
		}

		private StringBuffer getBuffer() {
			return _buffer;
		}
	}

	private TranslatableContent _content;

	/**
	 * Starts true and is cleared by the first addText, so it reports whether only placeables were
	 * added.
	 */
	private boolean _onlyPlaceables;

	/**
	 * Keys are positions as strings; only OPEN placeables are entered, and each matching CLOSE
	 * removes one entry.
	 */
	private Map<String, PlaceableHolder> _placeablePositionMap;

	/**
	 * Counts every placeable, isolated or paired, so keys in the position map start at "1" and
	 * grow by one per placeable.
	 */
	private int _placeablePosition;

	/**
	 * Each entry maps one placeable type to the tag written for its opening (BX or BPT); CLOSE
	 * pops the top entry to choose EX or EPT.
	 */
	private Stack<Map<String, PlaceableTagName>> _openedPlaceableStack;

	public TbxTranslatableContentBuilder(
			TranslatableContentType translatableContentType) {
		_content = new DefaultTranslatableContent(translatableContentType);
		_openedPlaceableStack = new Stack<>();
		_placeablePositionMap = new HashMap<String, PlaceableHolder>();
		_placeablePosition = 0;
		_onlyPlaceables = true;
	}

	@Override
	public void addContent(Element contentElement,
			PlaceableManager placeableManager) {
		// Building from a DOM element is not supported by this builder; only the incremental add
		// methods work.
		throw new UnsupportedOperationException();
	}

	@Override
	public void addIsolatedPlaceable(TypedPlaceable placeable)
			throws TbxTranslatableContentException {
		if (placeable == null) {
			throw new TbxTranslatableContentException(
					Messages.getString("DefaultTranslatableContentBuilder.0")); //$NON-NLS-1$
		}

		// The counter advances even though isolated placeables are never entered in the position
		// map.
		setPlaceablePosition(getPlaceablePosition() + 1);
		appendPlaceableElement(placeable, false);
	}

	@Override
	public void addPlaceable(TypedPlaceable placeable)
			throws TbxTranslatableContentException {

		PlaceableHolder tempHolder = new PlaceableHolder();

		if (placeable == null) {
			throw new TbxTranslatableContentException(
					Messages.getString("DefaultTranslatableContentBuilder.1")); //$NON-NLS-1$
		}

		setPlaceablePosition(getPlaceablePosition() + 1);

		PlaceableClosingType closType = placeable.getClosingType();
		tempHolder.setClosingType(closType);
		tempHolder.setType(placeable.getType().getType());

		// Example: OPEN "b" as the third placeable stores key "3" with type "b"; a later CLOSE "b"
		// removes it, leaving the map empty again.
		if (closType.equals(PlaceableClosingType.OPEN)) {
			getPlaceablePositionMap().put(String.valueOf(getPlaceablePosition()),
					tempHolder);
			setPlaceablePositionMap(getPlaceablePositionMap());
		}

		if (closType.equals(PlaceableClosingType.CLOSE)) {
			PlaceableHolder tempPlaceableHolder = new PlaceableHolder(
					placeable.getType().getType(), PlaceableClosingType.OPEN);

			// The lookup compares only the type, so a CLOSE removes one open entry of the same
			// type, chosen by map iteration order.
			getPlaceablePositionMap().remove(
					findMaxKeyForValue(getPlaceablePositionMap(),
							tempPlaceableHolder));
			setPlaceablePositionMap(getPlaceablePositionMap());
		}

		appendPlaceableElement(placeable, true);
	}

	@Override
	public void addText(String text) {

		if (StringUtils.isEmpty(text)) {
			throw new RuntimeException(
					Messages.getString("DefaultTranslatableContentBuilder.2")); //$NON-NLS-1$
		}

		// Entity encoding keeps user text from being read as markup in the XML being built.
		getBufferInternal().append(XmlUtils.encodeXmlEntities(text));
		setOnlyPlaceables(false);
	}

	@Override
	public TranslatableContent getTranslatableContent() {
		// Any key left here names an OPEN placeable whose CLOSE never arrived; the message lists
		// those positions.
		if (!getPlaceablePositionMap().isEmpty()) {
			throw new TbxTranslatableContentException(String.format(
					Messages.getString("DefaultTranslatableContentBuilder.0"), //$NON-NLS-1$
					getPlaceablePositionMap().keySet().toString(),
					PlaceableClosingType.CLOSE));
		}

		return _content;
	}

	@Override
	public boolean isOnlyPlaceables() {
		return _onlyPlaceables;
	}

	/**
	 * normal is true for paired placeables from addPlaceable and false for isolated ones, which
	 * are always written as IT. Tag, then type, id and pos attributes, then either a self-closing
	 * end or the escaped inner text and an end tag are appended in that order.
	 */
	private void appendPlaceableElement(TypedPlaceable placeable,
			boolean normal) throws TbxTranslatableContentException {
		StringBuffer paragraph = getBufferInternal();
		PlaceableClosingType closingType = placeable.getClosingType();
		Stack<Map<String, PlaceableTagName>> openedPlaceablesStack = getOpenedPlaceableStack();
		String placeableType = placeable.getType().getType();
		String placeableIndex = placeable.getIndex();
		boolean emptyPlaceable = placeable.isEmpty();
		PlaceableTagName writtenTag = null;

		paragraph.append("<"); //$NON-NLS-1$

		switch (closingType) {
		case OPEN:
			if (normal) {
				Map<String, PlaceableTagName> openedPlaceableMap = new HashMap<String, PlaceableTagName>();

				// An empty OPEN becomes BX and one with content becomes BPT; the choice is pushed
				// so the matching CLOSE writes EX or EPT.
				if (emptyPlaceable) {
					writtenTag = PlaceableTagName.BX;
					openedPlaceableMap.put(placeableType, writtenTag);
					openedPlaceablesStack.push(openedPlaceableMap);
					paragraph.append(PlaceableTagName.BX.tagName());
				} else {
					writtenTag = PlaceableTagName.BPT;
					openedPlaceableMap.put(placeableType, writtenTag);
					openedPlaceablesStack.push(openedPlaceableMap);
					paragraph.append(PlaceableTagName.BPT.tagName());
				}
			} else {
				paragraph.append(PlaceableTagName.IT.tagName());
			}
			break;

		case CLOSE:
			if (normal) {
				// A normal CLOSE with nothing open cannot be matched to an opening tag.
				if (openedPlaceablesStack.isEmpty()) {
					throw new TbxTranslatableContentException(
							String.format(
									Messages.getString("DefaultTranslatableContentBuilder.4"))); //$NON-NLS-1$
				}

				PlaceableTagName openedPlaceable = null;
				// The top entry is popped before it is checked, so closes must nest. Example: OPEN
				// b, OPEN i, CLOSE i, CLOSE b succeeds; CLOSE b before CLOSE i pops the map for i,
				// finds no b and throws.
				Map<String, PlaceableTagName> openedPlaceableMap = openedPlaceablesStack
						.pop();
				openedPlaceable = openedPlaceableMap.get(placeableType);
				if (openedPlaceable == null) {
					throw new TbxTranslatableContentException(
							Messages.getString("DefaultTranslatableContentBuilder.5")); //$NON-NLS-1$
				}

				switch (openedPlaceable) {
				case BX:
					writtenTag = PlaceableTagName.EX;
					paragraph.append(PlaceableTagName.EX.tagName());
					break;

				case BPT:
					writtenTag = PlaceableTagName.EPT;
					paragraph.append(PlaceableTagName.EPT.tagName());
					break;

				default:
					throw new TbxTranslatableContentException(
							String.format(Messages.getString("DefaultTranslatableContentBuilder.6"))); //$NON-NLS-1$
				}
			} else {
				paragraph.append(PlaceableTagName.IT.tagName());
			}
			break;

		case STANDALONE:
			if (normal) {
				// A STANDALONE placeable with no content becomes X; one with content becomes PH.
				if (emptyPlaceable) {
					writtenTag = PlaceableTagName.X;
					paragraph.append(PlaceableTagName.X.tagName());
				} else {
					writtenTag = PlaceableTagName.PH;
					paragraph.append(PlaceableTagName.PH.tagName());
				}
			} else {
				// An isolated placeable must be OPEN or CLOSE; STANDALONE cannot be written as IT.
				throw new TbxTranslatableContentException(
						Messages.getString("DefaultTranslatableContentBuilder.7")); //$NON-NLS-1$
			}
			break;
		default:
			break;

		}

		// write out placeable type unless this is a normal closing element
		if (!closingType.equals(PlaceableClosingType.CLOSE) || !normal) {
			paragraph.append(" "); //$NON-NLS-1$
			paragraph.append(TbxAttribute.TYPE.attribute());
			paragraph.append("=\"");
			paragraph.append(placeableType);
			paragraph.append("\"");
		}

		// The id attribute is written only when the placeable has an index.
		if (placeableIndex != null) {
			paragraph.append(" ");
			paragraph.append(TbxAttribute.ID.attribute());
			paragraph.append("=\"");
			paragraph.append(placeableIndex.toString());
			paragraph.append("\"");
		}

		// if this is not a normal element we must write out the isolated
		// position
		if (!normal) {
			// The pos value tells a reader which half of a pair this isolated IT element stands
			// for.
			paragraph.append(" ");
			paragraph.append(TbxAttribute.POS.attribute());
			paragraph.append("=\"");
			switch (closingType) {
			case OPEN:
				paragraph.append("open");
				break;
			case CLOSE:
				paragraph.append("close");
				break;
			default:
				throw new TbxTranslatableContentException(
						String.format(Messages
								.getString("DefaultTranslatableContentBuilder.16"), //$NON-NLS-1$
								closingType.name()));
			}
			paragraph.append("\"");

		}

		if (emptyPlaceable) {
			paragraph.append("/>");
		} else {
			paragraph.append(">");
			paragraph.append(createPlaceableText(placeable));
			paragraph.append("</");

			// writtenTag is set on every normal path that reaches here, so the end tag repeats the
			// start tag; isolated elements end with IT.
			if (normal) {
				paragraph.append(writtenTag.tagName());
			} else {
				paragraph.append(PlaceableTagName.IT.tagName());
			}
			paragraph.append(">");
		}
	}

	/**
	 * Joins the placeable's holders in order: Sub holders become self-closing sub elements
	 * carrying their id, and other holders are entity-encoded text.
	 */
	private String createPlaceableText(TypedPlaceable placeable) {
		StringBuffer buffer = new StringBuffer();
		Iterator<TextHolder> textHolderIterator = placeable
				.getTextHolderIterator();

		while (textHolderIterator.hasNext()) {
			TextHolder txmlTextHolder = textHolderIterator.next();

			if (txmlTextHolder instanceof Sub) {
				// If sub element, write out full element text
				buffer.append(createSubElement((Sub) txmlTextHolder));
			} else {
				String escapedContent = XmlUtils.encodeXmlEntities(txmlTextHolder
						.getText());
				buffer.append(escapedContent);
			}
		}

		return buffer.toString();
	}

	private String createSubElement(Sub subPlaceable) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<");
		buffer.append("sub");
		buffer.append(" ");
		buffer.append(TbxAttribute.ID.attribute());
		buffer.append("=\"");
		buffer.append(String.valueOf(subPlaceable.getSubId()));
		buffer.append("\"");
		buffer.append(" />");

		return buffer.toString();
	}

	/**
	 * Returns the key of the first entry, in the map's iteration order, whose holder type equals
	 * the given holder's type. When the map is empty, the initial value is returned unchanged.
	 */
	private String findMaxKeyForValue(
			Map<String, PlaceableHolder> placeableHolderMap,
			PlaceableHolder placeableHolder) {
		String key = "";
		for (Map.Entry<String, PlaceableHolder> entry : placeableHolderMap
				.entrySet()) {
			key = entry.getKey();
			if (entry.getValue().getType().equals(placeableHolder.getType())) {
				break;
			}
		}
		return key;
	}

	private StringBuffer getBufferInternal() {
		// The cast holds because the constructor always creates a DefaultTranslatableContent for
		// this field.
		DefaultTranslatableContent translatableContent = (DefaultTranslatableContent) _content;
		return translatableContent.getBuffer();
	}

	private Stack<Map<String, PlaceableTagName>> getOpenedPlaceableStack() {
		return _openedPlaceableStack;
	}

	private int getPlaceablePosition() {
		return _placeablePosition;
	}

	private Map<String, PlaceableHolder> getPlaceablePositionMap() {
		return _placeablePositionMap;
	}

	private void setOnlyPlaceables(boolean onlyPlaceables) {
		_onlyPlaceables = onlyPlaceables;
	}

	private void setPlaceablePosition(int placeablePosition) {
		_placeablePosition = placeablePosition;
	}

	private void setPlaceablePositionMap(
			Map<String, PlaceableHolder> placeablePositionMap) {
		_placeablePositionMap = placeablePositionMap;
	}
}
