/*
 * Covers a slice of the 128-bit identifier space by its high 64 bits, _min to _max, read as
 * unsigned. The low half is all zeros at the minimum and all ones at the maximum. Each split()
 * halves the slice and lowers the depth by one. Splitting every piece until canSplit() is false
 * yields 2^depth ranges.
 */
package org.brarimex.foundation3.solr.util;

import java.util.UUID;

/**
 * The type is not designed for concurrency: {@link #split()} mutates this
 * instance.
 */
public class UniqueIdentifierRange {

  private static final char[] MIN_TRAIL;
  private static final char[] MAX_TRAIL;

  static {
    MIN_TRAIL = new char[16];
    MAX_TRAIL = new char[16];

    for (int i = 0; i < 16; ++i) {
      MIN_TRAIL[i] = '0';
      MAX_TRAIL[i] = 'f';
    }
  }

  public static UniqueIdentifierRange newInstance(final long total, final int batchSize) {
    return newInstance(calculateDepth(total, batchSize));
  }

  public static UniqueIdentifierRange newInstance(byte depth) {
    if (depth > 64) {
      throw new IllegalArgumentException();
    } else if (depth < 0) {
      depth = 0;
    }

    return new UniqueIdentifierRange(depth, 0L, -1L);
  }

  private byte _depth;
  private long _min;

  private long _max;

  public UniqueIdentifierRange() {
  }

  private UniqueIdentifierRange(final byte depth, final long min, final long max) {
    _depth = depth;
    _min = min;
    _max = max;
  }

  public boolean canSplit() {
    return (_depth > 0);
  }

  public byte depth() {
    return _depth;
  }

  public void setDepth(final byte depth) {
    _depth = depth;
  }

  public String minAsString() {
    return asString(_min, MIN_TRAIL);
  }

  public String maxAsString() {
    return asString(_max, MAX_TRAIL);
  }

  public UniqueIdentifier minAsId() {
    return UniqueIdentifier.newInstance().set(_min, 0L);
  }

  public UniqueIdentifier maxAsId() {
    return UniqueIdentifier.newInstance().set(_max, -1L);
  }

  public UUID minAsUUID() {
    return new UUID(_min, 0L);
  }

  public UUID maxAsUUID() {
    return new UUID(_max, -1L);
  }

  /**
   * Writes the long's 16 hex digits, most significant first, and then the 16-character trail,
   * giving the same 32-character form as UniqueIdentifier.string().
   */
  private String asString(final long l, final char[] trail) {
    final StringBuilder builder = new StringBuilder(32);
    for (int i = 60; i >= 0; i -= 4) {
      builder.append(UniqueIdentifier.DIGITS[(int) (l >>> i) & 0xF]);
    }

    builder.append(trail);
    return builder.toString();
  }

  public UniqueIdentifierRange split() {
    final long temp = _max;
    // The halves are added so that the sum stays in range. Starting from 0..0xFFFFFFFFFFFFFFFF,
    // this instance keeps 0..0x7FFFFFFFFFFFFFFF and returns
    // 0x8000000000000000..0xFFFFFFFFFFFFFFFF.
    _max = (_min >>> 1) + (_max >>> 1);

    return new UniqueIdentifierRange(--_depth, _max + 1, temp);
  }

  /**
   * 1,000,000 ids in batches of 1,000 gives log2(1000) ≈ 9.97, so depth 10 and 1024 ranges of
   * about 977 ids each. A total below batchSize gives a negative depth, which newInstance raises
   * to 0.
   */
  static byte calculateDepth(final long total, final int batchSize) {
    return (byte) Math.round(Math.log((double) total / batchSize) / Math.log(2.0));
  }
}
