/*
 * Shared base for the revision classes: converts a list of text holders into segment-type
 * translatable content, which both subclasses pass to XliffSegment.addSegmentRevision.
 */
package org.brarimex.tm3.leveragesupport.segmentrevision;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

abstract class AbstractRevisionBuilder {

	/**
	 * Create the {@link TranslatableContentBuilder.TranslatableContent} from given
	 * list containing plain text and {@link TypedPlaceable}
	 * 
	 * @param content
	 *            list of text holders
	 * @return TranslatableContent
	 */
	TranslatableContentBuilder.TranslatableContent getTranslatableContent(List<TextHolder> content) {
		XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT);
		for (int i = 0; i < content.size(); i++) {
			TextHolder holder = content.get(i);
			// Typed placeables keep their position in the sequence; isolated ones go in as
			// isolated placeables and the rest as ordinary placeables.
			if (holder instanceof TypedPlaceable) {
				TypedPlaceable placeable = (TypedPlaceable) holder;
				if (placeable.isIsolated()) {
					builder.addIsolatedPlaceable(placeable);
				} else {
					builder.addPlaceable(placeable);
				}
			} else if (StringUtils.isNotEmpty(holder.getText())) {
				builder.addText(holder.getText());
			}
		}
		return builder.getTranslatableContent();
	}
}
