package org.brarimex.foundation3.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.io.utils.CsvLineBuilder;
import org.brarimex.foundation3.io.utils.CsvLineParser;
import org.junit.jupiter.api.Test;

class CsvTest {

	@Test
	void lineRoundTripQuotesOnlyWhereNeeded() {
		String line = CsvLineBuilder.buildLine(new String[] { "a", null, "b,c", "say \"hi\"", "x\ny", "" });
		assertEquals("a,,\"b,c\",\"say \"\"hi\"\"\",\"x\ny\",", line);
		assertArrayEquals(new String[] { "a", "", "b,c", "say \"hi\"", "x\ny", "" }, new CsvLineParser(line).parseLine());
		assertArrayEquals(new String[] { "" }, new CsvLineParser("").parseLine());
	}

	@Test
	void readerSplitsRecordsKeepsQuotedBreaksAndSkipsBom() throws Exception {
		String text = "\uFEFFsrc\t\"two\r\nlines\"\r\n\"a\"\"b\"\tc\rlast";
		CsvReader reader = new CsvReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8", true,
				true, '\t');
		List<String> fields = new ArrayList<String>();
		assertEquals(CsvReader.ReturnCode.RECORD_END, reader.readNextRecord(fields));
		assertEquals(List.of("src", "two\r\nlines"), fields);
		reader.readNextRecord(fields);
		assertEquals(List.of("a\"b", "c"), fields);
		reader.readNextRecord(fields);
		assertEquals(List.of("last"), fields);
		assertEquals(CsvReader.ReturnCode.FILE_END, reader.readNextRecord(fields));
	}
}
