package org.brarimex.foundation3.xliff.filters;

/**
 * What an {@link XliffAligner} aligns.
 */
public class XliffAlignerInitializeInfo {
}
