package org.brarimex.foundation3.xliff.splitmerge;

/**
 * Split after numberOfTags placeables and then numberOfCharacters characters.
 */
public class SplitPosition {

    private final int _numberOfTags;

    private final int _numberOfCharacters;

    public SplitPosition(int numberOfTags, int numberOfCharacters) {
        _numberOfTags = numberOfTags;
        _numberOfCharacters = numberOfCharacters;
    }

    public int getNumberOfTags() {
        return _numberOfTags;
    }

    public int getNumberOfCharacters() {
        return _numberOfCharacters;
    }

    /**
     * Both counts must be non-negative and the position must not be the very start.
     */
    public boolean isValid() {
        return _numberOfTags >= 0 && _numberOfCharacters >= 0 && _numberOfTags + _numberOfCharacters > 0;
    }
}
