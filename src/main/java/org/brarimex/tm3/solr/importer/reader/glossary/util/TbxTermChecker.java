/*
 * Checks a term read for import and returns the message of the last check it fails, or null when
 * every check passes.
 */
package org.brarimex.tm3.solr.importer.reader.glossary.util;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.solr.glossary.bilingual.tbx.Messages;

public class TbxTermChecker {
  public static String checkTerm(Term term, Locale sourceLocale, Locale targetLocale, LocaleAcceptanceLevel sourceLal,
      LocaleAcceptanceLevel targetLal) {
    String cause = null;
    Term result = null;

    // A null term stops here. A term with an empty side goes on, so a later locale failure
    // replaces this message.
    if (term == null || StringUtils.isEmpty(term.getSource()) || StringUtils.isEmpty(term.getTarget())) {

      cause = Messages.getString("TbxTermChecker.0");
      if (term == null) {
        return cause;
      }
    }

    result = term;
    if (!LocaleAcceptanceHelper.check(sourceLocale, term.getSourceLocale(), sourceLal)) {
      cause = String.format(Messages.getString("TbxTermChecker.1"), term.getSourceLocale(), sourceLocale);
    }

    // The target locale is checked last, so its message wins. A term whose two locales are both
    // rejected reports only the target mismatch.
    if (!LocaleAcceptanceHelper.check(targetLocale, term.getTargetLocale(), targetLal)) {
      cause = String.format(Messages.getString("TbxTermChecker.2"), term.getTargetLocale(), targetLocale);
    }

    if (result == null && cause == null) {
      cause = Messages.getString("TbxReader.3");
    }
    return cause;
  }
}
