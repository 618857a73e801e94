package org.brarimex.foundation3.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brarimex.foundation3.io.model.BOM;
import org.brarimex.foundation3.io.model.Encoding;
import org.brarimex.foundation3.io.utils.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

	@TempDir
	Path dir;

	private Encoding detect(byte[]... parts) throws Exception {
		File file = dir.resolve("f" + System.nanoTime()).toFile();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		for (byte[] part : parts) {
			bytes.write(part);
		}
		Files.write(file.toPath(), bytes.toByteArray());
		return FileUtils.getStatus(file).getEncoding();
	}

	@Test
	void encodingFromBomThenContent() throws Exception {
		byte[] text = "Caf\u00e9 na\u00efve".getBytes("UTF-16LE");
		assertEquals(Encoding.UTF_32LE, detect(BOM.UTF_32LE.getBytes(), "x".getBytes("UTF-32LE")));
		assertEquals(Encoding.UTF_16LE, detect(BOM.UTF_16LE.getBytes(), text));
		assertEquals(Encoding.UTF_8, detect(BOM.UTF_8.getBytes(), "x".getBytes("UTF-8")));
		assertEquals(Encoding.UTF_16LE, detect(text));
		assertEquals(Encoding.UTF_16BE, detect("Caf\u00e9 na\u00efve".getBytes("UTF-16BE")));
		assertEquals(Encoding.UTF_8, detect("Caf\u00e9".getBytes("UTF-8")));
		assertEquals(Encoding.WINDOWS_1252, detect("Caf\u00e9".getBytes("windows-1252")));
	}
}
