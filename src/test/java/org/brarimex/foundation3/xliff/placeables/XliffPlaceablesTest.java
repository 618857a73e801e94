/*
 * Round-trips inline XLIFF content. Placeables built in code are written to inline XML through the
 * translatable content builder, parsed back with the placeable creator and written again, and the
 * two XML strings must match. The checks cover paired bpt and ept tags, standalone x tags with
 * equiv-text and isolated it tags. They also cover revision start and end tags with author and
 * date, a placeable holding a sub element and merged-paragraph placeables. A final check makes
 * sure an it tag without pos is rejected.
 */
package org.brarimex.foundation3.xliff.placeables;

import static org.brarimex.foundation3.placeables.PlaceableClosingType.CLOSE;
import static org.brarimex.foundation3.placeables.PlaceableClosingType.OPEN;
import static org.brarimex.foundation3.placeables.PlaceableClosingType.STANDALONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.junit.jupiter.api.Test;
import org.brarimex.foundation3.placeables.BreakPlaceableType;
import org.brarimex.foundation3.placeables.MergedParagraphPlaceable;
import org.brarimex.foundation3.placeables.MergedParagraphPlaceableType;
import org.brarimex.foundation3.placeables.Placeable;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.RevisionInfo;
import org.brarimex.foundation3.placeables.RevisionPlaceable;
import org.brarimex.foundation3.placeables.RevisionPlaceableType;
import org.brarimex.foundation3.placeables.StylePlaceableType;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.placeables.UniversalPlaceableType;

class XliffPlaceablesTest
{
    /** Reads inline XLIFF as the document model does: text nodes and placeables in order. */
    private static List<TextHolder> parse(String inline) throws Exception
    {
        // The fragment is wrapped in a source element so it parses as one XML document whose
        // children are the inline content.
        Element source = DocumentHelper.parseText("<source>" + inline + "</source>").getRootElement();
        // normalize merges adjacent text nodes, so each run of text between tags becomes a single
        // TextHolder.
        source.normalize();
        // The creator is built with null, and only createPlaceable is used on it.
        XliffPlaceableCreator creator = new XliffPlaceableCreator(null);
        List<TextHolder> holders = new ArrayList<>();
        for (Node node : (List<Node>) source.content())
        {
            // Elements become placeables and all other nodes become plain text holders.
            holders.add(node instanceof Element ? creator.createPlaceable((Element) node) : new TextHolder(node.getText()));
        }
        return holders;
    }

    /**
     * Writes holders back as inline XML, choosing the builder call by holder kind: plain text,
     * isolated placeable or paired placeable.
     */
    private static String write(List<TextHolder> holders)
    {
        XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT);
        for (TextHolder holder : holders)
        {
            if (!(holder instanceof TypedPlaceable))
            {
                builder.addText(holder.getText());
            }
            else if (((TypedPlaceable) holder).isIsolated())
            {
                // Isolated placeables take their own builder call, which writes an it element with
                // a pos attribute.
                builder.addIsolatedPlaceable((TypedPlaceable) holder);
            }
            else
            {
                builder.addPlaceable((TypedPlaceable) holder);
            }
        }
        return builder.getTranslatableContent().getContent();
    }

    @Test
    void textAndTagsGiveInlineXmlAndParseBack() throws Exception
    {
        // An open and a close bold tag tied by reference id 1, written as a bpt and ept pair.
        TypedPlaceable open = StylePlaceableType.BOLD.createPlaceable(OPEN, "<b>", "1");
        open.setReferenceId("1");
        TypedPlaceable close = StylePlaceableType.BOLD.createPlaceable(CLOSE, "</b>", "2");
        close.setReferenceId("1");
        // A standalone line break written as an x tag, whose newline equiv text appears as the
        // character reference &#10;.
        TypedPlaceable lineBreak = BreakPlaceableType.LINE_BREAK.createPlaceable(STANDALONE, "3");
        lineBreak.setEquivText("\n");
        // An isolated open span with reference id 2, written as an it tag with pos open.
        TypedPlaceable isolated = UniversalPlaceableType.createInstance("x-span").createPlaceable(OPEN, "<span>", "4");
        isolated.setIsolated(true);
        isolated.setReferenceId("2");

        String xml = write(List.of(new TextHolder("Fish & "), open, new TextHolder("chips"), close, lineBreak, isolated,
                new TextHolder("!")));
        // The ampersand in the text and the angle brackets of the native tags are escaped, and the
        // ept carries no ctype.
        assertEquals("Fish &amp; <bpt ctype=\"bold\" id=\"1\" rid=\"1\">&lt;b&gt;</bpt>chips"
                + "<ept id=\"2\" rid=\"1\">&lt;/b&gt;</ept><x ctype=\"lb\" id=\"3\" equiv-text=\"&#10;\"/>"
                + "<it ctype=\"x-span\" id=\"4\" rid=\"2\" pos=\"open\">&lt;span&gt;</it>!", xml);

        // Parsing yields seven holders in document order: "Fish & ", bpt, "chips", ept, x, it and
        // "!".
        List<TextHolder> parsed = parse(xml);
        assertEquals(xml, write(parsed));
        StringBuilder plain = new StringBuilder();
        parsed.stream().filter(h -> !(h instanceof Placeable)).forEach(h -> plain.append(h.getText()));
        assertEquals("Fish & chips!", plain.toString());

        // Index 3 is the ept, after the first text, the bpt and "chips".
        TypedPlaceable ept = (TypedPlaceable) parsed.get(3);
        assertEquals("bold", ept.getType().getType()); // no ctype: taken from the bpt with the same rid
        assertTrue(ept.isClosingTag());
        assertEquals("</b>", ept.getText());
        // The parsed ept's element gives the same XML as the one built in code.
        assertEquals(ept.getPlaceableElement().asXML(), close.getPlaceableElement().asXML());
        TypedPlaceable x = (TypedPlaceable) parsed.get(4);
        assertTrue(x.isEmpty() && x.isStandalone());
        assertEquals("\n", x.getEquivText());
        TypedPlaceable it = (TypedPlaceable) parsed.get(5);
        assertTrue(it.isIsolated() && it.isOpeningTag());
    }

    @Test
    void revisionsSubsAndMergedParagraphsSurviveTheRoundTrip() throws Exception
    {
        // An author with double quotes, a fixed date and a deletion type, all of which must
        // survive the round trip.
        RevisionInfo info = new RevisionInfo();
        info.setAuthor("Jo \"J\" Smith");
        info.setDate(new Date(1700000000000L));
        info.setRevisionTypeFromValue("DELETION");
        TypedPlaceable start = RevisionPlaceableType.REVISION_START.createPlaceable(OPEN, "1", info);
        start.setReferenceId("7");
        TypedPlaceable end = RevisionPlaceableType.REVISION_END.createPlaceable(CLOSE, "2");
        end.setReferenceId("7");
        // Content of the note: text, then a sub element referring to paragraph p-9, then text.
        PlaceableContentBuilder content = new XliffPlaceableContentBuilder();
        content.addText("[fn ");
        content.addSubElement("p-9", "html", "x-fnote");
        content.addText("]");
        // A generic placeable of type x-fnote holding that content.
        TypedPlaceable note = new TypedPlaceable(STANDALONE, content.getPlaceableContent(),
                PlaceableTypeHolder.createInstance("x-fnote"), "3");
        // Read back below as a MergedParagraphPlaceable.
        TypedPlaceable merged = MergedParagraphPlaceableType.createInstance().createPlaceable(STANDALONE, "4");

        String xml = write(List.of(start, new TextHolder("old"), end, note, merged));
        List<TextHolder> parsed = parse(xml);
        assertEquals(xml, write(parsed));

        RevisionInfo read = ((RevisionPlaceable) parsed.get(0)).getRevisionInfo();
        // DELETION reads back as revision type 1, and the full revision text matches the one
        // built.
        assertEquals(1, read.getRevisionType());
        assertEquals(info.toText(), read.toText());
        // Inside the attribute, the author's double quotes come back as single quotes.
        assertTrue(read.toText().contains("author=\"Jo 'J' Smith\""));
        // the document model compares this type by identity
        assertSame("x-revision", ((TypedPlaceable) parsed.get(2)).getType().getType());
        TypedPlaceable readNote = (TypedPlaceable) parsed.get(3);
        // The sub adds no text, so getText gives "[fn " followed by "]".
        assertEquals("[fn ]", readNote.getText());
        ListIterator<TextHolder> items = readNote.getContent().contentIterator();
        // Skip the leading text item to reach the sub.
        items.next();
        XliffSub sub = (XliffSub) items.next();
        assertEquals("p-9", sub.getParagraphId());
        assertTrue(parsed.get(4) instanceof MergedParagraphPlaceable);
    }

    @Test
    void isolatedTagWithoutPosIsRejected()
    {
        // An it element without pos fails to parse with XliffTranslatableContentException.
        assertThrows(XliffTranslatableContentException.class,
                () -> parse("<it ctype=\"bold\" id=\"1\" rid=\"1\">&lt;b&gt;</it>"));
    }
}
