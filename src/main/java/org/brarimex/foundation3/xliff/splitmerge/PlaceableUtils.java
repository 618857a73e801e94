/*
 * Keeps the inline placeables of XLIFF segment content consistent when paragraphs are split or
 * merged. Content is a list of TextHolder items, and a paragraph is a list of such segment lists;
 * an open and a close placeable form a pair when they share a reference id. The buddy lookups find
 * those partners, and the other methods build on them: closing pairs that a split cut apart,
 * renumbering indexes and reference ids, and dropping a close/open pair that nothing but blank
 * text or standalones separate. All methods are static and change the given placeables in place;
 * several throw a RuntimeException when a pair's partner cannot be found.
 */
package org.brarimex.foundation3.xliff.splitmerge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.MergedParagraphPlaceable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder.PlaceableContent;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class PlaceableUtils {

	/**
	 * Counts the paragraph-merge markers in the paragraph's source content; other placeables and
	 * text are ignored, so content without markers gives 0.
	 */
	public static int countParagraphMergePlaceables(XliffParagraph paragraph) {
		int countParagraphPlaceable = 0;
		List<TextHolder> textHolders = XliffUtils.getParagraphSourceContentAsList(paragraph);

		for (TextHolder textHolder : textHolders) {
			if (textHolder instanceof MergedParagraphPlaceable) {
				countParagraphPlaceable++;
			}
		}

		return countParagraphPlaceable;
	}

	/**
	 * Same count as the source variant, but over the paragraph's target content.
	 */
	public static int countTargetParagraphMergePlaceables(XliffParagraph paragraph) {
		int countParagraphPlaceable = 0;
		List<TextHolder> textHolders = XliffUtils.getParagraphTargetContentAsList(paragraph);

		for (TextHolder textHolder : textHolders) {
			if (textHolder instanceof MergedParagraphPlaceable) {
				countParagraphPlaceable++;
			}
		}

		return countParagraphPlaceable;
	}

	/**
	 * Builds a standalone paragraph-merge marker of type "x-paragraph"; a null index becomes "0",
	 * so the marker always has a numeric index for getMergedParagraphPlaceablesIndexes to parse.
	 */
	public static TypedPlaceable createMergedParagraphPlaceble(String index) {
		if (index == null) {
			index = "0";
		}

		return new MergedParagraphPlaceable(PlaceableClosingType.STANDALONE,
				PlaceableTypeHolder.createInstance("x-paragraph"), index);
	}

	/**
	 * Closes pairs that a split has cut across segments. An OPEN whose CLOSE lies in a later
	 * segment gets a fake CLOSE at the end of its own segment, inside earlier fakes. A CLOSE
	 * whose OPEN lies in an earlier segment gets a fake OPEN put at the front. Isolated and
	 * standalone tags are left as they are. Throws when the counterpart is in no segment. The
	 * caller's list is refilled in place, so existing references to it see the result.
	 */
	public static void fixPlaceableClosings(List<List<TextHolder>> segments) {
		int segmentsSize = segments.size();
		List<List<TextHolder>> newSegments = new ArrayList<List<TextHolder>>(segmentsSize);

		for (int i = 0; i < segmentsSize; i++) {
			List<TextHolder> segment = segments.get(i);
			List<TextHolder> newSegment = new ArrayList<TextHolder>();
			// Fakes go into this copy while the loop below walks the unchanged segment, so
			// insertions never disturb the iteration or get examined themselves.
			newSegment.addAll(segment);
			// Counts the fake closes already appended to this segment, so each new one can be
			// placed before them.
			int fakeClosings = 0;

			for (TextHolder textHolder : segment) {
				if (textHolder instanceof TypedPlaceable) {
					TypedPlaceable tag = (TypedPlaceable) textHolder;

					// Only paired placeables need a partner; isolated ones and standalones are
					// skipped.
					if (!tag.isIsolated() && tag.getClosingType() != PlaceableClosingType.STANDALONE) {
						if (tag.getClosingType() == PlaceableClosingType.OPEN) {
							// The partner is any placeable with the same reference id whose
							// closing type is not OPEN. If it is in this segment, the pair is
							// intact and nothing is added.
							TypedPlaceable buddy = getBuddyFromSegment(segment, tag, PlaceableClosingType.OPEN);

							if (buddy == null) {
								int nextSegment = i + 1;

								// Searches the later segments in order and stops at the first one
								// holding the partner.
								while (nextSegment < segmentsSize && buddy == null) {
									buddy = getBuddyFromSegment(segments.get(nextSegment), tag,
											PlaceableClosingType.OPEN);
									nextSegment++;
								}

								if (buddy == null) {
									throw new RuntimeException("Buddy placeable cannot be null.");
								}

								// The fake close copies the open tag's type and reference id and
								// takes its content from the real close found in the later
								// segment.
								buddy = createPlaceable(tag.getType(), tag.getReferenceId(), PlaceableClosingType.CLOSE,
										buddy.getContent());
								buddy.setFake(true);
								// Inserting at size minus the fakes already added keeps the
								// nesting. For [A-open, B-open, "t"], A's fake lands at index 3,
								// giving [A, B, "t", A']. Then B's goes to 4 - 1 = 3, giving [A,
								// B, "t", B', A'], so the inner close comes before the outer one.
								newSegment.add(newSegment.size() - fakeClosings++, buddy);
							}
						} else {
							TypedPlaceable buddy = getBuddyFromSegment(segment, tag, PlaceableClosingType.CLOSE);

							if (buddy == null) {
								int previousSegment = i - 1;

								// Searches the earlier segments backwards, so the nearest segment
								// holding the partner wins.
								while (previousSegment > -1 && buddy == null) {
									buddy = getBuddyFromSegment(segments.get(previousSegment), tag,
											PlaceableClosingType.CLOSE);
									previousSegment--;
								}

								if (buddy == null) {
									throw new RuntimeException("Buddy placeable cannot be null.");
								}

								buddy = createPlaceable(tag.getType(), tag.getReferenceId(), PlaceableClosingType.OPEN,
										buddy.getContent());
								buddy.setFake(true);
								// Each fake open goes to the front, ahead of earlier fakes. For
								// ["t", B-close, A-close], B's fake comes first, then A's fake
								// goes before it, giving [A', B', "t", B, A], which keeps the
								// nesting.
								newSegment.add(0, buddy);
							}
						}
					}
				}
			}
			newSegments.add(newSegment);
		}

		// Refilled rather than replaced, so the caller's list object carries the result.
		segments.clear();
		segments.addAll(newSegments);
	}

	/**
	 * Returns the first placeable in the whole segment with the same reference id whose closing
	 * type differs from the one given. Passing OPEN finds a close or standalone; passing CLOSE
	 * finds an open or standalone. The tag's reference id must not be null, since equals is called
	 * on it; placeables with a null id never match.
	 */
	public static TypedPlaceable getBuddyFromSegment(List<TextHolder> segment, TypedPlaceable tag,
			PlaceableClosingType closingType) {
		TypedPlaceable buddy = null;
		String tagRid = tag.getReferenceId();

		for (TextHolder textHolder : segment) {
			if (!(textHolder instanceof TypedPlaceable))
				continue;

			TypedPlaceable placeable = (TypedPlaceable) textHolder;

			if (tagRid.equals(placeable.getReferenceId()) && placeable.getClosingType() != closingType) {

				buddy = placeable;

				break;
			}
		}

		return buddy;
	}

	/**
	 * Same matching rule as getBuddyFromSegment, applied across all segments.
	 */
	public static TypedPlaceable getBuddyFromSegments(List<List<TextHolder>> segments, TypedPlaceable tag,
			PlaceableClosingType closingType) {
		TypedPlaceable buddy = null;
		String tagRid = tag.getReferenceId();

		// The first match, in segment order, is returned.
		for (List<TextHolder> segment : segments) {
			for (TextHolder textHolder : segment) {
				if (textHolder instanceof TypedPlaceable) {
					TypedPlaceable placeable = (TypedPlaceable) textHolder;

					if (tagRid.equals(placeable.getReferenceId()) && placeable.getClosingType() != closingType) {

						buddy = placeable;

						return buddy;
					}
				}
			}
		}

		return buddy;
	}

	/**
	 * Like getBuddyFromSegment, but the tag names must also agree. They agree when equal, or when
	 * they are bpt with ept, or bx with ex, in either order. Because && binds tighter than ||,
	 * each name pair is tested as a unit.
	 */
	public static TypedPlaceable getExactBuddyFromSegment(List<TextHolder> segment, TypedPlaceable tag,
			PlaceableClosingType closingType) {
		TypedPlaceable buddy = null;

		String tagRid = tag.getReferenceId();
		String tagName = tag.getTagName();

		for (TextHolder textHolder : segment) {
			if (!(textHolder instanceof TypedPlaceable))
				continue;

			TypedPlaceable placeable = (TypedPlaceable) textHolder;
			String placeableName = placeable.getTagName();

			if (tagRid.equals(placeable.getReferenceId()) && placeable.getClosingType() != closingType
					&& (tagName.equals(placeableName) || PlaceableTagName.BPT.tagName().equals(tagName)
							&& PlaceableTagName.EPT.tagName().equals(placeableName)
							|| PlaceableTagName.BX.tagName().equals(tagName)
									&& PlaceableTagName.EX.tagName().equals(placeableName)
							|| PlaceableTagName.EPT.tagName().equals(tagName)
									&& PlaceableTagName.BPT.tagName().equals(placeableName)
							|| PlaceableTagName.EX.tagName().equals(tagName)
									&& PlaceableTagName.BX.tagName().equals(placeableName))) {

				buddy = placeable;

				break;
			}
		}

		return buddy;
	}

	/**
	 * Renumbers a target list so that its merge markers take, in order, the indexes the source
	 * markers carry. All other placeables get fresh indexes that never collide with those.
	 */
	public static void recalculateMergedTargetPlaceablesIdsAndRids(List<TextHolder> targetTextHolders,
			List<TextHolder> sourceTextHolders) {

		if (!targetTextHolders.isEmpty()) {
			// Source marker indexes in source order; they serve both as the values handed to
			// target markers and as the set of reserved numbers.
			List<Integer> mergedParagraphPlaceablesIndexes = getMergedParagraphPlaceablesIndexes(sourceTextHolders);
			Iterator<Integer> indexIterator = mergedParagraphPlaceablesIndexes.iterator();

			int id = 1;
			int rid = 1;
			int tagId = -1;

			for (TextHolder textHolder : targetTextHolders) {
				++tagId;

				if (!(textHolder instanceof TypedPlaceable)) {
					continue;
				}

				if (textHolder instanceof MergedParagraphPlaceable) {
					if (indexIterator.hasNext()) {
						((TypedPlaceable) textHolder).setIndex(String.valueOf(indexIterator.next()));
					} else {
						// The target holds more merge markers than the source.
						throw new RuntimeException(Messages.getString("PlaceableUtils.0"));
					}

					continue;
				}

				// Skips reserved numbers. With source markers at indexes [2, 5], successive
				// placeables get 1, 3, 4, 6 and so on.
				while (mergedParagraphPlaceablesIndexes.contains(id)) {
					id++;
				}

				TypedPlaceable tag = (TypedPlaceable) textHolder;

				// Index is always unique in the placeable inventory
				tag.setIndex(String.valueOf(id));

				id++;

				// Standalones have index only and no RID
				if (tag.getClosingType().equals(PlaceableClosingType.STANDALONE))

				{
					continue;
				}

				// The search starts at the tag's own position. An open needs its partner at or
				// after itself, with the same id and type. A close matches itself here, so for a
				// close this check fails only when its reference id is null.
				TypedPlaceable buddy = getBuddyFromSegment(targetTextHolders, tag, PlaceableClosingType.OPEN, tagId);

				if (buddy == null) {
					throw new RuntimeException("Placeable's buddy cannot be null.");
				}
				// Only Open placeables can have their RIDs incremented as its placeable
				// buddies hold the same ones.
				if (tag.getClosingType().equals(PlaceableClosingType.CLOSE)) {

					continue;
				}

				String ridValue = String.valueOf(rid);

				// Sets both placeables' RIDs
				tag.setReferenceId(ridValue);
				buddy.setReferenceId(ridValue);
				rid++;
			}
		}
	}

	/**
	 * Renumbers a whole paragraph with indexes and reference ids both starting at 1.
	 */
	public static void recalculatePlaceablesIDsAndRIDs(List<List<TextHolder>> segments) {
		recalculatePlaceablesIDsAndRIDs(segments, 1);
	}

	public static void recalculatePlaceablesIDsAndRIDs(List<List<TextHolder>> segments, int startId) {
		// Indexes and reference ids run on across segments, so each is unique in the paragraph,
		// not just in one segment.
		int id = startId, rid = startId, segmentId = 0;

		for (List<TextHolder> segment : segments) {
			// Null segments are skipped, but segmentId still advances, so it keeps matching the
			// segment's position in the list.
			if (segment != null) {
				int tagId = -1;

				for (TextHolder textHolder : segment) {
					++tagId;

					if (!(textHolder instanceof TypedPlaceable)) {
						continue;
					}

					TypedPlaceable tag = (TypedPlaceable) textHolder;

					// Index is always unique in the placeable inventory
					tag.setIndex(String.valueOf(id));

					id++;

					if (tag.getClosingType() == PlaceableClosingType.STANDALONE) {
						continue;
					}

					// Searches forward from this tag's position, across segment boundaries, so a
					// pair split over segments is still linked; isolated tags search from the
					// start of the paragraph.
					TypedPlaceable buddy = getBuddyFromParagrah(segments, tag, PlaceableClosingType.OPEN, segmentId,
							tagId);

					if (buddy == null) {
						throw new RuntimeException("Placeable's buddy cannot be null.");
					}

					if (tag.getClosingType() == PlaceableClosingType.CLOSE) {
						continue;
					}

					String ridValue = String.valueOf(rid);

					tag.setReferenceId(ridValue);
					buddy.setReferenceId(ridValue);
					rid++;
				}
			}

			segmentId++;
		}
	}

	/**
	 * Renumbers a single list from 1. Example: [open id 7, "x", close id 7, standalone] ends with
	 * the open at index 1 and reference id 1, the close at index 2 with reference id 1 set through
	 * its partner, and the standalone at index 3.
	 */
	public static void recalculatePlaceablesIdsAndRids(List<TextHolder> textHolders) {
		if (!textHolders.isEmpty()) {
			int id = 1;
			int rid = 1;
			int tagId = -1;

			for (TextHolder textHolder : textHolders) {
				++tagId;

				if (!(textHolder instanceof TypedPlaceable)) {
					continue;
				}

				TypedPlaceable tag = (TypedPlaceable) textHolder;

				// Index is always unique in the placeable inventory
				tag.setIndex(String.valueOf(id));

				id++;

				// Standalones have index only and no RID
				if (tag.getClosingType() == PlaceableClosingType.STANDALONE) {
					continue;
				}

				// The forward search from the tag's position finds an open's partner only if it
				// lies after it; a close finds itself.
				TypedPlaceable buddy = getBuddyFromSegment(textHolders, tag, PlaceableClosingType.OPEN, tagId);

				if (buddy == null) {
					throw new RuntimeException("Placeable's buddy cannot be null.");
				}
				// Only Open placeables can have their RIDs incremented as its placeable
				// buddies hold the same ones.
				if (tag.getClosingType() == PlaceableClosingType.CLOSE) {
					continue;
				}

				String ridValue = String.valueOf(rid);

				// Sets both placeables' RIDs
				tag.setReferenceId(ridValue);
				buddy.setReferenceId(ridValue);
				rid++;
			}
		}
	}

	/**
	 * Removes a closing tag and the following matching opening tag when only
	 * blank text or standalones lie between them, so that the enclosed parts
	 * become one pair.
	 */
	public static List<TextHolder> removeUnnecessaryPlaceables(List<TextHolder> segmentContent) {
		List<TextHolder> cleanedSegment = new ArrayList<TextHolder>(segmentContent.size());
		int position = -1;

		for (TextHolder textHolder : segmentContent) {
			position++;

			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable tag = (TypedPlaceable) textHolder;

				// A close followed by a matching open (a "next neighbour") is dropped.
				if (tag.getClosingType() == PlaceableClosingType.CLOSE) {
					TypedPlaceable neighbour = getPlaceableNextNeighbour(segmentContent, tag, position);

					if (neighbour != null) {
						continue;
					}
				} else if (tag.getClosingType() == PlaceableClosingType.OPEN) {
					// An open preceded by a matching close is dropped. Its close partner takes the
					// reference id of the surviving open, so the remaining open and close form one
					// pair.
					TypedPlaceable neighbour = getPlaceablePreviousNeighbour(segmentContent, tag, position);

					if (neighbour != null) {
						TypedPlaceable neighbourBuddy = getExactBuddyFromSegment(segmentContent, neighbour,
								PlaceableClosingType.CLOSE);

						// Example: [open r1, "x", close r1, " ", open r2, "y", close r2] loses
						// close r1 and open r2. Close r2 takes r1, giving [open r1, "x", " ", "y",
						// close r1].
						getExactBuddyFromSegment(segmentContent, tag, PlaceableClosingType.OPEN)
								.setReferenceId(neighbourBuddy.getReferenceId());

						continue;
					}
				}
			}

			cleanedSegment.add(textHolder);
		}

		return cleanedSegment;
	}

	/**
	 * Cross-segment variant: partners missing from this segment are looked up in the segments
	 * list, and neighbours match by type and equal non-null content only, not by tag name.
	 */
	public static ArrayList<TextHolder> removeUnnecessaryPlaceables(List<TextHolder> segmentContent,
			List<List<TextHolder>> segments) {
		List<TextHolder> cleanedSegment = new ArrayList<TextHolder>(segmentContent.size());
		int position = -1;

		for (TextHolder textHolder : segmentContent) {
			position++;

			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable tag = (TypedPlaceable) textHolder;

				if (tag.getClosingType() == PlaceableClosingType.CLOSE) {
					TypedPlaceable neighbour = getPlaceableNextNeighbour(segmentContent, tag, position, segments);

					if (neighbour != null) {
						continue;
					}
				} else if (tag.getClosingType() == PlaceableClosingType.OPEN) {
					TypedPlaceable neighbour = getPlaceablePreviousNeighbour(segmentContent, tag, position, segments);

					if (neighbour != null) {
						TypedPlaceable neighbourBuddy = getBuddyFromSegment(segmentContent, neighbour,
								PlaceableClosingType.CLOSE);

						if (neighbourBuddy == null) {
							// The surviving open may lie in another segment; the first match in
							// segment order is used.
							neighbourBuddy = getBuddyFromSegments(segments, neighbour, PlaceableClosingType.CLOSE);
						}

						// The rename runs the other way from the single-list variant: the
						// surviving open takes the dropped open's reference id, which its close
						// partner already has.
						neighbourBuddy.setReferenceId(tag.getReferenceId());

						continue;
					}
				}
			}

			cleanedSegment.add(textHolder);
		}

		// The cast holds because cleanedSegment was created as an ArrayList.
		return (ArrayList<TextHolder>) cleanedSegment;
	}

	/**
	 * Splits content by isClosingTag, keeping order within each output list. Text and every other
	 * placeable go to nonClosingTags. The output lists are appended to, not cleared.
	 */
	public static void separateClosingNonClosingTags(List<TextHolder> content, List<TextHolder> closingTags,
			List<TextHolder> nonClosingTags) {

		for (TextHolder textHolder : content) {
			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable placeable = (TypedPlaceable) textHolder;

				if (placeable.isClosingTag()) {
					closingTags.add(placeable);
					continue;
				}
			}

			nonClosingTags.add(textHolder);
		}
	}

	/**
	 * Mirror of separateClosingNonClosingTags, keyed on isOpeningTag.
	 */
	public static void separateOpeningNonOpeningTags(List<TextHolder> content, List<TextHolder> openingTags,
			List<TextHolder> nonOpeningTags) {
		for (TextHolder textHolder : content) {
			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable placeable = (TypedPlaceable) textHolder;

				if (placeable.isOpeningTag()) {
					openingTags.add(placeable);
					continue;
				}
			}

			nonOpeningTags.add(textHolder);
		}
	}

	/**
	 * The new placeable starts with an empty string as its third constructor argument. Content is
	 * set only when given, so a null leaves whatever the constructor set.
	 */
	private static TypedPlaceable createPlaceable(PlaceableTypeHolder type, String referenceId,
			PlaceableClosingType closingType, PlaceableContent content) {
		TypedPlaceable buddy = new TypedPlaceable(closingType, type, StringUtils.EMPTY);

		if (content != null) {
			buddy.setContent(content);
		}

		buddy.setReferenceId(referenceId);

		return buddy;
	}

	/**
	 * Two contents are equal when they have the same number of items and each pair of items has
	 * equal text. ["a", "b"] against ["a"] fails because the second list runs out; two empty
	 * contents are equal.
	 */
	private static boolean equalContents(PlaceableContent tagContent, PlaceableContent placeableContent) {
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

		// Catches the case where the second content is longer than the first.
		if (placeableContentIterator.hasNext()) {
			equals = false;
		}

		return equals;
	}

	/**
	 * Search runs from (fromSegment, fromTag) to the paragraph's end. It needs the same reference
	 * id, a different closing type and the same placeable type, and a null reference id yields
	 * null without searching.
	 */
	private static TypedPlaceable getBuddyFromParagrah(List<List<TextHolder>> segments, TypedPlaceable tag,
			PlaceableClosingType closingType, int fromSegment, int fromTag) {
		TypedPlaceable buddy = null;
		int startSegment = tag.isIsolated() ? 0 : fromSegment;
		int startTag = tag.isIsolated() ? 0 : fromTag;
		String tagRid = tag.getReferenceId();

		if (tagRid != null) {
			for (int i = startSegment, size = segments.size(); i < size; i++) {
				List<TextHolder> segment = segments.get(i);

				if (segment != null) {
					// Only the starting segment begins at startTag; every later segment is scanned
					// from its first item.
					for (int j = i == startSegment ? startTag : 0; j < segment.size(); j++) {
						TextHolder textHolder = segment.get(j);

						if (textHolder instanceof TypedPlaceable) {
							TypedPlaceable placeable = (TypedPlaceable) textHolder;

							if (tagRid.equals(placeable.getReferenceId()) && placeable.getClosingType() != closingType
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
	 * Single-list form of getBuddyFromParagrah: same matching rule, scanning from tagIndex to the
	 * end.
	 */
	private static TypedPlaceable getBuddyFromSegment(List<TextHolder> sourceTextHolders, TypedPlaceable tag,
			PlaceableClosingType closingType, int tagIndex) {
		TypedPlaceable buddy = null;
		String tagRid = tag.getReferenceId();

		if (tagRid != null) {
			for (int j = tagIndex, segmentSize = sourceTextHolders.size(); j < segmentSize; j++) {
				TextHolder textHolder = sourceTextHolders.get(j);

				if (textHolder instanceof TypedPlaceable) {
					TypedPlaceable placeable = (TypedPlaceable) textHolder;

					if (tagRid.equals(placeable.getReferenceId()) && placeable.getClosingType() != closingType
							&& placeable.getType().getType().equals(tag.getType().getType())) {
						buddy = placeable;

						return buddy;
					}
				}
			}
		}

		return buddy;
	}

	/**
	 * Parses each marker's index as an integer, in list order; a non-numeric index throws
	 * NumberFormatException.
	 */
	private static List<Integer> getMergedParagraphPlaceablesIndexes(List<TextHolder> textHolders) {
		List<Integer> ids = new ArrayList<>();

		for (TextHolder textHolder : textHolders) {
			if (textHolder instanceof MergedParagraphPlaceable) {
				ids.add(Integer.valueOf(((MergedParagraphPlaceable) textHolder).getIndex()));
			}
		}

		return ids;
	}

	/**
	 * Looks after a close tag for an open of the same pair kind whose content equals that of the
	 * tag's own open. Standalones and blank text are passed over; non-blank text ends the search
	 * with null.
	 */
	private static TypedPlaceable getPlaceableNextNeighbour(List<TextHolder> segmentContent, TypedPlaceable tag,
			int position) {
		TypedPlaceable neighbour = null;
		int currentPosition = -1;
		String tagName = tag.getTagName();

		for (TextHolder textHolder : segmentContent) {
			if (++currentPosition <= position) {
				continue;
			}

			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable placeable = (TypedPlaceable) textHolder;
				PlaceableClosingType placeableClosingType = placeable.getClosingType();
				String placeableName = placeable.getTagName();

				// A later close of the same name whose open has matching content ends the search
				// with null. At this point neighbour is always still null, because it is only set
				// right before a break.
				if (placeableClosingType == PlaceableClosingType.CLOSE && placeableName.equals(tagName)) {
					TypedPlaceable placeableOpenBuddy = getExactBuddyFromSegment(segmentContent, placeable,
							PlaceableClosingType.CLOSE);
					TypedPlaceable tagOpenBuddy = getExactBuddyFromSegment(segmentContent, tag,
							PlaceableClosingType.CLOSE);
					PlaceableContent placeableOpenBuddyContent = placeableOpenBuddy.getContent();
					PlaceableContent tagOpenBuddyContent = tagOpenBuddy.getContent();

					if ((placeableOpenBuddyContent == null && tagOpenBuddyContent == null)
							|| (placeableOpenBuddyContent != null && tagOpenBuddyContent != null
									&& equalContents(placeableOpenBuddyContent, tagOpenBuddyContent))) {
						return neighbour;
					}
				} else if (placeableClosingType == PlaceableClosingType.STANDALONE) {
					// Just skip.
					continue;
				}

				// Accepted names are the tag's own, or bx after ex, or bpt after ept.
				if ((placeable.getType().getType().equals(tag.getType().getType()))
						&& (placeableName.equals(tagName)
								|| (PlaceableTagName.BX.tagName().equals(placeableName)
										&& PlaceableTagName.EX.tagName().equals(tagName))
								|| (PlaceableTagName.BPT.tagName().equals(placeableName)
										&& PlaceableTagName.EPT.tagName().equals(tagName)))) {
					TypedPlaceable tagBuddy = getExactBuddyFromSegment(segmentContent, tag,
							PlaceableClosingType.CLOSE);

					if (tagBuddy != null) {
						PlaceableContent placeableContent = placeable.getContent();
						PlaceableContent tagContent = tagBuddy.getContent();

						// Both contents null is a match. Both non-null ends the search, matching
						// only if the contents are equal. If exactly one is null, scanning goes
						// on.
						if (placeableContent == null && tagContent == null) {
							neighbour = placeable;

							break;
						} else if (placeableContent != null && tagContent != null) {
							if (equalContents(tagContent, placeableContent)) {
								neighbour = placeable;
							}

							break;
						}
					} else {
						throw new RuntimeException("Buddy placeable cannot be null.");
					}
				}
			} else if (!StringUtils.isBlank(textHolder.getText())) {
				break;
			}
		}

		return neighbour;
	}

	/**
	 * Considers only opens; the first open of the same type whose content can be compared decides
	 * the result. Null contents never match here.
	 */
	private static TypedPlaceable getPlaceableNextNeighbour(List<TextHolder> segmentContent, TypedPlaceable tag,
			int position, List<List<TextHolder>> segments) {
		TypedPlaceable neighbour = null;
		int currentPosition = -1;

		for (TextHolder textHolder : segmentContent) {
			if (++currentPosition <= position) {
				continue;
			}

			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable placeable = (TypedPlaceable) textHolder;
				PlaceableClosingType placeableClosingType = placeable.getClosingType();

				if (placeableClosingType == PlaceableClosingType.CLOSE
						|| placeableClosingType == PlaceableClosingType.STANDALONE) {
					continue;
				}

				if ((placeable.getType().getType().equals(tag.getType().getType()))) {
					// The tag's open partner is looked for in this segment first, then across all
					// segments.
					TypedPlaceable tagBuddy = getBuddyFromSegment(segmentContent, tag, PlaceableClosingType.CLOSE);

					if (tagBuddy == null) {
						tagBuddy = getBuddyFromSegments(segments, tag, PlaceableClosingType.CLOSE);
					}

					if (tagBuddy != null) {
						PlaceableContent placeableContent = placeable.getContent();
						PlaceableContent tagContent = tagBuddy.getContent();

						if (placeableContent != null && tagContent != null) {
							if (equalContents(tagContent, placeableContent)) {
								neighbour = placeable;
							}

							break;
						}
					} else {
						throw new RuntimeException("Buddy placeable cannot be null.");
					}
				}
			} else if (!StringUtils.isBlank(textHolder.getText())) {
				break;
			}
		}

		return neighbour;
	}

	/**
	 * Backward mirror of the single-list getPlaceableNextNeighbour: scans left from an open tag
	 * for a close whose open partner has the same content as the tag.
	 */
	private static TypedPlaceable getPlaceablePreviousNeighbour(List<TextHolder> segmentContent, TypedPlaceable tag,
			int position) {
		TypedPlaceable neighbour = null;
		String tagName = tag.getTagName();

		for (int i = position - 1; i > -1; i--) {
			TextHolder textHolder = segmentContent.get(i);

			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable placeable = (TypedPlaceable) textHolder;
				PlaceableClosingType placeableClosingType = placeable.getClosingType();
				String placeableName = placeable.getTagName();

				// An earlier open of the same name with the same content stops the search with
				// null.
				if (placeableClosingType == PlaceableClosingType.OPEN && placeableName.equals(tagName)) {
					PlaceableContent placeableContent = placeable.getContent();
					PlaceableContent tagContent = tag.getContent();

					if ((placeableContent == null && tagContent == null)
							|| (placeableContent != null && tagContent != null && equalContents(placeableContent, tagContent))) {
						return neighbour;
					}
				} else if (placeableClosingType == PlaceableClosingType.STANDALONE) {
					// Just skip.
					continue;
				}

				if (placeable.getType().getType().equals(tag.getType().getType()) && (placeableName.equals(tagName)
						|| (PlaceableTagName.EX.tagName().equals(placeableName)
								&& PlaceableTagName.BX.tagName().equals(tagName))
						|| (PlaceableTagName.EPT.tagName().equals(placeableName)
								&& PlaceableTagName.BPT.tagName().equals(tagName)))) {
					TypedPlaceable placeableBuddy = getExactBuddyFromSegment(segmentContent, placeable,
							PlaceableClosingType.CLOSE);

					if (placeableBuddy == null) {
						throw new RuntimeException("Buddy placeable cannot be null.");
					}

					// The comparison uses the content of the found close's open partner, since the
					// tag itself is an open.
					PlaceableContent placeableContent = placeableBuddy.getContent();
					PlaceableContent tagContent = tag.getContent();

					if (placeableContent == null && tagContent == null) {
						neighbour = placeable;

						return neighbour;
					} else if (placeableContent != null && tagContent != null) {
						if (equalContents(tagContent, placeableContent)) {
							neighbour = placeable;
						}

						return neighbour;
					}
				}
			} else if (!StringUtils.isBlank(textHolder.getText())) {
				return neighbour;
			}
		}

		return neighbour;
	}

	/**
	 * Backward cross-segment variant: considers only closes of the tag's type. It compares their
	 * open partner's content with the tag's, looking in this segment first and then across all
	 * segments.
	 */
	private static TypedPlaceable getPlaceablePreviousNeighbour(List<TextHolder> segmentContent, TypedPlaceable tag,
			int position, List<List<TextHolder>> segments) {
		TypedPlaceable neighbour = null;

		for (int i = position - 1; i > -1; i--) {
			TextHolder textHolder = segmentContent.get(i);

			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable placeable = (TypedPlaceable) textHolder;
				PlaceableClosingType placeableClosingType = placeable.getClosingType();

				if (placeableClosingType == PlaceableClosingType.OPEN
						|| placeableClosingType == PlaceableClosingType.STANDALONE) {
					// Just skip.
					continue;
				}

				if (placeable.getType().getType().equals(tag.getType().getType())) {
					TypedPlaceable placeableBuddy = getBuddyFromSegment(segmentContent, placeable,
							PlaceableClosingType.CLOSE);

					if (placeableBuddy == null) {
						placeableBuddy = getBuddyFromSegments(segments, placeable, PlaceableClosingType.CLOSE);
					}

					if (placeableBuddy != null) {
						PlaceableContent placeableContent = placeableBuddy.getContent();
						PlaceableContent tagContent = tag.getContent();

						// Only two non-null contents decide the result; if either is null,
						// scanning goes on further left.
						if (placeableContent != null && tagContent != null) {
							if (equalContents(tagContent, placeableContent)) {
								neighbour = placeable;
							}

							return neighbour;
						}
					} else {
						throw new RuntimeException("Buddy placeable cannot be null.");
					}
				}
			} else if (!StringUtils.isBlank(textHolder.getText())) {
				return neighbour;
			}
		}

		return neighbour;
	}
}
