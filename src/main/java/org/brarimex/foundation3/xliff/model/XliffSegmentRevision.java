/*
 * Wraps one revision element of a paragraph's content as a read-only view: the constructor reads
 * its annotates, from and timestamp values once, the getters return those cached values, and
 * update refuses any change.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.Date;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffUtils;

public class XliffSegmentRevision
	extends AbstractXliffContent {

	private Element _segmentContentElement;
	private XliffSegmentAnnotatesEnum _annotates;
	private String _from;
	private Date _timestamp;

	protected XliffSegmentRevision(Element segmentContentElement, XliffParagraph paragraph) {
		super(paragraph);
		this._segmentContentElement = segmentContentElement;
		this._annotates = XliffUtils.getAnnotatesValue(segmentContentElement);
		this._from = XliffUtils.getFromValue(segmentContentElement);

		// A revision without a timestamp attribute is rejected outright, so every constructed
		// object has had a timestamp value to parse.
		Attribute timestampAttribute = segmentContentElement.attribute(XliffAttribute.TIMESTAMP.attribute());
		if (timestampAttribute == null) {
			throw new RuntimeException(Messages.getString("XliffSegmentRevision.0"));
		}

		// The full UTC form is tried first and the form without a time zone second; if both return
		// null, getTimestamp returns null.
		this._timestamp = UTC.parse(timestampAttribute.getValue());

		if (this._timestamp == null) {
			this._timestamp = UTC.parseNoTimezone(timestampAttribute.getValue());
		}
	}

	public XliffSegmentAnnotatesEnum getAnnotates() {
		return _annotates;
	}

	public String getFrom() {
		return _from;
	}

	public Date getTimestamp() {
		return _timestamp;
	}

	/**
	 * Always throws, so the content of a revision cannot be replaced through the shared update
	 * path.
	 */
	@Override
	public void update(TranslatableContentBuilder.TranslatableContent content) {
		throw new UnsupportedOperationException(Messages.getString("XliffSegmentRevision.1"));
	}

	@Override
	protected Element provideXliffContent() {
		return this._segmentContentElement;
	}
}
