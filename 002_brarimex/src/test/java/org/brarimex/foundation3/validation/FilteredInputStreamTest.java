package org.brarimex.foundation3.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class FilteredInputStreamTest {

	@Test
	void filtersOnlyTheHeaderAndKeepsTheEncoding() throws Exception {
		String text = "<a x='1'>\n<b/>\n<a x='1'/>";
		FilteredInputStream input = new FilteredInputStream(new ByteArrayInputStream(text.getBytes("UTF-16LE")),
				"UTF-16LE", Map.of(Pattern.compile("x='1'"), "y='$2'"), Pattern.compile("<b/>"));
		assertEquals("<a y='$2'>\n<b/>\n<a x='1'/>", new String(IOUtils.toByteArray(input), "UTF-16LE"));
	}
}
