/*
 * Builds fresh iterators over the descriptions or term notes found under one parent element. The
 * inner iterator classes are non-static, so each one reads the parent held by the helper that
 * created it when it selects its nodes.
 */
package org.brarimex.foundation3.tbx;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class TbxAuxInfoIteratorHelper {

	public class TbxDescriptionIterator
			extends AbstractTbxElementIterator<TbxDescription> {

		@Override
		public TbxDescription next() {
			// Ends with null rather than an exception, both when the list is exhausted and when no
			// iterator was set up.
			if (getElementIterator() != null && getElementIterator().hasNext()) {
				Element descriptionElement = getElementIterator().next();
				return new TbxDescription(descriptionElement);
			}
			return null;
		}

		@Override
		protected Iterator<Element> initIterator() {
			// The XPath union matches descrip children directly under the parent and those nested
			// one level down inside a descripGrp.
			List<Element> descriptionList = getParentElement().selectNodes(TbxTag.DESCRIPTION.tag() + "|"
					+ TbxTag.DESCRIPTION_GROUP.tag() + "/" + TbxTag.DESCRIPTION.tag());
			return descriptionList.iterator();
		}
	}

	public class TbxTermNoteIterator
			extends AbstractTbxElementIterator<TbxTermNote> {

		@Override
		public TbxTermNote next() {
			if (getElementIterator() != null && getElementIterator().hasNext()) {
				Element termNoteElement = getElementIterator().next();
				return new TbxTermNote(termNoteElement);
			}
			return null;
		}

		@Override
		protected Iterator<Element> initIterator() {
			// Same shape as for descriptions: termNote children of the parent plus those inside a
			// termGrp child.
			List<Element> termNoteList = getParentElement()
					.selectNodes(TbxTag.TERM_NOTE.tag() + "|" + TbxTag.TERM_GROUP.tag() + "/" + TbxTag.TERM_NOTE.tag());
			return termNoteList.iterator();
		}
	}

	private Element _parentElement;

	public TbxAuxInfoIteratorHelper(Element parentElement) {
		_parentElement = parentElement;
	}

	public TbxDescriptionIterator getDescriptionIterator() {
		return new TbxDescriptionIterator();
	}

	public TbxTermNoteIterator getTermNoteIterator() {
		return new TbxTermNoteIterator();
	}

	private Element getParentElement() {
		return _parentElement;
	}
}
