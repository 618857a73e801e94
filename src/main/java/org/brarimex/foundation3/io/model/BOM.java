package org.brarimex.foundation3.io.model;

/**
 * Byte order marks of the Unicode encodings. UTF_32LE starts with the bytes of UTF_16LE, so a
 * reader must test it first.
 */
public enum BOM {

	UTF_32BE(Encoding.UTF_32BE, 0x00, 0x00, 0xFE, 0xFF), UTF_32LE(Encoding.UTF_32LE, 0xFF, 0xFE, 0x00, 0x00),
	UTF_8(Encoding.UTF_8, 0xEF, 0xBB, 0xBF), UTF_16BE(Encoding.UTF_16BE, 0xFE, 0xFF),
	UTF_16LE(Encoding.UTF_16LE, 0xFF, 0xFE);

	private final Encoding _encoding;

	private final byte[] _bytes;

	private BOM(Encoding encoding, int... bytes) {
		_encoding = encoding;
		_bytes = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			_bytes[i] = (byte) bytes[i];
		}
	}

	/**
	 * A copy, so callers cannot change the mark.
	 */
	public byte[] getBytes() {
		return _bytes.clone();
	}

	public Encoding getEncoding() {
		return _encoding;
	}

	/**
	 * The mark the given head of a file starts with, or null.
	 */
	public static BOM find(byte[] head, int length) {
		for (BOM bom : values()) {
			if (length >= bom._bytes.length) {
				int i = 0;
				while (i < bom._bytes.length && head[i] == bom._bytes[i]) {
					i++;
				}
				if (i == bom._bytes.length) {
					return bom;
				}
			}
		}
		return null;
	}
}
