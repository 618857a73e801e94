package org.brarimex.tm3.segmenter;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.abbreviations.Abbreviations;
import org.brarimex.foundation3.abbreviations.Followers;
import org.brarimex.tm3.breakiterator.MyBreakIterator;

/**
 * Finds segment boundaries in the text given to setText; the factory sets configuration, iterator,
 * abbreviations and followers before use.
 */
public interface SegmenterStrategy {

    /**
     * Sentinel -1, like BreakIterator.DONE, lies outside any valid text index.
     */
    public static final int DONE = -1;

    /**
     * Set break iterator for this strategy.
     * 
     * @param breakIterator
     */
    void setBreakIterator(MyBreakIterator breakIterator);

    /**
     * Set the abbreviations.
     * 
     * @param abbreviations The abbreviations
     */
    void setAbbreviations(Abbreviations abbreviations);

    /**
     * Set the followers.
     * 
     * @param followers The followers
     */
    void setFollowers(Followers followers);

    /**
     * Set the breaking followers.
     * 
     * @param breakingFollowers The breaking followers
     */
    void setBreakingFollowers(Followers breakingFollowers);

    /**
     * Set the configuration associated to this strategy
     * 
     * @param config
     */
    void setConfiguration(Configuration config);

    /**
     * Set the text to break
     * 
     * @param content The text
     */
    void setText(String content);

    /**
     * Return the boundary of the next segment
     * 
     * @return the index
     */
    int next();
}
