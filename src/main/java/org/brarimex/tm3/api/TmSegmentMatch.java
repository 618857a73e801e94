/*
 * Serializable view of one match. It exposes source and target content, clean and pre-correction
 * text, locales, creation and modification dates and users, checksums, an attribute map, the TM's
 * id and name, a target engine, execution time, and the flags isMt, isPrivate, isRemote and
 * isSecondary. The only setters cover the score, the match evaluation, the differences evaluation
 * and the sub-range, so those are the values code can change after the match is built.
 * toXliffTmSegment converts the match into an XliffTmSegment and may throw TmException.
 */
package org.brarimex.tm3.api;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.differences.DifferencesEvaluation;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffTargetEngine;
import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;

public interface TmSegmentMatch extends Serializable {
	
	Map<String, String> getAttributeMap();

	String getCleanSourceText();

	Date getCreationDate();

	String getCreationUser();

	DifferencesEvaluation getDifferencesEvaluation();

	MatchEvaluation getEvaluation();

	ExecutionTime getExecutionTime();

	Date getModificationDate();

	String getModificationUser();

	String getNextMd5Checksum();

	String getPreviousMd5Checksum();

	int getScore();

	String getSourceBeforeCorrection();

	Locale getSourceLocale();

	Range getSubRange();
	
	String getTargetBeforeCorrection();

	Locale getTargetLocale();

	String getTmId();

	String getTmName();

	@Deprecated
	String getWfSourceContent();

	@Deprecated
	String getWfTargetContent();

	String getWorkgroup();

	String getXliffSourceContent();

	String getXliffTargetContent();

	boolean isMt();

	boolean isPrivate();

	boolean isRemote();

	boolean isSecondary();

	void setDifferencesEvaluation(DifferencesEvaluation evaluation);

	void setEvaluation(MatchEvaluation evaluation);

	void setScore(int score);

	void setSubRange(Range subRange);

	XliffTmSegment toXliffTmSegment() throws TmException;

	/**
	 * Default returns an immutable empty list, so implementations with no correction types need
	 * not override it.
	 */
	default List<XliffTargetReplacement> getAutoCorrectionTypes() {
		return Collections.emptyList();
	}
	
	XliffTargetEngine getTargetEngine();
	
}
