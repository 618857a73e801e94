/*
 * Static checks on a segment's source text, taken with its whitespace. The leveragable and number
 * checks delegate to the given LeverageSupport, while isLeveragableJapanese decides from the
 * source locale and Text alone.
 */
package org.brarimex.tm3.leveragesupport;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.xliff.model.XliffSegment;

public class AnalysisHelper {

	public static boolean isLeveragableSegment(LeverageSupport leverageSupport, XliffSegment segment) {
		String text = segment.getSource().getTextWithWhite();
		return leverageSupport.isLeveragable(text);
	}

	public static boolean isLeveragableJapanese(LeverageSupport leverageSupport, XliffSegment segment,
			Locale sourceLocale) {
		// Non-Japanese sources always pass; Japanese ones pass unless Text.isNotFarEastString is
		// true.
		if (sourceLocale.isJapanese()) {
			String text = segment.getSource().getTextWithWhite();
			return !Text.isNotFarEastString(text);
		} else {
			return true;
		}
	}

	public static boolean isWFCNumber(LeverageSupport leverageSupport, XliffSegment segment) {
		String text = segment.getSource().getTextWithWhite();
		return leverageSupport.isNumber(text);
	}
}
