/*
 * Checks TbxTermEntry built and edited through UpdateCommand lists. Each command names a marker
 * for the element it adds or targets and, when it adds, the parent's marker, so later commands can
 * point at earlier ones. update reports each applied command to a TbxTermEntryCallback. Here a
 * dynamic proxy stands in for it and records the method name plus its first argument. The second
 * test stores placeables made by TbxTranslatableContentBuilder in a term and reads them back.
 */
package org.brarimex.foundation3.tbx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.brarimex.foundation3.placeables.BreakPlaceableType;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.StylePlaceableType;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.tbx.UpdateCommand.CommandEnum;
import org.brarimex.foundation3.tbx.UpdateCommand.TypeEnum;
import org.brarimex.foundation3.tbx.placeables.TbxTranslatableContentBuilder;
import org.junit.jupiter.api.Test;

class TbxTermEntryTest {

	static UpdateCommand command(CommandEnum command, TypeEnum type, String parent, String marker, String subType,
			String value) {
		return new UpdateCommand(command, type, parent, marker, subType, value, null);
	}

	@Test
	void updateCommandsEditTheEntryAndReachTheCallback() {
		// Order matters: l1 must exist before t1 is added under it, and t1 before its note and
		// description. The final UPDATE finds t1 by marker alone, with no parent.
		TbxTermEntry entry = TbxTermEntry.createTbxTermEntry(Arrays.asList(
				command(CommandEnum.ADD, TypeEnum.LANG, null, "l1", null, "en-US"),
				command(CommandEnum.ADD, TypeEnum.TERM, "l1", "t1", null, "disk"),
				command(CommandEnum.ADD, TypeEnum.NOTE, "t1", "n1", "partOfSpeech", "noun"),
				command(CommandEnum.ADD, TypeEnum.DESCRIP, "t1", "d1", "DESCRIPTION", "storage"),
				command(CommandEnum.UPDATE, TypeEnum.TERM, null, "t1", null, "hard disk")), "e1");

		List<String> calls = new ArrayList<>();
		TbxTermEntryCallback callback = (TbxTermEntryCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TbxTermEntryCallback.class }, (proxy, method, args) -> calls.add(method.getName() + args[0]));
		entry.update(Arrays.asList(command(CommandEnum.REMOVE, TypeEnum.DESCRIP, null, "d1", null, null),
				command(CommandEnum.UPDATE, TypeEnum.NOTE, null, "n1", null, "verb")), callback);
		// Calls arrive in command order, each with the affected marker as its first argument.
		assertEquals(Arrays.asList("removeDescriptiond1", "updateNoten1"), calls);

		TbxLanguage language = entry.getLanguageIterator().next();
		TbxTerm term = language.getTermIterator().next();
		assertEquals("en-US", language.getLanguage().toString());
		assertEquals("hard disk", term.getContent().get(0).getText());
		assertFalse(term.getDescriptionIterator().hasNext());
		// findTermNote looks the note up by its marker within the whole entry.
		assertEquals("verb", entry.findTermNote("n1").getXmlElement().getText());

		// markers are unique within the entry; nothing is changed by a rejected command
		UpdateCommand duplicate = command(CommandEnum.ADD, TypeEnum.TERM, "l1", "n1", null, "x");
		assertThrows(RuntimeException.class, () -> entry.update(List.of(duplicate), null));
		// Two levels above the term element there is still one tig, so the refused term left
		// nothing behind.
		assertEquals(1, term.getXmlElement().getParent().getParent().elements("tig").size());
		UpdateCommand unknown = command(CommandEnum.UPDATE, TypeEnum.TERM, null, "nope", null, "x");
		// An UPDATE needs exactly one element with the marker; none or several give this message.
		assertEquals("No term or more than one term has the marker nope.",
				assertThrows(RuntimeException.class, () -> entry.update(List.of(unknown), null)).getMessage());
	}

	@Test
	void termWithEmptyPlaceablesReadsBack() {
		TbxTermEntry entry = TbxTermEntry.createTbxTermEntry(
				List.of(command(CommandEnum.ADD, TypeEnum.LANG, null, "l1", null, "en-US")), "e1");
		TbxTranslatableContentBuilder builder = new TbxTranslatableContentBuilder(TranslatableContentType.SEGMENT);
		// empty placeables are written as bx, ex and x
		builder.addPlaceable(StylePlaceableType.BOLD.createPlaceable(PlaceableClosingType.OPEN, "1"));
		builder.addText("disk");
		builder.addPlaceable(StylePlaceableType.BOLD.createPlaceable(PlaceableClosingType.CLOSE, "2"));
		builder.addPlaceable(BreakPlaceableType.LINE_BREAK.createPlaceable(PlaceableClosingType.STANDALONE, "3"));
		TbxTerm term = entry.getLanguageIterator().next().addTerm(builder.getTranslatableContent());

		List<TextHolder> content = term.getContent();
		// The four holders are the bold open, the text, the bold close and the line break, in the
		// order added.
		assertEquals(4, content.size());
		assertEquals("disk", content.get(1).getText());
		assertEquals(PlaceableClosingType.CLOSE, ((TypedPlaceable) content.get(2)).getClosingType());
		// The line-break placeable reports its type as lb.
		assertEquals("lb", ((TypedPlaceable) content.get(3)).getType().getType());
	}
}
