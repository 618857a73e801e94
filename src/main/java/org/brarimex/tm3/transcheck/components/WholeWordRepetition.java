package org.brarimex.tm3.transcheck.components;

/**
 * Data object that holds a repeated whole word and its number of repetitions
 * 
 */
public class WholeWordRepetition {

    private String word;
    private int numOfRepetitions;

    /**
     * Any word and any count, including zero or negative, are stored unchecked. Both can be
     * changed later through the setters.
     */
    public WholeWordRepetition(String word, int numOfRepetitions) {
        this.word = word;
        this.numOfRepetitions = numOfRepetitions;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public int getNumOfRepetitions() {
        return numOfRepetitions;
    }

    public void setNumOfRepetitions(int numOfRepetitions) {
        this.numOfRepetitions = numOfRepetitions;
    }

}
