package org.brarimex.foundation3.xliff.validator;

/**
 * A problem a validator found in a document.
 */
public class TranslatableError {
}
