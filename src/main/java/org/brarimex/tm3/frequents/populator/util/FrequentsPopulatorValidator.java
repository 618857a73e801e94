package org.brarimex.tm3.frequents.populator.util;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.tm3.frequents.populator.Messages;

/**
 * Static checks for the Frequents populator. Each failure throws an unchecked exception whose text
 * comes from the Messages bundle.
 */
public class FrequentsPopulatorValidator {

  /**
   * The frequents source and target language must be the same as found in the
   * Frequents configuration (frequents.properties) file. Otherwise, we are
   * dealing with different language.
   * 
   * @param frequentsDoc
   *          the Frequents document
   * @param sourceLocale
   *          the expected Frequents source language
   * @param targetLocale
   *          the expected Frequents target language
   */
  public static void checkValidFrequentsLanguages(final XliffDocument frequentsDoc,
      final Locale sourceLocale, final Locale targetLocale) {

    final Locale frequentsSourceLocale = frequentsDoc.getSourceLocale();
    // The expected locale must not be null, since equals is called on it. A document with no
    // source locale fails this check.
    if (!sourceLocale.equals(frequentsSourceLocale)) {
      throw new RuntimeException(
          String.format(Messages.getString("FrequentsPopulatorValidator.0"), sourceLocale, //$NON-NLS-1$
              frequentsSourceLocale));
    }

    Locale frequentsTargetLocale = frequentsDoc.getTargetLocale();
    /*
     * If the document doesn't have a target locale set, the target check is
     * skipped.
     */
    if (frequentsTargetLocale != null && !targetLocale.equals(frequentsTargetLocale)) {
      throw new RuntimeException(
          String.format(Messages.getString("FrequentsPopulatorValidator.1"), targetLocale, //$NON-NLS-1$
              frequentsTargetLocale));
    }
  }

  /**
   * The source file language (en-US, for instance) must be the same as the
   * Frequent source file language. If the file to be populated has a target
   * language then it must be the same as Frequents target language.
   * Otherwise, we have different languages.
   * 
   * @param sourcetxlfDoc
   *          the document to be populated
   * @param expectedSourceToPopulateLocale
   *          the expected source language
   * @param targetLocale
   *          the expected target language, or null to skip the target check
   */
  public static void checkValidSourceTxlfLanguages(final XliffDocument sourcetxlfDoc,
      final Locale expectedSourceToPopulateLocale, final Locale targetLocale) {

    final Locale toPopulateSourceLang = sourcetxlfDoc.getSourceLocale();
    // The expected source locale must not be null. A TXLF file with no source locale fails here.
    if (!expectedSourceToPopulateLocale.equals(toPopulateSourceLang)) {
      throw new RuntimeException(String.format(Messages.getString("FrequentsPopulatorValidator.2"), //$NON-NLS-1$
          toPopulateSourceLang, expectedSourceToPopulateLocale));
    }

    if (targetLocale != null) {
      Locale toPopulateTargetLang = sourcetxlfDoc.getTargetLocale();
      /*
       * If the TXLF file to be populated has a target locale set, it must be
       * the same as the Frequents target locale.
       */
      if (toPopulateTargetLang != null && !targetLocale.equals(toPopulateTargetLang)) {
        throw new RuntimeException(String.format(Messages.getString("FrequentsPopulatorValidator.3"), //$NON-NLS-1$
            toPopulateTargetLang, targetLocale));
      }
    }
  }

  /**
   * Both locales must be non-null, and both file lists must be non-null and non-empty. A list
   * whose only entry is blank, such as [" "], is rejected. The subdirectory may be null or empty
   * but not whitespace-only.
   */
  public static void validateParams(final Locale srcLocale, final Locale tgtLocale,
      final List<String> unkFiles, final List<String> txlfFiles,
      final String subDirectory) {
    if (srcLocale == null || tgtLocale == null) {
      throw new InvalidArgumentException(Messages.getString("FrequentsPopulatorValidator.4")); //$NON-NLS-1$
    }
    if (CollectionUtils.isEmpty(unkFiles) || CollectionUtils.isEmpty(txlfFiles)) {
      throw new InvalidArgumentException(Messages.getString("FrequentsPopulatorValidator.5")); //$NON-NLS-1$
    }
    if (CollectionUtils.isNotEmpty(unkFiles) && unkFiles.size() == 1 
        && StringUtils.isBlank(unkFiles.get(0))) {
      throw new InvalidArgumentException(Messages.getString("FrequentsPopulatorValidator.6")); //$NON-NLS-1$
    }
    if (CollectionUtils.isNotEmpty(txlfFiles) && txlfFiles.size() == 1 
        && StringUtils.isBlank(txlfFiles.get(0))) {
      throw new InvalidArgumentException(Messages.getString("FrequentsPopulatorValidator.7")); //$NON-NLS-1$
    }
    // The two tests together match only whitespace-only values such as "  ", so a null or ""
    // subdirectory passes.
    if (StringUtils.isNotEmpty(subDirectory) && StringUtils.isBlank(subDirectory)) {
      throw new InvalidArgumentException(Messages.getString("FrequentsPopulatorValidator.8")); //$NON-NLS-1$
    }
  }
}
