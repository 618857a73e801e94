/*
 * Static helpers for glossary and blacklist matching: checkExactCase cuts the highlighted span out
 * of the segment text and compares it case-sensitively with the stored term after trimming both,
 * and sortTerms orders each hit's suggestions in place.
 */
package org.brarimex.tm3.commonlayer.util;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.glossary.GlossarySortConfiguration;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;

public class GlossarySearchHelper {

    public static boolean checkExactCase(String fullText, BlacklistTerm term, Range range) {
        String blacklistValue = term.getText();
        // The range must lie within fullText, otherwise substring throws.
        String highlighedValue = fullText.substring(range.getOffset(), range.getOffset() + range.getLength());
        return compareCase(blacklistValue, highlighedValue);
    }

    public static boolean checkExactCase(String fullText, Term term, QueryMatchLocation location,
            Range range) {
        // Any location other than SOURCE compares against the term's target text.
        String glossaryTermValue = location == QueryMatchLocation.SOURCE ? term.getSource() : term.getTarget();
        String highlighedValue = fullText.substring(range.getOffset(), range.getOffset() + range.getLength());
        return compareCase(glossaryTermValue, highlighedValue);
    }

    /**
     * A null configuration leaves every order unchanged; the same list is returned, with each
     * suggestions array sorted in place by the configured comparator.
     */
    public static List<SegmentTermHit> sortTerms(List<SegmentTermHit> hits, GlossarySortConfiguration sortConfiguration) {
        if (Objects.nonNull(sortConfiguration)) {
            TermComparator comparator = new TermComparator(sortConfiguration);
            hits.forEach(hit -> Arrays.sort(hit.getSuggestions(), comparator));
        }
        return hits;
    }

    private static boolean compareCase(String dbValue, String contentValue) {
        return dbValue.trim().equals(contentValue.trim());
    }

}
