/*
 * Captures the listing that VersionCollector.main prints and checks its heading, two module
 * entries, that modules appear in list order, and that a module whose class is absent is left out.
 */
package org.brarimex.tm3.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionCollectorTest {

	@Test
	void mainPrintsTheVersionsFoundOnTheClassPathInListOrder() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The default charset is used both here and in buffer.toString(), so the captured text
		// decodes consistently.
		System.setOut(new PrintStream(buffer, true));
		try {
			VersionCollector.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = buffer.toString();
		assertTrue(text.startsWith("GS4TR Jars and Versions:"));
		assertTrue(text.contains("gs4tr-foundation-locale 1.7.0"));
		assertTrue(text.contains("gs4tr-tm3-util 6.39.0"));
		assertTrue(text.indexOf("gs4tr-tm3-api ") < text.indexOf("gs4tr-tm3-util "));
		// no class of that name exists, so the entry is skipped
		assertFalse(text.contains("gs4tr-filters3-pdf"));
	}
}
