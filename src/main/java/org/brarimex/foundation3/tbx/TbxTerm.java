package org.brarimex.foundation3.tbx;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.placeables.TextHolder;

/**
 * A term; its descriptions and notes live in the enclosing tig, or the ntig above its termGrp.
 */
public class TbxTerm
		extends AbstractTbxElement {

	public TbxTerm(Element xmlElement) {
		super(xmlElement);
	}

	public TbxDescription addDescription(String tbxDescriptionType, String value) {
		return TbxUtils.addDescription(getContainer(), tbxDescriptionType, value, null, false);
	}

	/**
	 * Notes follow the term (and the notes before them) in the tig or termGrp, before any descrip.
	 */
	public TbxTermNote addTermNote(String type, String value) {
		if (value == null) {
			throw new RuntimeException(Messages.getString("TbxTerm.0"));
		}
		Element parent = getXmlElement().getParent();
		if (parent == null) {
			throw new RuntimeException(Messages.getString("TbxTermEntry.0"));
		}
		Element note = DocumentHelper.createElement(TbxTag.TERM_NOTE.tag());
		note.addAttribute(TbxAttribute.TYPE.attribute(), type);
		note.addText(value);
		List<Node> siblings = parent.content();
		int index = siblings.indexOf(getXmlElement()) + 1;
		for (int i = index; i < siblings.size(); i++) {
			Node sibling = siblings.get(i);
			if (TbxTag.TERM_NOTE.tag().equals(sibling.getName())) {
				index = i + 1;
			} else if (sibling.getNodeType() != Node.TEXT_NODE || !sibling.getText().trim().isEmpty()) {
				break;
			}
		}
		siblings.add(index, note);
		return new TbxTermNote(note);
	}

	public List<TextHolder> getContent() {
		return TbxUtils.getContent(getXmlElement());
	}

	public TbxAuxInfoIteratorHelper.TbxDescriptionIterator getDescriptionIterator() {
		return new TbxAuxInfoIteratorHelper(getContainer()).getDescriptionIterator();
	}

	public void setContent(String value) {
		TbxUtils.setContent(getXmlElement(), value);
	}

	@Override
	protected void populatePredefinedAttributes(CustomAttributeHelper customAttributeHelper) {
	}

	/**
	 * The tig or ntig holding the term; the parent itself for any other layout.
	 */
	private Element getContainer() {
		Element parent = getXmlElement().getParent();
		if (parent == null) {
			throw new RuntimeException(Messages.getString("TbxTermEntry.0"));
		}
		if (TbxTag.TERM_GROUP.tag().equals(parent.getName()) && parent.getParent() != null) {
			return parent.getParent();
		}
		return parent;
	}
}
