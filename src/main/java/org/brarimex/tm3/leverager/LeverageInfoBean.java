/*
 * Collects the statistics of a translation-memory leverage analysis into match-band buckets. Each
 * bucket holds counts of segments, tags, characters, far-east characters, words, numeric words,
 * alphanumeric words and non-words. Two parallel list sets are kept, each indexed by type:
 * matchBandBuckets holds the fixed categories, the fuzzy bands and MT, and
 * fuzzyRepMatchBandBuckets holds one bucket per band for fuzzy repetitions. The add*Segment
 * methods take a SegmentInfoBean and add it to bucket 0 and to every category it qualifies for, so
 * the category buckets overlap and need not sum to bucket 0. append merges another bean index by
 * index, and the getters read single counts back by type and bucket.
 */
package org.brarimex.tm3.leverager;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;
import org.brarimex.tm3.api.ReportLocaleEnum;
import org.brarimex.tm3.api.analyzer.TmServerInfo;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandDescriptor;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandsDescriptor;

/**
 * Leverage counts per match band, kept separately for the primary TM and for
 * the primary and secondary TMs together.
 *
 * Bucket order: 0 - total 1 - gold 2 - 100% 3 - leveraged 4 - repetitions 5 -
 * no-match 6 - ignored 7 + i - fuzzy band i 7 + band count - MT
 */
public class LeverageInfoBean implements AnalyzerComponentInfo {
	/** write type */
	public static final int PRIMARY = 0;
	/**
	 * TOTAL below reuses the value 1, so reading with TOTAL always reads the primary-and-secondary
	 * list, never the primary-only one.
	 */
	public static final int PRIMARY_AND_SECONDARY = 1;
	/** read type */
	public static final int TOTAL = 1;

	/**
	 * These three counters change only through their increment methods and through append, which
	 * sums them; no bucket logic reads or writes them.
	 */
	private int countableTokens = 0;
	private int fullyDeleted = 0;
	private List<TmServerInfo> infos;
	private int uncountableTokens = 0;
	/**
	 * Starts true, and in this class only append assigns it, taking the value of the bean appended
	 * last; when false, addRepeatedSegment puts every repetition in bucket 4 and none in gold or
	 * 100%.
	 */
	private boolean countRepetitionsAsExacts = true;
	/**
	 * Its band count fixes the list lengths at construction, while mtBucket rereads the count on
	 * every call, so the band list must keep the size it had when this bean was built.
	 */
	private final FuzzyBandsDescriptor fuzzyBandsDescriptor;
	/**
	 * Indexed by type, then directly by band index i with no offset of 7, holding one bucket per
	 * band; only addFuzzyRepetition fills it, and append adds to it.
	 */
	private ArrayList<MatchBandBucket>[] fuzzyRepMatchBandBuckets;
	/**
	 * Only a flag: setHasFuzzyRepetitions sets it and append ORs it, while adding segments never
	 * changes it.
	 */
	private boolean hasFuzzyRepetitions;
	/**
	 * Indexed by type, then by the bucket order in the class comment; holds 8 plus the band count
	 * entries.
	 */
	private ArrayList<MatchBandBucket>[] matchBandBuckets;
	/**
	 * Starts as UNKNOWN; setSourceLocale sets it from the source locale, and append turns it to
	 * MIXED when merged beans disagree.
	 */
	private ReportLocaleEnum reportLocaleType = ReportLocaleEnum.UNKNOWN;
	private String[] secondaryTmUrls;
	private Locale sourceLocale;
	private Locale targetLocale;
	private String[] tmUrl;
	private String wordcountingStrategy;

	/**
	 * Platform line separator placed after each entry that toString writes.
	 */
	static private transient String EOL = System.getProperty("line.separator");

	/**
	 * Creates the match band buckets for the fuzzy bands of the given descriptor.
	 */
	public LeverageInfoBean(FuzzyBandsDescriptor fuzzyBandsDescriptor) {
		// Must be assigned before createMatchBandBuckets runs, because that method reads the band
		// count from this field; a null descriptor makes construction throw NullPointerException.
		this.fuzzyBandsDescriptor = fuzzyBandsDescriptor;
		createMatchBandBuckets();
	}

	/**
	 * An ignored segment goes to bucket 0 and bucket 6 of both types, so it raises the total but
	 * no match category; each addBucketCounts call adds one segment plus every size taken from ss.
	 */
	public void addIgnoredSegment(SegmentInfoBean ss) {
		int tags = ss.getTagCount();
		int chars = ss.getCharCount();
		int farEastChars = ss.getFarEastCharCount();
		int words = ss.getWordCount();
		int wordsNumeric = ss.getWordNumericCount();
		int wordsAlphaNumeric = ss.getWordAlphaNumericCount();
		int nonWords = ss.getNonWordCount();

		addBucketCounts(PRIMARY, 0, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		addBucketCounts(PRIMARY_AND_SECONDARY, 0, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);

		addBucketCounts(PRIMARY, 6, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		addBucketCounts(PRIMARY_AND_SECONDARY, 6, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
	}

	/**
	 * A repeated segment is added to the total of both types, then placed per type by its flags
	 * and scores, and no fuzzy band bucket is touched. Example with countRepetitionsAsExacts true:
	 * priScore 100 and not golden goes to bucket 2, priScore 100 and golden to bucket 1 only,
	 * priScore 90 to bucket 4.
	 */
	public void addRepeatedSegment(SegmentInfoBean ss) {
		int tags = ss.getTagCount();
		int chars = ss.getCharCount();
		int farEastChars = ss.getFarEastCharCount();
		int words = ss.getWordCount();
		int wordsNumeric = ss.getWordNumericCount();
		int wordsAlphaNumeric = ss.getWordAlphaNumericCount();
		int nonWords = ss.getNonWordCount();
		int priScore = ss.getPriScore();
		int priSecScore = ss.getPriSecScore();
		boolean isPriLeveragable = ss.isPriLeveragable();
		boolean isPriSecLeveragable = ss.isPriSecLeveragable();
		boolean isPriGolden = ss.isPriGolden();
		boolean isPriSecGolden = ss.isPriSecGolden();
		boolean isSecondary = ss.isSecondary();
		boolean isMtMatch = ss.isMtMatch();

		addBucketCounts(PRIMARY, 0, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		addBucketCounts(PRIMARY_AND_SECONDARY, 0, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);

		// The leveraged bucket is decided apart from the others, so a segment counted here can
		// also be counted in gold, 100%, repetition or MT.
		if (isPriLeveragable) {
			addBucketCounts(PRIMARY, 3, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}
		if (isPriSecLeveragable) {
			addBucketCounts(PRIMARY_AND_SECONDARY, 3, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}

		// Gold for repetitions needs countRepetitionsAsExacts, which keeps it in step with the
		// 100% test below, whose else branch sends the segment to repetitions.
		if (isPriGolden && countRepetitionsAsExacts)
			addBucketCounts(PRIMARY, 1, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);

		if (isPriSecGolden && countRepetitionsAsExacts)
			addBucketCounts(PRIMARY_AND_SECONDARY, 1, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);

		// The else branch takes both scores under 100 and any score when countRepetitionsAsExacts
		// is false, so a repetition always reaches bucket 2, bucket 1 or bucket 4 here, except a
		// golden one scoring under 100, which lands in both 1 and 4.
		if (priScore >= 100 && countRepetitionsAsExacts) {
			if (!isPriGolden)
				addBucketCounts(PRIMARY, 2, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);

		} else {
			addBucketCounts(PRIMARY, 4, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}
		if (priSecScore >= 100 && countRepetitionsAsExacts) {
			if (!isPriSecGolden)
				addBucketCounts(PRIMARY_AND_SECONDARY, 2, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);

		} else {
			addBucketCounts(PRIMARY_AND_SECONDARY, 4, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}

		// An MT match counts for the primary type only when it did not come from a secondary TM,
		// while the primary-and-secondary type counts it always; mtBucket is 7 plus the band
		// count, the index after the last fuzzy band.
		if (isMtMatch) {
			if (!isSecondary)
				addBucketCounts(PRIMARY, mtBucket(), tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
			addBucketCounts(PRIMARY_AND_SECONDARY, mtBucket(), tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}
	}

	/**
	 * A unique segment gets the total, leveraged, gold and 100% tests as a repetition does, except
	 * that gold and 100% ignore countRepetitionsAsExacts here; per type it then goes either to a
	 * fuzzy repetition band or to a fuzzy match band, plus no-match and MT where they apply.
	 */
	public void addUniqueSegment(SegmentInfoBean ss) {
		int tags = ss.getTagCount();
		int chars = ss.getCharCount();
		int farEastChars = ss.getFarEastCharCount();
		int words = ss.getWordCount();
		int wordsNumeric = ss.getWordNumericCount();
		int wordsAlphaNumeric = ss.getWordAlphaNumericCount();
		int nonWords = ss.getNonWordCount();
		int priScore = ss.getPriScore();
		int priSecScore = ss.getPriSecScore();
		int priFuzzyRepScore = ss.getPriFuzzyRepScore();
		int priSecFuzzyRepScore = ss.getPriSecFuzzyRepScore();
		boolean isPriLeveragable = ss.isPriLeveragable();
		boolean isPriSecLeveragable = ss.isPriSecLeveragable();
		boolean isPriGolden = ss.isPriGolden();
		boolean isPriSecGolden = ss.isPriSecGolden();
		boolean isPriFuzzyRepetition = ss.isPriFuzzyRepetition();
		boolean isPriSecFuzzyRepetition = ss.isPriSecFuzzyRepetition();
		boolean isSecondary = ss.isSecondary();
		boolean isMtMatch = ss.isMtMatch();

		addBucketCounts(PRIMARY, 0, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		addBucketCounts(PRIMARY_AND_SECONDARY, 0, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);

		if (isPriLeveragable) {
			addBucketCounts(PRIMARY, 3, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}
		if (isPriSecLeveragable) {
			addBucketCounts(PRIMARY_AND_SECONDARY, 3, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}

		if (isPriGolden)
			addBucketCounts(PRIMARY, 1, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);

		if (isPriSecGolden)
			addBucketCounts(PRIMARY_AND_SECONDARY, 1, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);

		// A score of 100 or more goes to bucket 2 unless golden, since golden segments were
		// counted in bucket 1 just above; so a golden segment with score 100 sits in bucket 1
		// only.
		if (priScore >= 100) {
			if (!isPriGolden)
				addBucketCounts(PRIMARY, 2, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}
		if (priSecScore >= 100) {
			if (!isPriSecGolden)
				addBucketCounts(PRIMARY_AND_SECONDARY, 2, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}

		// A fuzzy repetition is counted in the separate fuzzyRep lists with its own score and adds
		// nothing to buckets 7 + i, while the no-match test below still uses priScore.
		if (isPriFuzzyRepetition) {
			addFuzzyRepetition(PRIMARY, priFuzzyRepScore, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		} else {
			addFuzzyMatch(PRIMARY, priScore, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}

		if (isPriSecFuzzyRepetition) {
			addFuzzyRepetition(PRIMARY_AND_SECONDARY, priSecFuzzyRepScore, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		} else {
			addFuzzyMatch(PRIMARY_AND_SECONDARY, priSecScore, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}

		// Score 0 is counted here rather than in addFuzzyMatch, which adds to no-match only for
		// scores above 0, so a zero score reaches bucket 5 just once.
		if (priScore == 0) {
			addBucketCounts(PRIMARY, 5, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}
		if (priSecScore == 0) {
			addBucketCounts(PRIMARY_AND_SECONDARY, 5, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}

		// Same MT rule as for repetitions: primary only when not secondary, primary-and-secondary
		// for every MT match.
		if (isMtMatch) {
			if (!isSecondary)
				addBucketCounts(PRIMARY, mtBucket(), tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
			addBucketCounts(PRIMARY_AND_SECONDARY, mtBucket(), tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}
	}

	/**
	 * Metadata fields are copied from info only while still null here, so the first non-null value
	 * kept wins; countRepetitionsAsExacts instead takes info's value on every call.
	 */
	public void append(LeverageInfoBean info) {
		if (tmUrl == null)
			tmUrl = info.getTmUrl();
		if (secondaryTmUrls == null)
			secondaryTmUrls = info.getSecondaryTmUrls();
		if (targetLocale == null)
			targetLocale = info.getTargetLocale();
		if (wordcountingStrategy == null)
			wordcountingStrategy = info.getWordcountingStrategy();
		if (infos == null)
			infos = info.getTmServerInfos();
		// The OR keeps the flag true once any merged bean had fuzzy repetitions.
		hasFuzzyRepetitions |= info.hasFuzzyRepetitions();
		countRepetitionsAsExacts = info.getCountRepetitionsAsExacts();

		// appendBuckets walks this bean's list length and indexes info's list with it, so info
		// must have been built with at least as many fuzzy bands, or get throws
		// IndexOutOfBoundsException.
		appendBuckets(info, PRIMARY);
		appendBuckets(info, PRIMARY_AND_SECONDARY);

		appendFuzzyRepBuckets(info, PRIMARY);
		appendFuzzyRepBuckets(info, PRIMARY_AND_SECONDARY);

		// Plain sums, with no overflow check on the int counters.
		fullyDeleted += info.getFullyDeleted();
		uncountableTokens += info.getUncountableTokens();
		countableTokens += info.getCountableTokens();

		// Example: UNKNOWN merged with WESTERN_ONLY gives WESTERN_ONLY, then merging FAREAST_ONLY
		// gives MIXED; any later value that differs from the current one, UNKNOWN included, sets
		// MIXED.
		if (reportLocaleType == ReportLocaleEnum.UNKNOWN) {
			reportLocaleType = info.getReportLocaleType();
		} else if (!reportLocaleType.equals(info.getReportLocaleType())) {
			reportLocaleType = ReportLocaleEnum.MIXED;
		}
	}

	/**
	 * type must be 0 or 1 and bucket 0 to 7 plus the band count; other values throw index
	 * exceptions from the array or the list.
	 */
	public int getCharCount(int type, int bucket) {
		return matchBandBuckets[type].get(bucket).getCharCount();
	}

	/**
	 * The no-argument form reads bucket 0 of TOTAL, which is the primary-and-secondary total.
	 */
	public int getCharCount() {
		return matchBandBuckets[TOTAL].get(0).getCharCount();
	}

	public int getCharCount(int type) {
		return matchBandBuckets[type].get(0).getCharCount();
	}

	public boolean getCountRepetitionsAsExacts() {
		return countRepetitionsAsExacts;
	}

	public int getCountableTokens() {
		return countableTokens;
	}

	/**
	 * Bucket 2 leaves out golden segments, which are counted in bucket 1 instead.
	 */
	public int getExactCharCount(int type) {
		return matchBandBuckets[type].get(2).getCharCount();
	}

	public int getExactSegmentCount(int type) {
		return matchBandBuckets[type].get(2).getSegmentCount();
	}

	public int getExactTagCount(int type) {
		return matchBandBuckets[type].get(2).getTagCount();
	}

	public int getExactWordCount(int type) {
		return matchBandBuckets[type].get(2).getWordCount();
	}

	public int getFullyDeleted() {
		return fullyDeleted;
	}

	public FuzzyBandsDescriptor getFuzzyBandsDescriptor() {
		return fuzzyBandsDescriptor;
	}

	/**
	 * Returns the field itself, so changes made through the returned list change this bean's
	 * counts.
	 */
	public List<MatchBandBucket> getFuzzyRepMatchBandBuckets(int type) {
		return fuzzyRepMatchBandBuckets[type];
	}

	public int getFuzzyRepetitionCharCount(int type, int bucket) {
		return fuzzyRepMatchBandBuckets[type].get(bucket).getCharCount();
	}

	/**
	 * Sums one measure over all bands; a fuzzy repetition whose score fell in no band is counted
	 * nowhere, and one inside overlapping bands is counted once per band.
	 */
	public int getFuzzyRepetitionCharCountTotal(int type) {
		int result = 0;

		int max = fuzzyRepMatchBandBuckets[type].size();
		for (int i = 0; i < max; i++) {
			result += fuzzyRepMatchBandBuckets[type].get(i).getCharCount();
		}
		return result;
	}

	public int getFuzzyRepetitionSegmentCount(int type, int bucket) {
		return fuzzyRepMatchBandBuckets[type].get(bucket).getSegmentCount();
	}

	public int getFuzzyRepetitionSegmentCountTotal(int type) {
		int result = 0;

		int max = fuzzyRepMatchBandBuckets[type].size();
		for (int i = 0; i < max; i++) {
			result += fuzzyRepMatchBandBuckets[type].get(i).getSegmentCount();
		}
		return result;
	}

	public int getFuzzyRepetitionTagCount(int type, int bucket) {
		return fuzzyRepMatchBandBuckets[type].get(bucket).getTagCount();
	}

	public int getFuzzyRepetitionTagCountTotal(int type) {
		int result = 0;

		int max = fuzzyRepMatchBandBuckets[type].size();
		for (int i = 0; i < max; i++) {
			result += fuzzyRepMatchBandBuckets[type].get(i).getTagCount();
		}
		return result;
	}

	public int getFuzzyRepetitionWordCount(int type, int bucket) {
		return fuzzyRepMatchBandBuckets[type].get(bucket).getWordCount();
	}

	public int getFuzzyRepetitionWordCountTotal(int type) {
		int result = 0;

		int max = fuzzyRepMatchBandBuckets[type].size();
		for (int i = 0; i < max; i++) {
			result += fuzzyRepMatchBandBuckets[type].get(i).getWordCount();
		}
		return result;
	}

	/**
	 * Bucket 1; for repetitions it is filled only while countRepetitionsAsExacts is true.
	 */
	public int getGoldenCharCount(int type) {
		return matchBandBuckets[type].get(1).getCharCount();
	}

	public int getGoldenSegmentCount(int type) {
		return matchBandBuckets[type].get(1).getSegmentCount();
	}

	public int getGoldenTagCount(int type) {
		return matchBandBuckets[type].get(1).getTagCount();
	}

	public int getGoldenWordCount(int type) {
		return matchBandBuckets[type].get(1).getWordCount();
	}

	/**
	 * Bucket 6 is filled only by addIgnoredSegment.
	 */
	public int getIgnoredCharCount(int type) {
		return matchBandBuckets[type].get(6).getCharCount();
	}

	public int getIgnoredSegmentCount(int type) {
		return matchBandBuckets[type].get(6).getSegmentCount();
	}

	public int getIgnoredTagCount(int type) {
		return matchBandBuckets[type].get(6).getTagCount();
	}

	public int getIgnoredWordCount(int type) {
		return matchBandBuckets[type].get(6).getWordCount();
	}

	/**
	 * Bucket 3 overlaps the other categories, since it depends only on the leveragable flags.
	 */
	public int getLeveragableCharCount(int type) {
		return matchBandBuckets[type].get(3).getCharCount();
	}

	public int getLeveragableSegmentCount(int type) {
		return matchBandBuckets[type].get(3).getSegmentCount();
	}

	public int getLeveragableTagCount(int type) {
		return matchBandBuckets[type].get(3).getTagCount();
	}

	public int getLeveragableWordCount(int type) {
		return matchBandBuckets[type].get(3).getWordCount();
	}

	/**
	 * Returns the field itself; append reads other beans through this getter.
	 */
	public List<MatchBandBucket> getMatchBandBuckets(int type) {
		return matchBandBuckets[type];
	}

	/**
	 * The MT bucket follows the last fuzzy band bucket, so this count holds MT matches only.
	 */
	public int getMtCharCount(int type) {
		return matchBandBuckets[type].get(mtBucket()).getCharCount();
	}

	public int getMtSegmentCount(int type) {
		return matchBandBuckets[type].get(mtBucket()).getSegmentCount();
	}

	public int getMtTagCount(int type) {
		return matchBandBuckets[type].get(mtBucket()).getTagCount();
	}

	public int getMtWordCount(int type) {
		return matchBandBuckets[type].get(mtBucket()).getWordCount();
	}

	/**
	 * Bucket 5 holds scores of 0 for unique segments, plus fuzzy-match scores above 0 but below
	 * the lowest band minimum.
	 */
	public int getNoMatchCharCount(int type) {
		return matchBandBuckets[type].get(5).getCharCount();
	}

	public int getNoMatchSegmentCount(int type) {
		return matchBandBuckets[type].get(5).getSegmentCount();
	}

	public int getNoMatchTagCount(int type) {
		return matchBandBuckets[type].get(5).getTagCount();
	}

	public int getNoMatchWordCount(int type) {
		return matchBandBuckets[type].get(5).getWordCount();
	}

	/**
	 * Bucket 4 holds repetitions not taken as exact: scores under 100, or every repetition when
	 * countRepetitionsAsExacts is false.
	 */
	public int getRepetitionCharCount(int type) {
		return matchBandBuckets[type].get(4).getCharCount();
	}

	public int getRepetitionSegmentCount(int type) {
		return matchBandBuckets[type].get(4).getSegmentCount();
	}

	public int getRepetitionTagCount(int type) {
		return matchBandBuckets[type].get(4).getTagCount();
	}

	public int getRepetitionWordCount(int type) {
		return matchBandBuckets[type].get(4).getWordCount();
	}

	public ReportLocaleEnum getReportLocaleType() {
		return reportLocaleType;
	}

	public String[] getSecondaryTmUrls() {
		return secondaryTmUrls;
	}

	public int getSegmentCount(int type, int bucket) {
		return matchBandBuckets[type].get(bucket).getSegmentCount();
	}

	/**
	 * Like the other no-argument getters, this reads bucket 0 of TOTAL.
	 */
	public int getSegmentCount() {
		return matchBandBuckets[TOTAL].get(0).getSegmentCount();
	}

	public int getSegmentCount(int type) {
		return matchBandBuckets[type].get(0).getSegmentCount();
	}

	public Locale getSourceLocale() {
		return sourceLocale;
	}

	public int getTagCount(int type, int bucket) {
		return matchBandBuckets[type].get(bucket).getTagCount();
	}

	public int getTagCount() {
		return matchBandBuckets[TOTAL].get(0).getTagCount();
	}

	public int getTagCount(int type) {
		return matchBandBuckets[type].get(0).getTagCount();
	}

	public Locale getTargetLocale() {
		return targetLocale;
	}

	public List<TmServerInfo> getTmServerInfos() {
		return infos;
	}

	public String[] getTmUrl() {
		return tmUrl;
	}

	public int getUncountableTokens() {
		return uncountableTokens;
	}

	public int getWordCount(int type, int bucket) {
		return matchBandBuckets[type].get(bucket).getWordCount();
	}

	public int getWordCount() {
		return matchBandBuckets[TOTAL].get(0).getWordCount();
	}

	public int getWordCount(int type) {
		return matchBandBuckets[type].get(0).getWordCount();
	}

	public String getWordcountingStrategy() {
		return wordcountingStrategy;
	}

	public boolean hasFuzzyRepetitions() {
		return hasFuzzyRepetitions;
	}

	public void incrementCountableTokens() {
		countableTokens++;
	}

	public void incrementFullyDeleted() {
		fullyDeleted++;
	}

	public void incrementUncountableTokens() {
		uncountableTokens++;
	}

	public void setHasFuzzyRepetitions(boolean flag) {
		hasFuzzyRepetitions = flag;
	}

	public void setSecondaryTmUrls(String[] secondaryTmUrls) {
		this.secondaryTmUrls = secondaryTmUrls;
	}

	/**
	 * sourceLocale must not be null, since the isChinese call below would throw
	 * NullPointerException; the call overwrites reportLocaleType, so after append has set MIXED it
	 * replaces that value.
	 */
	public void setSourceLocale(Locale sourceLocale) {
		this.sourceLocale = sourceLocale;

		// Example: a Chinese or Japanese source gives FAREAST_ONLY, and any other source gives
		// WESTERN_ONLY.
		if (!sourceLocale.isChinese() && !sourceLocale.isJapanese()) {
			reportLocaleType = ReportLocaleEnum.WESTERN_ONLY;
		} else {
			reportLocaleType = ReportLocaleEnum.FAREAST_ONLY;
		}
	}

	public void setTargetLocale(Locale targetLocale) {
		this.targetLocale = targetLocale;
	}

	public void setTmServerInfos(List<TmServerInfo> infos) {
		this.infos = infos;
	}

	public void setTmUrl(String[] tmUrl) {
		this.tmUrl = tmUrl;
	}

	public void setWordcountingStrategy(String wordcountingStrategy) {
		this.wordcountingStrategy = wordcountingStrategy;
	}

	/**
	 * Writes segment counts of the primary-and-secondary list only, one labelled entry per line,
	 * with fuzzy bands listed in descriptor order under their labels.
	 */
	@SuppressWarnings("boxing")
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int type = TOTAL;

		sb.append("LeverageInfoBean [");
		sb.append("Total Segments: ").append(getSegmentCount(type)).append(EOL);
		sb.append("Golden: ").append(getGoldenSegmentCount(type)).append(EOL);
		sb.append("Leveraged: ").append(getLeveragableSegmentCount(type)).append(EOL);
		sb.append("Repetitions: ").append(getRepetitionSegmentCount(type)).append(EOL);
		sb.append("100%: ").append(getExactSegmentCount(type)).append(EOL);
		sb.append("MT: ").append(getMtSegmentCount(type)).append(EOL);

		List<FuzzyBandDescriptor> bandDescriptors = getFuzzyBandsDescriptor().getFuzzyBands();
		int max = bandDescriptors.size();
		for (int i = 0; i < max; i++) {
			FuzzyBandDescriptor descriptor = bandDescriptors.get(i);

			// Band i lives at match bucket i + 7.
			MatchBandBucket bucket = matchBandBuckets[type].get(i + 7);
			sb.append(descriptor.getLabel()).append(": ").append(bucket.getSegmentCount()).append(EOL);
		}
		sb.append("Ignored: ").append(getIgnoredSegmentCount(type)).append(EOL);
		sb.append("]");

		return sb.toString();
	}

	/**
	 * Every call adds exactly one segment plus the given sizes, so a segment routed to n buckets
	 * raises n segment counts.
	 */
	private void addBucketCounts(int type, int bucket, int tags, int chars, int farEastChars, int words, int wordsNumeric, int wordsAlphaNumeric, int nonWords) {
		incSegments(type, bucket, 1);

		incTags(type, bucket, tags);

		incChars(type, bucket, chars);
		incFarEastChars(type, bucket, farEastChars);
		incWords(type, bucket, words);
		incWordsNumeric(type, bucket, wordsNumeric);
		incWordsAlphaNumeric(type, bucket, wordsAlphaNumeric);
		incNonWords(type, bucket, nonWords);
	}

	/**
	 * Finds the band or bands containing score and counts the segment in match bucket 7 + i of
	 * each; scores below every band go to no-match instead.
	 */
	private void addFuzzyMatch(int type, int score, int tags, int chars, int farEastChars, int words, int wordsNumeric, int wordsAlphaNumeric, int nonWords) {
		int minmin = 100;

		List<FuzzyBandDescriptor> bands = getFuzzyBandsDescriptor().getFuzzyBands();

		int max = bands.size();
		for (int i = 0; i < max; i++) {
			FuzzyBandDescriptor desc = bands.get(i);

			// minmin starts at 100, so it never exceeds 100; with no bands it stays 100, and any
			// score from 1 to 99 then becomes no-match.
			minmin = Math.min(minmin, desc.getMin());

			// Both band ends are inclusive; overlapping bands each count the segment, and a score
			// inside no band, for example 100 above every maximum, adds nothing in this loop.
			if (desc.getMin() <= score && score <= desc.getMax()) {
				int bucket = 7 + i;
				addBucketCounts(type, bucket, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
			}
		}
		// scores below the lowest fuzzy band count as no-match
		if (minmin > 0 && minmin > score && score > 0) {
			// Example: bands 75-84, 85-94 and 95-99 give minmin 75; score 60 goes to bucket 5,
			// score 0 is skipped here because the caller counts it, and score 100 adds nothing.
			addBucketCounts(type, 5, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
		}
	}

	/**
	 * Same eight measures as addBucketCounts, but written to the fuzzy repetition lists.
	 */
	private void addFuzzyRepBucketCounts(int type, int bucket, int tags, int chars, int farEastChars, int words, int wordsNumeric, int wordsAlphaNumeric, int nonWords) {
		incFuzzyRepSegments(type, bucket, 1);
		incFuzzyRepTags(type, bucket, tags);
		incFuzzyRepChars(type, bucket, chars);
		incFuzzyRepFarEastChars(type, bucket, farEastChars);
		incFuzzyRepWords(type, bucket, words);
		incFuzzyRepWordsNumeric(type, bucket, wordsNumeric);
		incFuzzyRepWordsAlphaNumeric(type, bucket, wordsAlphaNumeric);
		incFuzzyRepNonWords(type, bucket, nonWords);
	}

	/**
	 * Uses bucket i without the offset of 7 because the fuzzyRep lists hold bands only; a score in
	 * no band is not counted, and there is no no-match fallback.
	 */
	private void addFuzzyRepetition(int type, int score, int tags, int chars, int farEastChars, int words, int wordsNumeric, int wordsAlphaNumeric, int nonWords) {
		List<FuzzyBandDescriptor> bands = getFuzzyBandsDescriptor().getFuzzyBands();

		int max = bands.size();
		for (int i = 0; i < max; i++) {
			FuzzyBandDescriptor desc = bands.get(i);

			if (desc.getMin() <= score && score <= desc.getMax()) {
				addFuzzyRepBucketCounts(type, i, tags, chars, farEastChars, words, wordsNumeric, wordsAlphaNumeric, nonWords);
			}
		}
	}

	/**
	 * Adds all eight measures of info's bucket i into this bean's bucket i for the given type.
	 */
	private void appendBuckets(LeverageInfoBean info, int type) {
		ArrayList<MatchBandBucket> buckets = matchBandBuckets[type];

		int max = buckets.size();
		for (int i = 0; i < max; i++) {
			MatchBandBucket bucket = buckets.get(i);
			MatchBandBucket other = info.getMatchBandBuckets(type).get(i);

			bucket.incSegmentCount(other.getSegmentCount());

			bucket.incTagCount(other.getTagCount());

			bucket.incCharCount(other.getCharCount());
			bucket.incFarEastCharCount(other.getFarEastCharCount());
			bucket.incWordCount(other.getWordCount());
			bucket.incWordNumericCount(other.getWordNumericCount());
			bucket.incWordAlphaNumericCount(other.getWordAlphaNumericCount());
			bucket.incNonWordCount(other.getNonWordCount());
		}
	}

	/**
	 * Same merge for the fuzzy repetition lists, which need equal band counts in both beans.
	 */
	private void appendFuzzyRepBuckets(LeverageInfoBean info, int type) {
		ArrayList<MatchBandBucket> buckets = fuzzyRepMatchBandBuckets[type];

		int max = buckets.size();
		for (int i = 0; i < max; i++) {
			MatchBandBucket bucket = buckets.get(i);
			MatchBandBucket other = info.getFuzzyRepMatchBandBuckets(type).get(i);

			bucket.incSegmentCount(other.getSegmentCount());

			bucket.incTagCount(other.getTagCount());

			bucket.incCharCount(other.getCharCount());
			bucket.incFarEastCharCount(other.getFarEastCharCount());
			bucket.incWordCount(other.getWordCount());
			bucket.incWordNumericCount(other.getWordNumericCount());
			bucket.incWordAlphaNumericCount(other.getWordAlphaNumericCount());
			bucket.incNonWordCount(other.getNonWordCount());
		}
	}

	/**
	 * Generic arrays cannot be created directly, so raw ArrayList arrays are built, hence the
	 * unchecked suppression; every bucket starts as a new MatchBandBucket.
	 */
	@SuppressWarnings("unchecked")
	private void createMatchBandBuckets() {
		// Example: three fuzzy bands give 11 match buckets (0 to 10, MT at 10) and 3 fuzzy
		// repetition buckets (0 to 2).
		int len = 8 + fuzzyBandsDescriptor.getFuzzyBands().size();

		// Two slots, one for each type index, 0 and 1.
		matchBandBuckets = new ArrayList[2];
		matchBandBuckets[PRIMARY] = new ArrayList<MatchBandBucket>(len);
		matchBandBuckets[PRIMARY_AND_SECONDARY] = new ArrayList<MatchBandBucket>(len);

		for (int i = 0; i < len; i++) {
			matchBandBuckets[PRIMARY].add(new MatchBandBucket());
			matchBandBuckets[PRIMARY_AND_SECONDARY].add(new MatchBandBucket());
		}

		// len is reused: the fuzzy repetition lists hold only one bucket per band, with no fixed
		// categories.
		len = fuzzyBandsDescriptor.getFuzzyBands().size();

		fuzzyRepMatchBandBuckets = new ArrayList[2];
		fuzzyRepMatchBandBuckets[PRIMARY] = new ArrayList<MatchBandBucket>(len);
		fuzzyRepMatchBandBuckets[PRIMARY_AND_SECONDARY] = new ArrayList<MatchBandBucket>(len);

		int max = len;
		for (int i = 0; i < max; i++) {
			fuzzyRepMatchBandBuckets[PRIMARY].add(new MatchBandBucket());
			fuzzyRepMatchBandBuckets[PRIMARY_AND_SECONDARY].add(new MatchBandBucket());
		}
	}

	/**
	 * The last index of a match list of length 8 + n is 7 + n; with three bands this gives 10.
	 */
	private int mtBucket() {
		return 7 + fuzzyBandsDescriptor.getFuzzyBands().size();
	}

	/**
	 * These helpers forward to the bucket at type and bucket in the match lists; out-of-range
	 * indices throw.
	 */
	private void incChars(int type, int bucket, int count) {
		matchBandBuckets[type].get(bucket).incCharCount(count);
	}

	private void incFarEastChars(int type, int bucket, int count) {
		matchBandBuckets[type].get(bucket).incFarEastCharCount(count);
	}

	/**
	 * Same forwarding for the fuzzy repetition lists, where bucket is the plain band index.
	 */
	private void incFuzzyRepChars(int type, int bucket, int count) {
		fuzzyRepMatchBandBuckets[type].get(bucket).incCharCount(count);
	}

	private void incFuzzyRepFarEastChars(int type, int bucket, int count) {
		fuzzyRepMatchBandBuckets[type].get(bucket).incFarEastCharCount(count);
	}

	private void incFuzzyRepNonWords(int type, int bucket, int count) {
		fuzzyRepMatchBandBuckets[type].get(bucket).incNonWordCount(count);
	}

	private void incFuzzyRepSegments(int type, int bucket, int count) {
		fuzzyRepMatchBandBuckets[type].get(bucket).incSegmentCount(count);
	}

	private void incFuzzyRepTags(int type, int bucket, int count) {
		fuzzyRepMatchBandBuckets[type].get(bucket).incTagCount(count);
	}

	private void incFuzzyRepWords(int type, int bucket, int count) {
		fuzzyRepMatchBandBuckets[type].get(bucket).incWordCount(count);
	}

	private void incFuzzyRepWordsAlphaNumeric(int type, int bucket, int count) {
		fuzzyRepMatchBandBuckets[type].get(bucket).incWordAlphaNumericCount(count);
	}

	private void incFuzzyRepWordsNumeric(int type, int bucket, int count) {
		fuzzyRepMatchBandBuckets[type].get(bucket).incWordNumericCount(count);
	}

	private void incNonWords(int type, int bucket, int count) {
		matchBandBuckets[type].get(bucket).incNonWordCount(count);
	}

	private void incSegments(int type, int bucket, int count) {
		matchBandBuckets[type].get(bucket).incSegmentCount(count);
	}

	private void incTags(int type, int bucket, int count) {
		matchBandBuckets[type].get(bucket).incTagCount(count);
	}

	private void incWords(int type, int bucket, int count) {
		matchBandBuckets[type].get(bucket).incWordCount(count);
	}

	private void incWordsAlphaNumeric(int type, int bucket, int count) {
		matchBandBuckets[type].get(bucket).incWordAlphaNumericCount(count);
	}

	private void incWordsNumeric(int type, int bucket, int count) {
		matchBandBuckets[type].get(bucket).incWordNumericCount(count);
	}

}
