/*
 * Validates a parsed Wordfast unit and returns a message for the first failed check, or null when
 * all pass. Both texts must be non-blank and at most 10000 characters. Then the source and target
 * locales must match the TM's at the given acceptance levels.
 */
package org.brarimex.tm3.solr.importer.reader.tm.util;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.wf.common.TU;

public class WfTuChecker {
	public static String checkTu(TU tu, Locale tmSourceLocale, Locale tmTargetLocale, LocaleAcceptanceLevel sourceLal,
			LocaleAcceptanceLevel targetLal) {
		if (StringUtils.isBlank(tu.getSource())) {
			return Messages.getString("WfTuChecker.0"); //$NON-NLS-1$
		}

		if (StringUtils.isBlank(tu.getTarget())) {
			return Messages.getString("WfTuChecker.1"); //$NON-NLS-1$
		}

		if (tu.getSource().length() > 10000) {
			return Messages.getString("WfTuChecker.2"); //$NON-NLS-1$
		}

		if (tu.getTarget().length() > 10000) {
			return Messages.getString("WfTuChecker.3"); //$NON-NLS-1$
		}

		// Both locale messages are formatted with the unit's source text, not its locale, together
		// with the TM locale in TMX form.
		if (!LocaleAcceptanceHelper.check(Locale.makeLocale(tu.getSourceLocale()), tmSourceLocale, sourceLal)) {
			return String.format(Messages.getString("WfTuChecker.4"), tu.getSource(), //$NON-NLS-1$
					tmSourceLocale.normalizeTmxLocale());
		}

		if (!LocaleAcceptanceHelper.check(Locale.makeLocale(tu.getTargetLocale()), tmTargetLocale, targetLal)) {
			return String.format(Messages.getString("WfTuChecker.5"), tu.getSource(), //$NON-NLS-1$
					tmTargetLocale.normalizeTmxLocale());
		}

		return null;
	}
}
