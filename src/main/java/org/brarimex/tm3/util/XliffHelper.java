/*
 * Static helpers that turn XLIFF segment content, given as dom4j elements or as XliffContent
 * models, into TranslatableContent through a builder, and that inspect and split segments held as
 * List<TextHolder>. The clone methods copy text and placeables in order; several rebuild opening
 * revision placeables with a given author and date, and two wrap the copied content in an outer
 * pair of tags. The list methods find leading and trailing tags and whitespace and move them into
 * caller-supplied before and after lists, leaving the middle of the segment in place. Each remove
 * method that throws on a segment without the needed tags has a matching has method to call first.
 * getTextWithWhite renders tags as their equivalent text and can record where that text lies, and
 * textWithWhiteToCleanRange maps a range in that string back to one without it.
 */
package org.brarimex.tm3.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.placeables.Placeable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.RevisionInfo;
import org.brarimex.foundation3.placeables.RevisionPlaceable;
import org.brarimex.foundation3.placeables.RevisionPlaceableType;
import org.brarimex.foundation3.placeables.Sub;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffProcessingInstructions;
import org.brarimex.foundation3.xliff.XliffProcessingInstructionsKeys;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.util.simplifier.OfficeSimplifierHelper;

/**
 * Apart from the constant lists below, the class holds no fields, so its methods share nothing
 * between calls except the lists and content objects the caller passes in.
 */
public class XliffHelper {

    /**
     * Tag types that removeSurroundingWhitespace can treat as whitespace when this array is passed
     * as tagSpacesTypes: a tag whose type string is, for example, "lb" or "tab" is moved out along
     * with blank text.
     */
    public static final String[]   DEFAULT_SPACETYPES   = new String[] {
        "lb", "x-br", "x-break", "tab", "x-tab"                         };
    /**
     * Same type list plus "x-nbsp", for callers that also want tags of that type moved out as
     * whitespace.
     */
    public static final String[]   SPACETYPES_WITH_NBSP = new String[] {
        "lb", "x-br", "x-break", "tab", "x-tab", "x-nbsp"               };

    private static final String otherEsps = "：．。！？।۔؟";
    /**
     * Characters that hasTrailingSpaceAndTags accepts as the last non-space character of the text
     * before a trailing tag block; a lookup with indexOf, so order does not matter.
     */
    private static final String esps      = ".:?!：．。！？।۔؟";

    /**
     * Copies the direct children of a segment element in document order: text nodes become text,
     * element nodes become placeables through clonePlaceableContent, and nodes of any other type,
     * such as comments or processing instructions, are dropped.
     */
    public static TranslatableContentBuilder.TranslatableContent cloneContent(final Element segment) {
        final XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
                TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        final List<Node> nodes = segment.content();
        for (int i = 0, max = nodes.size(); i < max; i++) {
            final Node node = nodes.get(i);

            if (node.getNodeType() == Node.TEXT_NODE) {
                builder.addText(node.getText());
            } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                // A new flag for each element; clonePlaceableContent resets it to false and sets
                // it to true only for an "it" element, which decides below whether the tag is
                // added as isolated.
                final MutableBoolean isIsolated = new MutableBoolean();
                // The whole segment is passed, not just the tag, so a closing tag without a ctype
                // can look up the type of its opening partner elsewhere in the segment.
                final TypedPlaceable tag = clonePlaceableContent(segment, (Element) node, isIsolated);
                if (isIsolated.booleanValue()) {
                    builder.addIsolatedPlaceable(tag);
                } else {
                    builder.addPlaceable(tag);
                }
            }
        }

        return builder.getTranslatableContent();
    }

    /**
     * Copies a content model holder by holder: text holders as text, and placeables as isolated or
     * paired according to their own isIsolated flag, adding each placeable object to the builder
     * as it stands.
     */
    public static TranslatableContentBuilder.TranslatableContent cloneContent(final XliffContent content) {
        final XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
                TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        for (final TextHolder obj : content.getTextHolderIterator()) {
            if (obj instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) obj;
                if (tag.isIsolated()) {
                    builder.addIsolatedPlaceable(tag);
                } else {
                    builder.addPlaceable(tag);
                }
            } else {
                builder.addText(obj.getText());
            }
        }

        return builder.getTranslatableContent();
    }

    /**
     * Keeps only the placeables of the content and drops all text. Opening revision placeables are
     * rebuilt with the given author and date; other tags are added as they stand, isolated ones as
     * isolated.
     */
    public static TranslatableContentBuilder.TranslatableContent cloneContentTagsOnly(final XliffContent content,
            final String author, final Date date) {
        final XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
                TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        for (final TextHolder obj : content.getTextHolderIterator()) {
            if (obj instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) obj;
                // Only opening revision tags are rebuilt; a closing revision tag falls through to
                // the plain branches and is added unchanged.
                if (tag instanceof RevisionPlaceable && ((RevisionPlaceable) tag).isOpeningTag()) {
                    final RevisionPlaceable revisionPlaceable = (RevisionPlaceable) tag;
                    final RevisionInfo info = revisionPlaceable.getRevisionInfo();
                    info.setAuthor(author);
                    info.setDate(date);
                    // The rebuilt start tag keeps the closing type and index of the original, and
                    // the following setters copy its reference id, fake and required flags,
                    // equivalent text and display text, so only the author and date differ.
                    final TypedPlaceable clone = RevisionPlaceableType.REVISION_START
                            .createPlaceable(revisionPlaceable.getClosingType(), revisionPlaceable.getIndex(), info);
                    clone.setReferenceId(tag.getReferenceId());
                    clone.setFake(tag.isFake());
                    clone.setRequired(tag.isRequired());
                    clone.setEquivText(tag.getEquivText());
                    clone.setDisplayText(tag.getDisplayText());
                    builder.addPlaceable(clone);
                } else if (tag.isIsolated()) {
                    builder.addIsolatedPlaceable(tag);
                } else {
                    builder.addPlaceable(tag);
                }
            }
        }

        return builder.getTranslatableContent();
    }

    /**
     * Wraps the content between the first placeable of source and the last placeable of source.
     * Example: source [bpt1, "Hello", ept1] and content ["Hallo"] give [bpt1, "Hallo", ept1]. If
     * the first holder of source is text, or no placeable follows it, a TmException is thrown.
     */
    public static TranslatableContentBuilder.TranslatableContent cloneContentWithRevisionTags(
            final XliffContent content, final XliffSource source, final String author, final Date date)
            throws TmException {
        final XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
                TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        final Iterator<TextHolder> sourceHolderIterator = source.getTextHolderIterator();
        // The first holder of source must be a placeable; it becomes the opening wrapper.
        final TextHolder holder = sourceHolderIterator.next();
        if (holder instanceof TypedPlaceable) {
            final TypedPlaceable t = (TypedPlaceable) holder;
            // An opening revision tag used as the wrapper gets the new author and date, the same
            // way as revision tags inside the content below.
            if (t instanceof RevisionPlaceable && ((RevisionPlaceable) t).isOpeningTag()) {
                final RevisionPlaceable revisionPlaceable = (RevisionPlaceable) t;
                final RevisionInfo info = revisionPlaceable.getRevisionInfo();
                info.setAuthor(author);
                info.setDate(date);
                final TypedPlaceable clone = RevisionPlaceableType.REVISION_START
                        .createPlaceable(revisionPlaceable.getClosingType(), revisionPlaceable.getIndex(), info);
                clone.setReferenceId(t.getReferenceId());
                clone.setFake(t.isFake());
                clone.setRequired(t.isRequired());
                clone.setEquivText(t.getEquivText());
                clone.setDisplayText(t.getDisplayText());
                builder.addPlaceable(clone);
            } else {
                builder.addPlaceable((TypedPlaceable) holder);
            }

            // Walks the rest of source keeping the last placeable seen, which becomes the closing
            // wrapper; text between tags is ignored.
            TypedPlaceable last = null;
            while (sourceHolderIterator.hasNext()) {
                final TextHolder next = sourceHolderIterator.next();
                if (next instanceof TypedPlaceable) {
                    last = (TypedPlaceable) next;
                }
            }

            // With a single placeable in source there is nothing to close the wrapper with, so the
            // call fails instead of producing an unbalanced pair.
            if (last == null) {
                throw new TmException("Can't add surrounding insertion tags.");
            }

            // Copies the content itself exactly as cloneWithRevisionInfoContent does, between the
            // two wrapper tags.
            for (final TextHolder obj : content.getTextHolderIterator()) {
                if (obj instanceof TypedPlaceable) {
                    final TypedPlaceable tag = (TypedPlaceable) obj;
                    if (tag instanceof RevisionPlaceable && ((RevisionPlaceable) tag).isOpeningTag()) {
                        final RevisionPlaceable revisionPlaceable = (RevisionPlaceable) tag;
                        final RevisionInfo info = revisionPlaceable.getRevisionInfo();
                        info.setAuthor(author);
                        info.setDate(date);
                        final TypedPlaceable clone = RevisionPlaceableType.REVISION_START
                                .createPlaceable(revisionPlaceable.getClosingType(), revisionPlaceable.getIndex(), info);
                        clone.setReferenceId(tag.getReferenceId());
                        clone.setFake(tag.isFake());
                        clone.setRequired(tag.isRequired());
                        clone.setEquivText(tag.getEquivText());
                        clone.setDisplayText(tag.getDisplayText());
                        builder.addPlaceable(clone);
                    } else if (tag.isIsolated()) {
                        builder.addIsolatedPlaceable(tag);
                    } else {
                        builder.addPlaceable(tag);
                    }
                } else {
                    builder.addText(obj.getText());
                }
            }

            // The closing wrapper is appended after all content, so the output always starts and
            // ends with a tag taken from source.
            builder.addPlaceable(last);

        } else {
            throw new TmException("Can't add surrounding insertion tags.");
        }

        return builder.getTranslatableContent();
    }

    /**
     * Copies every holder in order, each placeable as isolated or paired according to its own flag
     * and each text holder as text.
     */
    public static TranslatableContentBuilder.TranslatableContent cloneContentWithoutRevisions(
            final XliffContent content) {
        final XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
                TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        for (final TextHolder obj : content.getTextHolderIterator()) {
            if (obj instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) obj;
                if (tag.isIsolated()) {
                    builder.addIsolatedPlaceable(tag);
                } else {
                    builder.addPlaceable(tag);
                }
            } else {
                builder.addText(obj.getText());
            }
        }

        return builder.getTranslatableContent();
    }

    /**
     * Builds a TypedPlaceable from one inline XLIFF element: its children become the placeable's
     * inner content, and its name and attributes give the closing type, type, ids and flags. It
     * writes the isolation result into isIsolated for the caller and throws a RuntimeException for
     * any element name other than bpt, bx, ept, ex, ph or it.
     */
    public static TypedPlaceable clonePlaceableContent(final Element segment, final Element tag,
            final MutableBoolean isIsolated) {
        final PlaceableContentBuilder builder = new XliffPlaceableContentBuilder();

        final List<Node> content = tag.content();
        // An element without children still gets one empty text entry in its placeable content.
        if (content.isEmpty()) {
            builder.addText("");
        } else {
            Node previousSibling = null;

            for (int i = 0, max = content.size(); i < max; i++) {
                final Node node = content.get(i);

                if (node.getNodeType() == Node.TEXT_NODE) {
                    builder.addText(node.getText());
                } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                    final Element sub = (Element) node;

                    String paragraphId = null;
                    // previousSibling is the node directly before this one of any kind, so a
                    // processing instruction only supplies the paragraph id when nothing, not even
                    // whitespace text, lies between it and the sub element. Example: [PI, sub]
                    // uses the PI value; [PI, " ", sub] gives null.
                    if ((previousSibling != null) && (previousSibling.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)) {
                        final ProcessingInstruction instruction = (ProcessingInstruction) previousSibling;
                        if (XliffProcessingInstructions.SUB.target()
                                .equals(instruction.getName())) {
                            paragraphId = instruction
                                    .getValue(XliffProcessingInstructionsKeys.PARAGRAPH_ID.key());
                        }
                    }

                    // The sub element's subid, datatype and ctype attributes are passed as found;
                    // any of them may be null if the attribute is absent.
                    builder.addSubElement(sub.attributeValue(XliffAttribute.SUBID.attribute()),
                            sub.attributeValue(XliffAttribute.DATATYPE.attribute()),
                            sub.attributeValue(XliffAttribute.CTYPE.attribute()), paragraphId);
                }

                // Updated after every child, including text nodes, which is what limits the
                // processing instruction check above to the immediately preceding node.
                previousSibling = node;
            }
        }

        final String name = tag.getName();
        String type = tag.attributeValue(XliffAttribute.CTYPE.attribute());
        final String tagPos = tag.attributeValue(XliffAttribute.POS.attribute());
        final String id = tag.attributeValue(XliffAttribute.ID_ATTRIBUTE.attribute());
        final String rid = tag.attributeValue(XliffAttribute.REFERENCE_ID.attribute());
        final String equivText = tag.attributeValue(XliffAttribute.EQUIVALENT_TEXT.attribute());
        // Only the exact string "true" sets these flags; a missing attribute or any other value
        // leaves them false.
        final boolean required = "true".equals(tag.attributeValue(XliffAttribute.PLACEABLE_REQUIRED.attribute()));
        final boolean fake = "true".equals(tag.attributeValue(XliffAttribute.PLACEABLE_FAKE.attribute()));

        PlaceableClosingType pos;

        // Reset first so a flag object passed in with a true value never leaks into a non-isolated
        // tag.
        isIsolated.setValue(false);

        if (name.equals(PlaceableTagName.BPT.tagName()) || name.equals(PlaceableTagName.BX.tagName())) {
            pos = PlaceableClosingType.OPEN;
        } else if (name.equals(PlaceableTagName.EPT.tagName()) || name.equals(PlaceableTagName.EX.tagName())) {
            pos = PlaceableClosingType.CLOSE;
        } else if (name.equals(PlaceableTagName.PH.tagName())) {
            pos = PlaceableClosingType.STANDALONE;
        } else if (name.equals(PlaceableTagName.IT.tagName())) {
            isIsolated.setValue(true);
            // An "it" element with pos "open" is an opening tag; any other pos value makes it a
            // closing tag.
            pos = tagPos.equals("open") ? PlaceableClosingType.OPEN : PlaceableClosingType.CLOSE;
        } else {
            throw new RuntimeException("Unhandled tag name " + name);
        }

        // Without ctype, an ept or ex copies the type from the partner bpt or bx with the same
        // reference id; other tags, or a closing tag without a partner, keep no type.
        if (type == null && (name.equals(PlaceableTagName.EPT.tagName()) || name.equals(PlaceableTagName.EX.tagName()))) {
            // getBuddyTag maps ept to bpt and ex to bx and returns the first partner with the same
            // reference id anywhere under the segment; with no partner the type stays null.
            final Element buddy = getBuddyTag(segment, name, rid);
            if (buddy != null) {
                type = buddy.attributeValue(XliffAttribute.CTYPE.attribute());
            }
        }

        // The type passed to PlaceableTypeHolder may still be null here, for a tag without ctype
        // whose partner was not found or that is not a closing tag.
        final TypedPlaceable result = new TypedPlaceable(pos, builder.getPlaceableContent(),
                PlaceableTypeHolder.createInstance(type), id);
        result.setReferenceId(rid);
        result.setEquivText(equivText);
        result.setRequired(required);
        result.setFake(fake);

        return result;
    }

    /**
     * Wraps the whole content in a new insertion revision pair stamped with the given author and
     * date, and restamps every opening revision tag inside it. New ids come after the highest
     * existing ones; example: tags with indexes 1, 2, 3 and reference ids 1, 2 give a start tag
     * with id 4, an end tag with id 5, and reference id 3 on both.
     */
    public static TranslatableContentBuilder.TranslatableContent cloneRevisionContent(final XliffContent content,
            final String author, final Date date) {
        final XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
                TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        // Both helpers start from 0, so content without tags gives ids 1 and 2 and reference id 1.
        // They parse ids as integers and throw NumberFormatException on any other form.
        final int maxId = XliffHelper.findMaxTagId(content) + 1;
        final int maxRid = XliffHelper.findMaxTagRId(content) + 1;

        // A new RevisionInfo for the outer start tag, created before the loop; the loop later
        // points the local variable at other objects, which does not change the start tag already
        // built.
        RevisionInfo info = new RevisionInfo();
        info.setAuthor(author);
        info.setDate(date);
        info.setRevisionTypeFromValue("INSERTION");
        TypedPlaceable start = RevisionPlaceableType.REVISION_START.createPlaceable(PlaceableClosingType.OPEN,
                String.valueOf(maxId), info);
        start.setReferenceId(String.valueOf(maxRid));
        builder.addPlaceable(start);

        // The inner copy follows cloneWithRevisionInfoContent: opening revision tags rebuilt with
        // author and date, other tags and text added as they stand.
        for (final TextHolder obj : content.getTextHolderIterator()) {
            if (obj instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) obj;
                if (tag instanceof RevisionPlaceable && ((RevisionPlaceable) tag).isOpeningTag()) {
                    final RevisionPlaceable revisionPlaceable = (RevisionPlaceable) tag;
                    info = revisionPlaceable.getRevisionInfo();
                    info.setAuthor(author);
                    info.setDate(date);
                    final TypedPlaceable clone = RevisionPlaceableType.REVISION_START
                            .createPlaceable(revisionPlaceable.getClosingType(), revisionPlaceable.getIndex(), info);
                    clone.setReferenceId(tag.getReferenceId());
                    clone.setFake(tag.isFake());
                    clone.setRequired(tag.isRequired());
                    clone.setEquivText(tag.getEquivText());
                    clone.setDisplayText(tag.getDisplayText());
                    builder.addPlaceable(clone);
                } else if (tag.isIsolated()) {
                    builder.addIsolatedPlaceable(tag);
                } else {
                    builder.addPlaceable(tag);
                }
            } else {
                builder.addText(obj.getText());
            }
        }

        // The end tag uses the next id after the start tag and shares its reference id, which is
        // what pairs the two.
        final TypedPlaceable end = RevisionPlaceableType.REVISION_END.createPlaceable(PlaceableClosingType.CLOSE,
                String.valueOf(maxId + 1));
        end.setReferenceId(String.valueOf(maxRid));
        builder.addPlaceable(end);

        return builder.getTranslatableContent();
    }

    /**
     * Copies all text and tags in order, rebuilding each opening revision tag so it carries the
     * given author and date.
     */
    public static TranslatableContentBuilder.TranslatableContent cloneWithRevisionInfoContent(
            final XliffContent content, final String author, final Date date) {
        final XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
                TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        for (final TextHolder obj : content.getTextHolderIterator()) {
            if (obj instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) obj;
                if (tag instanceof RevisionPlaceable && ((RevisionPlaceable) tag).isOpeningTag()) {
                    final RevisionPlaceable revisionPlaceable = (RevisionPlaceable) tag;
                    final RevisionInfo info = revisionPlaceable.getRevisionInfo();
                    info.setAuthor(author);
                    info.setDate(date);
                    final TypedPlaceable clone = RevisionPlaceableType.REVISION_START
                            .createPlaceable(revisionPlaceable.getClosingType(), revisionPlaceable.getIndex(), info);
                    clone.setReferenceId(tag.getReferenceId());
                    clone.setFake(tag.isFake());
                    clone.setRequired(tag.isRequired());
                    clone.setEquivText(tag.getEquivText());
                    clone.setDisplayText(tag.getDisplayText());
                    builder.addPlaceable(clone);
                } else if (tag.isIsolated()) {
                    builder.addIsolatedPlaceable(tag);
                } else {
                    builder.addPlaceable(tag);
                }
            } else {
                builder.addText(obj.getText());
            }
        }

        return builder.getTranslatableContent();
    }

    /**
     * Counts placeables at the top level of the list only; tags nested inside a placeable's
     * content are not counted.
     */
    public static int countTags(final List<TextHolder> segment) {
        int result = 0;

        for (int i = 0, max = segment.size(); i < max; i++) {
            final TextHolder node = segment.get(i);
            if (node instanceof TypedPlaceable) {
                result++;
            }
        }

        return result;
    }

    /**
     * Content made of the single text "DUMMYTEXT" and no tags.
     */
    public static TranslatableContentBuilder.TranslatableContent getDummyContent() {
        final XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
                TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        builder.addText("DUMMYTEXT");
        return builder.getTranslatableContent();
    }

    /**
     * Content with no holders at all, as the builder produces when nothing is added.
     */
    public static TranslatableContentBuilder.TranslatableContent getEmptyContent() {
        final XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
                TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        return builder.getTranslatableContent();
    }

    /**
     * Skips blank text from the start and decides on the first tag reached: its index if it is not
     * a renderable formatting tag, else -1. Non-blank text before any tag, or no tag at all, also
     * gives -1. Example: [" ", t, "x"] with t non-renderable gives 1.
     */
    public static int getFirstNonRenderableTagIndexNoText(final List<TextHolder> segment) {
        for (int i = 0, max = segment.size(); i < max; i++) {
            final TextHolder node = segment.get(i);
            if (node instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) node;
                if (!XliffUtils.isRenderableFormattingTag(tag)) {
                    return i;
                } else {
                    return -1;
                }
            } else if (!Text.isBlank(node.getText())) {
                // Text.isBlank decides what counts as skippable leading text here and in the other
                // NoText scans.
                return -1;
            }
        }

        return -1;
    }

    /**
     * Index of the first placeable wherever it is, even after text; -1 if the list has no
     * placeable.
     */
    public static int getFirstTagIndex(final List<TextHolder> segment) {
        for (int i = 0, max = segment.size(); i < max; i++) {
            final TextHolder node = segment.get(i);

            if (node instanceof TypedPlaceable) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans the leading run up to the first non-blank text. It returns the index of the last tag
     * in that run whose partner findPairedTagFromEnd finds; with checkFontFormatting the tag must
     * also be non-renderable. A tag whose partner lies inside the text ends the scan; renderable
     * tags are passed over. The result is -1 if none qualifies; otherwise everything up to it is
     * the leading block.
     */
    public static int getFirstTagIndexNoText(final List<TextHolder> segment,
            final boolean checkFontFormatting) {
        // Example with checkFontFormatting false and both pairs found by findPairedTagFromEnd:
        // [bpt1, " ", bpt2, "Text", ept2, ept1] gives 0, then 2, then stops at "Text", returning
        // 2.
        int result = -1;

        for (int i = 0, max = segment.size(); i < max; i++) {
            final TextHolder node = segment.get(i);
            if (node instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) node;
                // The pairing lookup runs up to three times for one tag, once per branch that
                // reaches it, so its cost grows with the length of the leading run.
                if (checkFontFormatting && !XliffUtils.isRenderableFormattingTag(tag) &&
                        OfficeSimplifierHelper.findPairedTagFromEnd(segment,
                                tag.getReferenceId(), tag.getIndex()) != null) {
                    result = i;
                } else if (!checkFontFormatting && OfficeSimplifierHelper.findPairedTagFromEnd(segment,
                        tag.getReferenceId(), tag.getIndex()) != null) {
                    result = i;
                } else if (OfficeSimplifierHelper.findPairedTagFromEnd(segment,
                        tag.getReferenceId(), tag.getIndex()) == null) {
                    // Reached only when the tag has no partner; a renderable tag with a partner
                    // under checkFontFormatting matches no branch and is passed over.
                    break;
                }
            } else if (!Text.isBlank(node.getText())) {
                break;
            }
        }

        return result;
    }

    /**
     * Joins plain text with the inner content of each tag, so tag codes appear in the result,
     * unlike getTextOnly, which drops them.
     */
    public static String getInnerText(final XliffContent content) {
        final StringBuffer result = new StringBuffer();

        for (final TextHolder obj : content.getTextHolderIterator()) {
            if (obj instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) obj;
                // Only one level of inner content is read; each inner holder contributes its
                // getText value.
                for (final TextHolder tagObj : tag.getTextHolderIterator()) {
                    result.append(tagObj.getText());
                }
            } else {
                result.append(obj.getText());
            }
        }

        return result.toString();
    }

    /**
     * Mirror of getFirstNonRenderableTagIndexNoText scanning from the end: skips trailing blank
     * text and returns the index of the last tag if it is not renderable, else -1.
     */
    public static int getLastNonRenderableTagIndexNoText(final List<TextHolder> segment) {
        for (int i = segment.size() - 1; i >= 0; i--) {
            final TextHolder node = segment.get(i);

            if (node instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) node;
                if (!XliffUtils.isRenderableFormattingTag(tag)) {
                    return i;
                } else {
                    return -1;
                }
            } else if (!Text.isBlank(node.getText())) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Index of the last placeable in the list regardless of text after it; -1 if there is none.
     */
    public static int getLastTagIndex(final List<TextHolder> segment) {
        for (int i = segment.size() - 1; i >= 0; i--) {
            final TextHolder node = segment.get(i);

            if (node instanceof TypedPlaceable) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Mirror of getFirstTagIndexNoText working backwards with findPairedTagFromBegin. The result
     * is the lowest index of a qualifying tag in the trailing run, so everything from it to the
     * end is the trailing block. Example, with the pair found: [bpt1, "Text", ept1, " "] gives 2.
     */
    public static int getLastTagIndexNoText(final List<TextHolder> segment,
            final boolean checkFontFormatting) {
        int result = -1;

        for (int i = segment.size() - 1; i >= 0; i--) {
            final TextHolder node = segment.get(i);

            if (node instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) node;
                if (checkFontFormatting && !XliffUtils.isRenderableFormattingTag(tag) &&
                        OfficeSimplifierHelper.findPairedTagFromBegin(segment,
                                tag.getReferenceId(), tag.getIndex()) != null) {
                    result = i;
                } else if (!checkFontFormatting && OfficeSimplifierHelper.findPairedTagFromBegin(segment,
                        tag.getReferenceId(), tag.getIndex()) != null) {
                    result = i;
                } else if (OfficeSimplifierHelper.findPairedTagFromBegin(segment,
                        tag.getReferenceId(), tag.getIndex()) == null) {
                    // A tag without a partner before it ends the trailing run, as non-blank text
                    // does below.
                    break;
                }
            } else if (!Text.isBlank(node.getText())) {
                break;
            }
        }

        return result;
    }

    /**
     * Counts segments across all paragraphs by walking both iterators; an empty document gives 0.
     */
    public static int getSegmentCount(final XliffDocument doc) {
        int result = 0;

        final Iterator paragraphIterator = doc.getParagraphIterator().iterator();
        while (paragraphIterator.hasNext()) {
            final XliffParagraph paragraph = (XliffParagraph) paragraphIterator.next();

            final Iterator segmentIterator = paragraph.getSegmentsIterator().iterator();
            while (segmentIterator.hasNext()) {
                final XliffSegment segment = (XliffSegment) segmentIterator.next();
                result++;
            }
        }

        return result;
    }

    /**
     * Copies the paragraph's segments into a new list in iterator order, so changes to the list do
     * not reach the paragraph's iterator.
     */
    public static List<XliffSegment> getSegmentsAsList(final XliffParagraph paragraph) {
        final ArrayList<XliffSegment> result = new ArrayList<XliffSegment>();

        final Iterator iterator = paragraph.getSegmentsIterator().iterator();
        while (iterator.hasNext()) {
            final XliffSegment segment = (XliffSegment) iterator.next();
            result.add(segment);
        }

        return result;
    }

    /**
     * Joins the source text of every segment of the paragraph, including tag codes, and replaces
     * each Sub inside a tag with the text of the paragraph it refers to, looked up by sub id and
     * expanded recursively.
     */
    public static String getSourceParagraphText(final XliffDocument document, final XliffParagraph paragraph) {
        final StringBuffer result = new StringBuffer();

        final XliffParagraph.XliffSegmentIterator segmentIterator = paragraph.getSegmentsIterator();

        final Iterator iterator = segmentIterator.iterator();
        while (iterator.hasNext()) {
            final XliffSegment segment = (XliffSegment) iterator.next();

            // unsimplify is called on each segment before its source is read, which changes the
            // segment itself, not just the text returned here.
            segment.unsimplify();

            final XliffSource content = segment.getSource();

            for (final TextHolder obj : content.getTextHolderIterator()) {
                if (obj instanceof TypedPlaceable) {
                    final TypedPlaceable tag = (TypedPlaceable) obj;
                    for (final TextHolder tagObj : tag.getTextHolderIterator()) {
                        if (tagObj instanceof Sub) {
                            final Sub sub = (Sub) tagObj;
                            final String subId = sub.getSubId();
                            // The referenced paragraph is expanded through the same method, so
                            // nested subs are resolved to any depth.
                            final XliffParagraph subPara = document.getParagraphById(subId);
                            result.append(getSourceParagraphText(document, subPara));
                        } else {
                            result.append(tagObj.getText());
                        }
                    }
                } else {
                    result.append(obj.getText());
                }
            }
        }

        return result.toString();
    }

    /**
     * Joins the text of every holder that is not a Placeable; a null list gives null, an empty
     * list gives "".
     */
    public static String getTextOnly(final List<TextHolder> textHolderList) {
        if (textHolderList == null) {
            return null;
        }

        final StringBuffer textOnly = new StringBuffer();

        for (final TextHolder textHolder : textHolderList) {
            // The check is on Placeable, so any placeable kind is dropped here, not only
            // TypedPlaceable.
            if (!(textHolder instanceof Placeable)) {
                textOnly.append(textHolder.getText());
            }
        }

        return textOnly.toString();
    }

    public static String getTextWithWhite(final List<TextHolder> segment) {
        return getTextWithWhite(segment, null);
    }

    /**
     * Builds the segment string with each tag replaced by its equivalent text; tags without one
     * add nothing. When equivTextRanges is given, an (offset, length) range is appended for each
     * equivalent text, in order. Example: ["Hi ", tag with "\n", "there"] gives "Hi \nthere" and
     * range (3, 1).
     */
    public static String getTextWithWhite(final List<TextHolder> segment,
            final List<Range> equivTextRanges) {
        final StringBuilder result = new StringBuilder();
        final int max = segment.size();
        // pos tracks the length of result so far, so each recorded range starts at the offset
        // where its equivalent text was appended.
        int pos = 0;

        for (int i = 0; i < max; i++) {
            final TextHolder node = segment.get(i);
            if (node instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) node;
                final String equivText = tag.getEquivText();
                if (StringUtils.isNotEmpty(equivText)) {
                    final int eqTextLength = equivText.length();
                    result.append(equivText);
                    if (equivTextRanges != null) {
                        equivTextRanges.add(new Range(pos, eqTextLength));
                    }
                    pos += eqTextLength;
                }
            } else {
                final String text = node.getText();
                result.append(text);
                pos += text.length();
            }
        }

        return result.toString();
    }

    /**
     * Converts the content model to a holder list through XliffUtils and renders it without
     * recording ranges.
     */
    public static String getTextWithWhite(final XliffContent content) {
        return getTextWithWhite(XliffUtils.getContentAsList(content));
    }

    /**
     * Same as above, also filling equivTextRanges for later use by textWithWhiteToCleanRange.
     */
    public static String getTextWithWhite(final XliffContent content, final List<Range> equivTextRanges) {
        return getTextWithWhite(XliffUtils.getContentAsList(content), equivTextRanges);
    }

    /**
     * True when getFirstTagIndexNoText finds a leading tag block; the check to make before
     * removeLeadingSpaceAndTags, which throws otherwise.
     */
    public static boolean hasLeadingSpaceAndTags(final List<TextHolder> segment) {
        return (getFirstTagIndexNoText(segment, false) != -1);
    }

    /**
     * True when the segment has exactly two tags, one reachable from the start and one from the
     * end past only blank text. With exactly two tags the first and last tag are distinct, so
     * removeTwoSurroundingTags will not throw.
     */
    public static boolean hasOnlyTwoSurroundingTags(final List<TextHolder> segment) {
        final int numTags = countTags(segment);

        if (numTags != 2) {
            return false;
        }

        if (!hasTagAtBeginning(segment)) {
            return false;
        }

        return hasTagAtEnd(segment);
    }

    /**
     * True when the first tag in the leading run and the last tag in the trailing run are both
     * non-renderable and distinct, the first is opening, the last is closing, and they share a
     * non-blank reference id. Example: [bpt1, "Hi", ept1] with matching ids and non-renderable
     * tags gives true.
     */
    public static boolean hasSurroundingFormattingTags(final List<TextHolder> segment) {
        final int firstTag = getFirstNonRenderableTagIndexNoText(segment);
        if (firstTag == -1) {
            return false;
        }

        final int lastTag = getLastNonRenderableTagIndexNoText(segment);

        // The same index from both ends means a single tag, which cannot surround anything.
        if (lastTag == -1 || firstTag == lastTag) {
            return false;
        }

        final TypedPlaceable tag1 = (TypedPlaceable) segment.get(firstTag);
        final TypedPlaceable tag2 = (TypedPlaceable) segment.get(lastTag);

        return tag1.isOpeningTag()
                && tag2.isClosingTag()
                && StringUtils.isNotBlank(tag1.getReferenceId())
                && tag1.getReferenceId().equals(tag2.getReferenceId());
    }

    /**
     * True if a tag comes before any non-blank text; blank text in front is allowed, and an empty
     * list gives false.
     */
    public static boolean hasTagAtBeginning(final List<TextHolder> segment) {
        for (int i = 0, max = segment.size(); i < max; i++) {
            final TextHolder node = segment.get(i);
            if (node instanceof TypedPlaceable) {
                return true;
            } else if (!Text.isBlank(node.getText())) {
                return false;
            }
        }

        return false;
    }

    /**
     * Mirror of hasTagAtBeginning from the end of the list.
     */
    public static boolean hasTagAtEnd(final List<TextHolder> segment) {
        for (int i = segment.size() - 1; i >= 0; i--) {
            final TextHolder node = segment.get(i);
            if (node instanceof TypedPlaceable) {
                return true;
            } else if (!Text.isBlank(node.getText())) {
                return false;
            }
        }

        return false;
    }

    /**
     * True when a trailing tag block exists, it does not start the list, the holder just before it
     * is text, and that text's last non-space character is in esps. Example: [bpt1, "Done.  ",
     * ept1] gives true; [bpt1, "Done.", " ", ept1] gives false, because the holder before the
     * block is blank and leaves no character to test.
     */
    public static boolean hasTrailingSpaceAndTags(final List<TextHolder> segment) {
        final int lastTag = getLastTagIndexNoText(segment, false);

        if (lastTag != -1 && lastTag - 1 >= 0) {
            final TextHolder node = segment.get(lastTag - 1);

            if (!(node instanceof TypedPlaceable)) {
                final StringBuffer textBuf = new StringBuffer();
                final StringBuffer spaceBuf = new StringBuffer();
                // extractTrailingSpace splits off trailing blanks and non-breaking spaces, so the
                // punctuation test looks at the last visible character.
                extractTrailingSpace(node.getText(), textBuf, spaceBuf);

                if (textBuf.length() > 0) {
                    return (XliffHelper.esps.indexOf(textBuf.charAt(textBuf.length() - 1)) >= 0);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same conditions as hasTrailingSpaceAndTags without the punctuation test: any text holder,
     * even blank, before the trailing block gives true.
     */
    public static boolean hasTrailingSpaceAndTagsNoEsp(final List<TextHolder> segment) {
        final int lastTag = getLastTagIndexNoText(segment, false);

        if (lastTag != -1 && lastTag - 1 >= 0) {
            final TextHolder node = segment.get(lastTag - 1);

            return !(node instanceof TypedPlaceable);
        } else {
            return false;
        }
    }

    /**
     * Returns a new list in which each text holder is replaced by a new holder with every
     * whitespace run collapsed to one space, and a leading space is dropped when the text just
     * before it already ends with one. Tags are carried over as the same objects. Example: ["a  ",
     * "  b"] gives ["a ", "b"].
     */
    public static List<TextHolder> normalizeWhitespace(final List<TextHolder> segment) {
        final List<TextHolder> result = new ArrayList<TextHolder>();
        TextHolder last = null;

        for (TextHolder obj : segment) {
            if (obj instanceof TypedPlaceable) {
                last = null;
                result.add(obj);
                continue;
            }

            String text = obj.getText();
            // The \s class of Java regular expressions matches ASCII whitespace only, so
            // non-breaking spaces are left as they are.
            text = text.replaceAll("\\s+", " ");

            // last is cleared at each tag, so two texts separated by a tag each keep their own
            // space, as in ["a ", tag, " b"].
            if (last != null) {
                final String lastText = last.getText();
                if (lastText.endsWith(" ") && text.startsWith(" ")) {
                    text = text.substring(1);
                }
            }

            // last points at the normalized holder, so the next comparison sees the collapsed
            // text, not the original.
            last = obj = new TextHolder(text);
            result.add(obj);
        }

        return result;
    }

    /**
     * Moves the leading tag block found by getFirstTagIndexNoText, with the blank text inside it,
     * to the end of before, and then moves the leading whitespace of the first remaining text
     * after it as well. Throws a RuntimeException if there is no such block.
     */
    public static void removeLeadingSpaceAndTags(final List<TextHolder> segment,
            final List<TextHolder> before) {
        // Insert position fixed at before's original size; inserting each removed holder there
        // while walking backwards keeps the original order. Example: before [X], segment [t1, " ",
        // t2, " Hi"], firstTag 2 give before [X, t1, " ", t2].
        final int index = before.size();
        final int firstTag = getFirstTagIndexNoText(segment, false);

        if (firstTag == -1) {
            throw new RuntimeException(
                    "Segment doesn't contain tags at beginning, check with hasLeadingSpaceAndTags().");
        }

        // remove leading non-text nodes
        for (int i = segment.size() - 1; i >= 0; i--) {
            // Walking from the end means removing index i never shifts indices not yet visited,
            // which all lie below i.
            if (i <= firstTag) {
                before.add(index, segment.remove(i));
            }
        }

        // remove leading space from first text after tag
        if (segment.size() > 0) {
            final TextHolder node = segment.get(0);
            final StringBuffer textBuf = new StringBuffer();
            final StringBuffer spaceBuf = new StringBuffer();
            // Note the argument order: extractLeadingSpace takes the space buffer first, unlike
            // extractTrailingSpace. In the example above " Hi" becomes "Hi" and " " is appended to
            // before after the tags.
            extractLeadingSpace(node.getText(), spaceBuf, textBuf);

            if (spaceBuf.length() > 0) {
                segment.set(0, new TextHolder(textBuf.toString()));
                before.add(new TextHolder(spaceBuf.toString()));
            }
        }
    }

    /**
     * Moves a leading and a trailing block of paired, non-renderable tags, with any blank text in
     * them, into before and after, keeping order. Does nothing and throws nothing when either
     * block is missing or both ends land on the same tag.
     */
    public static void removeSurroundingFormattingTags(final List<TextHolder> segment,
            final List<TextHolder> before, final List<TextHolder> after) {
        // checkFontFormatting true: only non-renderable tags with a partner count toward the
        // blocks; renderable ones are passed over.
        final int tagStart = getFirstTagIndexNoText(segment, true);
        final int tagEnd = getLastTagIndexNoText(segment, true);

        if (tagStart == -1 || tagEnd == -1 || tagStart == tagEnd) {
            return;
        }

        // Holders for before go in at its original end, holders for after at its front, so both
        // lists end up in segment order.
        int startPos = before.size();

        // remove leading and tailing non-text nodes
        for (int i = segment.size() - 1; i >= 0; i--) {
            // Walking backwards, each removal only affects indices already visited, so tagStart
            // and tagEnd stay valid throughout the loop.
            if (i <= tagStart) {
                before.add(startPos, segment.remove(i));
            } else if (i >= tagEnd) {
                after.add(0, segment.remove(i));
            }
        }
    }

    /**
     * Peels blank text and tags whose type is in tagSpacesTypes off both ends into before and
     * after, then splits leading and trailing spaces off the first and last remaining text.
     * Example with DEFAULT_SPACETYPES: [" ", lb, "  Hello ", tab] gives before [" ", lb, "  "],
     * segment ["Hello"], after [" ", tab].
     */
    public static void removeSurroundingWhitespace(final List<TextHolder> segment,
            final List<TextHolder> before, final List<TextHolder> after,
            final String[] tagSpacesTypes) {
        if (segment.isEmpty()) {
            return;
        }

        // remove leading nodes
        while (segment.size() > 0) {
            // Each pass removes index 0 and appends to before, so before receives the leading
            // holders in their original order.
            final TextHolder node = segment.get(0);

            if (node instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) node;
                // The match is on the tag's type string, so a tag of any other type, or a
                // whitespace tag after the first real text, stays in the segment.
                if (ArrayUtils.contains(tagSpacesTypes, tag.getType().getType())) {
                    before.add(segment.remove(0));
                } else {
                    break;
                }
            } else if (StringUtils.isBlank(node.getText())) {
                before.add(segment.remove(0));
            } else {
                break;
            }
        }

        // Both buffers are reused for the leading and trailing steps; the extract methods empty
        // them before writing.
        final StringBuffer textBuf = new StringBuffer();
        final StringBuffer spaceBuf = new StringBuffer();

        // remove leading space from first text after tag
        if (!segment.isEmpty()) {
            final TextHolder node = segment.get(0);

            // Only a text holder is split; if the first remaining holder is a tag, nothing more
            // moves to before.
            if (!(node instanceof TypedPlaceable)) {
                extractLeadingSpace(node.getText(), spaceBuf, textBuf);
                if (spaceBuf.length() > 0) {
                    segment.set(0, new TextHolder(textBuf.toString()));
                    before.add(new TextHolder(spaceBuf.toString()));
                }
            }
        }

        // remove trailing nodes
        while (segment.size() > 0) {
            final TextHolder node = segment.get(segment.size() - 1);

            if (node instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) node;
                if (ArrayUtils.contains(tagSpacesTypes, tag.getType().getType())) {
                    // Inserting at index 0 while taking holders from the end keeps after in
                    // segment order.
                    after.add(0, segment.remove(segment.size() - 1));
                } else {
                    break;
                }
            } else if (StringUtils.isBlank(node.getText())) {
                after.add(0, segment.remove(segment.size() - 1));
            } else {
                break;
            }
        }

        // remove trailing space from last text before tag
        if (!segment.isEmpty()) {
            final TextHolder node = segment.get(segment.size() - 1);

            if (!(node instanceof TypedPlaceable)) {
                // If the whole segment was peeled away in the loops above, the isEmpty check skips
                // this step.
                extractTrailingSpace(node.getText(), textBuf, spaceBuf);
                if (spaceBuf.length() > 0) {
                    segment.set(segment.size() - 1, new TextHolder(textBuf.toString()));
                    after.add(0, new TextHolder(spaceBuf.toString()));
                }
            }
        }
    }

    /**
     * Moves the trailing tag block into the front of after, then splits the trailing spaces of the
     * holder just before the block into after as well. Throws a RuntimeException when there is no
     * block or it starts at index 0, leaving no holder before it. Example: [bpt1, "Done.  ", ept1]
     * gives segment [bpt1, "Done."] and after ["  ", ept1].
     */
    public static void removeTrailingSpaceAndTags(final List<TextHolder> segment,
            final List<TextHolder> after) {
        final int lastTag = getLastTagIndexNoText(segment, false);

        if (lastTag == -1 || lastTag - 1 < 0) {
            throw new RuntimeException(
                    "Segment doesn't contain tags at end, check with hasTrailingSpaceAndTags().");
        }

        // remove trailing non-text nodes
        for (int i = segment.size() - 1; i >= 0; i--) {
            // Walking backwards, removals at lastTag and above do not move lastTag - 1, which is
            // read right after the loop.
            if (i >= lastTag) {
                after.add(0, segment.remove(i));
            }
        }

        // remove trailing space from text before tag
        final TextHolder node = segment.get(lastTag - 1);
        final String text = node.getText();
        final StringBuffer textBuf = new StringBuffer();
        final StringBuffer spaceBuf = new StringBuffer();
        // Space found this way goes in front of the moved tags in after, matching its position in
        // the segment.
        extractTrailingSpace(text, textBuf, spaceBuf);
        if (spaceBuf.length() > 0) {
            segment.set(lastTag - 1, new TextHolder(textBuf.toString()));
            after.add(0, new TextHolder(spaceBuf.toString()));
        }
    }

    /**
     * Moves everything up to and including the first tag into before and everything from the last
     * tag on into after, whatever lies between. Unlike the NoText variants, it does not require
     * the tags to sit at the edges, so text outside them moves too.
     */
    public static void removeTwoSurroundingTags(final List<TextHolder> segment,
            final List<TextHolder> before, final List<TextHolder> after) {
        final int tagStart = getFirstTagIndex(segment);
        final int tagEnd = getLastTagIndex(segment);

        // Fewer than two tags leaves the same index at both ends or -1, which is reported as an
        // error.
        if (tagStart == -1 || tagEnd == -1 || tagStart == tagEnd) {
            throw new RuntimeException("Segment does not contain 2 tags, check with hasOnlyTwoSurroundingTags().");
        }

        final int startPos = before.size();

        // remove leading and tailing non-text nodes
        for (int i = segment.size() - 1; i >= 0; i--) {
            // before gets its holders at its original end and after at its front, both in segment
            // order.
            if (i <= tagStart) {
                before.add(startPos, segment.remove(i));
            } else if (i >= tagEnd) {
                after.add(0, segment.remove(i));
            }
        }
    }

    /**
     * Maps a range measured in the getTextWithWhite string onto the string without equivalent
     * texts, changing range in place. equivTextRanges must be in ascending order as
     * getTextWithWhite builds it. Example on "Hi \nthere" with (3, 1): range (4, 5) becomes (3,
     * 5), and (2, 3) becomes (2, 2).
     */
    public static void textWithWhiteToCleanRange(final Range range, final List<Range> equivTextRanges) {
        // Going from the last equivalent text back to the first means each one's offset has only
        // been affected by removals that come after it, which do not shift it.
        for (int i = equivTextRanges.size() - 1; i >= 0; i--) {
            final Range etRange = equivTextRanges.get(i);
            final int etLength = etRange.getLength();
            final int etStartOffset = etRange.getOffset();
            final int etEndOffset = etStartOffset + etLength;

            final int rangeLength = range.getLength();
            final int rangeStartOffset = range.getOffset();
            final int rangeEndOffset = rangeStartOffset + rangeLength;

            // Case: the range starts at or before this equivalent text. If it ends inside, it is
            // cut to end where the equivalent text starts; if it spans it, its length shrinks by
            // the equivalent text's length. A range ending at or before the start is left as is.
            if (rangeStartOffset <= etStartOffset) {
                if (rangeEndOffset > etStartOffset) {
                    if (rangeEndOffset <= etEndOffset) {
                        range.setLength(etStartOffset - rangeStartOffset);
                    } else {
                        range.setLength(rangeLength - etLength);
                    }
                }
            } else {
                // Case: the range starts inside the equivalent text. It is moved to the equivalent
                // text's start and keeps only the part after its end, or becomes empty if it ends
                // inside.
                if (rangeStartOffset < etEndOffset) {
                    range.setOffset(etStartOffset);
                    if (rangeEndOffset <= etEndOffset) {
                        range.setLength(0);
                    } else {
                        range.setLength(rangeEndOffset - etEndOffset);
                    }
                } else {
                    // Case: the range lies wholly after this equivalent text, so it shifts left by
                    // the removed length.
                    range.setOffset(rangeStartOffset - etLength);
                }
            }
        }
    }

    /**
     * Splits text at its first character that Text.isBlankOrNbsp rejects: the part before goes to
     * spaceBuf and the rest to textBuf. Text made only of such characters, or empty, goes wholly
     * to spaceBuf and leaves textBuf empty.
     */
    private static void extractLeadingSpace(final String text, final StringBuffer spaceBuf,
            final StringBuffer textBuf) {
        // Clearing both buffers lets callers reuse them across calls without leftover content.
        textBuf.setLength(0);
        spaceBuf.setLength(0);

        for (int i = 0, max = text.length(); i < max; i++) {
            if (!Text.isBlankOrNbsp(text.charAt(i))) {
                spaceBuf.append(text, 0, i);
                textBuf.append(text.substring(i));
                return;
            }
        }

        spaceBuf.append(text);
    }

    /**
     * Mirror of extractLeadingSpace from the end, with the buffers in the opposite argument order:
     * textBuf gets everything up to the last character Text.isBlankOrNbsp rejects, spaceBuf the
     * rest. Example: "Done.  " gives "Done." and "  ".
     */
    private static void extractTrailingSpace(final String text, final StringBuffer textBuf,
            final StringBuffer spaceBuf) {
        textBuf.setLength(0);
        spaceBuf.setLength(0);

        for (int i = text.length() - 1; i >= 0; i--) {
            if (!Text.isBlankOrNbsp(text.charAt(i))) {
                textBuf.append(text, 0, i + 1);
                spaceBuf.append(text.substring(i + 1));
                return;
            }
        }

        spaceBuf.append(text);
    }

    /**
     * Highest tag index among the top-level placeables, starting from 0 so content without tags
     * gives 0.
     */
    private static int findMaxTagId(final XliffContent content) {
        int maxId = 0;

        for (final TextHolder obj : content.getTextHolderIterator()) {
            if (obj instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) obj;
                // Every placeable index must be a decimal integer; Integer.parseInt throws
                // NumberFormatException otherwise.
                final int tagId = Integer.parseInt(tag.getIndex());
                maxId = Math.max(maxId, tagId);
            }
        }

        return maxId;
    }

    /**
     * Highest reference id among the top-level paired or isolated tags, starting from 0.
     */
    private static int findMaxTagRId(final XliffContent content) {
        int maxRid = 0;

        for (final TextHolder obj : content.getTextHolderIterator()) {
            if (obj instanceof TypedPlaceable) {
                final TypedPlaceable tag = (TypedPlaceable) obj;
                // Standalone tags are skipped, so their reference ids are never parsed; every
                // other tag's reference id must be a decimal integer.
                if (!tag.isStandalone()) {
                    final int tagId = Integer.parseInt(tag.getReferenceId());
                    maxRid = Math.max(maxRid, tagId);
                }
            }
        }

        return maxRid;
    }

    /**
     * Finds the opening partner of a closing tag by reference id: ept looks for bpt, ex for bx,
     * and any other name throws a RuntimeException.
     */
    private static Element getBuddyTag(final Element segment, final String tagName, final String rid) {
        String buddyTag;

        if (tagName.equals(PlaceableTagName.EPT.tagName())) {
            buddyTag = PlaceableTagName.BPT.tagName();
        } else if (tagName.equals(PlaceableTagName.EX.tagName())) {
            buddyTag = PlaceableTagName.BX.tagName();
        } else {
            throw new RuntimeException("Unhandled tag name for buddy: " + tagName);
        }

        // The ".//" XPath searches all descendants of the segment element, so partners nested in
        // other elements are found; selectSingleNode returns the first match in document order, or
        // null if none.
        return (Element) segment.selectSingleNode(".//" + buddyTag + "[@"
                + XliffAttribute.REFERENCE_ID.attribute() + "='" + rid + "']");
    }

}
