/*
 * Round-trips an ExchangedProject through a zip archive. The test writes the project XML with
 * ReaderWriterCommon's XStream setup, packs it with a folder through ZipArchiver, and reads it
 * back with ExchangedProjectReader. Each external item declares its XML field aliases and omitted
 * fields in configure. The second test checks that the reader applies these for an item class it
 * never wrote. It also checks that unknown item types become NonSupportedType while an unknown
 * root element fails.
 */
package org.brarimex.foundation3.exchangeproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.brarimex.foundation3.exchangeproject.archive.impl.ZipArchiver;
import org.brarimex.foundation3.exchangeproject.archive.impl.ZipDearchiver;
import org.brarimex.foundation3.exchangeproject.converter.NonSupportedType;
import org.brarimex.foundation3.exchangeproject.items.EditorOptionsExchangeableItem;
import org.brarimex.foundation3.exchangeproject.items.ExternalExchangeableItem;
import org.brarimex.foundation3.exchangeproject.items.StorableFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExchangedProjectReaderTest {

	public static class NoteItem extends ExternalExchangeableItem {
		String _note;
		String _secret;

		@Override
		public void configure(XConfig xconfig) {
			// The field is written and read under this alias, and _secret is neither written nor
			// read.
			xconfig.aliasField("project note", NoteItem.class, "_note");
			xconfig.omitField(NoteItem.class, "_secret");
		}
	}

	/** Only ever read: its alias is known from its configure alone. */
	public static class ReadItem extends ExternalExchangeableItem {
		String _value;

		@Override
		public void configure(XConfig xconfig) {
			xconfig.aliasField("the value", ReadItem.class, "_value");
		}
	}

	@TempDir
	Path dir;

	/**
	 * Each call writes the same project.zip, so a later call replaces the earlier archive; each
	 * test reads an archive before building the next. Every given file is stored under docs/ plus
	 * its name, and the XML goes in as the content file.
	 */
	File zip(String content, File... files) throws Exception {
		File zip = dir.resolve("project.zip").toFile();
		ZipArchiver archiver = new ZipArchiver(zip);
		for (File file : files) {
			archiver.addFile(new StorableFile(file, "docs/" + file.getName(), true));
		}
		archiver.addContentFile(content);
		archiver.archive();
		return zip;
	}

	@Test
	void writtenArchiveReadsBack() throws Exception {
		ExchangedProject project = new ExchangedProject();
		project.setProjectName("P1");
		EditorOptionsExchangeableItem options = new EditorOptionsExchangeableItem();
		options.setHideMtScore(true);
		NoteItem note = new NoteItem();
		note._note = "hello";
		note._secret = "kept out";
		project.getItems().add(options);
		project.getItems().add(note);
		// An empty anonymous subclass is enough to reach createAndInitXStream.
		String xml = new ReaderWriterCommon(CompressType.ZIP, EncryptionType.NONE) {
		}.createAndInitXStream().toXML(project);
		File folder = dir.resolve("in").toFile();
		Files.createDirectories(folder.toPath().resolve("sub"));
		Files.writeString(folder.toPath().resolve("sub/a.txt"), "A");
		File zip = zip(xml, folder);

		// XStream escapes the space of the alias as _.0020 in the element name.
		assertTrue(new ZipDearchiver(zip).readContentFile().contains("<project_.0020note>hello</project_.0020note>"));
		ExchangedProject read = new ExchangedProjectReader(zip, CompressType.ZIP, EncryptionType.NONE).read();
		assertEquals("P1", read.getProjectName());
		assertTrue(((EditorOptionsExchangeableItem) read.getItems().get(0)).isHideMtScore());
		NoteItem readNote = (NoteItem) read.getItems().get(1);
		assertEquals("hello", readNote._note);
		// The omitted field was never written, so it reads back as null.
		assertEquals(null, readNote._secret);

		File out = dir.resolve("out").toFile();
		// The folder was stored as docs/in, and this map sends that archive path to out.
		// Subfolders keep their relative path, so docs/in/sub/a.txt lands at out/sub/a.txt.
		new ExchangedProjectReader(zip, CompressType.ZIP, EncryptionType.NONE).extractFiles(Map.of("docs/in", out));
		assertEquals("A", Files.readString(out.toPath().resolve("sub/a.txt"), StandardCharsets.UTF_8));
	}

	@Test
	void readConfiguresExternalItemsAndToleratesUnknownTypesButNotAsTheRoot() throws Exception {
		// XStream writes the $ of a nested class name as _-, so this is the element name of
		// ReadItem.
		String item = ExchangedProjectReaderTest.class.getName() + "_-ReadItem";
		File zip = zip("<exchangedProject><projectName>P2</projectName><items><com.example.Gone><x>1</x></com.example.Gone>"
				+ "<" + item + "><the_.0020value>v</the_.0020value></" + item + "></items></exchangedProject>");
		ExchangedProject read = new ExchangedProjectReader(zip, CompressType.ZIP, EncryptionType.NONE).read();
		// The unknown item is kept as a NonSupportedType and does not stop the item after it.
		assertInstanceOf(NonSupportedType.class, read.getItems().get(0));
		assertEquals("v", ((ReadItem) read.getItems().get(1))._value);

		File other = zip("<com.example.Gone/>");
		assertThrows(ExchangeProjectException.class,
				() -> new ExchangedProjectReader(other, CompressType.ZIP, EncryptionType.NONE).read());
	}
}
