/*
 * Adds and removes fake phantom tags in XLIFF segments so that each segment's tags form complete
 * open/close pairs, even when a tag's partner lies in another segment or in whitespace between
 * segments. breakIsolated walks a paragraph's segments and gives each isolated tag a phantom
 * counterpart built from its buddy's content. When enhanced pairing is on, it also wraps the
 * segment in phantom copies of formatting spans that enclose it; the source is processed before
 * the target so the target reuses the ids chosen for the source. fixBrokenPairs does a similar
 * pass across two segments' sources, and unbreakIsolated strips fake tags and marks their real
 * partners isolated again. Phantom ids come from two negative counters kept on the instance and
 * reset at the start of breakIsolated(XliffParagraph).
 */
package org.brarimex.foundation3.xliff;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.placeables.DefaultPlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffWhitespace;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentException;
import org.brarimex.foundation3.xliff.splitmerge.SegmentationUtils;

public class PhantomTagConverter {

	/**
	 * Formatting span whose opening tag lies before a segment and whose closing tag lies after it.
	 * The id fields are filled in while the source is processed and read back unchanged for the
	 * target, so both get phantoms with identical ids.
	 */
	private static class TagPair {

		TypedPlaceable close;
		String idClose;
		String idOpen;
		TypedPlaceable open;
		String rid;

		public TagPair(TypedPlaceable open, TypedPlaceable close) {
			this.open = open;
			this.close = close;
		}
	}

	private static final Log _logger = LogFactory.getLog(PhantomTagConverter.class);

	/**
	 * Command-line entry: reads the XLIFF file named by the first argument (with no argument,
	 * args[0] throws ArrayIndexOutOfBoundsException), adds phantom tags to every paragraph, and
	 * saves the result to test-fake.txlf in the working directory.
	 */
	public static void main(String[] args) throws XliffTranslatableContentException {
		PhantomTagConverter x = new PhantomTagConverter();
		XliffDocument doc = new XliffDocument(new File(args[0]));
		for (XliffParagraph para : doc.getParagraphIterator()) {
			x.breakIsolated(para);
			para.update();
		}
		doc.save(new File("test-fake.txlf"));
	}

	/**
	 * Next phantom tag index, counted down from -1 so successive phantoms get "-1", "-2" and so
	 * on. Every method that creates phantoms shares it, and only breakIsolated(XliffParagraph)
	 * resets it, so fixBrokenPairs continues from whatever value is left.
	 */
	private int phantomId = -1;

	/**
	 * Next reference id for phantom formatting pairs, counted down the same way; only
	 * addPairedFormattingTags consumes it.
	 */
	private int phantomPairId = -1;

	/**
	 * When set, formatting spans that enclose a segment also get phantom pairs; otherwise only
	 * isolated tags do.
	 */
	private boolean enhancedTagsPairing = true;

	/**
	 * Only controls whether collectSurroundingFormattingTags runs, and takes effect on the next
	 * breakIsolated call.
	 */
	public void setEnhancedTagsPairing(boolean enhancedTagsPairing) {
		this.enhancedTagsPairing = enhancedTagsPairing;
	}

	/**
	 * A paragraph that already holds a fake tag is left untouched, so a second call does not add
	 * another layer of phantoms. Because the counters restart here, phantom ids are unique only
	 * within one paragraph.
	 */
	public void breakIsolated(XliffParagraph paragraph) {
		// If there are no tags or fake placeables already exist, do nothing.
		if (containsFakeTagsOrNoTags(paragraph)) {
			return;
		}

		// Reset Phantom ID counter.
		phantomId = -1;
		phantomPairId = -1;

		XliffParagraph.XliffSegmentIterator it = paragraph.getSegmentsIterator();
		while (it.hasNext()) {
			XliffSegment tu = it.next();
			breakIsolated(paragraph, tu);
		}
	}

	/**
	 * Adds phantom tags to the sources of two adjacent segments so that isolated
	 * tags whose buddy lies in the other segment get a fake counterpart.
	 *
	 * @param firstSegment The first segment.
	 * @param secondSegment The second segment.
	 */
	public void fixBrokenPairs(XliffSegment firstSegment, XliffSegment secondSegment) {
		// In each Pair the first member belongs to firstSegment and the second to secondSegment.
		// pairIsolatedTags fills the phantom lists and copies every text holder of both sources
		// into originalContent in order.
		Pair<List<TypedPlaceable>> newOpening = new Pair<List<TypedPlaceable>>(
				new ArrayList<TypedPlaceable>(),
				new ArrayList<TypedPlaceable>()
		);
		Pair<List<TypedPlaceable>> newClosing = new Pair<List<TypedPlaceable>>(
				new ArrayList<TypedPlaceable>(),
				new ArrayList<TypedPlaceable>()
		);
		Pair<List<TextHolder>> originalContent = new Pair<List<TextHolder>>(
				new ArrayList<TextHolder>(),
				new ArrayList<TextHolder>()
		);
		Pair<XliffSegment> segments = new Pair<XliffSegment>(
				firstSegment,
				secondSegment
		);
		pairIsolatedTags(segments, newOpening, newClosing, originalContent);

		// The first source is rebuilt as its original content followed by the phantom closings.
		// Whether each original tag is added as isolated or paired is decided by
		// SegmentationUtils.isTagIsolated against those new closings.
		TranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT
		);
		for (TextHolder textOrTag : originalContent.getFirstMember()) {
			if (textOrTag instanceof TypedPlaceable) {
				if (SegmentationUtils.isTagIsolated(newClosing.getFirstMember(), (TypedPlaceable) textOrTag)) {
					builder.addIsolatedPlaceable((TypedPlaceable) textOrTag);
				} else {
					builder.addPlaceable((TypedPlaceable) textOrTag);
				}
			} else {
				builder.addText(textOrTag.getText());
			}
		}
		for (TypedPlaceable tag: newClosing.getFirstMember()) {
			builder.addPlaceable(tag);
		}

		segments.getFirstMember().getSource().update(builder.getTranslatableContent());

		// The second source gets its phantom openings in front, then its original content, with
		// the same isolated-or-paired decision made against the new openings. Example: content "x,
		// close I, y, close B" gets openings [open B, open I], giving open B, open I, x, close I,
		// y, close B.
		builder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT
		);
		for (TypedPlaceable tag: newOpening.getSecondMember()) {
			builder.addPlaceable(tag);
		}
		for (TextHolder textOrTag : originalContent.getSecondMember()) {
			if (textOrTag instanceof TypedPlaceable) {
				if (SegmentationUtils.isTagIsolated(newOpening.getSecondMember(), (TypedPlaceable) textOrTag)) {
					builder.addIsolatedPlaceable((TypedPlaceable) textOrTag);
				} else {
					builder.addPlaceable((TypedPlaceable) textOrTag);
				}
			} else {
				builder.addText(textOrTag.getText());
			}
		}

		segments.getSecondMember().getSource().update(builder.getTranslatableContent());
	}

	/**
	 * Removes the fake placeables contained by either source or target of
	 * the specified segment.
	 */
	public XliffSegment removeFakePlaceables(XliffSegment segment) {
		// Runs on the paragraph returned by copyParagraph rather than on the segment's own
		// paragraph. It returns the segment with the same id from that paragraph, so the result
		// belongs to it, not to the argument's paragraph.
		XliffParagraph paragraph = segment.getParagraph().copyParagraph();
		unbreakIsolated(paragraph);
		return paragraph.getSegmentById(segment.getId());
	}

	/**
	 * Reverses breakIsolated segment by segment. No counters are touched because no ids are
	 * generated.
	 */
	public void unbreakIsolated(XliffParagraph paragraph) {
		XliffParagraph.XliffSegmentIterator it = paragraph.getSegmentsIterator();
		while (it.hasNext()) {
			XliffSegment segment = it.next();
			unbreakIsolated(segment);
		}
	}

	/**
	 * Adds one phantom open/close pair per enclosing span. Going from the last pair to the first,
	 * openings are inserted at index 0 and closings are appended. Pairs [A, B] therefore give
	 * before = [A, B, isolated phantoms...] and after = [...isolated phantoms, B, A], so A,
	 * collected first, ends up outermost. The formatting phantoms also wrap any isolated-tag
	 * phantoms already in the lists.
	 */
	private void addPairedFormattingTags(
			List<TagPair> surroundingTags,
			List<TypedPlaceable> phantomsBefore,
			List<TypedPlaceable> phantomsAfter, boolean isTarget) {
		for (int i = surroundingTags.size() - 1; i >= 0; i--) {
			TagPair pair = surroundingTags.get(i);
			// Only the source pass draws new ids; the target pass reuses those stored on the
			// TagPair, so the source must be processed first. Each pair uses one reference id and
			// two indexes: with fresh counters and no earlier phantoms, rid "-1", open "-1", close
			// "-2".
			if (!isTarget) {
				pair.rid = String.valueOf(phantomPairId--);
				pair.idOpen = String.valueOf(phantomId--);
				pair.idClose = String.valueOf(phantomId--);
			}
			TypedPlaceable phantomOpen = new TypedPlaceable(
					PlaceableClosingType.OPEN,
					pair.open.getContent(),
					pair.open.getType(),
					pair.idOpen);
			phantomOpen.setFake(true);
			phantomOpen.setReferenceId(pair.rid);
			phantomsBefore.add(0, phantomOpen);

			TypedPlaceable phantomClose = new TypedPlaceable(
					PlaceableClosingType.CLOSE,
					pair.close.getContent(),
					pair.close.getType(),
					pair.idClose);
			phantomClose.setFake(true);
			phantomClose.setReferenceId(pair.rid);
			phantomsAfter.add(phantomClose);
		}
	}

	/**
	 * Builds the new content of one source or target in three parts: phantom openings, then the
	 * original text and tags in order, then phantom closings.
	 */
	private TranslatableContentBuilder.TranslatableContent breakIsolated(
			XliffParagraph paragraph, AbstractXliffContent segment,
			List<TagPair> surroundingTags, boolean isTarget) {
		XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT
		);
		List<TypedPlaceable> phantomsBefore = new ArrayList<TypedPlaceable>();
		List<TextHolder> between = new ArrayList<TextHolder>();
		List<TypedPlaceable> phantomsAfter = new ArrayList<TypedPlaceable>();
		pairIsolatedTags(paragraph, segment, phantomsBefore, between, phantomsAfter);
		addPairedFormattingTags(
				surroundingTags,
				phantomsBefore,
				phantomsAfter,
				isTarget
		);
		for (TypedPlaceable tag: phantomsBefore) {
			builder.addPlaceable(tag);
		}
		for (TextHolder textOrTag: between) {
			if (textOrTag instanceof TypedPlaceable) {
				builder.addPlaceable((TypedPlaceable) textOrTag);
			} else {
				builder.addText(textOrTag.getText());
			}
		}
		for (TypedPlaceable tag: phantomsAfter) {
			builder.addPlaceable(tag);
		}
		return builder.getTranslatableContent();
	}

	private void breakIsolated(XliffParagraph paragraph, XliffSegment segment) {
		// Computed once per segment and shared by the source and target passes.
		List<TagPair> surroundingTags = new ArrayList<TagPair>();
		if (enhancedTagsPairing) {
			collectSurroundingFormattingTags(paragraph, segment, surroundingTags);
		}

		XliffSource source = segment.getSource();
		XliffTarget target = segment.getTarget();
		source.update(
				breakIsolated(paragraph, source, surroundingTags, false)
		);
		if (target != null) {
			target.update(
					breakIsolated(paragraph, target, surroundingTags, true)
			);
		}
	}

	/**
	 * Appends, in content order, the non-fake tags that XliffUtils.isRenderableFormattingTag
	 * accepts. A null part, such as absent whitespace, adds nothing.
	 */
	private void collectFormattingTags(AbstractXliffContent segment, List<TypedPlaceable> list) {
		if (segment == null) {
			return;
		}
		List<TextHolder> content = XliffUtils.getContentAsList(segment);
		for (TextHolder holder: content) {
			if (holder instanceof TypedPlaceable) {
				TypedPlaceable tag = (TypedPlaceable)holder;
				if (!tag.isFake() && XliffUtils.isRenderableFormattingTag(tag)) {
					list.add((TypedPlaceable)holder);
				}
			}
		}
	}

	/**
	 * Splits the paragraph's formatting tags at the given segment: earlier segments and this
	 * segment's before-whitespace go to before, and its after-whitespace and later segments go to
	 * after. Its own source is skipped, and targets are never scanned. Each before tag with a
	 * buddy in after becomes a TagPair. Example: S1 holds open B and "x", S2 "y", S3 "z" and close
	 * B; for S2 it becomes phantom open B, y, phantom close B.
	 */
	private void collectSurroundingFormattingTags(XliffParagraph paragraph, XliffSegment segment, List<TagPair> surroundingTags) {
		List<TypedPlaceable> before = new ArrayList<TypedPlaceable>();
		List<TypedPlaceable> after = new ArrayList<TypedPlaceable>();
		List<TypedPlaceable> collect = before;
		XliffParagraph.XliffSegmentIterator it = paragraph.getSegmentsIterator();
		while (it.hasNext()) {
			XliffSegment temp = it.next();
			collectFormattingTags(temp.getBeforeWhitespace(), collect);
			// Segments are matched by id. The switch to after happens only once this segment's
			// before-whitespace has been collected.
			if (temp.getId().equals(segment.getId())) {
				collect = after;
			} else {
				collectFormattingTags(temp.getSource(), collect);
			}
			collectFormattingTags(temp.getAfterWhitespace(), collect);
		}
		for (TypedPlaceable tagOpen: before) {
			TypedPlaceable tagClose = findIsolatedBuddyInTags(after, tagOpen);
			if (tagClose != null) {
				surroundingTags.add(new TagPair(tagOpen, tagClose));
			}
		}
	}

	/**
	 * Inspects only sources and whitespace, not targets. Returns true at the first fake tag;
	 * otherwise returns true only when no tag was seen at all, so a paragraph with real tags and
	 * no fakes yields false.
	 */
	private boolean containsFakeTagsOrNoTags(XliffParagraph paragraph) {
		boolean containsTags = false;

		for (XliffSegment segment : paragraph.getSegmentsIterator()) {
			for (TextHolder textHolder : segment.getSource().getTextHolderIterator()) {
				if (textHolder instanceof TypedPlaceable) {
					TypedPlaceable tag = (TypedPlaceable) textHolder;
					containsTags = true;
					if (tag.isFake()) {
						return true;
					}
				}
			}
			XliffWhitespace ws = segment.getBeforeWhitespace();
			if (ws != null) {
				for (TextHolder textHolder : ws.getTextHolderIterator()) {
					if (textHolder instanceof TypedPlaceable) {
						TypedPlaceable tag = (TypedPlaceable) textHolder;
						containsTags = true;
						if (tag.isFake()) {
							return true;
						}
					}
				}
			}
			ws = segment.getAfterWhitespace();
			if (ws != null) {
				for (TextHolder textHolder : ws.getTextHolderIterator()) {
					if (textHolder instanceof TypedPlaceable) {
						TypedPlaceable tag = (TypedPlaceable) textHolder;
						containsTags = true;
						if (tag.isFake()) {
							return true;
						}
					}
				}
			}
		}

		return !containsTags;
	}

	/**
	 * Returns the first tag that shares the reference id but has a different index, or null. The
	 * tag's index and reference id must be non-null, since equals is called on them.
	 */
	private TypedPlaceable findIsolatedBuddy(Iterable<TextHolder> textHolderIterator, TypedPlaceable tag) {
		String id = tag.getIndex();
		String rid = tag.getReferenceId();
		for (TextHolder holder: textHolderIterator) {
			if (holder instanceof TypedPlaceable) {
				TypedPlaceable tempTag = (TypedPlaceable)holder;
				if (!id.equals(tempTag.getIndex()) && rid.equals(tempTag.getReferenceId())) {
					return tempTag;
				}
			}
		}
		return null;
	}

	/**
	 * Same match rule, but a missing buddy throws RuntimeException. Java picks this overload
	 * whenever the argument's static type is List, as in unbreakIsolated.
	 */
	private TypedPlaceable findIsolatedBuddy(List<TextHolder> content, TypedPlaceable tag) {
		String id = tag.getIndex();
		String rid = tag.getReferenceId();
		for (TextHolder holder: content) {
			if (holder instanceof TypedPlaceable) {
				TypedPlaceable tempTag = (TypedPlaceable)holder;
				if (!id.equals(tempTag.getIndex()) && rid.equals(tempTag.getReferenceId())) {
					return tempTag;
				}
			}
		}
		throw new RuntimeException("Buddy of tag not found");
	}

	/**
	 * Scans each segment's source, then its before- and after-whitespace, in segment order, and
	 * returns the first match or null. Targets are not searched, so a tag in a target is paired
	 * with a buddy from the sources.
	 */
	private TypedPlaceable findIsolatedBuddy(XliffParagraph paragraph, TypedPlaceable tag) {
		String id = tag.getIndex();
		String rid = tag.getReferenceId();
		XliffParagraph.XliffSegmentIterator it = paragraph.getSegmentsIterator();
		while (it.hasNext()) {
			XliffSegment segment = it.next();
			for (TextHolder textHolder : segment.getSource().getTextHolderIterator()) {
				if (textHolder instanceof TypedPlaceable) {
					TypedPlaceable buddy = (TypedPlaceable) textHolder;
					if (!id.equals(buddy.getIndex()) && rid.equals(buddy.getReferenceId())) {
						return buddy;
					}
				}
			}
			XliffWhitespace ws = segment.getBeforeWhitespace();
			if (ws != null) {
				for (TextHolder textHolder : ws.getTextHolderIterator()) {
					if (textHolder instanceof TypedPlaceable) {
						TypedPlaceable buddy = (TypedPlaceable) textHolder;
						if (!id.equals(buddy.getIndex()) && rid.equals(buddy.getReferenceId())) {
							return buddy;
						}
					}
				}
			}
			ws = segment.getAfterWhitespace();
			if (ws != null) {
				for (TextHolder textHolder : ws.getTextHolderIterator()) {
					if (textHolder instanceof TypedPlaceable) {
						TypedPlaceable buddy = (TypedPlaceable) textHolder;
						if (!id.equals(buddy.getIndex()) && rid.equals(buddy.getReferenceId())) {
							return buddy;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same match rule over a plain tag list; returns null when there is no match.
	 */
	private TypedPlaceable findIsolatedBuddyInTags(List<TypedPlaceable> tags, TypedPlaceable tag) {
		String id = tag.getIndex();
		String rid = tag.getReferenceId();
		for (TypedPlaceable tempTag: tags) {
			if (!id.equals(tempTag.getIndex()) && rid.equals(tempTag.getReferenceId())) {
				return tempTag;
			}
		}
		return null;
	}

	/**
	 * Checks if the specified segment contains at least one fake placeable.
	 */
	private boolean hasFakePlaceable(AbstractXliffContent segment) {
		for (TextHolder textHolder : segment.getTextHolderIterator()) {
			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable tag = (TypedPlaceable) textHolder;
				if (tag.isFake()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * For each isolated tag in one source, looks for its buddy in the other source. When found, it
	 * makes a phantom of the opposite kind with the buddy's content, the tag's type and reference
	 * id, and a fresh negative index; without a buddy, no phantom is made. Phantoms for the first
	 * source go in the first members, those for the second in the second. Every holder is copied
	 * into originalContent in order.
	 */
	private void pairIsolatedTags(Pair<XliffSegment> segments,
			Pair<List<TypedPlaceable>> newOpening, Pair<List<TypedPlaceable>> newClosing,
			Pair<List<TextHolder>> originalContent) {
		TypedPlaceable buddyTag;
		for (TextHolder textHolder : segments.getFirstMember().getSource().getTextHolderIterator()) {
			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable tag = (TypedPlaceable)textHolder;
				if (tag.isIsolated()) {
					if (_logger.isDebugEnabled()) {
						_logger.debug("Looking for buddy of tag "+tag.getIndex()+":"+tag.getReferenceId());
					}
					buddyTag = findIsolatedBuddy(
							segments.getSecondMember().getSource().getTextHolderIterator(),
							tag
					);
					if (buddyTag != null) {
						// We've found the isolated buddy tag of the provided tag
						PlaceableContentBuilder.PlaceableContent buddyContent = buddyTag.getContent();
						if (_logger.isDebugEnabled()) {
							_logger.debug("Found buddy tag "+buddyTag.getIndex()+":"+buddyTag.getReferenceId()+": "+buddyTag.getText());
						}

						if (tag.isOpeningTag()) {
							TypedPlaceable phantomTag = new TypedPlaceable(
									PlaceableClosingType.CLOSE,
									buddyContent,
									tag.getType(),
									String.valueOf(phantomId--)
							);
							phantomTag.setFake(true);
							phantomTag.setReferenceId(tag.getReferenceId());
							// Fake closing tags are prepended so they close in reverse order of opening.
							newClosing.getFirstMember().add(0, phantomTag);
						}
						else {
							TypedPlaceable phantomTag = new TypedPlaceable(
									PlaceableClosingType.OPEN,
									buddyContent,
									tag.getType(),
									String.valueOf(phantomId--)
							);
							phantomTag.setFake(true);
							phantomTag.setReferenceId(tag.getReferenceId());
							// Fake opening tags are appended in the order their closing tags appear.
							newOpening.getFirstMember().add(phantomTag);
						}
					}
				}
				originalContent.getFirstMember().add(tag);
			}
			else {
				originalContent.getFirstMember().add(textHolder);
			}
		}
		// Here phantom openings are prepended, unlike in the first source: "close I ... close B"
		// gives openings [open B, open I], which nest correctly ahead of the content.
		for (TextHolder textHolder : segments.getSecondMember().getSource().getTextHolderIterator()) {
			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable tag = (TypedPlaceable)textHolder;
				if (tag.isIsolated()) {
					if (_logger.isDebugEnabled()) {
						_logger.debug("Looking for buddy of tag "+tag.getIndex()+":"+tag.getReferenceId());
					}
					buddyTag = findIsolatedBuddy(
							segments.getFirstMember().getSource().getTextHolderIterator(),
							tag
					);
					if (buddyTag != null) {
						// We've found the isolated buddy tag of the provided tag
						PlaceableContentBuilder.PlaceableContent buddyContent = buddyTag.getContent();
						if (_logger.isDebugEnabled()) {
							_logger.debug("Found buddy tag "+buddyTag.getIndex()+":"+buddyTag.getReferenceId()+": "+buddyTag.getText());
						}

						if (tag.isOpeningTag()) {
							TypedPlaceable phantomTag = new TypedPlaceable(
									PlaceableClosingType.CLOSE,
									buddyContent,
									tag.getType(),
									String.valueOf(phantomId--)
							);
							phantomTag.setFake(true);
							phantomTag.setReferenceId(tag.getReferenceId());
							newClosing.getSecondMember().add(0, phantomTag);
						}
						else {
							TypedPlaceable phantomTag = new TypedPlaceable(
									PlaceableClosingType.OPEN,
									buddyContent,
									tag.getType(),
									String.valueOf(phantomId--)
							);
							phantomTag.setFake(true);
							phantomTag.setReferenceId(tag.getReferenceId());
							newOpening.getSecondMember().add(0, phantomTag);
						}
					}
				}
				originalContent.getSecondMember().add(tag);
			} else {
				originalContent.getSecondMember().add(textHolder);
			}
		}
	}

	/**
	 * The buddy of each isolated tag is searched in the whole paragraph and lends its content to
	 * the phantom. Without a buddy, a non-empty tag gets placeholder text and an empty tag gets
	 * null content. Both phantom lists take insertions at index 0, so they mirror tag order and
	 * nest. Example: content "close B, x, close I" gives phantomsBefore [open I, open B],
	 * producing open I, open B, close B, x, close I.
	 */
	private void pairIsolatedTags(
			XliffParagraph paragraph, AbstractXliffContent segment,
			List<TypedPlaceable> phantomsBefore,
			List<TextHolder> between,
			List<TypedPlaceable> phantomsAfter) {
		for (TextHolder textHolder : segment.getTextHolderIterator()) {
			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable tag = (TypedPlaceable)textHolder;
				if (tag.isIsolated()) {
					if (_logger.isDebugEnabled()) {
						_logger.debug("Looking for buddy of tag "+tag.getIndex()+":"+tag.getReferenceId());
					}
					PlaceableContentBuilder.PlaceableContent buddyContent = null;
					TypedPlaceable buddyTag = findIsolatedBuddy(paragraph, tag);
					if (buddyTag != null) {
						// We've found the isolated buddy tag of the provided tag
						buddyContent = buddyTag.getContent();
						if (_logger.isDebugEnabled()) {
							_logger.debug("Found buddy tag "+buddyTag.getIndex()+":"+buddyTag.getReferenceId()+": "+buddyTag.getText());
						}
					} else if (!tag.isEmpty()) { // no buddy in the paragraph: use placeholder content
						PlaceableContentBuilder fakeBuilder = new DefaultPlaceableContentBuilder();
						fakeBuilder.addText("FAKE");
						buddyContent = fakeBuilder.getPlaceableContent();
					}

					if (tag.isOpeningTag()) {
						TypedPlaceable phantomTag = new TypedPlaceable(
								PlaceableClosingType.CLOSE,
								buddyContent,
								tag.getType(),
								String.valueOf(phantomId--)
						);
						phantomTag.setFake(true);
						phantomTag.setReferenceId(tag.getReferenceId());
						phantomsAfter.add(0, phantomTag);
					}
					else {
						TypedPlaceable phantomTag = new TypedPlaceable(
								PlaceableClosingType.OPEN,
								buddyContent,
								tag.getType(),
								String.valueOf(phantomId--)
						);
						phantomTag.setFake(true);
						phantomTag.setReferenceId(tag.getReferenceId());
						phantomsBefore.add(0, phantomTag);
					}
				}
				// Every original tag stays in place, isolated or not; phantoms are only added
				// around it.
				between.add(tag);
			} else {
				between.add(textHolder);
			}
		}
	}

	/**
	 * Drops every fake tag and records the index of its buddy in the same content. Kept tags whose
	 * index was recorded are re-added as isolated, all others as paired, and text holders with
	 * null or empty text are dropped. A fake with no buddy here throws. The buddy can itself be
	 * fake, such as the other phantom of a formatting pair; that index then matches nothing kept.
	 */
	private TranslatableContentBuilder.TranslatableContent unbreakIsolated(List<TextHolder> textHolderList) {

		List<TextHolder> content = textHolderList;
		List<TextHolder> newContent = new ArrayList<TextHolder>();
		List<String> isolatedTagIds = new ArrayList<String>();

		for (TextHolder textHolder : textHolderList) {
			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable tag = (TypedPlaceable)textHolder;
				if (tag.isFake()) {
					isolatedTagIds.add(findIsolatedBuddy(content, tag).getIndex());
				} else {
					newContent.add(tag);
				}
			} else {
				newContent.add(textHolder);
			}
		}

		XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT
		);
		for (TextHolder textOrTag: newContent) {
			if (textOrTag instanceof TypedPlaceable) {
				TypedPlaceable tag = (TypedPlaceable) textOrTag;
				if (isolatedTagIds.contains(tag.getIndex())) {
					builder.addIsolatedPlaceable(tag);
				} else {
					builder.addPlaceable(tag);
				}
			} else if (StringUtils.isNotEmpty(textOrTag.getText())) {
				builder.addText(textOrTag.getText());
			}
		}

		return builder.getTranslatableContent();
	}

	/**
	 * Source and target are rebuilt only when they hold a fake tag, so content without phantoms is
	 * left as it is.
	 */
	private void unbreakIsolated(XliffSegment segment) {
		XliffSource source = segment.getSource();
		XliffTarget target = segment.getTarget();

		if (hasFakePlaceable(source)) {
			source.update(unbreakIsolated(XliffUtils.getContentAsList(source)));
		}
		if (target != null && hasFakePlaceable(target)) {
			target.update(unbreakIsolated(XliffUtils.getContentAsList(target)));
		}
	}

}
