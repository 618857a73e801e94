/*
 * Validates a TMX unit before import and returns a message for the first failed check, or null
 * when all pass. The two variants may arrive in reverse order. When only the second variant
 * matches the TM source locale, texts and languages are checked as if the pair were swapped.
 */
package org.brarimex.tm3.solr.importer.reader.tm.util;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;

public class TmxTuChecker {
	public static String checkTu(Tu tu, Locale tmSourceLocale, Locale tmTargetLocale, LocaleAcceptanceLevel sourceLal,
			LocaleAcceptanceLevel targetLal) {
		if (tu.getTuvs().size() != 2) {
			return Messages.getString("TmxTuChecker.0"); //$NON-NLS-1$
		}

		Tuv sourceTuv = tu.getTuvs().get(0), targetTuv = tu.getTuvs().get(1);
		// Stays false unless the first variant fails the source-language check and the pair is
		// found to be reversed.
		boolean flip = false;

		// Emptiness and the 10000-character cap apply to whichever variant holds the source
		// language. With a de-en TM and a unit written en then de, the pair counts as reversed, so
		// the second variant's text is checked.
		Tuv sourceTextTuv = isTuvFlipped(tu, tmSourceLocale, tmTargetLocale, sourceLal) ? targetTuv : sourceTuv;
		if (StringUtils.isBlank(sourceTextTuv.getText())) {
			return Messages.getString("TmxTuChecker.1"); //$NON-NLS-1$
		}

		if (sourceTextTuv.getText().length() > 10000) {
			return Messages.getString("TmxTuChecker.2"); //$NON-NLS-1$
		}

		String creationId = tu.getCreationId();
		// The creator id is capped at 255 characters; a blank id passes.
		if (StringUtils.isNotBlank(creationId) && creationId.length() > 255) {
			return Messages.getString("TmxTuChecker.3"); //$NON-NLS-1$
		}

		// A source mismatch on the first variant is an error only when the pair is not reversed;
		// otherwise flip is set for the target step below.
		if (!LocaleAcceptanceHelper.check(Locale.makeLocale(sourceTuv.getLanguage()), tmSourceLocale, sourceLal)) {
			if (!(flip = isTuvFlipped(tu, tmSourceLocale, tmTargetLocale, sourceLal))) {
				return String.format(Messages.getString("TmxTuChecker.4"), sourceTuv.getLanguage(), tmSourceLocale); //$NON-NLS-1$
			}
		}

		// After a flip, tuv 0 becomes the target. The source text checks above applied to the
		// real source variant.
		targetTuv = flip ? tu.getTuvs().get(0) : targetTuv;

		// A null target text passes this length check.
		if (targetTuv.getText() != null && targetTuv.getText().length() > 10000) {
			return Messages.getString("TmxTuChecker.5"); //$NON-NLS-1$
		}

		if (!LocaleAcceptanceHelper.check(Locale.makeLocale(targetTuv.getLanguage()), tmTargetLocale, targetLal)) {
			return String.format(Messages.getString("TmxTuChecker.6"), targetTuv.getLanguage(), tmTargetLocale); //$NON-NLS-1$
		}

		return null;
	}

	/**
	 * True only when the second variant matches the TM source locale and the first does not, so a
	 * unit where both match keeps its written order.
	 */
	public static boolean isTuvFlipped(Tu tu, Locale tmSourceLocale, Locale tmTargetLocale,
			LocaleAcceptanceLevel lal) {
		return (LocaleAcceptanceHelper.check(Locale.makeLocale(tu.getTuvs().get(1).getLanguage()), tmSourceLocale, lal)
				&& !LocaleAcceptanceHelper.check(Locale.makeLocale(tu.getTuvs().get(0).getLanguage()), tmSourceLocale,
						lal));
	}
}
