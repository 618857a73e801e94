package org.brarimex.foundation3.tbx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.brarimex.foundation3.tbx.UpdateCommand.CommandEnum;
import org.brarimex.foundation3.tbx.UpdateCommand.TypeEnum;
import org.junit.jupiter.api.Test;

class TbxTermEntryTest {

	static UpdateCommand command(CommandEnum command, TypeEnum type, String parent, String marker, String subType,
			String value) {
		return new UpdateCommand(command, type, parent, marker, subType, value, null);
	}

	@Test
	void updateCommandsEditTheEntryAndReachTheCallback() {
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
		assertEquals(Arrays.asList("removeDescriptiond1", "updateNoten1"), calls);

		TbxLanguage language = entry.getLanguageIterator().next();
		TbxTerm term = language.getTermIterator().next();
		assertEquals("en-US", language.getLanguage().toString());
		assertEquals("hard disk", term.getContent().get(0).getText());
		assertFalse(term.getDescriptionIterator().hasNext());
		assertEquals("verb", entry.findTermNote("n1").getXmlElement().getText());

		// markers are unique within the entry; nothing is changed by a rejected command
		UpdateCommand duplicate = command(CommandEnum.ADD, TypeEnum.TERM, "l1", "n1", null, "x");
		assertThrows(RuntimeException.class, () -> entry.update(List.of(duplicate), null));
		assertEquals(1, term.getXmlElement().getParent().getParent().elements("tig").size());
		UpdateCommand unknown = command(CommandEnum.UPDATE, TypeEnum.TERM, null, "nope", null, "x");
		assertEquals("No term or more than one term has the marker nope.",
				assertThrows(RuntimeException.class, () -> entry.update(List.of(unknown), null)).getMessage());
	}
}
