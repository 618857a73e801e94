/*
 * Defines six public string keys, all under the frequents.extractor prefix, naming settings for
 * threshold, ignoring exact matches, whitespace, context matches and locked segments, and a
 * minimum fuzzy repetition score.
 */
package org.brarimex.tm3.api.configuration.frequents;

public class FrequentsExtractorConstants {
    public static final String CONFIG_FREQUENTS_THRESHOLD = "frequents.extractor.threshold";
    public static final String CONFIG_FREQUENTS_IGNOREEXACTS = "frequents.extractor.ignoreexactmatch";
    public static final String CONFIG_FREQUENTS_IGNOREWHITESPACE = "frequents.extractor.ignorewhitespace";
    public static final String CONFIG_FREQUENTS_FUZZYREP_MINSCORE = "frequents.extractor.fuzzyrepminscore";
    public static final String CONFIG_FREQUENTS_IGNORECONTEXT = "frequents.extractor.ignorecontextmatch";
    public static final String CONFIG_FREQUENTS_IGNORELOCKED = "frequents.extractor.ignorelockedsegment";
}
