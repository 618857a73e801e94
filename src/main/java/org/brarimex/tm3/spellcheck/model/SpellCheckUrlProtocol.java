/*
 * Lists the URL protocol prefixes for spell check sources; each constant stores its prefix string,
 * which getProtocol returns.
 */
package org.brarimex.tm3.spellcheck.model;

public enum SpellCheckUrlProtocol {
    HUNSPELL("hunspell://");
    private String _protocol;

    SpellCheckUrlProtocol(String protocol) {
        _protocol = protocol;
    }

    public String getProtocol() {
        return _protocol;
    }
}
