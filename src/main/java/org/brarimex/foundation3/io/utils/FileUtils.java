package org.brarimex.foundation3.io.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.brarimex.foundation3.io.model.BOM;
import org.brarimex.foundation3.io.model.Encoding;
import org.brarimex.foundation3.io.model.FileStatus;

public class FileUtils {

	/**
	 * Bytes examined when the file has no BOM.
	 */
	private static final int SAMPLE_SIZE = 64 * 1024;

	/** Detects the encoding of a text file from its BOM or a sample of its bytes. */
	public static FileStatus getStatus(File file) throws IOException {
		byte[] sample = new byte[SAMPLE_SIZE];
		int length;
		InputStream input = new FileInputStream(file);
		try {
			length = IOUtils.read(input, sample);
		} finally {
			input.close();
		}

		BOM bom = BOM.find(sample, length);
		if (bom != null) {
			return new FileStatus(bom.getEncoding());
		}

		int evenZeros = 0, oddZeros = 0;
		for (int i = 0; i < length; i++) {
			if (sample[i] == 0) {
				if (i % 2 == 0) {
					evenZeros++;
				} else {
					oddZeros++;
				}
			}
		}
		// In UTF-16 text of mostly Latin characters the high byte of each unit is zero.
		int half = length / 2;
		if (half > 0 && oddZeros > half * 0.4 && evenZeros < half * 0.1) {
			return new FileStatus(Encoding.UTF_16LE);
		}
		if (half > 0 && evenZeros > half * 0.4 && oddZeros < half * 0.1) {
			return new FileStatus(Encoding.UTF_16BE);
		}

		return new FileStatus(isUtf8(sample, length, length < SAMPLE_SIZE) ? Encoding.UTF_8 : Encoding.WINDOWS_1252);
	}

	/**
	 * A sequence cut at the end of a partial sample does not count as an error.
	 */
	private static boolean isUtf8(byte[] bytes, int length, boolean complete) {
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		return !decoder.decode(ByteBuffer.wrap(bytes, 0, length), CharBuffer.allocate(length + 1), complete).isError();
	}
}
