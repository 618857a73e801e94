package org.brarimex.tm3.penalizer.autocorrector;

/**
 * One match of a chunk pattern in a segment: its text and its start and end offsets (end
 * exclusive).
 */
public class Chunk {

    private final int start;

    private final int end;

    private final String text;

    public Chunk(int start, int end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getText() {
        return text;
    }
}
