/*
 * Turns per-file transcheck results into nested maps and lists for a dynamic report.
 * prepareReportDataPerFile builds one map per file through provideSingleFileReportData. A file
 * with an exception gets only its name and an escaped message. Otherwise groupErrorsPerSegment
 * merges the errors for each segment ordinal into one segment map holding numbered source and
 * target content, a score map, and errors keyed by check type. Tag numbers assigned in the source
 * are carried into the target, so a tag present on both sides shows the same display number.
 */
package org.brarimex.tm3.transcheck.dynamicreport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.transcheck.components.TerminologySegmentError;
import org.brarimex.tm3.transcheck.components.TrackChangesSegmentError;
import org.brarimex.tm3.transcheck.reports.TransCheckReportData.TransCheckReportBean;

public class DynamicReportDataPreparer {

  private static final String TRACK_CHANGES           = "trackChanges";
  private static final String ADDITIONAL_VALUE        = "additionalValue";
  private static final String ALIGN_ADDITIONAL_VALUE  = "Align";
  private static final String CLIENT_ADDITIONAL_VALUE = "Client";
  /**
   * These are the client-provided qualifiers that transformClientStateQualifier returns for scores
   * of exactly 0, 100 and 75.
   */
  private static final String CLIENT_PROVIDED_0       = "x-client-provided-0";
  private static final String CLIENT_PROVIDED_100     = "x-client-provided-100";
  private static final String CLIENT_PROVIDED_75      = "x-client-provided-75";
  /**
   * Goes between the number and SCORE_SUFIX for in-context matches, so a score of 100 reads
   * "100+%".
   */
  private static final String CONTEXT_MATCH_SCORE_SUFIX =
      "+";
  private static final String EDIT_STATUS = "status";
  /**
   * This regex matches CRLF or LF; provideExceptionMessage turns each match into HTML_NEW_LINE.
   */
  private static final String FILE_NEW_LINE = "\r?\n|\n";
  private static final String HTML_NEW_LINE = "<BR/>";
  private static final String MT_SCORE = "MT";
  /**
   * Is the score text whenever no other branch of transformScore applies.
   */
  private static final String NO_MATCH_SCORE = "-";
  private static final String SCORE_SUFIX = "%";
  private static final String SCORE_VALUE = "value";
  private static final String STATE_QUALIFIER = "stateQualifier";

  /**
   * Picks the transformer for each error's check type; errors whose type it does not map are left
   * out of the report.
   */
  private final ErrorTransformerHolder _errorTransformerHolder;
  private final Locale _sourceLocale;
  private final Locale _targetLocale;

  public DynamicReportDataPreparer(
      Locale sourceLocale,
      Locale targetLocale,
      ErrorTransformerHolder errorTransformerHolder) {
    _sourceLocale = sourceLocale;
    _targetLocale = targetLocale;
    _errorTransformerHolder = errorTransformerHolder;
  }

  /**
   * Builds one report map per file entry, passing the two config flags down to every file, and
   * returns them as a list.
   */
  public List<Object> prepareReportDataPerFile(
      Map<String, TransCheckReportBean> errorsPerFile,
      TransCheckConfig config) {
    List<Object> transcheckErrorsPerFile = new ArrayList<>();
    for (Map.Entry<String, TransCheckReportBean> singleFileErrorsEntry : errorsPerFile.entrySet()) {
      String filePath = singleFileErrorsEntry.getKey();
      TransCheckReportBean singleFileErrors = singleFileErrorsEntry.getValue();
      transcheckErrorsPerFile.add(
          provideSingleFileReportData(
              filePath,
              singleFileErrors,
              config.isHideMachineTranslationScore(),
              config.isSortSegments()));
    }
    // The list is reversed after it is built, so files appear in the reverse of the input map's
    // iteration order; entries A, B, C come out as C, B, A.
    Collections.reverse(transcheckErrorsPerFile);
    return transcheckErrorsPerFile;
  }

  /**
   * Gives a display number to each target tag the source numbering did not cover; it updates the
   * map it is given in place and returns that same map.
   */
  private Map<String, Integer>
      addTagsNotFoundInSource(
          List<TextHolder> content,
          Map<String, Integer> tagIdWithPairedNumber) {
    // Numbering here restarts at 1, separate from the counter used in orderAndPairTags.
    int tagPairsNumberCounter = 1;
    Map<String, Integer> tagReferenceIdAndNumber = new HashMap<>();
    for (TextHolder contentPart : content) {
      if (contentPart instanceof TypedPlaceable) {
        TypedPlaceable tag = (TypedPlaceable) contentPart;
        String tagIndex = tag.getIndex();
        // A tag index already numbered from the source keeps that number, so the same tag shows
        // the same display id on both sides.
        if (tagIdWithPairedNumber.get(tagIndex) == null) {
          String referenceId = tag.getReferenceId();
          if (PlaceableClosingType.STANDALONE == tag.getClosingType()) {
            tagIdWithPairedNumber.put(tagIndex, tagPairsNumberCounter++);
            continue;
          }
          if (tagReferenceIdAndNumber.get(referenceId) == null) {
            tagReferenceIdAndNumber.put(referenceId, tagPairsNumberCounter);
            tagIdWithPairedNumber.put(tagIndex, tagPairsNumberCounter++);
            continue;
          }
          tagIdWithPairedNumber
              .put(tagIndex, tagReferenceIdAndNumber.get(referenceId));
        }
      }
    }
    return tagIdWithPairedNumber;
  }

  private ErrorTransformerHolder getErrorTransformerHolder() {
    return _errorTransformerHolder;
  }

  private Locale getSourceLocale() {
    return _sourceLocale;
  }

  private Locale getTargetLocale() {
    return _targetLocale;
  }

  /**
   * Groups the errors by segment ordinal into one map per segment, then returns the maps either
   * sorted by ordinal or in first-seen order.
   */
  private List<Object> groupErrorsPerSegment(List<SegmentError> allErrors,
      boolean hideMtScore, boolean sortSegments) {
    // Insertion order is kept so that, when sortSegments is false, segments appear in the order
    // their first error arrived.
    Map<Integer, Object> errorsPerSegmentId = new LinkedHashMap<>();

    for (SegmentError singleCheckSingleSegmentErrors : allErrors) {
      ErrorTransformer errorTransformer = getErrorTransformerHolder()
          .get(singleCheckSingleSegmentErrors);
      // Errors of a check type with no registered transformer are skipped entirely.
      if (errorTransformer == null)
        continue;

      // Only the two known error subclasses carry an ordinal; for any other error the key stays
      // null, so all such errors share one segment entry.
      Integer documentOrdinal = null;
      if (singleCheckSingleSegmentErrors instanceof TerminologySegmentError) {
        documentOrdinal = ((TerminologySegmentError) singleCheckSingleSegmentErrors)
            .getSegmentOrdinal();
      } else if (singleCheckSingleSegmentErrors instanceof TrackChangesSegmentError) {
        documentOrdinal = ((TrackChangesSegmentError) singleCheckSingleSegmentErrors)
            .getSegmentOrdinal();
      }

      Object incorrectSegment = errorsPerSegmentId.get(documentOrdinal);
      Map<String, Object> incorrectSegmentMap;
      // The first error for an ordinal builds the segment map, so its id, ordinal, content and
      // score come from that error alone; later errors only add to its errors.
      if (incorrectSegment == null) {
        String segmentId = singleCheckSingleSegmentErrors.getBlockId();
        int score = singleCheckSingleSegmentErrors.getScore();
        XliffSegmentEditStatus editStatus = singleCheckSingleSegmentErrors
            .getEditStatus();
        XliffTargetStateQualifierEnum stateQualifier = singleCheckSingleSegmentErrors
            .getStateQualifier();
        List<TextHolder> sourceContent;
        List<TextHolder> targetContent;
        if (singleCheckSingleSegmentErrors instanceof TerminologySegmentError) {
          TerminologySegmentError singleSegmentTerminologyErrors =
              (TerminologySegmentError) singleCheckSingleSegmentErrors;
          sourceContent = singleSegmentTerminologyErrors.getSourceContent();
          targetContent = singleSegmentTerminologyErrors.getTargetContent();
        } else if (singleCheckSingleSegmentErrors instanceof TrackChangesSegmentError) {
          TrackChangesSegmentError singleSegmentTCErrors =
              (TrackChangesSegmentError) singleCheckSingleSegmentErrors;
          sourceContent = singleSegmentTCErrors.getSourceContent();
          targetContent = singleSegmentTCErrors.getTargetContent();
        } else {
          // Errors without structured content are wrapped as a single text part each, so their
          // source and target never contain tags.
          String source = singleCheckSingleSegmentErrors.getSource();
          String target = singleCheckSingleSegmentErrors.getTarget();
          sourceContent = new ArrayList<>();
          targetContent = new ArrayList<>();
          sourceContent.add(new TextHolder(source));
          targetContent.add(new TextHolder(target));
        }

        incorrectSegmentMap = new HashMap<>();
        incorrectSegmentMap.put(DynamicReportConstants.SEGMENT_ID, segmentId);
        incorrectSegmentMap.put(DynamicReportConstants.ORDINAL,
            singleCheckSingleSegmentErrors.getWfpId());
        // The source must be numbered before the target, because the target numbering extends this
        // same map so shared tags reuse their source numbers.
        Map<String, Integer> tagIdWithPairedNumber =
            orderAndPairTags(sourceContent);
        incorrectSegmentMap.put(DynamicReportConstants.SOURCE,
            transform(sourceContent, tagIdWithPairedNumber));
        tagIdWithPairedNumber =
            addTagsNotFoundInSource(targetContent, tagIdWithPairedNumber);
        incorrectSegmentMap.put(DynamicReportConstants.TARGET,
            transform(targetContent, tagIdWithPairedNumber));
        incorrectSegmentMap.put(DynamicReportConstants.SCORE,
            transform(editStatus, stateQualifier, score, hideMtScore));

        errorsPerSegmentId.put(documentOrdinal, incorrectSegmentMap);
      } else {
        incorrectSegmentMap = (Map<String, Object>) incorrectSegment;
      }

      ValidationCheckType errorType =
          singleCheckSingleSegmentErrors.getErrorType();
      String errorTypeString = transform(errorType);
      Object errorsObj = incorrectSegmentMap
          .get(DynamicReportConstants.ERRORS);
      // The errors map and the per-check map are created lazily, so a segment only lists the check
      // types that actually reported on it.
      if (errorsObj == null) {
        Map<String, Object> errors = new HashMap<>();
        incorrectSegmentMap.put(DynamicReportConstants.ERRORS, errors);
        Map<String, Object> specificCheckErrors = new HashMap<>();
        errors.put(errorTypeString, specificCheckErrors);
      } else {
        Map<String, Object> errors = (Map<String, Object>) errorsObj;
        Object specificCheckErrorsObj = errors.get(errorTypeString);
        if (specificCheckErrorsObj == null) {
          Map<String, Object> specificCheckErrors = new HashMap<>();
          errors.put(errorTypeString, specificCheckErrors);
        }
      }
      Map<String, Object> errorsMap = (Map<String, Object>) incorrectSegmentMap
          .get(DynamicReportConstants.ERRORS);
      Map<String, Object> specificCheckErrors =
          (Map<String, Object>) errorsMap.get(errorTypeString);
      // Fields from repeated errors of the same check type are merged; a key written by a later
      // error overwrites the earlier value.
      specificCheckErrors
          .putAll(errorTransformer.transform(singleCheckSingleSegmentErrors));
    }

    // Sorting compares the Integer ordinal keys, so ordinals 7, 2, 5 come out as 2, 5, 7.
    return sortSegments ? sortErrorsBySegmentId(errorsPerSegmentId)
    : new ArrayList<>(errorsPerSegmentId.values());
  }

  private boolean isExceptionDetected(TransCheckReportBean singleFileErrors) {
    return singleFileErrors.getException() != null;
  }

  /**
   * Numbers the source tags in order of appearance. A standalone tag gets its own number, and
   * paired tags share the number of the first tag with the same reference id. For example, an
   * opening tag with index "1" and ref r1, then a closing tag with index "2" and ref r1, then a
   * standalone tag with index "3", map to 1, 1 and 2.
   */
  private Map<String, Integer> orderAndPairTags(List<TextHolder> content) {
    Map<String, Integer> tagIndexAndNumber;
    int tagPairsNumberCounter = 1;
    Map<String, Integer> tagReferenceIdAndNumber = new HashMap<>();
    tagIndexAndNumber = new HashMap<>();

    for (TextHolder contentPart : content) {
      if (contentPart instanceof TypedPlaceable) {
        TypedPlaceable tag = (TypedPlaceable) contentPart;
        String referenceId = tag.getReferenceId();
        if (PlaceableClosingType.STANDALONE == tag.getClosingType()) {
          tagIndexAndNumber.put(tag.getIndex(), tagPairsNumberCounter++);
          continue;
        }
        if (tagReferenceIdAndNumber.get(referenceId) == null) {
          tagReferenceIdAndNumber.put(referenceId, tagPairsNumberCounter);
          tagIndexAndNumber.put(tag.getIndex(), tagPairsNumberCounter++);
          continue;
        }
        tagIndexAndNumber.put(tag.getIndex(),
            tagReferenceIdAndNumber.get(referenceId));
      }
    }
    return tagIndexAndNumber;
  }

  /**
   * Returns "Align" for aligned segments, otherwise "Client" for client-provided ones, otherwise
   * empty; a negative score always yields empty.
   */
  private String provideAdditionalValue(boolean alignStateQualifier,
      boolean clientStateQualifier,
      int score) {
    String additionalValue = StringUtils.EMPTY;
    if (alignStateQualifier) {
      additionalValue = ALIGN_ADDITIONAL_VALUE;
    } else if (clientStateQualifier) {
      additionalValue = CLIENT_ADDITIONAL_VALUE;
    }

    return score < 0 ? StringUtils.EMPTY : additionalValue;
  }

  /**
   * Aligned scores show a positive value as a bare number without "%", zero as empty, and a
   * negative value as NO_MATCH_SCORE.
   */
  private String provideAlignScore(int score) {
    String scoreValue;
    if (score == 0) {
      scoreValue = StringUtils.EMPTY;
    } else if (score > 0) {
      scoreValue = String.valueOf(score);
    } else {
      scoreValue = NO_MATCH_SCORE;
    }
    return scoreValue;
  }

  /**
   * When MT scores are hidden, an MT suggestion is reported with the MODIFIED status instead of
   * its own; editStatus must be non-null, which the caller checks.
   */
  private String provideEditStatus(XliffSegmentEditStatus editStatus,
      XliffTargetStateQualifierEnum stateQualifier,
      boolean hideMtScore) {
    return (stateQualifier == XliffTargetStateQualifierEnum.MT_SUGGESTION
        && hideMtScore) ? XliffSegmentEditStatus.MODIFIED.value()
            : editStatus.value();
  }

  /**
   * Falls back to the full stack trace when the exception has no message.
   */
  private String provideExceptionMessage(Throwable exception) {
    String message = exception.getMessage() != null ? exception.getMessage()
    : ExceptionUtils.getStackTrace(exception);
    // Entities are encoded before the line breaks are inserted, so the inserted break tags are not
    // escaped themselves; "a\r\nb" becomes "a<BR/>b".
    return XmlUtils.encodeXmlEntities(message)
        .replaceAll(FILE_NEW_LINE, HTML_NEW_LINE);
  }

  /**
   * Adds the grouped segments and the right-to-left flags of the source and target locales, which
   * the report needs for text direction.
   */
  private Map<String, Object> provideSingleFileErrosReportData(
      TransCheckReportBean singleFileErrors,
      boolean hideMtScore,
      boolean sortSegments) {
    Map<String, Object> singleFileErrorsReportData = new HashMap<>();
    List<SegmentError> allSegmentsErrors = singleFileErrors.getErrors();

    List<Object> errorsPerSegment = groupErrorsPerSegment(
        allSegmentsErrors,
        hideMtScore,
        sortSegments);
    singleFileErrorsReportData.put(DynamicReportConstants.SEGMENTS,
        errorsPerSegment);
    singleFileErrorsReportData
        .put(DynamicReportConstants.SOURCE_RTL, getSourceLocale().isRTL());
    singleFileErrorsReportData
        .put(DynamicReportConstants.TARGET_RTL, getTargetLocale().isRTL());
    return singleFileErrorsReportData;
  }

  private Map<String, Object>
      provideSingleFileReportData(String filePath,
          TransCheckReportBean singleFileErrors,
          boolean hideMtScore,
          boolean sortSegments) {
    Map<String, Object> singleFileReportData = new HashMap<>();
    // Only the file name is shown, with no directories; "/x/y/file.xlf" gives "file.xlf".
    singleFileReportData.put(DynamicReportConstants.HEADER,
        new File(filePath).getName());
    // A failed file gets only its header and error message, with no segments or direction flags.
    if (isExceptionDetected(singleFileErrors)) {
      singleFileReportData.put(DynamicReportConstants.ERROR_MESSAGE,
          provideExceptionMessage(singleFileErrors.getException()));
    } else {
      singleFileReportData.putAll(
          provideSingleFileErrosReportData(
              singleFileErrors,
              hideMtScore,
              sortSegments));
    }
    return singleFileReportData;
  }

  /**
   * Picks the state qualifier text; the caller only calls it for aligned, client-provided or
   * LEVERAGED segments.
   */
  private String provideStateQualifier(XliffSegmentEditStatus editStatus,
      XliffTargetStateQualifierEnum stateQualifier,
      int score,
      boolean hideMtScore) {
    String qualifier = StringUtils.EMPTY;
    if (stateQualifier == XliffTargetStateQualifierEnum.ALIGNED) {
      qualifier = XliffTargetStateQualifierEnum.ALIGNED.getQualifier();
    } else if (stateQualifier == XliffTargetStateQualifierEnum.CLIENT_PROVIDED) {
      qualifier = transformClientStateQualifier(score, qualifier);
    } else if (stateQualifier == XliffTargetStateQualifierEnum.MT_SUGGESTION
        && hideMtScore) {
      qualifier = XliffTargetStateQualifierEnum.NO_MATCH.getQualifier();
    } else {
      // Other qualifiers are shown only for leveraged segments with a non-null qualifier;
      // otherwise the result stays empty.
      if (editStatus == XliffSegmentEditStatus.LEVERAGED
          && stateQualifier != null) {
        qualifier = stateQualifier.getQualifier();
      }
    }
    return qualifier;
  }

  /**
   * Orders the segment maps by ascending ordinal key.
   */
  private List<Object>
      sortErrorsBySegmentId(Map<Integer, Object> errorsPerSegmentId) {
    List<Object> sortedSegmentErrors = new ArrayList<>();
    errorsPerSegmentId.entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEachOrdered(segmentError -> sortedSegmentErrors
            .add(segmentError.getValue()));
    return sortedSegmentErrors;
  }

  /**
   * Converts content into a content list of text parts and tag parts. Each tag part carries its
   * closing type, numeric index, ctype, tag name and display number, plus equivText when
   * non-empty.
   */
  private Map<String, Object>
      transform(List<TextHolder> content,
          Map<String, Integer> tagIdWithPairedNumber) {
    Map<String, Object> transformedResult = new HashMap<>();
    List<Object> transformedContent = new ArrayList<>();
    for (TextHolder contentPart : content) {
      if (contentPart instanceof TypedPlaceable) {
        TypedPlaceable tag = (TypedPlaceable) contentPart;
        Map<String, Object> transformedTag = new HashMap<>();
        Map<String, Object> transformedTagContent = new HashMap<>();
        transformedTagContent.put(SegmentConstants.CLOSING_TYPE,
            tag.getClosingType().name());
        // The index string is parsed to an Integer, so a non-numeric index throws
        // NumberFormatException.
        transformedTagContent.put(SegmentConstants.INDEX,
            Integer.valueOf(tag.getIndex()));
        transformedTagContent.put(SegmentConstants.CTYPE,
            tag.getType().getType());
        String equivText = tag.getEquivText();
        if (StringUtils.isNotEmpty(equivText)) {
          transformedTagContent.put(SegmentConstants.EQUIV_TEXT, equivText);
        }
        // Every tag on either side has a number here, because orderAndPairTags and
        // addTagsNotFoundInSource both number every tag they have not seen.
        transformedTagContent.put(SegmentConstants.DISPLAY_ID,
            tagIdWithPairedNumber.get(tag.getIndex()));
        transformedTagContent.put(SegmentConstants.TAG_TYPE, tag.getTagName());
        transformedTag.put(SegmentConstants.TAG, transformedTagContent);
        transformedContent.add(transformedTag);
      } else {
        Map<String, Object> transformedText = new HashMap<>();
        transformedText.put(SegmentConstants.TEXT, contentPart.getText());
        transformedContent.add(transformedText);
      }
    }
    transformedResult.put(SegmentConstants.CONTENT, transformedContent);
    return transformedResult;
  }

  /**
   * Maps the two supported check types to their report keys; errors get here only after the holder
   * lookup, which registers just these two types.
   */
  private String transform(ValidationCheckType errorType) {
    String transformedType;
    switch (errorType) {
    case CHECKTERMINOLOGY:
      transformedType = "terminology";
      break;
    case CHECKTRACKCHANGES:
      transformedType = TRACK_CHANGES;
      break;
    default:
      throw new IllegalArgumentException(
          String.format("%s is not supported check type", errorType.name()));
    }
    return transformedType;
  }

  /**
   * Builds the score map: value and additionalValue always, status only when editStatus is
   * non-null, and stateQualifier only for aligned, client-provided or LEVERAGED segments. For
   * LEVERAGED, IN_CONTEXT_MATCH and score 100, value is "100+%", additionalValue is empty, and
   * stateQualifier is IN_CONTEXT_MATCH's qualifier.
   */
  private Object
      transform(XliffSegmentEditStatus editStatus,
          XliffTargetStateQualifierEnum stateQualifier,
          int score,
          boolean hideMtScore) {
    Map<String, String> transformedScore = new HashMap<>();
    boolean alignStateQualifier =
        stateQualifier == XliffTargetStateQualifierEnum.ALIGNED;
    boolean clientStateQualifier =
        stateQualifier == XliffTargetStateQualifierEnum.CLIENT_PROVIDED;

    String scoreValue = transformScore(stateQualifier, alignStateQualifier,
        clientStateQualifier, score, hideMtScore);
    transformedScore.put(SCORE_VALUE, scoreValue);

    String additionalValue =
        provideAdditionalValue(alignStateQualifier, clientStateQualifier, score);
    transformedScore.put(ADDITIONAL_VALUE, additionalValue);

    if (editStatus != null) {
      String status = provideEditStatus(editStatus, stateQualifier, hideMtScore);
      transformedScore.put(EDIT_STATUS, status);
    }
    String qualifier;
    if (alignStateQualifier || clientStateQualifier
        || editStatus == XliffSegmentEditStatus.LEVERAGED) {
      qualifier =
          provideStateQualifier(editStatus, stateQualifier, score, hideMtScore);
      transformedScore.put(STATE_QUALIFIER, qualifier);
    }
    return transformedScore;
  }

  /**
   * Scores other than exactly 0, 75 or 100 return the qualifier passed in, which the caller passes
   * as empty.
   */
  private String
      transformClientStateQualifier(int score, String qualifier) {
    if (score == 0) {
      qualifier = CLIENT_PROVIDED_0;
    } else if (score == 75) {
      qualifier = CLIENT_PROVIDED_75;
    } else if (score == 100) {
      qualifier = CLIENT_PROVIDED_100;
    }
    return qualifier;
  }

  /**
   * The branch order decides the text. An unhidden MT suggestion is always "MT". Aligned goes
   * through provideAlignScore. Client-provided with a score of 0 or more is a bare number. Any
   * other positive score becomes "85%", or "100+%" for in-context. Everything else is "-",
   * including a hidden MT suggestion with score 0, while a hidden MT suggestion with score 70
   * reads "70%".
   */
  private String transformScore(
      XliffTargetStateQualifierEnum stateQualifier,
      boolean alignStateQualifier,
      boolean clientStateQualifier,
      int score,
      boolean hideMtScore) {
    String stringScore;
    stringScore = NO_MATCH_SCORE;
    if (stateQualifier == XliffTargetStateQualifierEnum.MT_SUGGESTION
        && !hideMtScore) {
      stringScore = MT_SCORE;
    } else if (alignStateQualifier) {
      stringScore = provideAlignScore(score);
    } else if (clientStateQualifier && score >= 0) {
      stringScore = String.valueOf(score);
    } else if (score > 0) {
      stringScore = String.valueOf(score);
      if (stateQualifier == XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH) {
        stringScore += CONTEXT_MATCH_SCORE_SUFIX;
      }
      stringScore += SCORE_SUFIX;
    }
    return stringScore;
  }
}
