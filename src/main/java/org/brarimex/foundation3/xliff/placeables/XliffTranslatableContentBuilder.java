package org.brarimex.foundation3.xliff.placeables;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableCreator;
import org.brarimex.foundation3.placeables.PlaceableHolder;
import org.brarimex.foundation3.placeables.PlaceableManager;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.Sub;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffAttribute;

/**
 * The <code>XliffTranslatableContentBuilder</code> class.
 * 
 */
public class XliffTranslatableContentBuilder implements TranslatableContentBuilder {
	
	// -- Class
	// -----------------------------------------------------------------------------
	
	/**
	 * The <code>XliffTranslatableContent</code> class.
	 * 
	 */
	public class XliffTranslatableContent implements TranslatableContent {
		
		// -- Constructor
		// ---------------------------------------------------------------------
		
		/**
		 * Create a new instance of <code>XliffTranslatableContent</code>.
		 * 
		 * @param type
		 *            translatable content type
		 */
		private XliffTranslatableContent(TranslatableContentType type) {
			_translatableContentType = type;
		}
		
		// -- Methods
		// -----------------------------------------------------------------------
		
		/**
		 * Get the content.
		 * 
		 * @return the content <code>String</code> value.
		 */
		public String getContent() {
			return getBuffer().toString();
		}
		
		/**
		 * Get the translatable content type.
		 * 
		 * @return the <code>TranslatableContentType</code> enum value.
		 */
		public TranslatableContentType getTranslatableContentType() {
			return _translatableContentType;
		}
		
		/**
		 * Get empty boolean flag.
		 * 
		 * @return the <code>boolean</code> value.
		 */
		public boolean isEmpty() {
			// True until some text or placeable has been appended to the buffer.
			return _buffer.length() == 0;
		}
		
		/**
		 * Get the buffer.
		 * 
		 * @return the buffer <code>StringBuffer</code> value.
		 */
		private StringBuffer getBuffer() {
			return _buffer;
		}
		
		// -- Fields
		// --------------------------------------------------------------------
		
		/** The translatable content buffer */
		private StringBuffer _buffer = new StringBuffer();
		
		/** The translatable content type value */
		private TranslatableContentType _translatableContentType;
		
	}
	
	// -- Constants
	// --------------------------------------------------------------------------
	
	/** The log instance for this class */
	private static final Log _logger = LogFactory.getLog(XliffTranslatableContentBuilder.class);
	
	// -- Constructors
	// -----------------------------------------------------------------------
	
	/**
	 * Create a new instance of <code>XliffTranslatableContentBuilder</code>.
	 * 
	 * @param type
	 *            translatable content type
	 */
	public XliffTranslatableContentBuilder(TranslatableContentType type) {
		_content = new XliffTranslatableContent(type);
		
		_openedPlaceableMap = new HashMap<String, Object[]>(); // <rid,
		// <type,tag>>
		_placeablePositionMap = new HashMap<String, PlaceableHolder>(); // first
		// row
		// is
		// 1
		_placeablePosition = 0;
		_onlyPlaceables = true;
		// The whitespace flag is fixed here for the builder's lifetime and selects the attribute
		// names that get written.
		setWhitespace(type);
	}
	
	// -- Operations
	// --------------------------------------------------------------------------
	
	public void addContent(Element element, PlaceableManager manager)
		throws XliffTranslatableContentException {
		
		// Merges adjacent text nodes and drops empty ones, so each run of text is escaped and
		// appended as one piece.
		element.normalize();
		
		PlaceableCreator creator = new XliffPlaceableCreator(manager);
		
		List<Node> nodes = element.content();
		for (Node node : nodes) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				getBufferInternal().append(escapeElementEntities(node.getText()));
				setOnlyPlaceables(false);
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element ptypeElement = (Element) node;
				TypedPlaceable placeable = creator.createPlaceable(ptypeElement);
				String nodeName = ptypeElement.getName();
				
				if (nodeName.equals(PlaceableTagName.PH.tagName())
					|| nodeName.equals(PlaceableTagName.X.tagName())) { // standalone
					appendPlaceableElement(placeable, true);
				}
				else { // open and close or isolated placeables
					// Every tag other than ph and x must carry a rid, the isolated it tag
					// included.
					Attribute rid = ptypeElement.attribute(XliffAttribute.REFERENCE_ID.attribute());
					if (rid == null) { throw new XliffTranslatableContentException(Messages
						.getString("XliffTranslatableContentBuilder.13")); } //$NON-NLS-1$
					// An it element is written in isolated form, with a pos attribute; bpt, ept,
					// bx and ex go through rid pairing.
					if (nodeName.equals(PlaceableTagName.IT.tagName())) {
						appendPlaceableElement(placeable, false);
					} else {
						appendPlaceableElement(placeable, true);
					}
				} // endif standalone
			} // node type
		} // for
	}
	
	public void addIsolatedPlaceable(TypedPlaceable placeable)
		throws XliffTranslatableContentException {
		
		if (placeable == null) { throw new XliffTranslatableContentException(Messages
			.getString("XliffTranslatableContentBuilder.1")); } //$NON-NLS-1$
		
		// Isolated placeables take a position but are not tracked, so they never block
		// getTranslatableContent.
		setPlaceablePosition(getPlaceablePosition() + 1);
		
		appendPlaceableElement(placeable, false);
	}
	
	public void addPlaceable(TypedPlaceable placeable)
		throws XliffTranslatableContentException {
		
		if (placeable == null) { throw new XliffTranslatableContentException(Messages
			.getString("XliffTranslatableContentBuilder.1")); } //$NON-NLS-1$
		
		// The position is raised before use, so the first placeable is position 1.
		setPlaceablePosition(getPlaceablePosition() + 1);
		
		PlaceableHolder ph = new PlaceableHolder();
		
		PlaceableClosingType pct = placeable.getClosingType();
		ph.setClosingType(pct);
		ph.setType(placeable.getType().getType());
		
		// Opening placeables are tracked by position; a closing one removes one open entry of the
		// same type. Any entry left makes getTranslatableContent throw.
		if (pct == PlaceableClosingType.OPEN) {
			getPlaceablePositionMap().put(String.valueOf(getPlaceablePosition()), ph);
		} else if (pct == PlaceableClosingType.CLOSE) {
			
			PlaceableHolder temp = new PlaceableHolder(placeable.getType().getType(),
				PlaceableClosingType.OPEN);
			
			String ocValue = findMaxKeyForValue(getPlaceablePositionMap(), temp);
			getPlaceablePositionMap().remove(ocValue);
		}
		
		appendPlaceableElement(placeable, true);
	}
	
	public void addText(String text) {
		// Null and empty text are rejected with an unchecked exception; accepted text clears the
		// only-placeables flag.
		if (StringUtils.isEmpty(text)) { throw new RuntimeException(Messages
			.getString("XliffTranslatableContentBuilder.2")); } //$NON-NLS-1$
		getBufferInternal().append(escapeElementEntities(text));
		
		setOnlyPlaceables(false);
	}
	
	public TranslatableContent getTranslatableContent() {
		
		// Fails while any opening placeable added through addPlaceable has no close; the message
		// lists their positions.
		if (!getPlaceablePositionMap().isEmpty()) { throw new XliffTranslatableContentException(
			String.format(Messages.getString("XliffTranslatableContentBuilder.10"), getPlaceablePositionMap().keySet().toString(), //$NON-NLS-1$
				PlaceableClosingType.CLOSE)); }
		
		return _content;
	}
	
	public boolean isOnlyPlaceables() {
		return _onlyPlaceables;
	}
	
	/**
	 * Append placeable element.
	 * 
	 * @param placeable
	 *            placeable
	 * @param normal
	 *            normal
	 */
	private void appendPlaceableElement(TypedPlaceable placeable, boolean normal)
		throws XliffTranslatableContentException {
		
		// The tag is assembled in this local builder and appended to the content only at the end,
		// so a check that throws leaves the content buffer unchanged.
		StringBuilder sb = new StringBuilder();
		// Check of pairing
		PlaceableClosingType ptype = placeable.getClosingType();
		
		Map<String, Object[]> map = getOpenedPlaceableMap(); // <rid, <type,tag>>
		
		String type = placeable.getType().getType();
		if (!DefaultPlaceableTypes.isValidType(type)) { throw new XliffTranslatableContentException(
			String.format(
				Messages.getString("XliffTranslatableContentBuilder.16"), type)); //$NON-NLS-1$
		}
		String index = placeable.getIndex();
		if (index == null) { throw new RuntimeException(Messages
			.getString("XliffTranslatableContentBuilder.15")); } //$NON-NLS-1$
		
		String rid = placeable.getReferenceId();
		boolean isEmpty = placeable.isEmpty();
		boolean isRequired = placeable.isRequired();
		boolean isFake = placeable.isFake();
		
		String text = placeable.getDisplayText();
		String equiText = placeable.getEquivText();
		PlaceableTagName ptagname = null;
		
		sb.append('<');
		
		switch (ptype) {
			case OPEN:
				Object[] pair = new Object[2];
				if (normal) {
					// An empty placeable becomes a self-closing bx, ex or x; a non-empty one
					// becomes bpt, ept or ph with its inner text.
					if (isEmpty) { // bx
						checkRid(rid);
						ptagname = PlaceableTagName.BX;
						pair[0] = type;
						pair[1] = ptagname;
						
						// Entries are never removed when the close tag is written, so a rid can
						// open only once per builder; a second open with the same rid throws.
						if (!map.containsKey(rid)) {
							map.put(rid, pair);
						} else {
							throwInvalidRidException(rid);
						}
						
						sb.append(PlaceableTagName.BX.tagName());
					} else { // bpt
						checkRid(rid);
						ptagname = PlaceableTagName.BPT;
						pair[0] = type;
						pair[1] = ptagname;
						
						if (!map.containsKey(rid)) {
							map.put(rid, pair);
						} else {
							throwInvalidRidException(rid);
						}
						
						sb.append(PlaceableTagName.BPT.tagName());
					}
				} else { // isolated
					sb.append(PlaceableTagName.IT.tagName());
				}
				
				break;
			case CLOSE:
				if (normal) {
					if (map.isEmpty()) { throw new XliffTranslatableContentException(
						String.format(Messages.getString("XliffTranslatableContentBuilder.10"), //$NON-NLS-1$
							getPlaceablePosition(), PlaceableClosingType.OPEN)); }
					PlaceableTagName ppname = null;
					checkRid(rid);
					// The closing tag takes its type and tag name from the opener recorded under
					// the same rid; a type that differs from the opener's is logged and rejected.
					pair = map.get(rid);
					if (pair == null) { throw new XliffTranslatableContentException(
						String.format(Messages.getString("XliffTranslatableContentBuilder.10"), //$NON-NLS-1$
							getPlaceablePosition(), PlaceableClosingType.OPEN)); }
					type = (String) pair[0];
					if (!type.equals(placeable.getType().getType())) {
						if (_logger.isInfoEnabled()) {
							_logger.info(String.format(
								Messages.getString("XliffTranslatableContentBuilder.14"), type, //$NON-NLS-1$
								placeable.getType().getType()));
						}
						throw new XliffTranslatableContentException(
							String.format(Messages.getString("XliffTranslatableContentBuilder.10"), //$NON-NLS-1$
								getPlaceablePosition(), PlaceableClosingType.OPEN));
					}
					ppname = (PlaceableTagName) pair[1];
					if (ppname == null) { throw new XliffTranslatableContentException(
						String.format(Messages.getString("XliffTranslatableContentBuilder.10"), //$NON-NLS-1$
							getPlaceablePosition(), PlaceableClosingType.OPEN)); }
					switch (ppname) {
						case BX:
							// A bx must be closed by an empty placeable and a bpt by a non-empty
							// one.
							if (!isEmpty) { throw new XliffTranslatableContentException(
								Messages.getString("XliffTranslatableContentBuilder.17")); } //$NON-NLS-1$
							ptagname = PlaceableTagName.EX;
							sb.append(PlaceableTagName.EX.tagName());
							break;
						case BPT:
							if (isEmpty) { throw new XliffTranslatableContentException(
								Messages.getString("XliffTranslatableContentBuilder.18")); } //$NON-NLS-1$
							ptagname = PlaceableTagName.EPT;
							sb.append(PlaceableTagName.EPT.tagName());
							break;
						default:
							throw new XliffTranslatableContentException(
								String.format(Messages.getString("XliffTranslatableContentBuilder.10"), //$NON-NLS-1$
									getPlaceablePosition(), PlaceableClosingType.OPEN));
					} // switch ppname
					
				} else { // isolated
					sb.append(PlaceableTagName.IT.tagName());
				}
				
				break;
			case STANDALONE:
				if (normal) {
					if (isEmpty) { // x
						ptagname = PlaceableTagName.X;
						sb.append(PlaceableTagName.X.tagName());
					} else { // ph
						ptagname = PlaceableTagName.PH;
						sb.append(PlaceableTagName.PH.tagName());
					}
				} else { // isolated standalone is not allowed - throw exception
					throw new XliffTranslatableContentException(Messages
						.getString("XliffTranslatableContentBuilder.6")); //$NON-NLS-1$
				}
				break;
		} // switch
		
		// A paired close tag gets no ctype, since its type has to match the opener's.
		if (!(ptype == PlaceableClosingType.CLOSE && normal)) {
			writeAttribute(sb, XliffAttribute.CTYPE.attribute(), type);
		}
		
		writeAttribute(sb, XliffAttribute.ID_ATTRIBUTE.attribute(), escapeAttributeEntities(index));
		
		if (rid != null) {
			writeAttribute(sb, XliffAttribute.REFERENCE_ID.attribute(), escapeAttributeEntities(rid));
		}
		
		if (text != null) {
			String dt;
			
			// The content type chosen at construction decides which attribute names are used for
			// display text, required and fake.
			if (isWhitespace()) {
				dt = XliffAttribute.DISPLAY_TEXT.attribute();
			} else {
				dt = XliffAttribute.GS4TR_DISPLAY_TEXT.attribute();
			}
			writeAttribute(sb, dt, escapeAttributeEntities(text));
		}
		
		if (equiText != null) {
			String equivalent = XliffAttribute.EQUIVALENT_TEXT.attribute();
			writeAttribute(sb, equivalent, escapeAttributeEntities(equiText));
		}
		
		if (isRequired) {
			String required;
			
			if (isWhitespace()) {
				required = XliffAttribute.PLACEABLE_REQUIRED.attribute();
			} else {
				required = XliffAttribute.GS4TR_PLACEABLE_REQUIRED.attribute();
			}
			writeAttribute(sb, required, String.valueOf(isRequired));
		}
		
		if (isFake) {
			String fake;
			
			if (isWhitespace()) {
				fake = XliffAttribute.PLACEABLE_FAKE.attribute();
			} else {
				fake = XliffAttribute.GS4TR_PLACEABLE_FAKE.attribute();
			}
			writeAttribute(sb, fake, String.valueOf(isFake));
		}
		
		// Only isolated tags get a pos attribute; isolated standalone placeables have already been
		// rejected in the first switch.
		if (!normal) {
			sb.append(" "); //$NON-NLS-1$
			sb.append(XliffAttribute.POS.attribute());
			sb.append("=\""); //$NON-NLS-1$
			
			switch (ptype) {
				case OPEN:
					sb.append("open"); //$NON-NLS-1$
					break;
				case CLOSE:
					sb.append("close"); //$NON-NLS-1$
					break;
				default:
					throw new XliffTranslatableContentException(
						String.format(Messages.getString("XliffTranslatableContentBuilder.7"), //$NON-NLS-1$
							ptype.name()));
			}
			
			sb.append('"');
		}
		
		if (isEmpty) {
			sb.append("/>"); //$NON-NLS-1$
		} else {
			sb.append('>');
			
			String textAll = createPlaceableText(placeable);
			
			sb.append(textAll);
			
			sb.append("</"); //$NON-NLS-1$
			
			if (normal) {
				// ptagname is set on every non-isolated path that reaches this point.
				sb.append(ptagname.tagName());
			} else {
				sb.append(PlaceableTagName.IT.tagName());
			}
			
			sb.append('>');
		}
		
		getBufferInternal().append(sb);
	}
	
	/**
	 * Check rid.
	 * 
	 * @param rid
	 *            rid
	 */
	private void checkRid(String rid)
		throws XliffTranslatableContentException {
		// Rejects null, empty and whitespace-only rids.
		if (StringUtils.isBlank(rid)) { throw new XliffTranslatableContentException(
			Messages.getString("XliffTranslatableContentBuilder.8")); } //$NON-NLS-1$
	}
	
	/**
	 * Create the escaped inner text of a placeable, with sub elements.
	 * 
	 * @param ph
	 *            placeable
	 * @return the placeable text <code>String</code> value.
	 */
	private String createPlaceableText(TypedPlaceable ph) {
		StringBuffer sb = new StringBuffer();
		
		Iterator<TextHolder> iter = ph.getTextHolderIterator();
		while (iter.hasNext()) {
			TextHolder sc = iter.next();
			// Sub holders become empty sub elements; every other holder becomes escaped text. Any
			// Sub given here must be an XliffSub.
			if (sc instanceof Sub) {
				String subText = createSubElement((XliffSub) sc);
				sb.append(subText);
			} else {
				String content = escapeElementEntities(sc.getText());
				sb.append(content);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Create an empty sub element.
	 * 
	 * @param subph
	 *            sub placeable
	 * @return the sub element <code>String</code> value.
	 */
	private String createSubElement(XliffSub subph) {
		// The sub is written empty and self-closing; each attribute is written only when its value
		// is non-null.
		StringBuilder sb = new StringBuilder();
		sb.append('<');
		sb.append("sub"); //$NON-NLS-1$
		String subid = subph.getParagraphId();
		if (subid != null) {
			writeAttribute(sb, XliffAttribute.SUBID.attribute(), subid);
		}
		String datatype = subph.getDatatype();
		if (datatype != null) {
			writeAttribute(sb, XliffAttribute.DATATYPE.attribute(), datatype);
		}
		String ctype = subph.getType();
		if (ctype != null) {
			writeAttribute(sb, XliffAttribute.CTYPE.attribute(), ctype);
		}
		sb.append(" />"); //$NON-NLS-1$
		return sb.toString();
	}
	
	/**
	 * Escape attribute entities.
	 * 
	 * @param input
	 *            input
	 * @return the new <code>String</code> value.
	 */
	private String escapeAttributeEntities(String input) {
		char[] chars = null;
		int last = 0;
		
		int n = input.length();
		StringBuilder sb = new StringBuilder(input.length());
		int i;
		// Tab, LF, CR and both quote characters are escaped as well, because XML attribute-value
		// normalization would turn literal whitespace into spaces and a quote would end the value.
		// For example, "a<b" becomes "a&lt;b": at the '<' the "a" is copied, then "&lt;", last
		// becomes 2, and the tail "b" is copied after the loop.
		for (i = 0; i < n; i++) {
			String entity = null;
			char c = input.charAt(i);
			switch (c) {
				case '\t':
					entity = "&#09;";
					break;
				case '\n':
					entity = "&#10;";
					break;
				case '\r':
					entity = "&#13;";
					break;
				case '\"':
					entity = "&quot;";
					break;
				case '&':
					entity = "&amp;";
					break;
				case '\'':
					entity = "&apos;";
					break;
				case '<':
					entity = "&lt;";
					break;
				case '>':
					entity = "&gt;";
					break;
			}
			if (entity != null) {
				// The char array is made only once the first entity is found, so input with
				// nothing to escape is never copied.
				if (chars == null) {
					chars = input.toCharArray();
				}
				sb.append(chars, last, i - last);
				sb.append(entity);
				
				last = i + 1;
			}
		}
		
		// last stays 0 only when no entity was found, and then the same input instance is
		// returned.
		if (last == 0) { return input; }
		if (last < n) {
			if (chars == null) {
				chars = input.toCharArray();
			}
			sb.append(chars, last, i - last);
		}
		return sb.toString();
	}
	
	/**
	 * Escape element entities.
	 * 
	 * @param input
	 *            input
	 * @return the new <code>String</code> value.
	 */
	private String escapeElementEntities(String input) {
		char[] chars = null;
		int last = 0;
		
		int n = input.length();
		StringBuilder sb = new StringBuilder(input.length());
		int i;
		for (i = 0; i < n; i++) {
			String entity = null;
			char c = input.charAt(i);
			// Element content needs only these four; CR is kept as a reference because XML parsers
			// turn a literal CR in content into LF.
			switch (c) {
				case '\r':
					entity = "&#13;";
					break;
				case '&':
					entity = "&amp;";
					break;
				case '<':
					entity = "&lt;";
					break;
				case '>':
					entity = "&gt;";
					break;
			}
			if (entity != null) {
				if (chars == null) {
					chars = input.toCharArray();
				}
				sb.append(chars, last, i - last);
				sb.append(entity);
				
				last = i + 1;
			}
		}
		
		if (last == 0) { return input; }
		if (last < n) {
			if (chars == null) {
				chars = input.toCharArray();
			}
			sb.append(chars, last, i - last);
		}
		return sb.toString();
	}
	
	/**
	 * Find max key for value.
	 * 
	 * @param map
	 *            map
	 * @param pc
	 *            pc
	 * @return the new <code>String</code> value.
	 */
	private String findMaxKeyForValue(Map<String, PlaceableHolder> map, PlaceableHolder pc) {
		// Returns the key of the first entry of the same type in HashMap iteration order, which is
		// unspecified, not the largest position. If no entry matches, an empty key is returned
		// and the later remove takes nothing out.
		String key = "";
		
		for (Map.Entry<String, PlaceableHolder> entry : map.entrySet()) {
			if (entry.getValue().getType().equals(pc.getType())) {
				key = entry.getKey();
				break;
			}
		}
		
		return key;
	}
	
	/**
	 * Get the buffer internal.
	 * 
	 * @return the buffer internal <code>StringBuffer</code> value.
	 */
	private StringBuffer getBufferInternal() {
		XliffTranslatableContent xtc =
			(XliffTranslatableContent) _content;
		return xtc.getBuffer();
	}
	
	/**
	 * Get the opened placeable map.
	 * 
	 * @return the <code>Map</code> = (<code>String rid</code>,
	 *         <code>{type, tag}</code>) - the map containing the opened
	 *         bx and bpt elements, keyed by the 'rid' attribute value.
	 */
	private Map<String, Object[]> getOpenedPlaceableMap() {
		return _openedPlaceableMap;
	}
	
	/**
	 * Get the placeable position.
	 *
	 * @return the placeable position <code>int</code> value.
	 */
	private int getPlaceablePosition() {
		return _placeablePosition;
	}
	
	/**
	 * Get placeable position map.
	 * 
	 * @return the <code>Map</code> = (<code>String position</code>,
	 *         <code>PlaceableHolder</code>) of the open placeables.
	 */
	private Map<String, PlaceableHolder> getPlaceablePositionMap() {
		return _placeablePositionMap;
	}
	
	/**
	 * Get the whitespace boolean flag.
	 *
	 * @return the <code>boolean</code> value.
	 */
	private boolean isWhitespace() {
		return _whitespace;
	}
	
	/**
	 * Set the only placeables boolean flag.
	 * 
	 * @param onlyPlaceables
	 *            only placeables
	 */
	private void setOnlyPlaceables(boolean onlyPlaceables) {
		_onlyPlaceables = onlyPlaceables;
	}
	
	/**
	 * Set the placeable position.
	 * 
	 * @param placeablePosition
	 *            placeable position
	 */
	private void setPlaceablePosition(int placeablePosition) {
		_placeablePosition = placeablePosition;
	}
	
	/**
	 * Set the whitespace boolean flag.
	 * 
	 * @param type
	 *            translatable content type
	 */
	private void setWhitespace(TranslatableContentType type) {
		_whitespace = type == TranslatableContentType.WHITESPACE;
	}
	
	/**
	 * Throw exception for given 'rid'.
	 * 
	 * @param rid
	 *            rid
	 */
	private void throwInvalidRidException(String rid)
		throws XliffTranslatableContentException {
		throw new XliffTranslatableContentException(String.format(Messages
			.getString("XliffTranslatableContentBuilder.9"), rid));
	}
	
	/**
	 * Write attribute.
	 * 
	 * @param sb
	 *            sb
	 * @param attributeName
	 *            attribute name
	 * @param attributeValue
	 *            attribute value
	 */
	private void writeAttribute(StringBuilder sb, String attributeName, String attributeValue) {
		// The value is written exactly as given; callers escape display and equivalent text before
		// passing it in.
		sb.append(" ");
		sb.append(attributeName);
		sb.append("=\"");
		sb.append(attributeValue);
		sb.append('"');
	}
	
	// -- Fields
	// -------------------------------------------------------------------------
	
	/** The translatable content value */
	private TranslatableContent _content;
	
	/** The opened placeable map */
	private Map<String, Object[]> _openedPlaceableMap; // rid:{type,tag}
	
	/** The placeable position map */
	private Map<String, PlaceableHolder> _placeablePositionMap;
	
	/** The placeable position */
	private int _placeablePosition;
	
	/** The only placeables boolean flag */
	private boolean _onlyPlaceables;
	
	/** The whitespace boolean flag */
	private boolean _whitespace;
	
}
