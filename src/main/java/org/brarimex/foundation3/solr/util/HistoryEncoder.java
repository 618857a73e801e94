package org.brarimex.foundation3.solr.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.lucene.util.BytesRef;
import org.apache.solr.common.util.JavaBinCodec;
import org.brarimex.foundation3.solr.model.update.RevisionCommand;
import org.brarimex.foundation3.solr.model.update.RevisionDocumentHolder;

/**
 * This utility class is responsible for reading and writing history revision
 * documents.<BR>
 * The data structure is based on 2 different layers as below,<BR>
 * <B>Header:</B> - total 20 bytes.<BR>
 * The header consists of 2 parts.<BR>
 * <OL>
 * <LI>4bytes: Revision (28bits) + Type(3bits) + Visibility(1bit)
 * <LI>16bytes: session GUID
 * </OL>
 * <B>Payload:</B> - optional<BR>
 * Payload can be empty or any data object supported by {@link JavaBinCodec}.
 */
public class HistoryEncoder {

  /**
   * Extracts the document holder from input data.<BR>
   *
   * @param o
   *          Either one of {@link java.nio.ByteBuffer}, {@code byte[]} or
   *          {@link BytesRef} is acceptable.
   * @see RevisionDocumentHolder
   */
  public static RevisionDocumentHolder decodeRevisionDocumentHolder(Object o) {
    // toBuffer guarantees at least 20 bytes, so the header reads below stay within the data.
    ByteBuffer bb = toBuffer(o);
    byte[] cb = bb.array();
    int cp = bb.position();
    int cl = bb.limit() - cp;
    try {
      ByteArrayInputStream cis = new ByteArrayInputStream(cb, cp, cl);
      int i = 0;
      // Reads the 4-byte header word big-endian, the order encodeRevisionDocumentHolder writes it.
      for (int j = 24; j >= 0; j -= 8) {
        i |= cis.read() << j;
      }
      UniqueIdentifier session = UniqueIdentifier.newInstance();
      cis.read(session.internal());
      Object payload = null;
      // Anything after the 20-byte header is a JavaBinCodec payload.
      if (cl > 20) {
        JavaBinCodec bc = new JavaBinCodec();
        payload = bc.unmarshal(cis);
      }
      // Layout: revision in bits 4-31, type in bits 1-3, visibility in bit 0.
      return new RevisionDocumentHolder(i >>> 4, RevisionCommand.fromCode(i >>> 1 & 7), (i & 1) == 1, session, payload);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Encodes the input document holder into byte buffer.
   *
   * @see RevisionDocumentHolder
   */
  public static ByteBuffer encodeRevisionDocumentHolder(RevisionDocumentHolder r) {
    try {
      ByteArrayOutputStream cos = new ByteArrayOutputStream();
      int i = r.getRevision();
      // Revision must fit in 28 bits and the type code in 3 bits, otherwise neighbouring fields
      // are overwritten.
      i = i << 3 | r.getType().code();
      i = i << 1 | (r.isVisible() ? 1 : 0);
      for (int j = 24; j >= 0; j -= 8) {
        cos.write(i >>> j & 0xFF);
      }
      byte[] session = r.getSession().internal();
      for (byte b : session) {
        cos.write(b);
      }
      Object payload = r.getPayload();
      if (payload != null) {
        JavaBinCodec bc = new JavaBinCodec() {

          @Override
          public void writeTag(byte tagByte) throws IOException {
            if (tagByte == 0)
              throw new RuntimeException();
            super.writeTag(tagByte);
          }

        };
        bc.marshal(payload, cos);
      }
      byte[] b = cos.toByteArray();
      return ByteBuffer.wrap(b, 0, b.length);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads the input data and extracts the payload out if any available.<BR>
   * The data must not be {@code null}.
   *
   * @see #isEmpty(Object)
   *
   * @param o
   *          Any available source can be used, either one of
   *          {@link java.nio.ByteBuffer}, {@code byte[]} or
   *          {@link BytesRef}
   * @return Any object if available or {@code null} for no payload.
   */
  public static Object getPayload(Object o) {
    ByteBuffer bb = toBuffer(o);
    byte[] cb = bb.array();
    // Starts just past the 20-byte header. A result of zero or less means the data holds only a
    // header.
    int cp = bb.position() + 20;
    int cl = bb.limit() - cp;
    try {
      if (cl <= 0)
        return null;
      ByteArrayInputStream cis = new ByteArrayInputStream(cb, cp, cl);
      JavaBinCodec bc = new JavaBinCodec();
      return bc.unmarshal(cis);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Gets the revision number from input data.
   */
  public static int getRevision(Object o) {
    ByteBuffer bb = toBuffer(o);
    byte[] cb = bb.array();
    int res = 0;
    for (int i = 0; i < 4; i++) {
      res <<= 8;
      res |= cb[i + bb.position()] & 0xFF;
    }
    // Drops the type and visibility bits from the header word.
    return res >>> 4;
  }

  /**
   * Gets the session unique id from input data.
   */
  public static UniqueIdentifier getSession(Object o) {
    ByteBuffer bb = toBuffer(o);
    UniqueIdentifier uid = UniqueIdentifier.newInstance();
    System.arraycopy(bb.array(), bb.position() + 4, uid.internal(), 0, 16);
    return uid;
  }

  /**
   * Gets the document type from input data.
   */
  public static RevisionCommand getType(Object o) {
    ByteBuffer bb = toBuffer(o);
    byte[] cb = bb.array();
    // Byte 3 holds the low header bits; masking with 7 removes the sign extension from the byte.
    return RevisionCommand.fromCode(cb[3 + bb.position()] >>> 1 & 7);
  }

  /**
   * Determines if the input data has a payload whose tag byte equals 16.
   */
  public static boolean isBuffered(Object o) {
    ByteBuffer bb = toBuffer(o);
    // Skips the 20-byte header and one further byte of the codec stream.
    int cp = bb.position() + 21;
    return bb.limit() - cp >= 1 && bb.array()[cp] == 16;
  }

  /**
   * Determines if the argument is an empty buffer or not.<BR>
   * Returns {@code true} if the input is {@code null} or contains the header
   * only.
   *
   * @return {@code false} if a payload is present, otherwise {@code true}.
   */
  public static boolean isEmpty(Object o) {
    // Checked before toBuffer, which would throw on null.
    if (o == null)
      return true;
    ByteBuffer bb = toBuffer(o);
    return bb.limit() - bb.position() <= 20;
  }

  /**
   * Tests if the current revision document is creating a visible result.
   */
  public static boolean isVisible(Object o) {
    ByteBuffer bb = toBuffer(o);
    return (bb.array()[3 + bb.position()] & 1) == 1;
  }

  /**
   * Converts any data object to a {@linkplain java.nio.ByteBuffer}
   *
   * @param o
   *          The expected values can be either one of
   *          {@link java.nio.ByteBuffer}, {@code byte[]} or
   *          {@link BytesRef}
   * @return The converted result.
   * @throws RuntimeException
   *           If illegal data type is given or the argument does not contain
   *           any header.
   */
  public static ByteBuffer toBuffer(Object o) {
    ByteBuffer b = null;
    if (o instanceof ByteBuffer) {
      b = (ByteBuffer) o;
      // The readers index array() from position(), so a sliced buffer is rewrapped at its offset.
      if (b.arrayOffset() != 0) {
        b = ByteBuffer.wrap(b.array(), b.arrayOffset() + b.position(), b.remaining());
      }
    } else if (o instanceof byte[]) {
      byte[] bs = (byte[]) o;
      b = ByteBuffer.wrap((byte[]) o, 0, bs.length);
    } else if (o instanceof BytesRef) {
      BytesRef bf = (BytesRef) o;
      b = ByteBuffer.wrap(bf.bytes, bf.offset, bf.length);
    } else {
      throw new RuntimeException();
    }
    // Anything shorter than the 20-byte header is rejected here, so every header accessor can
    // index without further checks.
    if (b.limit() - b.position() < 20) {
      throw new RuntimeException();
    }
    return b;
  }

  /**
   * Invalidates the input data argument.
   *
   * <BR>
   * Encoding: clears the visibility bit (bit 0) at (3 + position)
   *
   * @return The buffer wrapping the modified input data.
   */
  public static ByteBuffer turnInvisible(Object o) {
    // Changes the given data in place, since the buffer shares the caller's array.
    ByteBuffer b = toBuffer(o);
    int a = b.array()[3 + b.position()] & 0xFE;
    b.array()[3 + b.position()] = (byte) a;
    return b;
  }

  /**
   * Determines if the given session match the data argument.
   *
   * @param o
   *          The expected values can be either one of
   *          {@link java.nio.ByteBuffer}, {@code byte[]} or
   *          {@link BytesRef}
   * @return {@code true} if the session match the data argument
   */
  public static boolean matchSession(Object o, UniqueIdentifier session) {
    ByteBuffer b = toBuffer(o);
    // A null session never matches.
    if (session != null) {
      for (int i = 0; i < 16; i++) {
        if (b.array()[i + b.position() + 4] != session.internal()[i])
          return false;
      }
      return true;
    }
    return false;
  }

}
