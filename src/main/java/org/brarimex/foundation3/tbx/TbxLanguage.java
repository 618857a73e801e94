/*
 * Wraps a TBX language-set element: it tracks the element's language as a Locale and adds or
 * iterates the terms and descriptions beneath it. The locale is read from the lang attribute at
 * construction, and setLanguage keeps it in step with that attribute. New terms are appended as
 * tig/term pairs, which the term iterator's tig/term branch finds again.
 */
package org.brarimex.foundation3.tbx;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

public class TbxLanguage
		extends AbstractTbxElement {

	public class TbxTermIterator
			extends AbstractTbxElementIterator<TbxTerm> {

		@Override
		public TbxTerm next() {
			if (getElementIterator() != null && getElementIterator().hasNext()) {
				Element termElement = getElementIterator().next();
				return new TbxTerm(termElement);
			}
			return null;
		}

		@Override
		protected Iterator<Element> initIterator() {
			// Matches terms in both layouts: ntig/termGrp/term and tig/term.
			List<Element> termList = getXmlElement().selectNodes(TbxTag.NTIG.tag() + "/" + TbxTag.TERM_GROUP.tag()
					+ "/" + TbxTag.TERM.tag() + "|" + TbxTag.TIG.tag() + "/" + TbxTag.TERM.tag());
			return termList.iterator();
		}
	}

	private Locale _language;

	/**
	 * The superclass constructor has already run populatePredefinedAttributes, so lang is
	 * registered before _language exists. With no lang attribute, the language falls back to the
	 * US default.
	 */
	public TbxLanguage(Element xmlElement) {
		super(xmlElement);
		Attribute language = getXmlElement().attribute(TbxAttribute.LANGUAGE.attribute());
		_language = language != null ? Locale.makeLocale(language.getValue()) : TbxConstants.DEFAULT_LANGUAGE;
	}

	/*
	 * Description
	 */
	public TbxDescription addDescription(String tbxDescriptionType, String value) {
		return TbxUtils.addDescription(getXmlElement(), tbxDescriptionType, value, null, true);
	}

	public TbxDescription addDescription(String tbxDescriptionType,
			TranslatableContentBuilder.TranslatableContent content) {
		return TbxUtils.addDescription(getXmlElement(), tbxDescriptionType, null, content, true);
	}
	
	/*
	 * Term
	 */
	public TbxTerm addTerm(String value) {
		// A null value here leaves both arguments null, so the call throws.
		return addTerm(value, null);
	}

	public TbxTerm addTerm(TranslatableContentBuilder.TranslatableContent content) {
		return addTerm(null, content);
	}
	
	public TbxAuxInfoIteratorHelper.TbxDescriptionIterator getDescriptionIterator() {
		// Creates a new helper on each call, rooted at this language element.
		return new TbxAuxInfoIteratorHelper(getXmlElement()).getDescriptionIterator();
	}

	public Locale getLanguage() {
		return _language;
	}

	public TbxTermIterator getTermIterator() {
		return new TbxTermIterator();
	}
	/**
	 * Appends a new tig/term pair. value takes precedence over content, and if both are
	 * null a RuntimeException is thrown without changing the XML.
	 */
	private TbxTerm addTerm(String value, TranslatableContentBuilder.TranslatableContent content) {
		if (value == null && content == null) {
			throw new RuntimeException(Messages.getString("TbxLanguage.0"));
		}
		Element tigElement = getXmlElement().addElement(TbxTag.TIG.tag());
		Element termElement = tigElement.addElement(TbxTag.TERM.tag());
		if (value != null) {
			termElement.addText(value);
			return new TbxTerm(termElement);
		}
		if (content != null) {
			TbxUtils.addContentToElement(termElement, content);
			return new TbxTerm(termElement);
		}
		throw new RuntimeException(Messages.getString("TbxLanguage.0"));
	}

	@Override
	protected void populatePredefinedAttributes(CustomAttributeHelper customAttributeHelper) {
		customAttributeHelper.getPreDefinedAttributes().add(TbxAttribute.LANGUAGE.attribute());
	}

	protected void setLanguage(Locale language) {
		if (language == null) {
			throw new RuntimeException(Messages.getString("TbxLanguage.1"));
		}
		// The attribute is written before the field, and dom4j replaces an existing lang value
		// rather than adding a second one.
		getXmlElement().addAttribute(TbxAttribute.LANGUAGE.attribute(), language.toString());
		_language = language;
	}
}
