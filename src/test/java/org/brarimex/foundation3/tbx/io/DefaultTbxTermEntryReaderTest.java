/*
 * Reads TBX term entries from class-path resources and from a writer's output, and flattens each
 * entry into comparable lines with read(). Validation against the TBX schema goes through a
 * callback that collects errors. readItem hands out entries one by one until it returns null, and
 * an optional language list limits the languages kept. The last test writes an entry with
 * DefaultTbxTermEntryWriter. It checks that & and < in a term and a description read back as
 * written and that the output validates.
 */
package org.brarimex.foundation3.tbx.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.callback.AbstractValidationCallback;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.tbx.TbxAuxInfoIteratorHelper.TbxDescriptionIterator;
import org.brarimex.foundation3.tbx.TbxDescription;
import org.brarimex.foundation3.tbx.TbxLanguage;
import org.brarimex.foundation3.tbx.TbxTerm;
import org.brarimex.foundation3.tbx.TbxTermEntry;
import org.junit.jupiter.api.Test;

class DefaultTbxTermEntryReaderTest {

	/**
	 * Collects errors and fatal errors for the asserts and drops warnings; term counts and
	 * description types come from the base class.
	 */
	static class Errors extends AbstractValidationCallback {
		final List<Exception> errors = new ArrayList<>();

		Errors() {
			super(1);
		}

		@Override
		public void notifyError(Exception exception) {
			errors.add(exception);
		}

		@Override
		public void notifyFatalError(Exception exception) {
			errors.add(exception);
		}

		@Override
		public void notifyTermsValidated(int temp) {
		}

		@Override
		public void notifyWarning(Exception exception) {
		}
	}

	/**
	 * Joins the text of every holder in order.
	 */
	static String text(List<TextHolder> content) {
		StringBuilder text = new StringBuilder();
		content.forEach(holder -> text.append(holder.getText()));
		return text.toString();
	}

	/** "lang: term [descrip type=content]..." for each term of each entry. */
	static List<String> read(DefaultTbxTermEntryReader reader) {
		List<String> result = new ArrayList<>();
		// readItem returns null once the input is used up.
		for (TbxTermEntry entry = reader.readItem(); entry != null; entry = reader.readItem()) {
			// Entry-level descriptions come first, then one line per term with its own
			// descriptions. Term notes and language-level descriptions are not listed.
			for (TbxDescriptionIterator d = entry.getDescriptionIterator(); d.hasNext();) {
				TbxDescription description = d.next();
				result.add("entry [" + description.getType() + "=" + text(description.getContent()) + "]");
			}
			for (TbxTermEntry.TbxLanguageIterator l = entry.getLanguageIterator(); l.hasNext();) {
				TbxLanguage language = l.next();
				for (TbxLanguage.TbxTermIterator t = language.getTermIterator(); t.hasNext();) {
					TbxTerm term = t.next();
					StringBuilder line = new StringBuilder(language.getLanguage() + ": " + text(term.getContent()));
					for (TbxDescriptionIterator d = term.getDescriptionIterator(); d.hasNext();) {
						TbxDescription description = d.next();
						line.append(" [" + description.getType() + "=" + text(description.getContent()) + "]");
					}
					result.add(line.toString());
				}
			}
		}
		return result;
	}

	static InputStream resource(String name) {
		// Resources live under /tbx/ on the test class path.
		return DefaultTbxTermEntryReaderTest.class.getResourceAsStream("/tbx/" + name);
	}

	@Test
	void readsTermsOfEveryLayoutAndFiltersLanguages() {
		assertEquals(Arrays.asList("entry [subjectField=IT]", "en-US: hard disk [DESCRIPTION=storage]",
				"de-DE: Festplatte", "de-DE: Harddisk", "fr-FR: souris"),
				read(new DefaultTbxTermEntryReader(resource("sample.tbx"))));
		// an entry left with no allowed language is dropped
		assertEquals(Arrays.asList("entry [subjectField=IT]", "de-DE: Festplatte", "de-DE: Harddisk"),
				read(new DefaultTbxTermEntryReader(resource("sample.tbx"), Arrays.asList("de-DE"))));
	}

	@Test
	void validatesAgainstTheTbxSchema() {
		Errors valid = new Errors();
		new DefaultTbxTermEntryReader(resource("sample.tbx")).validate(valid);
		assertEquals(List.of(), valid.errors);
		// Besides errors, validation counts terms and collects the description types at term and
		// entry level.
		assertEquals(2, valid.getTotalTerms());
		assertTrue(valid.getTermDescriptions().contains("DESCRIPTION"));
		assertTrue(valid.getTermEntryDescriptions().contains("subjectField"));

		Errors invalid = new Errors();
		new DefaultTbxTermEntryReader(resource("invalid.tbx")).validate(invalid);
		// An invalid file is reported through the callback; validate does not throw.
		assertFalse(invalid.errors.isEmpty());
	}

	@Test
	void writtenEntriesReadBackAndValidate() {
		TbxTermEntry entry = new TbxTermEntry();
		// The & and < in this term and description must be escaped by the writer and restored by
		// the reader.
		TbxTerm source = entry.addLanguage(Locale.makeLocale("en-US"), false).addTerm("R&D");
		source.addTermNote("partOfSpeech", "noun");
		source.addDescription("DESCRIPTION", "a < b");
		TbxLanguage german = entry.addLanguage(Locale.makeLocale("de-DE"), false);
		german.addTerm("F&E");
		german.addDescription("definition", "Forschung"); // before the tig, or the schema rejects it
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DefaultTbxTermEntryWriter writer = new DefaultTbxTermEntryWriter(out, null, Locale.makeLocale("en-US"));
		writer.writeTermEntry(entry);
		// The bytes are taken only after close, so the reader gets the finished document.
		writer.close();

		// The partOfSpeech note and the German definition are absent because read() lists neither
		// term notes nor language-level descriptions.
		assertEquals(Arrays.asList("en-US: R&D [DESCRIPTION=a < b]", "de-DE: F&E"),
				read(new DefaultTbxTermEntryReader(new ByteArrayInputStream(out.toByteArray()))));
		Errors errors = new Errors();
		// The first reader used up its stream, so validation gets a fresh one over the same bytes.
		new DefaultTbxTermEntryReader(new ByteArrayInputStream(out.toByteArray())).validate(errors);
		assertEquals(List.of(), errors.errors);
	}
}
