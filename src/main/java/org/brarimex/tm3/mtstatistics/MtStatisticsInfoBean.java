/*
 * Accumulates post-editing statistics for machine-translated segments. It keeps two kinds of
 * state: plain counters raised by the add methods, and a list of per-segment MtSegmentInfo
 * records. Every distance, TER, histogram and substitution figure is computed on demand by walking
 * that list, so results change as segments are added and nothing is cached. Partial results are
 * merged with append, which sums the counters and concatenates the lists. The percentage
 * histograms divide by the analyzed-segment or analyzed-word counters rather than by the list
 * size, so their values depend on callers raising those counters for the same segments they add.
 */
package org.brarimex.tm3.mtstatistics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;

public class MtStatisticsInfoBean implements AnalyzerComponentInfo {
	/**
	 * Platform line separator that toString places between its fields.
	 */
	private static transient String EOL = System.getProperty("line.separator");
    private int segmentCount;
    private int totalMtSegmentCount;
    /**
     * Counts segments whose MT output was analyzed. This counter, not the size of mtSegmentInfos,
     * is the denominator of every getPercentSegmentsBy method.
     */
    private int getAnalyzedMtSegmentCount;
    private int mtTotalMtWordCount;
    /**
     * Target word total used as the denominator of every getPercentWordsBy method.
     */
    private int mtTotalAnalyzedMtWordCount;
    private int mtSegmentNotModifiedCount;
    private int mtHypothesisNotFoundCount;
    private int emptyTargetCount;
    /**
     * Per-segment records that feed all distance, TER, histogram and substitution results.
     * getMtSegmentInfos returns this list itself, so outside changes show up in every later
     * figure.
     */
    private List<MtSegmentInfo> mtSegmentInfos = new ArrayList<MtSegmentInfo>();
    /**
     * Free-text notes collected during analysis; append carries them over and getMessages returns
     * this list itself.
     */
    private ArrayList<String> messages = new ArrayList<String>();
    
    public MtStatisticsInfoBean() {
    	
    }
    
    /**
     * Appends the counts, segment infos and messages of another MtStatisticsInfoBean
     * to this MtStatisticsInfoBean.
     * 
     * @param info the statistics to add
     */
    public void append(MtStatisticsInfoBean info) {
    	// Counters are summed field by field, so appending the same bean twice counts its segments
    	// twice.
    	this.segmentCount += info.segmentCount;
    	this.totalMtSegmentCount += info.totalMtSegmentCount;
    	this.getAnalyzedMtSegmentCount += info.getAnalyzedMtSegmentCount;
    	
    	this.mtSegmentNotModifiedCount += info.mtSegmentNotModifiedCount;
    	this.mtHypothesisNotFoundCount += info.mtHypothesisNotFoundCount;
    	this.emptyTargetCount += info.emptyTargetCount;
    	
    	this.mtTotalMtWordCount += info.mtTotalMtWordCount;
    	this.mtTotalAnalyzedMtWordCount += info.mtTotalAnalyzedMtWordCount;
    	
    	// Adds the other bean's segment records themselves rather than copies, so both beans then
    	// share those objects.
    	this.mtSegmentInfos.addAll(info.getMtSegmentInfos());
    	
    	this.messages.addAll(info.messages);
    }
    
    
    /**
     * Counts every segment, MT or not; this is the denominator of getPecentMtSegments.
     */
    public void addSegmentCount() 				  { this.segmentCount++; }
    public void addSegmentCount(int count) 				  { this.segmentCount += count; }
    
    public void addMtAnalyzedSegmentCount()           { this.getAnalyzedMtSegmentCount++; }
    public void addMtAnalyzedSegmentCount(int count)           { this.getAnalyzedMtSegmentCount+=count; }
    public void addMtAnalyzedWordCount(int count) 	  { this.mtTotalAnalyzedMtWordCount+=count; }
    public void addMtdWordCount(int count) 			  { this.mtTotalMtWordCount+=count; }

    public void addMtSegmentInfo(MtSegmentInfo segmentInfo) {
    	mtSegmentInfos.add(segmentInfo);
    }
    
    /**
     * Counts segments that came from MT; this is the numerator of getPecentMtSegments.
     */
    public void addMtCount() 				  { this.totalMtSegmentCount++; }
    public void addMtNotModifiedCount() { this.mtSegmentNotModifiedCount++; }
    public void addMtHypothesisNotFoundCount() { this.mtHypothesisNotFoundCount++; }
    public void addEmptyTarget() { this.emptyTargetCount++; }
    public void addMessage(String msg)   { this.messages.add(msg); }
    /**
     * Returns the internal list itself, so callers can add to it or clear it.
     */
    public List<String> getMessages()    { return this.messages; }
    
    public int getTotalMtSegmentCount()    { 	return totalMtSegmentCount;}
    public int getAnalyzedMtSegmentCount() { 	return getAnalyzedMtSegmentCount;}

    public int getPecentMtSegments(){
        // Rounds the MT share of all segments to a whole percent. For example, 3 MT segments out
        // of 7 gives 300/7 = 42.86, rounded to 43. With no segments it returns 0 instead of
        // dividing by zero.
        return (segmentCount > 0)?(Math.round((100f*totalMtSegmentCount)/segmentCount)):0;
    }

    public int getAnalyzedMtWordCount() { return mtTotalAnalyzedMtWordCount;}

    public int getMtSegmentNotModifiedCount() { return this.mtSegmentNotModifiedCount; }
    public int getMtHypothesisNotFoundCount() { return this.mtHypothesisNotFoundCount; }
    
    
    /**
     * Get the sum of the segment Levenshtein distances (between original mt and
     * postedited target) as a percentage of the sum of the maximum possible distances.
     * 
     * So, 0 means no postedits while 100 means entirely postedited.
     * 
     * @return the average post-edit distance in percent
     */
    public float getAvgPostEditDistance() {
        // Distances and lengths are summed first and divided once, so a long segment weighs more
        // than it would in a mean of per-segment percentages.
        int sumOfMaxLengths           = 0;
        int sumOfLevenshteinDistances = 0;
        
        List<MtSegmentInfo> infos = getMtSegmentInfos();
        // A null or empty list returns 0, the same value as a run with no post-edits.
        if((infos == null) || (infos.size() <= 0)) return 0;

        for(MtSegmentInfo mtSegmentInfo: infos) {
        	sumOfLevenshteinDistances += mtSegmentInfo.getLevenshtein();
            // The larger of the two target lengths is the segment's maximum. For example, distance
            // 3 with lengths 10 and 8 adds 3 and 10, giving 30 percent when it is the only
            // segment.
            sumOfMaxLengths += Math.max(mtSegmentInfo.getOriginalMtTarget().length(), mtSegmentInfo.getEditedTarget().length());
        }
        
        // The float cast avoids integer division, which would truncate every ratio below 1 to 0.
        return (sumOfMaxLengths > 0) ? 100 * (sumOfLevenshteinDistances/(float)sumOfMaxLengths) : 0;                 
    }
    
    
    /**
     * Pooled TER over all segments: total edits divided by total words, as a ratio rather than a
     * percentage. For example, 5 edits over 20 words gives 0.25, and zero words gives 0.
     */
    public double getTotalTER() { 
    	double TOTAL_EDITS = 0;
    	double TOTAL_WORDS = 0;
    	
    	for (MtSegmentInfo mtSegmentInfo : this.getMtSegmentInfos()) {
    		TOTAL_EDITS += mtSegmentInfo.getTERalignment().numEdits;
    		TOTAL_WORDS += mtSegmentInfo.getTERalignment().numWords;
    	}
    	
    	return (TOTAL_WORDS > 0) ? TOTAL_EDITS/TOTAL_WORDS : 0;
    }


    public String getTotalTERAsStr() { 
    	double TOTAL_EDITS = 0;
    	double TOTAL_WORDS = 0;
    	
    	for (MtSegmentInfo mtSegmentInfo : this.getMtSegmentInfos()) {
    		TOTAL_EDITS += mtSegmentInfo.getTERalignment().numEdits;
    		TOTAL_WORDS += mtSegmentInfo.getTERalignment().numWords;
    	}
    	double result = (TOTAL_WORDS > 0) ? TOTAL_EDITS/TOTAL_WORDS : 0;
    	// DecimalFormat follows the default locale, so the decimal separator may be a comma. The
    	// raw totals print as doubles, for example "0.25 (totalEdits=5.0 / totalWords=20.0)".
    	return new DecimalFormat("#0.00").format(result) + " (totalEdits=" + TOTAL_EDITS + " / totalWords=" + TOTAL_WORDS + ")";
    }

    
    @Deprecated
    public int getTotalCapitalizationCount() {
    	// Sums one linguistic category across all segments; the sibling getters below do the same
    	// for the other categories.
    	int result = 0;
    	for(MtSegmentInfo mtSegmentInfo: getMtSegmentInfos()) {
    		result += mtSegmentInfo.getLinguisticCounts().getCapitalization();
    	}
    	return result;
    }
    
    @Deprecated
    public int getTotalGrammaticalCount() {
    	int result = 0;
    	for(MtSegmentInfo mtSegmentInfo: getMtSegmentInfos()) {
    		result += mtSegmentInfo.getLinguisticCounts().getGrammatical();
    	}
    	return result;    	
    }
    
    @Deprecated
    public int getTotalSpellingCount() {
    	int result = 0;
    	for(MtSegmentInfo mtSegmentInfo: getMtSegmentInfos()) {
    		result += mtSegmentInfo.getLinguisticCounts().getSpelling();
    	}
    	return result;
    }
    
    
    @Deprecated
    public int getTotalTerminologyCount() {
    	int result = 0;
    	for(MtSegmentInfo mtSegmentInfo: getMtSegmentInfos()) {
    		result += mtSegmentInfo.getLinguisticCounts().getTerminology();
    	}
    	return result;
    }
    
    @Deprecated
    public int getTotalStyleCount() {
    	int result = 0;
    	for(MtSegmentInfo mtSegmentInfo: getMtSegmentInfos()) {
    		result += mtSegmentInfo.getLinguisticCounts().getStyle();
    	}
    	return result;
    }
    
    
    @Deprecated
    public int getTotalLinguisticCount() {
    	// Adds all five categories for each segment, so the result equals the sum of the five
    	// single-category getters.
    	int totalCount = 0;
    	for(MtSegmentInfo mtSegmentInfo: getMtSegmentInfos()) {
    		totalCount += mtSegmentInfo.getLinguisticCounts().getCapitalization();
    		totalCount += mtSegmentInfo.getLinguisticCounts().getGrammatical();
    		totalCount += mtSegmentInfo.getLinguisticCounts().getSpelling();
    		totalCount += mtSegmentInfo.getLinguisticCounts().getTerminology();
    		totalCount += mtSegmentInfo.getLinguisticCounts().getStyle();
    	}
    	return totalCount;
    }

    
    /**
     * Builds a histogram of segments by Levenshtein percent. Each bound becomes a key, in input
     * order, with a zero count, so empty buckets still appear. A segment lands under the first
     * bound it does not exceed, so the bounds must be ascending to form ranges. With bounds 10, 50
     * and 100, a segment at 30 is counted under 50. Segments above the last bound are not counted
     * at all.
     */
    public LinkedHashMap<Double, Integer> getSegmentCountsByLevenshteinPercent(Double[] upperRangeValues) {
        LinkedHashMap<Double, Integer> results = new LinkedHashMap<Double, Integer>();
        for(double i: upperRangeValues) {
            // Duplicate bounds collapse to a single key.
            results.put(i, new Integer(0));
        }
 
        List<MtSegmentInfo> infos = getMtSegmentInfos();
        for(MtSegmentInfo mtSegmentInfo: infos) {
            for(int i=0; i<upperRangeValues.length; i++) {
                // The break keeps each segment in at most one bucket.
                if( mtSegmentInfo.getLevenshteinPercent() <= upperRangeValues[i] ) {
                    results.put(upperRangeValues[i], new Integer(results.get(upperRangeValues[i]).intValue()+1));
                    break;
                }
            }            
        }
 
        return results;
    }

    
    /**
     * Uses the same bucketing but keys on getTERalignment().score(), so the bounds must be given
     * in that score's units.
     */
    public LinkedHashMap<Double, Integer> getSegmentCountsByTER(Double[] upperRangeValues) {
        LinkedHashMap<Double, Integer> results = new LinkedHashMap<Double, Integer>();
        for(double i: upperRangeValues) {
            results.put(i, new Integer(0));
        }
 
        List<MtSegmentInfo> infos = getMtSegmentInfos();
        for(MtSegmentInfo mtSegmentInfo: infos) {
            for(int i=0; i<upperRangeValues.length; i++) {
                if( mtSegmentInfo.getTERalignment().score() <= upperRangeValues[i] ) {
                    results.put(upperRangeValues[i], new Integer(results.get(upperRangeValues[i]).intValue()+1));
                    break;
                }
            }            
        }
 
        return results;
    }

    
    /**
     * Buckets by getTERasPercentage, the same value getSegmentCountsByTERPercent uses, so both
     * return equal maps for the same bounds.
     */
    public LinkedHashMap<Double, Integer> getSegmentCountsByTERadjusted(Double[] upperRangeValues) {
        LinkedHashMap<Double, Integer> results = new LinkedHashMap<Double, Integer>();
        for(double i: upperRangeValues) {
            results.put(i, new Integer(0));
        }
 
        List<MtSegmentInfo> infos = getMtSegmentInfos();
        for(MtSegmentInfo mtSegmentInfo: infos) {
            for(int i=0; i<upperRangeValues.length; i++) {
                if( mtSegmentInfo.getTERasPercentage() <= upperRangeValues[i] ) {
                    results.put(upperRangeValues[i], new Integer(results.get(upperRangeValues[i]).intValue()+1));
                    break;
                }
            }            
        }
 
        return results;
    }


    public LinkedHashMap<Double, Integer> getSegmentCountsByTERPercent(Double[] upperRangeValues) {
        LinkedHashMap<Double, Integer> results = new LinkedHashMap<Double, Integer>();
        for(double i: upperRangeValues) {
           results.put(i, new Integer(0));
        }

        List<MtSegmentInfo> infos = getMtSegmentInfos();
        for(MtSegmentInfo mtSegmentInfo: infos) {
            for(int i=0; i<upperRangeValues.length; i++) {
                if( mtSegmentInfo.getTERasPercentage() <= upperRangeValues[i] ) {
                    results.put(upperRangeValues[i], new Integer(results.get(upperRangeValues[i]).intValue()+1));
                    break;
                }
            }           
        }

        return results;
    }
    
    /**
     * Turns the segment histogram into percentages of the analyzed-segment counter. For example, 4
     * segments in a bucket with 16 analyzed gives 25.0. A zero counter yields 0 for every bucket.
     * The counter is not the list size, so the buckets need not add up to 100.
     */
    public LinkedHashMap<Double, Double> getPercentSegmentsByLevenshteinPercent(Double[] upperRangeValues) {
        LinkedHashMap<Double, Double> results = new LinkedHashMap<Double, Double>();
 
        LinkedHashMap<Double, Integer> countsByRange = getSegmentCountsByLevenshteinPercent(upperRangeValues);
        for(Double range: countsByRange.keySet()) {
            double result = (getAnalyzedMtSegmentCount() > 0)?( (double)countsByRange.get(range).intValue()/getAnalyzedMtSegmentCount()):0;
            results.put(range, 100.0*result);
        }
 
        return results;
    }



    /**
     * Applies the same percentage conversion to the TER-score histogram.
     */
    public LinkedHashMap<Double, Double> getPercentSegmentsByTER(Double[] upperRangeValues) {
        LinkedHashMap<Double, Double> results = new LinkedHashMap<Double, Double>();
 
        LinkedHashMap<Double, Integer> countsByRange = getSegmentCountsByTER(upperRangeValues);
        for(Double range: countsByRange.keySet()) {
            double result = (getAnalyzedMtSegmentCount() > 0)?( (double)countsByRange.get(range).intValue()/getAnalyzedMtSegmentCount()):0;
            results.put(range, 100.0*result);
        }
 
        return results;
    }
    


    /**
     * Applies the same percentage conversion to the getTERasPercentage histogram.
     */
    public LinkedHashMap<Double, Double> getPercentSegmentsByTERadjusted(Double[] upperRangeValues) {
        LinkedHashMap<Double, Double> results = new LinkedHashMap<Double, Double>();
 
        LinkedHashMap<Double, Integer> countsByRange = getSegmentCountsByTERadjusted(upperRangeValues);
        for(Double range: countsByRange.keySet()) {
            double result = (getAnalyzedMtSegmentCount() > 0)?( (double)countsByRange.get(range).intValue()/getAnalyzedMtSegmentCount()):0;
            results.put(range, 100.0*result);
        }
 
        return results;
    }




    public LinkedHashMap<Double, Double> getPercentSegmentsByTERPercent(Double[] upperRangeValues) {
        LinkedHashMap<Double, Double> results = new LinkedHashMap<Double, Double>();
 
        LinkedHashMap<Double, Integer> countsByRange = getSegmentCountsByTERPercent(upperRangeValues);
        for(Double range: countsByRange.keySet()) {
            double result = (getAnalyzedMtSegmentCount() > 0)?( (double)countsByRange.get(range).intValue()/getAnalyzedMtSegmentCount()):0;
            results.put(range, 100.0*result);
        }
 
        return results;
    }
    


    /**
     * Builds a word-weighted histogram: each segment adds its target word count, not 1, to its
     * bucket. With bounds 10, 50 and 100, a 30 percent segment of 12 words adds 12 under 50.
     * Unlike the segment histograms, every segment lands in some bucket.
     */
    public LinkedHashMap<Double, Integer> getNumWordsByLevenshteinPercent(Double[] upperRangeValues) {
        LinkedHashMap<Double, Integer> results = new LinkedHashMap<Double, Integer>();
        for(Double i: upperRangeValues) {
            results.put(i, new Integer(0));
        }
 
        List<MtSegmentInfo> infos = getMtSegmentInfos();
        for(MtSegmentInfo mtSegmentInfo: infos) {
            boolean inRange = false;
            for(int i=0; i<upperRangeValues.length; i++) {
                if( mtSegmentInfo.getLevenshteinPercent() <= upperRangeValues[i] ) {
                    results.put(upperRangeValues[i], new Integer(results.get(upperRangeValues[i]).intValue()+mtSegmentInfo.getNumWordsTarget()));
                    inRange = true;
                    break;
                }
            }
 
            // values above the highest range are counted in the last range
            if( !inRange ) {
            	// At least one bound is required whenever a segment exists; otherwise the index
            	// here is -1 and the array access throws ArrayIndexOutOfBoundsException.
            	results.put(upperRangeValues[upperRangeValues.length-1], new Integer(results.get(upperRangeValues[upperRangeValues.length-1]).intValue()+mtSegmentInfo.getNumWordsTarget()));
            }
        }
 
        return results;
    }
    

    public LinkedHashMap<Double, Integer> getNumWordsByTER(Double[] upperRangeValues) {
        LinkedHashMap<Double, Integer> results = new LinkedHashMap<Double, Integer>();
        for(Double i: upperRangeValues) {
            results.put(i, new Integer(0));
        }
 
        List<MtSegmentInfo> infos = getMtSegmentInfos();
        for(MtSegmentInfo mtSegmentInfo: infos) {
            boolean inRange = false;
            for(int i=0; i<upperRangeValues.length; i++) {
                if( mtSegmentInfo.getTERalignment().score() <= upperRangeValues[i] ) {
                    results.put(upperRangeValues[i], new Integer(results.get(upperRangeValues[i]).intValue()+mtSegmentInfo.getNumWordsTarget()));
                    inRange = true;
                    break;
                }
            }
 
            // As in the Levenshtein version, scores above the top bound go to the last bucket.
            if( !inRange ) {
            	results.put(upperRangeValues[upperRangeValues.length-1], new Integer(results.get(upperRangeValues[upperRangeValues.length-1]).intValue()+mtSegmentInfo.getNumWordsTarget()));
            }
        }
 
        return results;
    }

    
    /**
     * Word-weighted counterpart of getSegmentCountsByTERadjusted, keyed on getTERasPercentage.
     */
    public LinkedHashMap<Double, Integer> getNumWordsByTERadjusted(Double[] upperRangeValues) {
        LinkedHashMap<Double, Integer> results = new LinkedHashMap<Double, Integer>();
        for(Double i: upperRangeValues) {
            results.put(i, new Integer(0));
        }
 
        List<MtSegmentInfo> infos = getMtSegmentInfos();
        for(MtSegmentInfo mtSegmentInfo: infos) {
            boolean inRange = false;
            for(int i=0; i<upperRangeValues.length; i++) {
                if( mtSegmentInfo.getTERasPercentage() <= upperRangeValues[i] ) {
                    results.put(upperRangeValues[i], new Integer(results.get(upperRangeValues[i]).intValue()+mtSegmentInfo.getNumWordsTarget()));
                    inRange = true;
                    break;
                }
            }
 
            if( !inRange ) {
            	results.put(upperRangeValues[upperRangeValues.length-1], new Integer(results.get(upperRangeValues[upperRangeValues.length-1]).intValue()+mtSegmentInfo.getNumWordsTarget()));
            }
        }
 
        return results;
    }




    /**
     * Keys on getTERasPercentage exactly as getNumWordsByTERadjusted does.
     */
    public LinkedHashMap<Double, Integer> getNumWordsByTERPercent(Double[] upperRangeValues) {
        LinkedHashMap<Double, Integer> results = new LinkedHashMap<Double, Integer>();
        for(Double i: upperRangeValues) {
            results.put(i, new Integer(0));
        }

        List<MtSegmentInfo> infos = getMtSegmentInfos();
        for(MtSegmentInfo mtSegmentInfo: infos) {
            boolean inRange = false;
            for(int i=0; i<upperRangeValues.length; i++) {
                if( mtSegmentInfo.getTERasPercentage() <= upperRangeValues[i] ) {
                    results.put(upperRangeValues[i], new Integer(results.get(upperRangeValues[i]).intValue()+mtSegmentInfo.getNumWordsTarget()));
                    inRange = true;
                    break;
                }
            }
 
            if( !inRange ) {
                results.put(upperRangeValues[upperRangeValues.length-1], new Integer(results.get(upperRangeValues[upperRangeValues.length-1]).intValue()+mtSegmentInfo.getNumWordsTarget()));
            }
        }
 
        return results;
    }



    
    
    /**
     * Divides each word bucket by the analyzed-word counter. For example, 12 words out of 48 gives
     * 25.0. A zero counter gives 0 for every bucket.
     */
    public LinkedHashMap<Double, Double> getPercentWordsByLevenshteinPercent(Double[] upperRangeValues) {
        LinkedHashMap<Double, Double> results = new LinkedHashMap<Double, Double>();
 
        LinkedHashMap<Double, Integer> countsByRange = getNumWordsByLevenshteinPercent(upperRangeValues);
        for(Double range: countsByRange.keySet()) {
            double result = (getAnalyzedMtWordCount() > 0)?( (double)countsByRange.get(range).intValue()/getAnalyzedMtWordCount()):0;
            results.put(range, 100.0*result);
        }
 
        return results;
    }



    /**
     * Applies the same word percentage conversion to the TER-score word histogram.
     */
    public LinkedHashMap<Double, Double> getPercentWordsByTER(Double[] upperRangeValues) {
        LinkedHashMap<Double, Double> results = new LinkedHashMap<Double, Double>();
 
        LinkedHashMap<Double, Integer> countsByRange = getNumWordsByTER(upperRangeValues);
        for(Double range: countsByRange.keySet()) {
            double result = (getAnalyzedMtWordCount() > 0)?( (double)countsByRange.get(range).intValue()/getAnalyzedMtWordCount()):0;
            results.put(range, 100.0*result);
        }
 
        return results;
    }




    /**
     * Applies the same word percentage conversion to the getTERasPercentage word histogram.
     */
    public LinkedHashMap<Double, Double> getPercentWordsByTERadjusted(Double[] upperRangeValues) {
        LinkedHashMap<Double, Double> results = new LinkedHashMap<Double, Double>();
 
        LinkedHashMap<Double, Integer> countsByRange = getNumWordsByTERadjusted(upperRangeValues);
        for(Double range: countsByRange.keySet()) {
            double result = (getAnalyzedMtWordCount() > 0)?( (double)countsByRange.get(range).intValue()/getAnalyzedMtWordCount()):0;
            results.put(range, 100.0*result);
        }
 
        return results;
    }




    public LinkedHashMap<Double, Double> getPercentWordsByTERPercent(Double[] upperRangeValues) {
        LinkedHashMap<Double, Double> results = new LinkedHashMap<Double, Double>();
 
        LinkedHashMap<Double, Integer> countsByRange = getNumWordsByTERPercent(upperRangeValues);
        for(Double range: countsByRange.keySet()) {
            double result = (getAnalyzedMtWordCount() > 0)?( (double)countsByRange.get(range).intValue()/getAnalyzedMtWordCount()):0;
            results.put(range, 100.0*result);
        }
 
        return results;
    }
    


    public int getSegmentCount()                   { return segmentCount; }
    /**
     * Returns the live list rather than a copy.
     */
    public List<MtSegmentInfo> getMtSegmentInfos() { return mtSegmentInfos; }
    
    public int getEmptyTargetCount() {
    	return this.emptyTargetCount;
    }
    

    /**
     * Merges each segment's substitution counts into a fresh map, summing the counts for keys seen
     * in several segments. For example, 2 in one segment and 1 in another gives 3. The per-segment
     * maps are only read.
     */
    public HashMap<String, Integer> getTotalUniqueWordSubstitutions() {
    	HashMap<String, Integer> result = new HashMap<String, Integer>();
    	
    	for(MtSegmentInfo mtSegmentInfo: this.mtSegmentInfos) {
    		HashMap<String, Integer> segmentLevelWordSubstitutions = mtSegmentInfo.getWordSubstitutions();
    		for(String key: segmentLevelWordSubstitutions.keySet()) {
    			Integer count = result.get(key);
    			// A null lookup marks a key not seen yet, and its segment count is stored as it
    			// is.
    			if( count != null) {
    				result.put(key, result.get(key)+segmentLevelWordSubstitutions.get(key));
    			}
    			else {
    				result.put(key, segmentLevelWordSubstitutions.get(key));
    			}
    		}
    	}
    	return result;
    }
    

    @Override
    public String toString() {
        // Reports only the four headline counters, one per line, inside brackets.
        StringBuilder sb = new StringBuilder();

        sb.append("MtStatisticsInfoBean [");
        sb.append("Total Segments: ").append(this.getSegmentCount()).append(EOL);
        sb.append("MT Segments: ").append(this.getTotalMtSegmentCount()).append(EOL);
        sb.append("MT not modified: ").append(this.getMtSegmentNotModifiedCount()).append(EOL);
        sb.append("Hypothesis not found: ").append(this.getMtHypothesisNotFoundCount()).append(EOL);
        sb.append("]");
        return sb.toString();
    }
    
}
