/*
 * Lists the qualifier values of a target state. The exact-match, fuzzy-match and mt-suggestion
 * values have no x- prefix; the rest are written with it.
 */
package org.brarimex.foundation3.xliff.model;

/**
 * Constant names are the values without "x-", upper-cased with '_' for '-'.
 */
public enum XliffTargetStateQualifierEnum {
    ALIGNED("x-aligned"),
    CLIENT_PROVIDED("x-client-provided"),
    EXACT_MATCH("exact-match"),
    FUZZY_MATCH("fuzzy-match"),
    GOLDEN_MATCH("x-golden-match"),
    IN_CONTEXT_MATCH("x-in-context-match"),
    MT_SUGGESTION("mt-suggestion"),
    NO_MATCH("x-no-match");

    private final String _qualifier;

    XliffTargetStateQualifierEnum(String qualifier) {
        _qualifier = qualifier;
    }

    /**
     * Returns the value as written in the document, prefix included.
     */
    public String getQualifier() {
        return _qualifier;
    }
}
