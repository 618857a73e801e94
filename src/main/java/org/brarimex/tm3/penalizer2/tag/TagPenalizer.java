/*
 * Measures how far a match's tag list departs from the search tag list set by setSearchTags, which
 * must be called before any comparison. areTagsSame checks order-sensitive equality.
 * computePenalty turns the difference in tag counts into a bounded penalty.
 * getNumberOfDifferentTags counts the tags that have no counterpart, in both directions.
 */
package org.brarimex.tm3.penalizer2.tag;

import java.util.List;

import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class TagPenalizer {

	private int _tagMaxPenalty;
	private int _tagMinPenalty;
	private double _tagPenalty;
	private List<Tag> _searchTags;
	
	private TagPenalizer(int tagMaxPenalty,int tagMinPenalty, double tagPenalty) {
			setTagMaxPenalty(tagMaxPenalty);
			setTagMinPenalty(tagMinPenalty);
			setTagPenalty(tagPenalty);
	}
	
	/**
	 * Each call creates a new, independent instance whose search tags start unset.
	 */
	public static TagPenalizer getInstance(int tagMaxPenalty, int tagMinPenalty, double tagPenalty) {
		return new TagPenalizer(tagMaxPenalty,tagMinPenalty, tagPenalty);
	}
	
	public boolean areTagsSame(List<Tag> matchTags) {
		
		if (matchTags.size() == 0 && _searchTags.size() == 0)
			return true;
		if (_searchTags.size() != matchTags.size())
			return false;
		
		// Element-wise equals means the same tags in a different order count as different.
		for (int i = 0; i < _searchTags.size(); i++) {
			if (!_searchTags.get(i).equals(matchTags.get(i)))
				return false;			
		}
		return true;
	}
	
	public double computePenalty(List<Tag> matchTags) {
		
		double penalty = 0;
		
		// Only tag counts matter here. With 3 search tags, 1 match tag and a tagPenalty of 2.0,
		// the penalty is |3-1|*2 = 4. Two lists of equal size give 0 even if their tags differ,
		// and that 0 is not raised to the minimum.
		if (matchTags.size() > 0 && _searchTags.size() > 0) {
			penalty = computePenaltyInternal(matchTags) * getTagPenalty();
		} else if (matchTags.size() > 0 && _searchTags.size() == 0) {
			penalty = matchTags.size() * getTagPenalty();
		} else if (_searchTags.size() > 0 && matchTags.size() == 0) {
			penalty = _searchTags.size() * getTagPenalty();
		}
		
		// a non-zero penalty is clamped into [min, max]
		penalty = penalty == 0 ? 0 : Math.min(Math.max(getTagMinPenalty(), penalty),getTagMaxPenalty());
		return penalty;
	}

	public int getNumberOfDifferentTags(List<Tag> matchSourceTags) {
		
		int diff;
		
		List<Tag> docTags = _searchTags;
		
		if (docTags.size() == 0 && matchSourceTags.size() > 0) {
			diff = matchSourceTags.size();
		} else if (docTags.size() > 0 && matchSourceTags.size() == 0) {
			diff = docTags.size();
		} else if (docTags.size() > 0 && matchSourceTags.size() > 0) {
			// Example: search [a,b] and match [a,c] give 1 (for b) plus 1 (for c) = 2. The first
			// pass marks tags in the match list and the second marks tags in the search list. This
			// class never clears those flags, so a later call on the same Tag objects finds fewer
			// unmatched tags.
			diff = foundDiff(docTags, matchSourceTags);
			diff += foundDiff(matchSourceTags, docTags);
		} else {
			diff = 0;
		}
		return diff;
	}
	
	public void setSearchTags(List<Tag> searchTags){
		_searchTags = searchTags;
	}
	
	public void setTagMaxPenalty(int tagMaxPenalty){
		_tagMaxPenalty = tagMaxPenalty ;
	}
	
	public void setTagMinPenalty(int tagMinPenalty){
		_tagMinPenalty = tagMinPenalty ;
	}
	
	public void setTagPenalty(double tagTypePenalty){
		_tagPenalty = tagTypePenalty ;
	}
	
	private double computePenaltyInternal(List<Tag> matchTags) {
		return Math.abs(_searchTags.size() - matchTags.size());
	}
		
	// counts tags of srcTag with no unmatched equal tag in matchTags, marking found tags as matched
	private int foundDiff(List<Tag> srcTag, List<Tag> matchTags) {
		
		boolean found;
		
		int diff = 0;
				
		for (Tag docTag : srcTag) {
			found  = false;
			for (Tag matchTag : matchTags) {
			
				if (!matchTag.isMatched()) {
					if (docTag.equals(matchTag)) {
						matchTag.setMatched(true);
						found = true;
						break;
					}
				}
			}
			if (!found)
				diff++;
		}
		return diff;
	}
	
	private int getTagMaxPenalty(){
		return _tagMaxPenalty;
	}
	
	private int getTagMinPenalty(){
		return _tagMinPenalty;
	}
	
	private double getTagPenalty(){
		return _tagPenalty;
	}
}
