/*
 * Turns the mixed content of a TBX element into a list of text holders and typed placeables. Text
 * nodes become plain TextHolders. Each allowed placeable tag is resolved to a type, looked up in
 * the PlaceableManager and built by that type's handler. Opening tags push their type attribute
 * onto a stack that lives as long as the helper, so a closing tag can take its type from an
 * opening seen in an earlier call on the same instance.
 */
package org.brarimex.foundation3.tbx;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.placeables.BreakPlaceableType;
import org.brarimex.foundation3.placeables.HyperlinkPlaceableType;
import org.brarimex.foundation3.placeables.PlaceableManager;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHandler;
import org.brarimex.foundation3.placeables.StylePlaceableType;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.tbx.placeables.TbxPlaceableManager;
import org.brarimex.foundation3.tbx.placeables.TbxPlaceableTypeHandler;

public class TbxPlaceableHelper {

	/**
	 * Type attributes of bpt/bx openings not yet matched by an ept/ex, with the most recent on
	 * top.
	 */
	private Stack<Attribute> _openedTypeStack;
	private PlaceableManager _placeableManager;

	public TbxPlaceableHelper() {
		// The default manager knows the style, hyperlink and break placeable types.
		_placeableManager = getDefaultPlaceableManager();
		_openedTypeStack = new Stack<Attribute>();
	}

	public TbxPlaceableHelper(PlaceableManager placeableManager) {
		_placeableManager = placeableManager;
		_openedTypeStack = new Stack<Attribute>();
	}

	/**
	 * Accepts only text nodes and the six placeable tags. Any other node kind, such as comments
	 * or CDATA, throws. An empty list gives an empty result.
	 */
	public List<TextHolder> convertElementContentToTextHolderList(List<Node> content) {
		List<TextHolder> textHolderList = new ArrayList<TextHolder>();
		// The snapshot is taken before any push or pop, so the restore below can undo partial
		// work.
		List<Attribute> savedOpenedTypes = new ArrayList<Attribute>(getOpenedTypeStack());
		try {
			for (Node node : content) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					if (!validPlaceable(node.getName()))
						throw new RuntimeException(Messages.getString("TbxPlaceableHelper.0"));
					textHolderList.add(createPlaceableInstance((Element) node));
				} else if (node.getNodeType() == Node.TEXT_NODE) {
					textHolderList.add(createTextInstance(node.getText()));
				} else {
					throw new RuntimeException(Messages.getString("TbxPlaceableHelper.1"));
				}
			}
		} catch (RuntimeException e) {
			// A failed call leaves the pending openings as they were before it.
			getOpenedTypeStack().clear();
			getOpenedTypeStack().addAll(savedOpenedTypes);
			throw e;
		}
		return textHolderList;
	}

	private TextHolder createPlaceableInstance(Element placeableElement) {
		Attribute typeAttr = null;

		// Openings must carry their own type, which is pushed. Closings ignore any type of their
		// own and pop the latest opening. With bpt bold, bpt italic, ept, ept, the first ept gets
		// italic and the second gets bold.
		if (placeableElement.getName().equals(PlaceableTagName.BPT.tagName())
				|| placeableElement.getName().equals(PlaceableTagName.BX.tagName())) {
			typeAttr = placeableElement.attribute(TbxAttribute.TYPE.attribute());
			if (typeAttr == null)
				throw new RuntimeException(Messages.getString("TbxPlaceableHelper.2"));
			getOpenedTypeStack().push(typeAttr);
		} else if (placeableElement.getName().equals(PlaceableTagName.EPT.tagName())
				|| placeableElement.getName().equals(PlaceableTagName.EX.tagName())) {
			if (getOpenedTypeStack().isEmpty())
				throw new RuntimeException(Messages.getString("TbxPlaceableHelper.5"));
			typeAttr = getOpenedTypeStack().pop();
		} else {
			typeAttr = placeableElement.attribute(TbxAttribute.TYPE.attribute());
		}
		// Reached with null only for a ph or x that lacks a type.
		if (typeAttr == null)
			throw new RuntimeException(Messages.getString("TbxPlaceableHelper.2"));

		// Every placeable needs an id, closings included. A failure here after a push is undone by
		// the caller's restore.
		Attribute indexAttr = placeableElement.attribute(TbxAttribute.ID.attribute());
		if (indexAttr == null)
			throw new RuntimeException(Messages.getString("TbxPlaceableHelper.3"));

		String index = indexAttr.getValue();
		String type = typeAttr.getValue();

		PlaceableTypeHandler placeableTypeHandler = getPlaceableManager().getPlaceableTypeHandler(type);

		// Merges adjacent text nodes inside the source element before the handler reads it, so the
		// input DOM is changed.
		placeableElement.normalize();
		TypedPlaceable placeable = placeableTypeHandler.fromElement(placeableElement, type, index);

		if (placeable == null)
			throw new RuntimeException(Messages.getString("TbxPlaceableHelper.4"));

		return placeable;
	}

	private TextHolder createTextInstance(String text) {
		return new TextHolder(text);
	}

	private PlaceableManager getDefaultPlaceableManager() {
		PlaceableManager manager = new TbxPlaceableManager();
		manager.addPlaceableTypeHandler(new TbxPlaceableTypeHandler(StylePlaceableType.values()));
		manager.addPlaceableTypeHandler(new TbxPlaceableTypeHandler(new HyperlinkPlaceableType()));
		manager.addPlaceableTypeHandler(new TbxPlaceableTypeHandler(BreakPlaceableType.values()));
		return manager;
	}

	private Stack<Attribute> getOpenedTypeStack() {
		return _openedTypeStack;
	}

	private PlaceableManager getPlaceableManager() {
		return _placeableManager;
	}

	/**
	 * Exact, case-sensitive match against the six tag names; anything else makes the caller throw.
	 */
	private boolean validPlaceable(String placeableName) {
		return placeableName.equals(PlaceableTagName.BPT.tagName())
				|| placeableName.equals(PlaceableTagName.EPT.tagName())
				|| placeableName.equals(PlaceableTagName.PH.tagName())
				|| placeableName.equals(PlaceableTagName.BX.tagName())
				|| placeableName.equals(PlaceableTagName.EX.tagName())
				|| placeableName.equals(PlaceableTagName.X.tagName());
	}
}
