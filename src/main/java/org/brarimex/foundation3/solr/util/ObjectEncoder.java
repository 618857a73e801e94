/*
 * Converts objects to and from Solr's JavaBin format: encode marshals any value into a new byte
 * array, and decode reads one back from a byte array, a ByteBuffer's remaining bytes or a BytesRef
 * slice.
 */
package org.brarimex.foundation3.solr.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.apache.lucene.util.BytesRef;
import org.apache.solr.common.util.JavaBinCodec;

public class ObjectEncoder {

	/**
	 * Unmarshals JavaBin data from byte[], ByteBuffer or BytesRef. Any other type, or null, gives
	 * null, and codec errors are rethrown unchecked.
	 */
	public static Object decode(Object obj) {

		ByteArrayInputStream is = null;

		if (obj instanceof byte[]) {
			is = new ByteArrayInputStream((byte[]) obj);
		} else if (obj instanceof ByteBuffer) {
			// Reads from position to limit, shifted by arrayOffset, so the buffer must be
			// array-backed and its position is left unchanged.
			ByteBuffer buf = (ByteBuffer) obj;
			is = new ByteArrayInputStream(buf.array(), buf.arrayOffset() + buf.position(), buf.limit() - buf.position());
		} else if (obj instanceof BytesRef) {
			BytesRef buf = (BytesRef) obj;
			is = new ByteArrayInputStream(buf.bytes, buf.offset, buf.length);
		} else {
			return null;
		}

		try {
			// Each call builds its own codec, so calls share no codec state.
			JavaBinCodec codec = new JavaBinCodec();

			return codec.unmarshal(is);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	public static byte[] encode(Object input) {

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JavaBinCodec codec = new JavaBinCodec();
			codec.marshal(input, out);

			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
}
