/*
 * Holds the repeated whole words and sub-words as given; each getter returns an unmodifiable copy,
 * and List.copyOf throws if the list or any element is null.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.List;

public class RepeatedWords {

    private final List<String> _wholeWords;
    private final List<String> _subWords;

    public RepeatedWords(List<String> wholeWords, List<String> subWords) {
        _wholeWords = wholeWords;
        _subWords = subWords;
    }

    public List<String> getWholeWords() {
        return List.copyOf(_wholeWords);
    }

    public List<String> getSubWords() {
        return List.copyOf(_subWords);
    }

}
