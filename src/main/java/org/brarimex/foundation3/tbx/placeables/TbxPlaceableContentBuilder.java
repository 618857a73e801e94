/*
 * Collects a placeable's inner content as an ordered list of TextHolder entries, either plain text
 * or Sub markers, in the order addText and addSubElement are called. Every call appends to the one
 * TbxPlaceableContent made in the constructor, and getPlaceableContent returns that same instance.
 */
package org.brarimex.foundation3.tbx.placeables;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.Sub;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.XliffListIteratorImpl;

public class TbxPlaceableContentBuilder implements PlaceableContentBuilder {

	public class TbxPlaceableContent implements PlaceableContent {

		private List<TextHolder> _textHolders;

		private TbxPlaceableContent() {
			_textHolders = new ArrayList<TextHolder>();
		}

		@Override
		public ListIterator<TextHolder> contentIterator() {
			// The iterator wraps the live list, so it reflects every holder added so far.
			return new XliffListIteratorImpl<TextHolder>(_textHolders);
		}

		@Override
		public int size() {
			return getTextHolders().size();
		}

		private List<TextHolder> getTextHolders() {
			return _textHolders;
		}
	}

	private PlaceableContent _placeableContent;

	public TbxPlaceableContentBuilder() {
		_placeableContent = new TbxPlaceableContent();
	}

	@Override
	public void addSubElement(String subId, String datatype, String type,
			String pragraphId) {
		// Only the sub id is kept; datatype, type and the paragraph id are not stored.
		getPlaceableContentInternal().getTextHolders().add(new Sub(subId));
	}

	@Override
	public void addText(String text) {

		// Null or empty text is rejected, so every plain holder carries at least one character.
		if (StringUtils.isEmpty(text)) {
			throw new RuntimeException(
					Messages.getString("TbxPlaceableContentBuilder.0")); //$NON-NLS-1$
		}

		getPlaceableContentInternal().getTextHolders().add(new TextHolder(text));
	}

	@Override
	public PlaceableContent getPlaceableContent() {
		return _placeableContent;
	}

	private TbxPlaceableContent getPlaceableContentInternal() {
		// The cast always holds because the constructor is the only place that assigns this field,
		// and it stores a TbxPlaceableContent.
		return (TbxPlaceableContent) _placeableContent;
	}
}
