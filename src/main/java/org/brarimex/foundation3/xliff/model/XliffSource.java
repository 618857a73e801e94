/*
 * Wraps the source child of a segment element, keeping the source text and its segment metadata on
 * the same XML element. Timestamp, phase, tool, user and split/merge values are read and written
 * through an XliffSegInfoAttributeHelper built over that element, while update swaps the element's
 * children in place. A cached string of the content, with every numeric id rewritten to 0, is
 * built lazily from the element and rebuilt on each update.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.placeables.MergedParagraphPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.splitmerge.SegmentSplitMergeType;
import org.brarimex.foundation3.xml.XmlUtils;

public class XliffSource
	extends AbstractXliffContent {

	private XliffSegInfoAttributeHelper _segInfo;
	private Element _segmentContentElement;
	private String _contentWithGenericIDS;

	public XliffSource(Element segmentContentElement, XliffParagraph paragraph) {
		super(paragraph);
		// The element passed in is the parent segment; the source child is looked up here, and a
		// missing one raises XliffMissingElementException naming the segment id, or an empty
		// string when that id is blank.
		this._segmentContentElement = segmentContentElement.element(XliffTag.SOURCE.tag());

		if (_segmentContentElement == null) {
			throw new XliffMissingElementException(String.format(Messages.getString("XliffSource.0"),//$NON-NLS-1$
					StringUtils.defaultIfBlank(
							segmentContentElement.attributeValue(XliffAttribute.ID_ATTRIBUTE.attribute()), "")));//$NON-NLS-1$
		}

		// remove unsupported tags from source as it is NOT allowed
		super.removeUnsupportedTags(_segmentContentElement);
		// The helper is built only after unsupported tags are removed, over the same element that
		// update later edits.
		this._segInfo = new XliffSegInfoAttributeHelper(this._segmentContentElement);
	}

	public String getContentWithGenericIDS() {
		// Computed on first request and then reused; only update refreshes it, so other edits to
		// the element leave the cached string unchanged.
		if (_contentWithGenericIDS == null) {
			setContentWithGenericIDS(provideXliffContent());
		}
		return _contentWithGenericIDS;
	}

	public String getPhaseName() {
		return this._segInfo.getSegInfoAttribute(XliffSegInfoEnum.PHASENAME.getName());
	}

	public XliffSegInfoAttributeHelper getSegInfo() {
		return _segInfo;
	}

	public SegmentSplitMergeType getSplitMergeType() {
		return getSegInfo().getSplitMergeType();
	}

	public Date getTimestamp() {

		Date date = null;
		String dateValue = this._segInfo.getSegInfoAttribute(XliffSegInfoEnum.TIMESTAMP.getName());

		// The compact form written by updateTimestamp is tried first, then the form without a time
		// zone; null results when neither matches.
		date = UTC.parseNoSeparators(dateValue);

		if (date == null) {
			date = UTC.parseNoTimezone(dateValue);
		}

		return date;
	}

	public String getToolName() {
		return this._segInfo.getSegInfoAttribute(XliffSegInfoEnum.TOOLNAME.getName());
	}

	public String getToolVersion() {
		return this._segInfo.getSegInfoAttribute(XliffSegInfoEnum.TOOLVERSION.getName());
	}

	public String getUserName() {
		return this._segInfo.getSegInfoAttribute(XliffSegInfoEnum.USERNAME.getName());
	}

	@Override
	public void update(TranslatableContentBuilder.TranslatableContent content) {
		Element newSource = XliffUtils.createSourceElement(content.getContent());

		// Clearing and refilling the existing child list keeps the source element itself, with its
		// attributes and its place in the segment, instead of replacing it.
		List<Node> sourceContent = provideXliffContent().content();
		sourceContent.clear();
		sourceContent.addAll(newSource.content());

		// now update calculated content
		setContentWithGenericIDS(newSource);
	}

	public void updatePhaseName(String phaseName) {
		this._segInfo.addSegInfoAttribute(XliffSegInfoEnum.PHASENAME.getName(), phaseName);
	}

	public void updateSplitMergeType(SegmentSplitMergeType type) {
		getSegInfo().updateSplitMergeType(type);
	}

	public void updateTimestamp(Date date) {
		this._segInfo.addSegInfoAttribute(XliffSegInfoEnum.TIMESTAMP.getName(), UTC.valueOfNoSeparators(date));
	}

	public void updateToolName(String name) {
		this._segInfo.addSegInfoAttribute(XliffSegInfoEnum.TOOLNAME.getName(), name);
	}

	public void updateToolVersion(String version) {
		this._segInfo.addSegInfoAttribute(XliffSegInfoEnum.TOOLVERSION.getName(), version);
	}

	public void updateUserName(String creationId) {
		this._segInfo.addSegInfoAttribute(XliffSegInfoEnum.USERNAME.getName(), creationId);
	}

	// This method recalculates _contentWithGenericIDS using content element
	private String recalculateContentWithGenericIDS(Element element) {
		StringBuffer result = new StringBuffer();

		List<Node> content = element.content();
		int max = content.size();
		for (int i = 0; i < max; i++) {
			Node node = content.get(i);
			// just combining together all text (or CDATA) nodes
			if (node.getNodeType() == Node.TEXT_NODE) {
				// Text and CDATA are both emitted as entity-encoded text, so a CDATA section and
				// plain text with the same characters give the same result; other node types, such
				// as comments, are dropped.
				result.append(XmlUtils.encodeXmlEntities(node.getText()));
			}
			else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
				result.append(XmlUtils.encodeXmlEntities(node.getText()));
			} // but if we have some element inside, we need to generate something that looks exactly like <ph id="0" ...
			else if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Nested elements are serialized whole with each id="digits" substring set to 0,
				// so a ph element carrying id="12" contributes the same markup as one carrying
				// id="0", and content differing only in ids yields the same string.
				result.append(node.asXML().replaceAll("id=\"\\d+\"", "id=\"0\""));
			}
		}
		return result.toString();
	}

	private void setContentWithGenericIDS(Element element) {
		this._contentWithGenericIDS = recalculateContentWithGenericIDS(element);
	}

	@Override
	protected Element provideXliffContent() {
		return this._segmentContentElement;
	}

	boolean hasMergedParagraphPlaceable() {
		// Returns true at the first MergedParagraphPlaceable found; content with no text holders
		// gives false.
		for (TextHolder natureTextHolder : getTextHolderIterator()) {
			if (natureTextHolder instanceof MergedParagraphPlaceable) {
				return true;
			}
		}
		return false;
	}

	public boolean isFullyInserted() {
		return super.doesEntireContentRepresentSameRevisionType(0);
	}

	public boolean isFullyDeleted() {
		return super.doesEntireContentRepresentSameRevisionType(1);
	}

	public boolean doesContainTrackChangesTags() {
		return super.doesContentContainTrackChangesTags();
	}
}
