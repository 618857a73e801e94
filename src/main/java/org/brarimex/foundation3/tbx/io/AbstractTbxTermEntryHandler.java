/*
 * Builds one dom4j element tree per termEntry from SAX events and hands each finished tree to
 * sendTermEntry, which subclasses implement. startElement first updates per-entry state: whether a
 * termEntry is open, how many langSets were kept, and whether the current langSet is excluded by
 * the language filter. Then, while shouldAppend holds, formatElement copies the attributes,
 * attaches the element under the top of the parent stack and pushes it. characters buffers text,
 * and endElement pops the element and sets its trimmed text. On the closing termEntry, endElement
 * sends the root if a langSet was kept or empty entries are requested, then resets the per-entry
 * state.
 */
package org.brarimex.foundation3.tbx.io;

import java.util.List;
import java.util.Stack;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.tbx.TbxAttribute;
import org.brarimex.foundation3.tbx.TbxTag;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractTbxTermEntryHandler extends DefaultHandler {

	private static final Log _logger = LogFactory.getLog(AbstractTbxTermEntryHandler.class);

	/**
	 * Value the element counter returns to whenever a new termEntry opens.
	 */
	private static final long _minElementID = 1L;

	public static long getMinMarkerId() {
		return _minElementID;
	}

	/**
	 * Compared against each langSet's xml:lang after conversion to an IANA code, so entries must
	 * be IANA codes to match; null means no filtering.
	 */
	private List<String> _allowedLanguages;

	private long _elementID;

	/**
	 * True from the opening to the closing termEntry tag; together with _langExcluded it decides
	 * what shouldAppend allows.
	 */
	private boolean _isInTermEntry;

	/**
	 * Set when a langSet with a disallowed language opens and cleared only when that langSet
	 * closes, so every descendant of it is skipped.
	 */
	private boolean _langExcluded;

	private boolean _langFilterOn;

	private boolean _createEmptyEntry;

	/**
	 * Kept langSets in the current termEntry; zero means the entry is dropped unless
	 * _createEmptyEntry is set.
	 */
	private int _languageCnt;

	/**
	 * Open elements of the current entry; the top is the parent of the next kept element and is
	 * what endElement pops.
	 */
	private Stack<Element> _parentStack;

	/**
	 * SAX may split one text node across several characters calls, so chunks are appended here
	 * until the element closes.
	 */
	private StringBuffer _elementText;

	public AbstractTbxTermEntryHandler() {
		this(null, false);
	}

	public AbstractTbxTermEntryHandler(final List<String> allowedLanguages) {
		this(allowedLanguages, false);
	}

	public AbstractTbxTermEntryHandler(final List<String> allowedLanguages, final boolean createEmptyEntry) {
		_elementID = getMinMarkerId();
		_langExcluded = false;
		_langFilterOn = false;

		// Any non-null list turns the filter on, even an empty one, in which case every langSet is
		// excluded because contains never matches.
		if (allowedLanguages != null) {
			_allowedLanguages = allowedLanguages;
			setLangFilterOn(true);
		}

		setInTermEntry(false);
		setCreateEmptyEntry(createEmptyEntry);
		_elementText = new StringBuffer();
		_parentStack = new Stack<Element>();
	}

	@Override
	public void characters(final char[] characters, final int start, final int length) throws SAXException {
		// Text inside an excluded langSet or outside any termEntry is dropped.
		if (shouldAppend()) {
			final String value = new String(characters, start, length);

			if (_logger.isDebugEnabled()) {
				_logger.debug(Messages.getString("TbxTermEntryImporter.0") + value);
			}

			final StringBuffer elementText = getElementText();
			elementText.append(value);
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String elementName) throws SAXException {
		Element element = null;

		if (shouldAppend()) {
			// Pops under the same shouldAppend test that guarded the push in startElement, so the
			// stack stays balanced: an excluded langSet is neither pushed nor popped, and the
			// termEntry root is popped before _isInTermEntry is cleared.
			element = getParentStack().pop();

			final StringBuffer elementTextBuffer = getElementText();
			final String elementText = elementTextBuffer.toString().trim();

			// Whitespace-only text, such as indentation between child tags, leaves the element
			// without text.
			if (StringUtils.isNotBlank(elementText)) {
				element.setText(elementText);
			}

			// A fresh buffer keeps this element's text out of the next one.
			setElementText(new StringBuffer());
		}

		if (elementName.equals(TbxTag.TERM_ENTRY.tag())) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(Messages.getString("TbxTermEntryImporter.1"));
			}

			setInTermEntry(false);

			// The element popped last is the termEntry root. For example, with a filter list whose
			// languages match none of the entry's langSets, the count stays 0 and nothing is sent
			// unless createEmptyEntry was passed.
			if (getLanguageCnt() > 0 || isCreateEmptyEntry()) {
				sendTermEntry(element);
			}

			resetLanguageCnt();
			// A fresh stack keeps nothing from this entry for the next one.
			setParentStack(new Stack<Element>());
		} else if (isLangFilterOn() && isLangExcluded()) {
			if (elementName.equals(TbxTag.LANGUAGE_SET.tag())) {
				setLangExcluded(false);
			}
		}
	}

	@Override
	public void startElement(final String uri, final String elementName, final String elementQName,
			final Attributes attributes) throws SAXException {

		final Element element = DocumentHelper.createElement(elementQName);

		// The new root gets its own document and the counters are reset before shouldAppend is
		// checked below, so the root itself passes and is pushed.
		if (elementQName.equals(TbxTag.TERM_ENTRY.tag())) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(Messages.getString("TbxTermEntryImporter.2"));
			}

			element.addNamespace("gs4tr", "http://www.brarimex.org/schema/xliff-ext"); //$NON-NLS-1$ //$NON-NLS-2$
			DocumentHelper.createDocument(element);
			setInTermEntry(true);
			resetLanguageCnt();
			resetElementID();
		} else if (elementQName.equals(TbxTag.LANGUAGE_SET.tag())) {
			// Exclusion is decided before shouldAppend, so an excluded langSet is not pushed
			// itself.
			if (isLangFilterOn()) {
				final String language = attributes.getValue(TbxAttribute.LANGUAGE_NS.attribute());
				if (!isLanguageAllowed(language)) {
					setLangExcluded(true);
				} else {
					incLanguageCnt();
				}
			} else {
				incLanguageCnt();
			}
		}

		if (shouldAppend()) {
			formatElement(element, uri, attributes);
		}
	}

	private void appendAttributes(final Element element, final Attributes attributes) {
		for (int index = 0; index < attributes.getLength(); index++) {
			final String attributeName = attributes.getQName(index);
			String attributeValue = attributes.getValue(index);
			// Replace TBX xml:lang by IANA locale code
			if (TbxAttribute.LANGUAGE_NS.attribute().equals(attributeName)) {
				attributeValue = Locale.makeLocale(attributeValue).toIANALocaleCode();
				element.addAttribute(
						new QName(TbxAttribute.LANGUAGE.attribute(),
								Namespace.get("xml", "http://www.w3.org/XML/1998/namespace")), //$NON-NLS-1$
						attributeValue);
			} else {
				element.addAttribute(new QName(attributeName), attributeValue);
			}
		}

		// Each kept element gets a marker attribute in the gs4tr namespace holding getElementID(),
		// so subclasses can change the marker values by overriding that method.
		element.addAttribute(new QName(TbxAttribute.MARKER.attribute(),
				new Namespace("gs4tr", "http://www.brarimex.org/schema/xliff-ext")), //$NON-NLS-1$ //$NON-NLS-2$
				getElementID());
	}

	private void formatElement(final Element element, final String uri, final Attributes attributes) {
		final Stack<Element> parentStack = getParentStack();
		Element parent = null;

		if (!parentStack.isEmpty()) {
			parent = parentStack.peek();
		}

		// An empty URI means the element had no namespace, so no declaration is added.
		if (StringUtils.isNotEmpty(uri)) {
			element.add(Namespace.get(uri));
		}

		appendAttributes(element, attributes);

		// Only the termEntry root has no parent; it is already the root of its own document.
		if (parent != null) {
			parent.add(element);
		}

		parentStack.push(element);
	}

	private StringBuffer getElementText() {
		return _elementText;
	}

	private Stack<Element> getParentStack() {
		return _parentStack;
	}

	private boolean isInTermEntry() {
		return _isInTermEntry;
	}

	private boolean isLangExcluded() {
		return _langExcluded;
	}

	private boolean isLanguageAllowed(final String language) {
		return _allowedLanguages != null && _allowedLanguages.contains(Locale.makeLocale(language).toIANALocaleCode());
	}

	private void setElementText(final StringBuffer elementText) {
		_elementText = elementText;
	}

	private void setInTermEntry(final boolean isInTermEntry) {
		_isInTermEntry = isInTermEntry;
	}

	private void setLangExcluded(final boolean langExcluded) {
		_langExcluded = langExcluded;
	}

	private void setParentStack(final Stack<Element> parentStack) {
		_parentStack = parentStack;
	}

	private boolean shouldAppend() {
		return !isLangExcluded() && isInTermEntry();
	}

	/**
	 * A new random UUID on each call, so markers differ between elements and entries.
	 */
	protected String getElementID() {
		return UUID.randomUUID().toString();
	}

	protected int getLanguageCnt() {
		return _languageCnt;
	}

	protected void incElementID() {
		_elementID++;
	}

	protected void incLanguageCnt() {
		_languageCnt++;
	}

	protected boolean isCreateEmptyEntry() {
		return _createEmptyEntry;
	}

	protected boolean isLangFilterOn() {
		return _langFilterOn;
	}

	protected void resetElementID() {
		_elementID = getMinMarkerId();
	}

	protected void resetLanguageCnt() {
		_languageCnt = 0;
	}

	protected abstract void sendTermEntry(final Element termEntry);

	protected void setCreateEmptyEntry(final boolean createEmptyEntry) {
		_createEmptyEntry = createEmptyEntry;
	}

	protected void setLangFilterOn(final boolean langFilterOn) {
		_langFilterOn = langFilterOn;
	}
}
