/*
 * Holds a 128-bit identifier as a 16-byte array. It converts the identifier to and from 32
 * lowercase hex digits, dashed 8-4-4-4-12 text, two big-endian longs, and MD5 digests of text. The
 * static helpers work on raw arrays. Each instance wraps one mutable array that random(), set(...)
 * and setMD5(...) overwrite in place, returning this for chaining. Ordering, equality and hashing
 * all use the 16 bytes as unsigned values, so identifiers sort the same way as their lowercase hex
 * strings.
 */
package org.brarimex.foundation3.solr.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.UnicodeUtil;

public class UniqueIdentifier implements Comparable<UniqueIdentifier> {

  /**
   * Hex text that parse accepts becomes its bytes directly. Any other text, including hex of the
   * wrong length, becomes the MD5 digest of its UTF-8 bytes. So "00112233445566778899aabbccddeeff"
   * yields those bytes, while "doc-1" is hashed.
   */
  public static byte[] toBytes(final CharSequence str) {
    byte[] bytes = new byte[16];
    if (parse(bytes, 0, str) == false) {
      // A failed parse may already have written some bytes, so a new array replaces them.
      bytes = new byte[UnicodeUtil.calcUTF16toUTF8Length(str, 0, str.length())];
      UnicodeUtil.UTF16toUTF8(str, 0, str.length(), bytes);
      try {
        bytes = MessageDigest.getInstance("MD5").digest(bytes);
      } catch (final NoSuchAlgorithmException e) {
        throw new RuntimeException(e);
      }
    }

    return bytes;
  }

  public static BytesRef toBytesRef(final CharSequence str) {
    return new BytesRef(toBytes(str));
  }

  /** Holder for the singleton SecureRandom instance */
  private static class Internal {

    private static final SecureRandom GENERATOR = new SecureRandom();
  }

  static final char[] DIGITS = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
      'a', 'b', 'c', 'd', 'e', 'f'
  };

  public static UniqueIdentifier newInstance() {
    return new UniqueIdentifier(new byte[16]);
  }

  /**
   * Wraps the caller's array without copying it, so later set or random calls on the instance also
   * change that array.
   */
  public static UniqueIdentifier newInstance(final byte[] bytes) {
    if (bytes.length != 16) {
      throw new IllegalArgumentException();
    }

    return new UniqueIdentifier(bytes);
  }

  /**
   * Masking with 0xF0 before the unsigned shift keeps negative bytes correct: (byte) 0xA3 gives
   * "a3".
   */
  public static String toString(final byte[] bytes, final int offset) {
    final StringBuilder builder = new StringBuilder(32);
    for (int i = offset, end = (16 + offset); i < end; ++i) {
      builder.append(DIGITS[(0xF0 & bytes[i]) >>> 4]);
      builder.append(DIGITS[0x0F & bytes[i]]);
    }

    return builder.toString();
  }

  /**
   * Accepts 32 hex digits, or 36 characters with dashes before bytes 4, 6, 8 and 10, in either
   * letter case. Any other length, a missing dash or a non-hex character returns false, possibly
   * after some bytes were written.
   */
  private static boolean parse(final byte[] bytes, final int offset, final CharSequence str) {
    if ((bytes.length + offset) < 16) {
      return false;
    }

    // t is the index of the next byte that must be preceded by a dash; -1 means the 32-character
    // form, which has no dashes.
    int t = -1;
    if (str.length() != 32) {
      if (str.length() != 36) {
        return false;
      } else {
        t = 4;
      }
    }

    int j = 0;
    for (int i = 0; i < 16; ++i) {
      if (i == t) {
        if (str.charAt(j++) != '-') {
          return false;
        } else if (t < 10) {
          // Moves 4 to 6 to 8 to 10 and then stops, so byte 10 is the last one preceded by a dash.
          t += 2;
        }
      }

      final int d1 = toDigit(str.charAt(j++));
      final int d2 = toDigit(str.charAt(j++));
      if ((d1 < 0) || (d2 < 0)) {
        return false;
      }

      // The first digit fills the upper nibble: "a3" gives (10 << 4) | 3 = 0xA3.
      bytes[i + offset] = (byte) (((d1 << 4) | d2) & 0xFF);
    }

    return true;
  }

  private static int toDigit(final char c) {
    if ((c >= '0') && (c <= '9')) {
      return c - '0';
    } else if ((c >= 'a') && (c <= 'f')) {
      return c - 'a' + 10;
    } else if ((c >= 'A') && (c <= 'F')) {
      return c - 'A' + 10;
    } else {
      return -1;
    }
  }

  private final byte[] _bytes;

  private UniqueIdentifier(final byte[] bytes) {
    _bytes = bytes;
  }

  public byte[] bytes() {
    final byte[] result = new byte[16];
    System.arraycopy(_bytes, 0, result, 0, 16);

    return result;
  }

  @Override
  public int compareTo(final UniqueIdentifier other) {
    for (int i = 0; i < 16; ++i) {
      // Masks each byte to 0..255 so the comparison is unsigned: 0x80 sorts after 0x7F even though
      // it is negative as a Java byte.
      final int diff = (_bytes[i] & 0xFF) - (other._bytes[i] & 0xFF);
      if (diff != 0) {
        return diff;
      }
    }

    return 0;
  }

  @Override
  public boolean equals(final Object other) {
    if (other == null) {
      return false;
    } else if (other instanceof UniqueIdentifier) {
      return (compareTo((UniqueIdentifier) other) == 0);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return 31 + Arrays.hashCode(_bytes);
  }

  public long high() {
    long result = 0;
    for (int i = 0; i < 8; ++i) {
      result = (result << 8) | (_bytes[i] & 0xFF);
    }

    return result;
  }

  /**
   * Returns the backing array itself, unlike bytes(); writes through it change this identifier's
   * hash and ordering.
   */
  public byte[] internal() {
    return _bytes;
  }

  public long low() {
    long result = 0;
    for (int i = 8; i < 16; ++i) {
      result = (result << 8) | (_bytes[i] & 0xFF);
    }

    return result;
  }

  public UniqueIdentifier random() {
    Internal.GENERATOR.nextBytes(_bytes);

    return this;
  }

  public UniqueIdentifier set(final byte[] bytes) {
    if (bytes.length != 16) {
      throw new IllegalArgumentException();
    }

    System.arraycopy(bytes, 0, _bytes, 0, 16);

    return this;
  }

  /**
   * parse writes straight into _bytes, so bytes decoded before a bad character stay changed when
   * the exception is thrown.
   */
  public UniqueIdentifier set(final CharSequence str) {
    if (parse(_bytes, 0, str) == false) {
      throw new IllegalArgumentException();
    }

    return this;
  }

  /**
   * Each long is written big-endian, the inverse of high() and low(): set(0x0102030405060708L, 0L)
   * puts 0x01 in byte 0 and 0x08 in byte 7.
   */
  public UniqueIdentifier set(long high, long low) {
    for (int i = 7; i >= 0; --i) {
      _bytes[i] = (byte) (high & 0xFF);
      high >>>= 8;
    }

    for (int i = 15; i >= 8; --i) {
      _bytes[i] = (byte) (low & 0xFF);
      low >>>= 8;
    }

    return this;
  }

  public UniqueIdentifier setMD5(final byte[] bytes) {
    try {
      set(MessageDigest.getInstance("MD5").digest(bytes));
      return this;
    } catch (final NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Uses the same UTF-8 and MD5 steps as the fallback in toBytes, so for non-hex text both yield
   * the same bytes.
   */
  public UniqueIdentifier setMD5(final CharSequence str) {
    try {
      final byte[] buff = new byte[UnicodeUtil.calcUTF16toUTF8Length(str, 0, str.length())];
      UnicodeUtil.UTF16toUTF8(str, 0, str.length(), buff);
      set(MessageDigest.getInstance("MD5").digest(buff));

      return this;
    } catch (final NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  public String string() {
    final StringBuilder builder = new StringBuilder(32);
    for (int i = 0; i < 16; ++i) {
      builder.append(DIGITS[(0xF0 & _bytes[i]) >>> 4]);
      builder.append(DIGITS[0x0F & _bytes[i]]);
    }

    return builder.toString();
  }

  @Override
  public String toString() {
    return string();
  }
}
