/*
 * Static helpers that keep paired placeables (opening and closing tags linked by a shared
 * reference id) consistent across a paragraph held as a list of segments, each a list of text
 * holders. A partner is found by scanning for a placeable with the same reference id and a
 * different closing type, first in the current segment and then in the others. One path repairs
 * segments cut inside a pair by adding fake partner copies. Another renumbers indexes and
 * reference ids in reading order, and a third drops a closing tag and a following equal opening
 * tag separated only by blank text, joining two pairs into one. Several of these change the passed
 * lists or placeables in place and throw a RuntimeException when a partner cannot be found.
 */
package org.brarimex.tm3.segmenter.splitmerge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.MergedParagraphPlaceable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

class PlaceableUtils {

	public static TypedPlaceable createMergedParagraphPlaceble(String index) {
		// A null index falls back to "0"; the result is standalone, so the pairing helpers here
		// pass over it.
		if (index == null) {
			index = "0";
		}
		return new MergedParagraphPlaceable(PlaceableClosingType.STANDALONE,
		        PlaceableTypeHolder.createInstance("x-paragraph"), index);
	}

	/*
	 * This method search for the closing pair of placeable and copy it to this
	 * segment
	 */
	public static void fixPlaceableClosings(List<List<TextHolder>> segments, int splitedSegmentPosition) {

		// Each segment is rebuilt as a copy so fake partners can be inserted while the original is
		// still being iterated; the caller's outer list is refilled with these copies at the end,
		// so it ends up holding new inner lists.
		final List<List<TextHolder>> newSegments = new ArrayList<>();
		int segmentsSize = segments.size();

		for (int i = 0; i < segmentsSize; i++) {

			List<TextHolder> segment = segments.get(i);
			List<TextHolder> newSegment = new ArrayList<>();
			newSegment.addAll(segment);
			// Counts fake closings already appended to this copy; each new one is inserted before
			// them, so with unclosed opens A then B the tail becomes B', A', keeping the nesting
			// correct.
			int fakeClosings = 0;

			final int size = segment.size();
			for (int j = 0; j < size; j++) {
				final TextHolder textHolder = segment.get(j);
				if (textHolder instanceof TypedPlaceable) {
					final TypedPlaceable tag = (TypedPlaceable) textHolder;
					// Isolated and standalone placeables are left as they are and get no fake
					// partner.
					if (!tag.isIsolated() && !tag.getClosingType().equals(PlaceableClosingType.STANDALONE)) {
						if (tag.getClosingType().equals(PlaceableClosingType.OPEN)) {
							// An opening tag without a partner in its own segment is searched for
							// in later segments. If one is found, a fake closing copy is added at the
							// end, inside earlier fake closings; if none is found, this throws.
							TypedPlaceable buddy = getBuddyFromSegment(segment, tag, PlaceableClosingType.OPEN);
							// Searching with OPEN excludes the tag itself, so any non-opening
							// placeable with the same reference id counts as its partner.
							if (buddy == null) {
								int nextSegment = i + 1;
								while (nextSegment < segmentsSize && buddy == null) {
									buddy = getBuddyFromSegment(segments.get(nextSegment), tag, PlaceableClosingType.OPEN);
									nextSegment++;
								}
								if (buddy == null) {
									throw new RuntimeException(Messages.getString("PlaceableClosingUtils.0")); //$NON-NLS-1$
								} else {
									// The fake closing takes the opener's type and reference id
									// but the content of the real closing found in a later
									// segment.
									buddy = createPlaceable(tag.getType(), tag.getReferenceId(), PlaceableClosingType.CLOSE,
									        buddy.getContent());
									buddy.setFake(true);
									newSegment.add(newSegment.size() - fakeClosings++, buddy);
								}
							}

						} else {
							// Any other non-standalone closing type is treated as a closing tag;
							// its partner is the first non-closing placeable with its reference
							// id, searched in its own segment and then backwards through earlier
							// segments, nearest first.
							TypedPlaceable buddy = getBuddyFromSegment(segment, tag, PlaceableClosingType.CLOSE);
							if (buddy == null) {
								int previousSegment = i - 1;
								while (previousSegment > -1 && buddy == null) {
									buddy = getBuddyFromSegment(segments.get(previousSegment), tag, PlaceableClosingType.CLOSE);
									previousSegment--;
								}

								if (buddy == null) {
									throw new RuntimeException(Messages.getString("PlaceableClosingUtils.0")); //$NON-NLS-1$
								} else {
									buddy = createPlaceable(tag.getType(), tag.getReferenceId(), PlaceableClosingType.OPEN,
									        buddy.getContent());
									buddy.setFake(true);
									// Each fake opening goes to index 0, so closings A then B
									// (opened as B then A) end up as B', A' at the front, in
									// outer-to-inner order.
									newSegment.add(0, buddy);
								}

							}
						}
					}
				}
			}
			newSegments.add(newSegment);
		}

		segments.clear();
		segments.addAll(newSegments);
	}

	/**
	 * Returns the first placeable whose reference id equals the tag's and whose closing type
	 * differs from closingType, or null; passing the tag's own closing type finds its partner
	 * without matching the tag itself. The tag needs a non-null reference id, since equals is
	 * called on it.
	 */
	public static TypedPlaceable getBuddyFromSegment(List<TextHolder> segment, TypedPlaceable tag,
	        PlaceableClosingType closingType) {
		TypedPlaceable buddy = null;
		String tagRid = tag.getReferenceId();
		for (TextHolder textHolder : segment) {
			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable placeable = (TypedPlaceable) textHolder;
				if (tagRid.equals(placeable.getReferenceId()) && !placeable.getClosingType().equals(closingType)) {
					buddy = placeable;
					break;
				}
			}
		}
		return buddy;
	}

	/**
	 * The first match, in segment order, is returned.
	 */
	public static TypedPlaceable getBuddyFromSegments(List<List<TextHolder>> segments, TypedPlaceable tag,
	        PlaceableClosingType closingType) {
		TypedPlaceable buddy = null;
		String tagRid = tag.getReferenceId();
		for (List<TextHolder> segment : segments) {
			for (TextHolder textHolder : segment) {
				if (textHolder instanceof TypedPlaceable) {
					TypedPlaceable placeable = (TypedPlaceable) textHolder;
					if (tagRid.equals(placeable.getReferenceId()) && !placeable.getClosingType().equals(closingType)) {
						buddy = placeable;
						return buddy;
					}
				}
			}
		}
		return buddy;
	}

	// recalculate ids and rids to guarantee correct placeable numbers
	public static void recalculatePlaceablesIDsAndRIDs(List<List<TextHolder>> segments) {
		recalculatePlaceablesIDsAndRIDs(segments, 1);
	}

	/**
	 * Gives every placeable an id counted from startId in reading order, and gives each pair a
	 * fresh reference id, also counted from startId, written on both ends when the opening tag is
	 * reached. Example with startId 1 and [[<a rid 7>, text, </a rid 7>, <br/>]]: the opening gets
	 * id 1 and both ends rid 1, the closing id 2, the standalone id 3.
	 */
	public static void recalculatePlaceablesIDsAndRIDs(List<List<TextHolder>> segments, int startId) {
		int id = startId;
		int rid = startId;
		int segmentId = 0;
		for (List<TextHolder> segment : segments) {
			if (segment != null) {
				int tagId = -1;
				for (TextHolder textHolder : segment) {
					tagId++;
					if (textHolder instanceof TypedPlaceable) {
						final TypedPlaceable tag = (TypedPlaceable) textHolder;
						tag.setIndex(String.valueOf(id));
						id++;

						if (tag.getClosingType().equals(PlaceableClosingType.STANDALONE)) {
							continue;
						}
						// The search starts at the tag's own position (or the paragraph start for
						// isolated tags), so a closing tag finds itself; only opening tags with no
						// partner from that point on, or tags with a null reference id, reach the
						// exception.
						final TypedPlaceable buddy = getBuddyFromParagrah(segments, tag, PlaceableClosingType.OPEN, segmentId,
						        tagId);
						if (buddy == null) {
							throw new RuntimeException(Messages.getString("PlaceableClosingUtils.1")); //$NON-NLS-1$
						}
						// Closing tags keep the reference id their opening tag already wrote, so
						// rid advances once per opening tag.
						if (tag.getClosingType().equals(PlaceableClosingType.CLOSE)) {
							continue;
						}
						final String ridValue = String.valueOf(rid);
						tag.setReferenceId(ridValue);
						buddy.setReferenceId(ridValue);
						rid++;
					}
				}
			}
			// Null segments are skipped but still counted, so segmentId stays equal to the list
			// position passed to the partner search.
			segmentId++;
		}
	}

	/**
	 * Returns a new list; segmentContent is left as it is, though placeables in it may get new
	 * reference ids. A closing tag is dropped when the next same-type opening tag, reached across
	 * only blank text and other placeables, has content equal to the closing tag's own opening. An
	 * opening tag is dropped when the mirror backward scan finds such a closing tag, and the
	 * earlier opening takes its reference id so its later closing ends the merged pair. Example:
	 * <b>x</b> <b>y</b> with equal opening contents becomes <b>x y</b>.
	 */
	public static List<TextHolder> removeUnnecessaryPlaceables(List<TextHolder> segmentContent,
	        List<List<TextHolder>> segments) {
		final List<TextHolder> cleanedSegment = new ArrayList<>();

		int position = -1;
		for (TextHolder textHolder : segmentContent) {
			position++;
			if (textHolder instanceof TypedPlaceable) {
				final TypedPlaceable tag = (TypedPlaceable) textHolder;
				if (tag.getClosingType().equals(PlaceableClosingType.CLOSE)) {
					final TypedPlaceable neighbour = getPlaceableNextNeighbour(segmentContent, tag, position, segments);
					if (neighbour != null) {
						continue;
					}
				} else if (tag.getClosingType().equals(PlaceableClosingType.OPEN)) {
					// Both scans read segmentContent, not cleanedSegment, so a closing tag dropped
					// earlier in this loop is still seen when the following opening tag is
					// checked.
					final TypedPlaceable neighbour = getPlaceablePreviousNeighbour(segmentContent, tag, position, segments);
					if (neighbour != null) {
						TypedPlaceable neighbourBuddy = getBuddyFromSegment(segmentContent, neighbour,
						        PlaceableClosingType.CLOSE);
						if (neighbourBuddy == null) {
							neighbourBuddy = getBuddyFromSegments(segments, neighbour, PlaceableClosingType.CLOSE);
						}
						// neighbourBuddy cannot be null here: the neighbour lookup ran the same
						// two searches and throws when both fail.
						neighbourBuddy.setReferenceId(tag.getReferenceId());
						continue;
					}
				}
			}
			cleanedSegment.add(textHolder);
		}
		return cleanedSegment;
	}

	/**
	 * Keeps input order; only placeables reporting isClosingTag go to closingTags, everything
	 * else, text included, goes to nonClosingTags, appended after whatever the lists already hold.
	 */
	public static void separateClosingNonClosingTags(List<TextHolder> content, List<TextHolder> closingTags,
	        List<TextHolder> nonClosingTags) {
		for (TextHolder textHolder : content) {
			if (textHolder instanceof TypedPlaceable && ((TypedPlaceable) textHolder).isClosingTag()) {
				closingTags.add(((TypedPlaceable) textHolder));
			} else {
				nonClosingTags.add(textHolder);
			}
		}
	}

	/**
	 * Same split as above, keyed on isOpeningTag instead.
	 */
	public static void separateOpeningNonOpeningTags(List<TextHolder> content, List<TextHolder> openingTags,
	        List<TextHolder> nonOpeningTags) {
		for (TextHolder textHolder : content) {
			if (textHolder instanceof TypedPlaceable && ((TypedPlaceable) textHolder).isOpeningTag()) {
				openingTags.add(((TypedPlaceable) textHolder));
			} else {
				nonOpeningTags.add(textHolder);
			}
		}
	}

	private static TypedPlaceable createPlaceable(PlaceableTypeHolder type, String referenceId,
	        PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content) {
		// The new placeable gets an empty index; content is set only when present, leaving the
		// constructor's default otherwise.
		final TypedPlaceable buddy = new TypedPlaceable(closingType, type, ""); //$NON-NLS-1$
		if (content != null) {
			buddy.setContent(content);
		}
		buddy.setReferenceId(referenceId);
		return buddy;
	}

	/**
	 * True only when both contents yield the same number of holders with pairwise equal text; two
	 * empty contents are equal. Example: [a, b] against [a] fails inside the loop, [a] against [a,
	 * b] fails at the check after it.
	 */
	private static boolean equalContents(PlaceableContentBuilder.PlaceableContent tagContent,
	        PlaceableContentBuilder.PlaceableContent placeableContent) {
		Iterator<TextHolder> tagContentIterator = tagContent.contentIterator();
		Iterator<TextHolder> placeableContentIterator = placeableContent.contentIterator();
		boolean equals = true;
		while (tagContentIterator.hasNext()) {
			TextHolder tag = tagContentIterator.next();
			if (placeableContentIterator.hasNext()) {
				TextHolder placeable = placeableContentIterator.next();
				if (!tag.getText().equals(placeable.getText())) {
					equals = false;
					break;
				}
			} else {
				equals = false;
				break;
			}
		}

		if (placeableContentIterator.hasNext()) {
			equals = false;
		}

		return equals;
	}

	private static TypedPlaceable getBuddyFromParagrah(List<List<TextHolder>> segments, TypedPlaceable tag,
	        PlaceableClosingType closingType, int fromSegment, int fromTag) {
		TypedPlaceable buddy = null;

		// Isolated tags are searched from the paragraph start, others from their own position
		// inclusive, so the tag can match itself.
		int startSegment = tag.isIsolated() ? 0 : fromSegment;
		int startTag = tag.isIsolated() ? 0 : fromTag;

		String tagRid = tag.getReferenceId();
		// A null reference id returns null without scanning; a match also needs a closing type
		// other than closingType and the same type name.
		if (tagRid != null) {

			int size = segments.size();

			for (int i = startSegment; i < size; i++) {
				List<TextHolder> segment = segments.get(i);
				if (segment != null) {
					int tagIndex = startTag;
					if (i != startSegment) {
						// Only the starting segment begins at startTag; every later segment is
						// scanned from its first element.
						tagIndex = 0;
					}
					int segmentSize = segment.size();
					for (int j = tagIndex; j < segmentSize; j++) {
						TextHolder textHolder = segment.get(j);
						if (textHolder instanceof TypedPlaceable) {
							TypedPlaceable placeable = (TypedPlaceable) textHolder;
							if (tagRid.equals(placeable.getReferenceId())
							        && !placeable.getClosingType().equals(closingType)
							        && placeable.getType().getType().equals(tag.getType().getType())) {
								buddy = placeable;
								return buddy;
							}
						}
					}
				}
			}
		}
		return buddy;
	}

	/**
	 * Looks forward from position for the nearest non-closing, non-standalone placeable of the
	 * tag's type and compares its content with the content of the tag's own opening partner;
	 * returns that placeable only when they match.
	 */
	private static TypedPlaceable getPlaceableNextNeighbour(List<TextHolder> segmentContent, TypedPlaceable tag,
	        int position, List<List<TextHolder>> segments) {
		TypedPlaceable neighbour = null;
		int currentPosition = -1;
		for (TextHolder textHolder : segmentContent) {
			currentPosition++;
			if (currentPosition <= position) {
				continue;
			}

			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable placeable = (TypedPlaceable) textHolder;
				PlaceableClosingType placeableClosingType = placeable.getClosingType();
				if (!placeableClosingType.equals(PlaceableClosingType.CLOSE)
				        && !placeableClosingType.equals(PlaceableClosingType.STANDALONE)
				        && placeable.getType().getType().equals(tag.getType().getType())) {
					TypedPlaceable tagBuddy = getBuddyFromSegment(segmentContent, tag, PlaceableClosingType.CLOSE);
					if (tagBuddy == null) {
						tagBuddy = getBuddyFromSegments(segments, tag, PlaceableClosingType.CLOSE);
					}
					if (tagBuddy == null) {
						throw new RuntimeException(Messages.getString("PlaceableClosingUtils.0")); //$NON-NLS-1$
					}
					PlaceableContentBuilder.PlaceableContent placeableContent = placeable.getContent();
					PlaceableContentBuilder.PlaceableContent tagContent = tagBuddy.getContent();
					// A candidate missing either content is skipped and the scan goes on;
					// otherwise the first candidate decides the result, match or not.
					if (placeableContent != null && tagContent != null) {
						if (equalContents(tagContent, placeableContent)) {
							neighbour = placeable;
						}
						break;
					} else {
						continue;
					}
				}
			} else if (StringUtils.isNotBlank(textHolder.getText())) {
				// Non-blank text between the two tags means they are not adjacent, so nothing is
				// merged; blank text is passed over.
				break;
			}
		}
		return neighbour;
	}

	/**
	 * Mirror of the forward search: walks back from position - 1 to the nearest closing placeable
	 * of the tag's type and compares the tag's content with that closing tag's opening partner,
	 * stopping at non-blank text.
	 */
	private static TypedPlaceable getPlaceablePreviousNeighbour(List<TextHolder> segmentContent, TypedPlaceable tag,
	        int position, List<List<TextHolder>> segments) {
		TypedPlaceable neighbour = null;
		for (int i = position - 1; i > -1; i--) {
			TextHolder textHolder = segmentContent.get(i);
			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable placeable = (TypedPlaceable) textHolder;
				PlaceableClosingType placeableClosingType = placeable.getClosingType();
				if (!placeableClosingType.equals(PlaceableClosingType.OPEN)
				        && !placeableClosingType.equals(PlaceableClosingType.STANDALONE)
				        && placeable.getType().getType().equals(tag.getType().getType())) {
					TypedPlaceable placeableBuddy = getBuddyFromSegment(segmentContent, placeable,
					        PlaceableClosingType.CLOSE);
					if (placeableBuddy == null) {
						placeableBuddy = getBuddyFromSegments(segments, placeable, PlaceableClosingType.CLOSE);
					}
					if (placeableBuddy == null) {
						throw new RuntimeException(Messages.getString("PlaceableClosingUtils.0")); //$NON-NLS-1$
					}
					PlaceableContentBuilder.PlaceableContent placeableContent = placeableBuddy.getContent();
					PlaceableContentBuilder.PlaceableContent tagContent = tag.getContent();
					if (placeableContent != null && tagContent != null) {
						if (equalContents(tagContent, placeableContent)) {
							neighbour = placeable;
						}
						break;
					} else {
						continue;
					}
				}
			} else {
				if (StringUtils.isNotBlank(textHolder.getText())) {
					break;
				}
			}
		}
		return neighbour;
	}

}
