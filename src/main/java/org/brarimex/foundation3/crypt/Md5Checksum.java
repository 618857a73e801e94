package org.brarimex.foundation3.crypt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 checksums as 32 lower-case hex digits.
 */
public class Md5Checksum {

	/**
	 * Of the bytes left in the stream; the stream is not closed.
	 */
	public static String createChecksum(InputStream input) throws IOException {
		return DigestUtils.md5Hex(input);
	}

	/**
	 * Of the stream's bytes followed by the UTF-8 bytes of the document path, so one content in
	 * two documents gives two checksums.
	 */
	public static String createChecksum(InputStream input, String documentPath) throws IOException {
		MessageDigest digest = DigestUtils.getMd5Digest();
		DigestUtils.updateDigest(digest, input);
		digest.update(documentPath.getBytes(StandardCharsets.UTF_8));
		return Hex.encodeHexString(digest.digest());
	}

	/**
	 * Of the UTF-8 bytes of the document path itself, so each path gets its own name.
	 */
	public static String createChecksum(String documentPath) {
		return DigestUtils.md5Hex(documentPath.getBytes(StandardCharsets.UTF_8));
	}
}
