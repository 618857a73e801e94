/*
 * Applies a tag penalty to translation-memory matches when tag correction is turned off. The
 * query's tags and each match source's tags are parsed with one TagParser. A TagPenalizer built
 * from the configured tag max, min and per-tag values scores them. The penalty is recorded on the
 * match's evaluation and subtracted from its score. The penalizer keeps the query tags handed over
 * by setQueryTags, while process passes only the match tags, so the query side comes from the
 * latest setQueryTags call.
 */
package org.brarimex.tm3.penalizer2.tag.nocorrection;

import java.util.List;

import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.penalizer2.Match;
import org.brarimex.tm3.penalizer2.parser.TagParser;
import org.brarimex.tm3.penalizer2.parser.model.Tag;
import org.brarimex.tm3.penalizer2.parser.model.TagResult;
import org.brarimex.tm3.penalizer2.tag.TagPenalizer;

public class EmptyTagCorrector
{
    private PenalizerConfiguration _penalizerConfiguration;
    private TagParser _tagParser;
    private TagPenalizer _tagPenalizer;

    /**
     * Returns null when isEnableTagCorrection is true, so only configurations with correction
     * disabled get an instance and callers must check for null.
     */
    public static EmptyTagCorrector getInstance( PenalizerConfiguration configuration )
    {
        if( configuration.isEnableTagCorrection() )
            return null;

        else
            return new EmptyTagCorrector( configuration );
    }

    public void process( Match match )
    {
        // find all tags in match source

        TagResult matchTags = getTagParser().tag( match.getXliffSourceContent() );

        // The penalizer's result is truncated to int here, e.g. 7.9 becomes 7, and that integer is
        // what gets stored and subtracted.
        int penalty = (int) getTagPenalizer().computePenalty( matchTags.getTags() );

        setTagPenalty( match, penalty, matchTags.getTags() );
    }

    public void setQueryTags( String queryString )
    {
        getTagPenalizer().setSearchTags(getTagParser().tag( queryString ).getTags() );
    }

    private EmptyTagCorrector( PenalizerConfiguration configuration )
    {
        _penalizerConfiguration = configuration;

        _tagParser = TagParser.getInstance();

        _tagPenalizer = TagPenalizer.getInstance( configuration.getTagMaxValue(), 
                configuration.getTagMinValue(), 
                configuration.getTagValue() );
    }

    /**
     * @return the configuration
     */
    private PenalizerConfiguration getPenalizerConfiguration()
    {
        return _penalizerConfiguration;
    }

    /**
     * @return the parser
     */
    private TagParser getTagParser()
    {
        return _tagParser;
    }

    /**
     * @return the penalizer
     */
    private TagPenalizer getTagPenalizer()
    {
        return _tagPenalizer;
    }

    private void setTagPenalty( Match match, int valuePenalty, List<Tag> matchSourceTags )
    {
        int tagDiff = 0;

        // The number of differing tags is computed only when there is a penalty; with zero penalty
        // it stays 0.
        if( valuePenalty > 0 )
            tagDiff = getTagPenalizer().getNumberOfDifferentTags( matchSourceTags );

        MatchEvaluation.DetailedPenalty tagPenaltyInfo = new MatchEvaluation.DetailedPenalty( (double) valuePenalty, 
                getPenalizerConfiguration().getTagMinValue(), 
                getPenalizerConfiguration().getTagMaxValue(), tagDiff);

        match.getEvaluation().setTagPenalty( tagPenaltyInfo );
        // The evaluation score is taken from the match score before the match itself is updated,
        // so both get the same value, clamped at zero: score 90 with penalty 12 gives 78, with
        // penalty 120 gives 0.
        match.getEvaluation().setScore( Math.max(0, match.getScore() - valuePenalty) );
        match.setScore(Math.max(0, match.getScore() - valuePenalty));
    }
}
