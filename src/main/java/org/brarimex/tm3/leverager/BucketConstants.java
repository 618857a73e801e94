/*
 * Holds int codes for match buckets as static constants; the private constructor keeps the class
 * from being instantiated.
 */
package org.brarimex.tm3.leverager;

public class BucketConstants {

    public static final int BUCKET_EXACT = 2;
    public static final int BUCKET_FILE = 0;
    public static final int BUCKET_FUZZIES = 7;
    public static final int BUCKET_GOLDEN = 1;
    public static final int BUCKET_IGNORED = 6;
    public static final int BUCKET_LEVERAGABLE = 3;
    /**
     * Shares the value 7 with BUCKET_FUZZIES, so the two codes cannot be told apart by value.
     */
    public static final int BUCKET_MT = BUCKET_FUZZIES;
    public static final int BUCKET_NOMATCH = 5;
    public static final int BUCKET_REPETITIONS = 4;

    private BucketConstants() {
    }
}
