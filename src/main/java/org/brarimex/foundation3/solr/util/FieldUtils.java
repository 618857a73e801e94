/*
 * Encodes typed values as segments of a field name and reads them back, using only ASCII letters,
 * digits and a few marks. Each write method appends one value to the FieldNameBuilder's internal
 * StringBuilder, and the matching read method pulls characters from a FieldNameIterator until
 * progress returns '_', then rebuilds the value. encode and decode give the base-32 digits used by
 * the bytes, strings and types forms. enumToTypes packs enum ordinals into the long form that
 * writeTypes emits and readTypes restores.
 */
package org.brarimex.foundation3.solr.util;

import com.ibm.icu.util.ULocale;

import org.brarimex.foundation3.solr.model.analyzer.TokenStreamType;

public class FieldUtils {

  static final char COMMAND = 'C';
  static final char TYPES = 'T';
  static final char LOCALE = 'L';
  static final char STRING = 'S';
  static final char UNCHECKED = '^';

  static final char NUMBER = 'I';
  static final char BYTES = 'B';
  static final char LINE = '-';
  static final char DOT = '.';
  static final char WILDCARD = '*';
  static final char SEPARATOR = '_';

  /**
   * Maps a base-32 digit to its value: 'A'-'J' give 0-9, and 'a'-'v' give 10-31 because 'a' minus
   * 'W' is 10. Any other character throws.
   */
  public static int decode(char c) {
    if (c >= 'A' && c <= 'J') {
      return c - 'A';
    } else if (c >= 'a' && c <= 'v') {
      return c - 'W';
    }
    throw new RuntimeException(String.format(Messages.getString("FieldNameUtils.3"), c)); //$NON-NLS-1$
  }

  /**
   * Inverse of decode, for example 12 gives 'c'; values outside 0-31 throw.
   */
  public static char encode(int i) {
    if (i >= 0 && i <= 9) {
      return (char) (i + 'A');
    } else if (i >= 10 && i <= 31) {
      return (char) (i + 'W');
    }
    throw new RuntimeException(String.format(Messages.getString("FieldNameUtils.4"), i)); //$NON-NLS-1$
  }

  /**
   * Packs ordinals 5 bits each, with the first element in the lowest bits, over a -1 start so
   * every bit above the last group stays 1. For ordinals [2,3] the low bits read 00011 00010 and
   * all higher bits are ones. The limit of ten elements keeps the groups within the 50 bits that
   * writeTypes checks.
   */
  public static <T extends Enum<T>> Long enumToTypes(T[] types) {
    if (types.length > 10)
      throw new IllegalArgumentException();
    long res = -1L;
    for (int i = types.length - 1; 0 <= i; i--) {
      int idx = types[i].ordinal();
      res <<= 5;
      res |= idx;
    }
    return res;
  }

  public static Long tokenStreamsToTypes(TokenStreamType... tokenStreams) {
    return enumToTypes(tokenStreams);
  }

  /**
   * @deprecated This function creates the new following:<br>
   *             <ul>
   *             <li>Each time a new String object is created with the method
   *             substring which may require a new memory allocation and data
   *             copying.
   *             <li>each time new ULocale object is created which implies the
   *             creation of several new private objects.
   *             </ul>
   */
  @Deprecated
  public static ULocale extractLocale(String field, int n) {
    // Walks back over n '_' separators so that n = 0 selects the last segment. For "a_en_US", n =
    // 0 gives "US" and n = 1 gives "en". Too few separators throws, though the leftmost segment is
    // reachable because a final -1 resets the start to 0.
    int lim = field.length();
    int from;
    for (;;) {
      from = lim;
      lim = field.lastIndexOf('_', lim - 1);
      if (n-- == 0)
        break;
      if (lim < 0) {
        throw new IllegalArgumentException();
      }
    }
    if (lim < 0) {
      lim = 0;
    } else {
      lim++;
    }
    return new ULocale(field.substring(lim, from));
  }

  public static boolean isValid(CharSequence field) {
    for (int i = 0; i < field.length(); i++) {
      if (!isValidChar(field, i))
        return false;
    }
    return true;
  }

  public static boolean isValidChar(CharSequence field, int i) {
    char c = field.charAt(i);
    // Underscores and ASCII letters are allowed anywhere; digits and '.' only after the first
    // position.
    return c == SEPARATOR || isLetter(c) || i != 0 && (isDigit(c) || c == DOT);
  }

  public static FieldNameBuilder newBuilder() {
    return new FieldNameBuilder();
  }

  public static FieldNameIterator newIterator() {
    return new FieldNameIterator();
  }

  public static TextFormatter newTextFormatter() {
    return new TextFormatter();
  }

  static boolean isDigit(char c) {
    return c >= '0' && c <= '9';
  }

  static boolean isLetter(char c) {
    return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
  }

  static byte[] readBytes(FieldNameIterator it, Void args) {
    int left = it.getPosition();
    int right = left;
    // Counts the characters up to the separator; the text is then re-read by index from the
    // starting position.
    for (; it.progress() != SEPARATOR;) {
      ++right;
    }
    int n = right - left;
    if ((n & 1) == 1) {
      throw new IllegalStateException();
    }
    byte[] res = new byte[n >>> 1];
    CharSequence txt = it.getText();
    int l = left;
    for (int r = 0; l < right;) {
      int c1 = decode(txt.charAt(l++));
      int c2 = decode(txt.charAt(l++));
      // Each byte is two digits holding one nibble each, so a digit above 15 cannot come from
      // writeBytes.
      if (c1 > 15 || c2 > 15) {
        throw new IllegalStateException();
      }
      res[r++] = (byte) (c1 << 4 | c2);
    }
    return res;
  }

  static StringBuilder readLocale(FieldNameIterator it, StringBuilder localeBuilder) {
    // An empty segment leaves the builder unchanged; a lone character before '_' throws.
    char c1 = it.progress();
    if (c1 == SEPARATOR) {
      return localeBuilder;
    }
    char c2 = it.progress();
    if (c2 == SEPARATOR) {
      throw new IllegalStateException(Messages.getString("FieldNameUtils.7"));
    }
    localeBuilder.append(c1).append(c2);
    c1 = it.progress();
    if (c1 == SEPARATOR) {
      return localeBuilder;
    }
    c2 = it.progress();
    if (c2 == SEPARATOR) {
      throw new IllegalStateException(Messages.getString("FieldNameUtils.7"));
    }
    // "enUSPOSIX" reads back as "en-US-POSIX". The limit check puts a '-' only before the first
    // character after the country.
    localeBuilder.append(LINE).append(c1).append(c2);
    int limit = localeBuilder.length();
    while ((c1 = it.progress()) != SEPARATOR) {
      if (localeBuilder.length() == limit) {
        localeBuilder.append(LINE);
      }
      localeBuilder.append(c1);
    }
    return localeBuilder;
  }

  static long readLong(FieldNameIterator it, Void v) {
    char c = it.progress();
    if (c == SEPARATOR) {
      return 0;
    }
    boolean positive;
    long res;
    // 'P' marks a non-negative value and 'N' a negative one. The digits accumulate as a negative
    // number so that "N9223372036854775808" fits without overflow. For "P42", res goes -4, then
    // -42, and -res returns 42.
    if (c == 'P') {
      positive = false;
    } else if (c == 'N') {
      positive = true;
    } else {
      throw new IllegalArgumentException();
    }
    for (res = 0L; (c = it.progress()) != SEPARATOR;) {
      if (!isDigit(c)) {
        throw new IllegalArgumentException();
      } else {
        res *= 10L;
        res -= c - 48;
      }
      // Rejects a running value that has wrapped to positive after overflowing.
      if (res > 1L) {
        throw new IllegalArgumentException();
      }
    }
    return positive ? res : -res;
  }

  static StringBuilder readString(FieldNameIterator it, StringBuilder b) {
    // Reverses writeString: bare letters are copied, '0' precedes a literal digit, and '1'-'9'
    // start an escaped character.
    for (char c; (c = it.progress()) != SEPARATOR;) {
      if (isLetter(c)) {
        b.append(c);
        continue;
      }
      if (!isDigit(c)) {
        throw new IllegalStateException();
      }
      int r;
      switch (c) {
      case '0':
        c = it.progress();
        if (isDigit(c)) {
          b.append(c);
          continue;
        }
        throw new IllegalStateException();
      case '8':
      case '9':
        // Value in base 32 [0x400-0x7FFF]; '9' marks the high bit 0x8000
        r = (decode(it.progress()));
        r <<= 5;
        r |= (decode(it.progress()));
        r <<= 5;
        r |= (decode(it.progress()));
        if (c == '9') {
          // Character > 0x7FFF
          r |= 0x8000;
          if (r < 0x8000 || r > 0xFFFF) {
            throw new IllegalStateException();
          }
        } else {
          if (r < 0x400 || r > 0x7FFF) {
            throw new IllegalStateException();
          }
        }
        break;
      case '7':
        // Value in base 32 [0xC0-0x3FF]
        r = (decode(it.progress()));
        r <<= 5;
        r |= (decode(it.progress()));
        if (r < 0xC0 || r > 0x3FF) {
          throw new IllegalStateException();
        }
        break;
      default:
        // '1'-'6' carry the high bits, followed by one base 32 digit [0x0-0xBF]
        r = c - '1';
        r <<= 5;
        r |= (decode(it.progress()));
        if (r < 0 || r > 0xBF) {
          throw new IllegalStateException();
        }
        break;
      }
      b.append((char) r);
    }
    return b;
  }

  static long readTypes(FieldNameIterator it, Void v) {
    int i = 0;
    long res = 0;
    // The first digit fills the lowest 5 bits, and the ones OR'd above the last group restore the
    // form built by enumToTypes.
    for (char c; (c = it.progress()) != SEPARATOR;) {
      long x = decode(c);
      res |= x << i;
      i += 5;
    }
    // More than ten digits would reach past the 50 bits that writeTypes accepts.
    if (i > 50)
      throw new IllegalArgumentException();
    return res | (-1L << i);
  }

  static StringBuilder readUnchecked(FieldNameIterator it, StringBuilder b) {
    char c;
    while ((c = it.progress()) != SEPARATOR) {
      b.append(c);
    }
    return b;
  }

  static void writeBytes(FieldNameBuilder b, byte[] bs) {
    if (bs == null)
      return;
    for (int i = 0; i < bs.length; i++) {
      int c = bs[i] & 0xFF;
      // High nibble first, so the byte 0x3C is written as "Dc".
      b.internal().append(encode(c >>> 4)).append(encode(c & 0xF));
    }
  }

  static void writeLocale(FieldNameBuilder b, CharSequence s) {
    if (s == null)
      return;
    StringBuilder localeBuilder = b.internal();
    // Keeps characters 0-1 and 3-4 and everything from 6 on, dropping the separators at positions
    // 2 and 5. "en_US_POSIX" becomes "enUSPOSIX".
    if (s.length() >= 2) {
      localeBuilder.append(s.charAt(0));
      localeBuilder.append(s.charAt(1));
    }
    if (s.length() >= 5) {
      localeBuilder.append(s.charAt(3));
      localeBuilder.append(s.charAt(4));
    }
    for (int i = 6; i < s.length(); i++) {
      localeBuilder.append(s.charAt(i));
    }
  }

  static void writeLong(FieldNameBuilder b, Long val) {
    if (val == null) {
      val = 0L;
    }
    StringBuilder sb = b.internal();
    long i = val.longValue();
    if (i < 0) {
      sb.append('N');
      // Negating Long.MIN_VALUE overflows, so its magnitude is written as a literal string. A null
      // value is written as "P0".
      if (i == Long.MIN_VALUE) {
        sb.append("9223372036854775808");
        return;
      }
      i = -i;
    } else {
      sb.append('P');
    }
    sb.append(i);
  }

  static void writeString(FieldNameBuilder b, CharSequence s) {
    if (s == null)
      return;
    StringBuilder sb = b.internal();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (isLetter(c)) {
        sb.append(c);
        continue;
      }
      if (isDigit(c)) {
        sb.append('0').append(c);
        continue;
      }
      int c2 = c;
      if (c2 < 0xC0) {
        // Below 0xC0 the bits above the low five give a lead digit of 1-6, written as decimal
        // text, followed by one base-32 digit. '_' (95) becomes "3v".
        sb.append((c2 >>> 5) + 1).append(encode(c2 &= 0x1F));
      } else if (c2 < 0x400) {
        // 0xC0-0x3FF: '7' then two digits, so 0xE9 becomes "7HJ".
        sb.append('7').append(encode(c2 >>> 5)).append(encode(c2 &= 0x1F));
      } else {
        if (c2 < 0x8000) {
          // Character below 0x8000
          sb.append('8');
        } else {
          // Character > 0x7FFF
          sb.append('9');
          // '9' records the dropped top bit, leaving 15 bits for the three digits that follow.
          c2 &= 0x7FFF;
        }
        int c3 = c2 & 0x1F;
        c2 >>>= 5;
        sb.append(encode(c2 >>> 5)).append(encode(c2 & 0x1F)).append(encode(c3));
      }
    }
  }

  static void writeTypes(FieldNameBuilder b, long c) {
    // Bits 50-63 must all be ones, as enumToTypes leaves them. The loop then emits groups from the
    // lowest bit until the arithmetic shift leaves only ones.
    if ((c | 0x3FFFFFFFFFFFFL) != -1L) {
      throw new IllegalArgumentException();
    }
    StringBuilder sb = b.internal();
    for (; c != -1L; c >>= 5) {
      sb.append(encode((int) (c & 0x1F)));
    }
  }

  static void writeUnchecked(FieldNameBuilder b, CharSequence s) {
    if (s != null) {
      // The text is appended without escaping, so readUnchecked stops at its first '_'.
      b.internal().append(s);
    }
  }

}
