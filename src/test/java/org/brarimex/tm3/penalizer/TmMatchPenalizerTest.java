/*
 * Builds one TM match of Save to Speichern scored 100, whose client attribute either differs from
 * or agrees with the query's. It runs TmMatchPenalizer.penalizeMatches with the given
 * configuration and reports the score, attribute penalty and golden flag as one string, so each
 * case is a single comparison.
 */
package org.brarimex.tm3.penalizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.XliffTmSegmentMatch;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.util.wordfast.WordFastCodec;
import org.junit.jupiter.api.Test;

/**
 * Attribute penalty and golden flag of the penalizer on an exact TM match of a document segment.
 */
class TmMatchPenalizerTest {

    private static final Locale EN = Locale.makeLocale("en-US");
    private static final Locale DE = Locale.makeLocale("de-DE");

    /** The match after penalizing, as "score|attribute penalty|golden". */
    private static String penalize(PenalizerConfiguration config, String docClient, String tuClient) {
        XliffTmSegment segment = new XliffTmSegment("Save", EN, "Speichern", DE);
        segment.setAttributeMap(new HashMap<>(Map.of("client", tuClient)));
        XliffTmSegmentMatch match = new XliffTmSegmentMatch(segment);
        // Called before setScore, so the penalizer starts from a score of 100.
        WordFastCodec.fillXliffTmSegmentMatch(match);
        match.setScore(100);
        List<TmSegmentMatch> matches = new ArrayList<>(List.of(match));
        TmQuery query = new TmQuery(new XliffTmSegment("Save", EN, "", DE));
        query.setAttributeMap(new HashMap<>(Map.of("client", docClient)));
        TmMatchPenalizer.penalizeMatches(matches, query, config);
        TmSegmentMatch result = matches.get(0);
        return result.getScore() + "|" + result.getEvaluation().getAttributePenalty() + "|"
                + result.getEvaluation().isGoldenTu();
    }

    @Test
    void aTuWhoseConfiguredAttributeDiffersFromTheDocumentIsPenalized() {
        PenalizerConfiguration config = new PenalizerConfiguration();
        config.setAttributesValue(5);
        config.setPenalizableAttributes(Set.of("client"));
        // With an attribute value of 5 and a differing client, the score is 100 − 5 = 95 and the
        // match loses its golden status.
        assertEquals("95|5|false", penalize(config, "Acme", "Other"));
        assertEquals("100|0|true", penalize(config, "Acme", "Acme"));
    }

    @Test
    void anExactTuWhoseGoldenAttributeDiffersFromTheDocumentIsNotGolden() {
        PenalizerConfiguration config = new PenalizerConfiguration();
        config.setGoldenAttributes(Set.of("client"));
        // Golden attributes alone add no penalty. A differing client only clears the golden flag.
        assertEquals("100|0|false", penalize(config, "Acme", "Other"));
        assertEquals("100|0|true", penalize(config, "Acme", "Acme"));
    }
}
