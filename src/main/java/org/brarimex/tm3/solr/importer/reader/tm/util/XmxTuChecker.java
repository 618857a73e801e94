/*
 * Validates an XMX unit and returns the first failure message, or null when all checks pass.
 * Unlike the TMX checker it never swaps variants. The first variant must match the TM source
 * locale and the second the target locale.
 */
package org.brarimex.tm3.solr.importer.reader.tm.util;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.xmx.common.XmxTu;

public class XmxTuChecker {

	public static String checkTu(XmxTu tu, Locale tmSourceLocale, Locale tmTargetLocale, LocaleAcceptanceLevel sourceLal, LocaleAcceptanceLevel targetLal) {
		if (tu.getTuvs().size() != 2) {
			return Messages.getString("XmxTuChecker.0"); //$NON-NLS-1$
		}

		// A null text passes; only texts longer than 10000 characters are rejected, and the
		// message quotes the full text.
		if ((tu.getTuvs().get(0).getText() != null && tu.getTuvs().get(0).getText().length() > 10000)) {
			return String.format(Messages.getString("XmxTuChecker.1"), tu.getTuvs().get(0).getText()); //$NON-NLS-1$
		}
		if ((tu.getTuvs().get(1).getText() != null && tu.getTuvs().get(1).getText().length() > 10000)) {
			return String.format(Messages.getString("XmxTuChecker.2"), tu.getTuvs().get(1).getText()); //$NON-NLS-1$
		}

		// The TM locale object itself is formatted into these messages, whereas the reader's
		// header check prints its TMX form.
		if (!LocaleAcceptanceHelper.check(Locale.makeLocale(tu.getTuvs().get(0).getLanguage()), tmSourceLocale, sourceLal)) {
			return String.format(Messages.getString("XmxTuChecker.3"), tu.getTuvs().get(0).getLanguage(), tmSourceLocale); //$NON-NLS-1$
		}
		if (!LocaleAcceptanceHelper.check(Locale.makeLocale(tu.getTuvs().get(1).getLanguage()), tmTargetLocale, targetLal)) {
			return String.format(Messages.getString("XmxTuChecker.4"), tu.getTuvs().get(1).getLanguage(), tmTargetLocale); //$NON-NLS-1$
		}
	
		return null;
	}

}
