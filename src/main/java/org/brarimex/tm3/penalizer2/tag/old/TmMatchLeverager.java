package org.brarimex.tm3.penalizer2.tag.old;

import java.util.ArrayList;

import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.penalizer.util.TextTagList;
import org.brarimex.tm3.penalizer2.Match;
import org.brarimex.tm3.util.XliffHelper;

public abstract class TmMatchLeverager {

	protected static boolean debugValidation = false;

	private double _dFUZZY_MODERATOR = 0.75;
	protected PenalizerConfiguration _penalizerConfig;

	protected TmMatchLeverager() {}

	public void setPenalizerConfig(PenalizerConfiguration config) {

		_penalizerConfig = config;
	}

	protected PenalizerConfiguration getPenalizerConfiguration() {

		return _penalizerConfig;
	}

	/**
	 * dPropertyConfig holds {per-diff value, min, max}. For example, 3 diffs at 2.0 with min 1 and
	 * max 5 give 6, which is clamped to 5 and rounded to 5. A fuzzy match gives 5 * 0.75 + 0.5 =
	 * 4.25, which truncates to 4.
	 */
	protected int computePenalty(int iDiff, double[] dPropertyConfig, boolean bIsFuzzy) {

		// A zero per-diff value turns the penalty off, even when min is above zero.
		if (dPropertyConfig[0] == 0) { return 0; }

		double dConfigPenalty = iDiff * dPropertyConfig[0];
		// Min is applied before max, so if min is greater than max the result is max.
		dConfigPenalty = Math.max(dConfigPenalty, dPropertyConfig[1]);
		dConfigPenalty = Math.min(dConfigPenalty, dPropertyConfig[2]);

		int result = (int) (dConfigPenalty + 0.5);
		if (bIsFuzzy) {
			result = (int) (dConfigPenalty * _dFUZZY_MODERATOR + 0.5);
		}
		return result;
	}

	protected void updateTu(Match tu, TextTagList newSrc, TextTagList newTrg, int iDiff, int iHardDiff) {

		// The lists are always replaced. The score only changes for non-MT matches that have at
		// least one difference.
		tu.setXliffSourceList(newSrc);
		tu.setXliffTargetList(newTrg);

		// update filter due to tag difference
		if (!tu.isMt() && (iDiff > 0 || iHardDiff > 0)) {
			// Any score below 100 counts as fuzzy and gets the 0.75 moderator.
			boolean bIsFuzzy = (tu.getScore() < 100);
			double dTAG[] = { _penalizerConfig.getTagValue(), _penalizerConfig.getTagMinValue(),
					_penalizerConfig.getTagMaxValue() };
			// Calculate TAG penalty
			int iTagPenalty = computePenalty(iDiff, dTAG, bIsFuzzy);
			// Remember HARDDIFF
			iTagPenalty = Math.max(iTagPenalty, iHardDiff);

			MatchEvaluation.DetailedPenalty tagPenaltyInfo = new MatchEvaluation.DetailedPenalty(iTagPenalty, dTAG[1],
					dTAG[2], iDiff);
			tu.getEvaluation().setTagPenalty(tagPenaltyInfo);
			tu.getEvaluation().setScore(Math.max(0, tu.getScore() - iTagPenalty));
			tu.setScore(Math.max(0, tu.getScore() - iTagPenalty));
		}
	}

	protected void salvageSurroundingTags(TextTagList doc, TextTagList newSrc, TextTagList newTrg) {
		// TODO if leveraging fails, salvage the surrounding tags and see if we can do better
	}

	protected boolean validateNewTu(Match tu, TextTagList newSrc, TextTagList newTrg) {
		// should no longer have any non-matching BPT/EPTs
		// TODO use helper function to check nested bpts/epts
		ArrayList<TextTagList.Tag> tags = newSrc.getTagList();
		// Every BPT/BX must have an EPT with the same rid after it, and every EPT/EX must have a
		// BPT before it. The target is checked with the same rule.
		int max = tags.size();
		for (int i = 0; i < max; i++) {
			TextTagList.Tag tag = tags.get(i);
			if (tag.isBPT() || tag.isBX()) {
				// should be an EPT later on with same ID
				TextTagList.Tag buddy = newSrc.getEptByRid(tag.getRid());
				if (buddy == null || tags.indexOf(buddy) < i) { return false; }
			} else if (tag.isEPT() || tag.isEX()) {
				// should be a BPT before with same ID
				TextTagList.Tag buddy = newSrc.getBptByRid(tag.getRid());
				if (buddy == null || tags.indexOf(buddy) > i) { return false; }
			}
		}

		tags = newTrg.getTagList();
		int trgMax = tags.size();
		for (int i = 0; i < trgMax; i++) {
			TextTagList.Tag tag = tags.get(i);
			if (tag.isBPT() || tag.isBX()) {
				// should be an EPT later on with same ID
				TextTagList.Tag buddy = newTrg.getEptByRid(tag.getRid());
				if (buddy == null || tags.indexOf(buddy) < i) { return false; }
			} else if (tag.isEPT() || tag.isEX()) {
				// should be a BPT before with same ID
				TextTagList.Tag buddy = newTrg.getBptByRid(tag.getRid());
				if (buddy == null || tags.indexOf(buddy) > i) { return false; }
			}
		}

		// Try to clone content - if we survive this we should be '/>' compliant
		try {
			// Trigger update of the XLIFF content so the conversion methods do their consistency check
			Match temp = new Match(tu);
			temp.setXliffSourceList(newSrc);
			temp.setXliffTargetList(newTrg);
			XliffTmSegment test = temp.toXliffTmSegment();
			XliffHelper.cloneContent(test.getSource());
			XliffHelper.cloneContent(test.getTarget());
			return true;
		} catch (Throwable ex) {
			if (debugValidation) {
				System.err.println("Leveraging failed.");
				System.err.println("newSrc=" + newSrc);
				System.err.println("newTrg=" + newTrg);
				ex.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Return the number of BPT/EPT pairs that are next to each other, e.g. </pid/><pid/> in either
	 * the source or target document. These indicate a highly inserted tag, if all the BPT/EPT pairs
	 * are together in a non-nested fashion. Nested, or overlapping tag pairs do not count as highly
	 * inserted.
	 *
	 * @param list tags to parse
	 * @return the number of pairs of BPT/EPT that are next to each other
	 */
	protected int getAdjacentBptEptPairsCount(TextTagList list) {

		int result = 0;
		int max = list.size();
		for (int i = 0; i < max; i++) {
			TextTagList.TextOrTag obj = list.get(i);
			if (obj.isTag()) {
				TextTagList.Tag tag = (TextTagList.Tag) obj;
				if (tag.isBPT() || tag.isBX()) {
					TextTagList.Tag buddy = list.getEptByRid(tag.getRid());
					// A BPT/BX with no EPT at all is counted as adjacent, just like one whose EPT
					// sits at the very next position.
					if (buddy == null || (list.indexOf(buddy) == i + 1)) {
						// either there is no matching EPT, or the matching EPT is next to the BPT
						result++;
					}
				}
			}
		}
		return result;
	}

	public abstract void leverage(Match tu, TextTagList docSegmentList);

}
