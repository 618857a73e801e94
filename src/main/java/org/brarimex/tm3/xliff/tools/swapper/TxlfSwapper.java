/*
 * Writes, for each txlf file, a sibling copy named with a "swapped_" prefix in which source and
 * target locales are exchanged. swap filters the path list, then swapSingleFile opens each
 * document, startFile creates a builder with reversed locales and the old header's tools and
 * phases, and swapSingleFileInternally rebuilds every paragraph from pairs made by
 * generateTranslatedContent before processSegments copies hidden flags and notes. Configuration
 * rules decide whether the new target is cleared and whether notes are dropped. Per-file failures
 * go to a ReportStatisticsManager whose statistics are returned, and progress goes to an optional
 * listener through counters shared by swap and speak.
 */
package org.brarimex.tm3.xliff.tools.swapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TranslatedContent;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.AbstractXliffPageContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffHeader;
import org.brarimex.foundation3.xliff.model.XliffPage;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffPhase;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffSegmentNoteType;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTool;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.tm3.xliff.tools.rules.SwapTxlfRules;
import org.brarimex.tm3.xliff.tools.rules.converter.SwapRulesConverter;
import org.brarimex.tm3.xliff.tools.statistics.ReportStatistics;
import org.brarimex.tm3.xliff.tools.statistics.ReportStatisticsManager;

public class TxlfSwapper {
  /**
   * Minimal TranslatedContent handed to addParagraph; a null content counts as empty, which is how
   * a cleared target is signalled, and the TM score is always zero.
   */
  private class TranslatedContentImpl implements TranslatedContent {
    private final TranslatableContentBuilder.TranslatableContent _sourceContent;
    private final TranslatableContentBuilder.TranslatableContent _targetContent;

    private TranslatedContentImpl(
        final TranslatableContentBuilder.TranslatableContent sourceContent,
        final TranslatableContentBuilder.TranslatableContent targetContent) {
      _sourceContent = sourceContent;
      _targetContent = targetContent;
    }

    @Override
    public TranslatableContentBuilder.TranslatableContent getSourceContent() {
      return _sourceContent;
    }

    @Override
    public TranslatableContentBuilder.TranslatableContent getTargetContent() {
      return _targetContent;
    }

    @Override
    public int getTmScore() {
      return 0;
    }

    @Override
    public boolean isEmptySourceContent() {
      return (_sourceContent == null);
    }

    @Override
    public boolean isEmptyTargetContent() {
      return (_targetContent == null);
    }
  }

  private static final Log LOG = LogFactory.getLog(TxlfSwapper.class);

  private static final String NO_FILES_SWAPPED_VIEWABLE =
      "None of the file(s) have been swapped";
  private static final String SUCCESSFULLY_SWAPPED_VIEWABLE =
      "%d file(s) have been successfully swapped";
  /**
   * One static converter shared by all instances; readConfiguration calls it once at the start of
   * every swap.
   */
  private static final SwapRulesConverter SWAP_TXLF_MANAGER =
      new SwapRulesConverter();
  /**
   * Filled with the swapped file path, then the new source locale (the old target), then the new
   * target locale (the old source).
   */
  private static final String SWAPPING_FILE_VIEWABLE =
      "Swapping file %s (%s - %s)";

  /**
   * Filled with the old paragraph id first, then the id of the segment that could not be found.
   */
  private static final String UNKNOWN_SEGMENT_ID_VIEWABLE =
      "Paragraph with Id '%s' doesn't contain Segment with Id '%s'";

  protected static final String INVALID_FILE_VIEWABLE =
      "Invalid file path and/or file type";
  protected static final String TXLF_EXTENSION = "txlf";

  /**
   * Stays null with the no-argument constructor until setConfiguration is called; it is handed as
   * is to the converter.
   */
  private Configuration _configuration;
  /**
   * Per-run progress counters: swap resets them and advances _fileCount before each file, and
   * speak and speakDone read them to build the listener's percentage.
   */
  private int _fileCount;
  private int _fileTotal;
  /**
   * Optional; while null, speak and speakDone return without reporting anything.
   */
  private ProcessStatusListener _listener;

  public TxlfSwapper() {
    // Empty
  }

  public TxlfSwapper(final Configuration configuration) {
    _configuration = configuration;
  }

  public TxlfSwapper(final Configuration configuration,
      final ProcessStatusListener listener) {
    _configuration = configuration;
    _listener = listener;
  }

  public final void setConfiguration(final Configuration configuration) {
    _configuration = configuration;
  }

  public final void setListener(final ProcessStatusListener listener) {
    _listener = listener;
  }

  /**
   * The caller's list is changed in place, because rejected paths are removed from it, so it must
   * support Iterator.remove; the returned statistics list both rejected and failed files.
   */
  public ReportStatistics swap(final List<String> filePaths) {
    final SwapTxlfRules swapTxlfRules = readConfiguration();

    final boolean debugEnabled = LOG.isDebugEnabled();

    if (debugEnabled) {
      LOG.debug(
          "Swap Rules (remove notes: " + swapTxlfRules.isRemoveNotes()
              + ", clear target: " + swapTxlfRules.isClearTarget() + ")");
    }

    final ReportStatisticsManager statisticsManager =
        new ReportStatisticsManager();

    // Taken before filtering so the number of rejected paths can be recovered when the success
    // count is computed.
    final int requestedCount = filePaths.size();

    // Fail fast invalid paths and filter by extension
    excludeInvalidFiles(filePaths, statisticsManager);

    _fileCount = 0;
    _fileTotal = filePaths.size();

    // Process filepaths
    for (final String filePath : filePaths) {
      _fileCount += 1;

      if (debugEnabled) {
        LOG.debug("Swapping file " + filePath + " (" + _fileCount + "/"
            + _fileTotal + ")");
      }

      swapSingleFile(filePath, swapTxlfRules, statisticsManager);
    }

    // The errors hold both rejected paths and per-file failures, so the rejected count is
    // subtracted out; e.g. 5 requested, 1 rejected and 1 failing gives a total of 4 and 4 - (2 -
    // 1) = 3 swapped.
    final ReportStatistics reportStatistics =
        statisticsManager.getReportStatistics();

    // Compute the number of successfully swapped files
    final int successfullySwapped = _fileTotal
        - (reportStatistics.getIgnoredCount() - (requestedCount - _fileTotal));

    if (debugEnabled) {
      LOG.debug(successfullySwapped + "/" + _fileTotal + " file(s) swapped");
    }

    // Zero successes, including an empty input list where 0 - (0 - 0) = 0, reports the "none"
    // message; either way the listener receives 100%.
    if (successfullySwapped > 0) {
      speakDone(String.format(SUCCESSFULLY_SWAPPED_VIEWABLE,
          Integer.valueOf(successfullySwapped)));
    } else {
      speakDone(NO_FILES_SWAPPED_VIEWABLE);
    }

    return reportStatistics;
  }

  /**
   * Replays a segment part's text holders in order into a new SEGMENT builder, keeping typed
   * placeables as placeables and adding every other holder as plain text.
   */
  private TranslatableContentBuilder.TranslatableContent buildTranslatableContent(
      final AbstractXliffContent.TextHolderIterator textHolderIterator) {
    final XliffTranslatableContentBuilder contentBuilder =
        new XliffTranslatableContentBuilder(
            TranslatableContentBuilder.TranslatableContentType.SEGMENT);

    while (textHolderIterator.hasNext()) {
      final TextHolder textHolder = textHolderIterator.next();

      if (textHolder instanceof TypedPlaceable) {
        contentBuilder.addPlaceable((TypedPlaceable) textHolder);
      } else {
        contentBuilder.addText(textHolder.getText());
      }
    }

    return contentBuilder.getTranslatableContent();
  }

  /**
   * Boolean.valueOf gives true only for "true" in any letter case, so any other value is copied as
   * false; with no attribute, the new segment is left as the builder made it.
   */
  private void copyHiddenAttribute(final XliffSegment oldXliffSegment,
      final XliffSegment newXliffSegment) {
    final Attribute hiddenAttribute = oldXliffSegment.getSegmentElement()
        .attribute(XliffAttribute.GS4TR_HIDDEN.attribute());

    if (hiddenAttribute != null) {
      final Boolean hidden = Boolean.valueOf(hiddenAttribute.getValue());
      newXliffSegment.updateHidden(hidden);
    }
  }

  /**
   * Each old note is re-added with its author, timestamp, type and text; the id that is logged is
   * the one carried by the added note.
   */
  private void copyNotes(final XliffSegment oldXliffSegment,
      final XliffSegment newXliffSegment) {
    final Iterator<XliffSegmentNote> notesIterator =
        oldXliffSegment.getSegmentNotesIterator();

    while (notesIterator.hasNext()) {
      final XliffSegmentNote segmentNote = notesIterator.next();

      final String from = segmentNote.getFrom();
      final Date timeStamp = segmentNote.getTimestamp();
      final XliffSegmentNoteType noteType =
          segmentNote.getSegmentNoteType();
      final String note = segmentNote.getNote();

      final XliffSegmentNote addedNote =
          newXliffSegment.addSegmentNote(from, timeStamp, noteType, note);

      if (LOG.isDebugEnabled()) {
        LOG.debug("Note with id " + addedNote.getId() + " added to segment"
            + " with id " + newXliffSegment.getId());
      }
    }
  }

  /**
   * Removes through the iterator, so the loop stays valid, every path that is empty, does not
   * exist, or whose extension is not txlf in any case ("a.TXLF" stays, "a.xlf" goes), recording
   * one error per removed path.
   */
  private void excludeInvalidFiles(final List<String> filePaths,
      final ReportStatisticsManager statisticsManager) {
    for (final Iterator<String> pathsIterator =
        filePaths.iterator(); pathsIterator.hasNext();) {
      final String filePath = pathsIterator.next();

      if (!isPathValid(filePath) || !TXLF_EXTENSION
          .equalsIgnoreCase(FilenameUtils.getExtension(filePath))) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(INVALID_FILE_VIEWABLE + ": " + filePath);
        }

        statisticsManager.handleError(filePath, INVALID_FILE_VIEWABLE);

        pathsIterator.remove();
      }
    }
  }

  /**
   * Places the copy beside the input with a "swapped_" prefix and a lowercase extension:
   * "/jobs/doc.TXLF" gives "/jobs/swapped_doc.txlf", and a bare "doc.txlf" gives
   * "swapped_doc.txlf".
   */
  private String generateSwappedFilePath(final String filePath) {
    final String baseName = String.format("swapped_%s.%s",
        FilenameUtils.getBaseName(filePath), TXLF_EXTENSION);

    final String swappedTxlfDir = FilenameUtils.getFullPath(filePath);

    return Paths.get(swappedTxlfDir, baseName).toString();
  }

  /**
   * Builds the swapped pair for one segment: the new source is the old target, falling back to the
   * old source when the target is missing or empty, so an untranslated segment keeps its text as
   * the new source.
   */
  private TranslatedContent generateTranslatedContent(
      final XliffSegment xliffSegment, final boolean clearTarget) {
    final XliffSource xliffSource = xliffSegment.getSource();
    final XliffTarget xliffTarget = xliffSegment.getTarget();

    // If we should clear the target we set the translatable content to null,
    // otherwise the new target is built from the original source

    final TranslatableContentBuilder.TranslatableContent translatableTargetContent;

    if (clearTarget) {
      translatableTargetContent = null;
    } else {
      translatableTargetContent =
          buildTranslatableContent(xliffSource.getTextHolderIterator());
    }

    final TranslatableContentBuilder.TranslatableContent translatableSourceContent;

    if ((xliffTarget != null) && !xliffTarget.isEmpty()) {
      // The translatable source content is built from the target
      translatableSourceContent =
          buildTranslatableContent(xliffTarget.getTextHolderIterator());
    } else {
      // The translatable source content is built from the source
      translatableSourceContent =
          buildTranslatableContent(xliffSource.getTextHolderIterator());
    }

    return new TranslatedContentImpl(
        translatableSourceContent, translatableTargetContent);
  }

  /**
   * Null or empty paths are rejected before the file system is touched.
   */
  private boolean isPathValid(final String filePath) {
    return (StringUtils.isNotEmpty(filePath) && new File(filePath).exists());
  }

  /**
   * Walks the segments the builder created and pairs each with an old segment by id, so the
   * builder must reuse the old ids; a missing match aborts the file with UnknownSegmentId, which
   * swapSingleFile records. The hidden flag is copied for every segment, but notes are copied only
   * when removeNotes is false.
   */
  private void processSegments(final XliffParagraph oldParagraph,
      final XliffParagraph newParagraph, final boolean removeNotes)
      throws UnknownSegmentId {
    final XliffParagraph.XliffSegmentIterator segmentsIterator =
        newParagraph.getSegmentsIterator();

    while (segmentsIterator.hasNext()) {
      final XliffSegment newXliffSegment = segmentsIterator.next();

      final XliffSegment oldXliffSegment =
          oldParagraph.getSegmentById(newXliffSegment.getId());

      if (oldXliffSegment == null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Unable to find segment with id "
              + newXliffSegment.getId() + " in the old paragraph with id "
              + oldParagraph.getId());
        }

        throw new UnknownSegmentId(
            String.format(UNKNOWN_SEGMENT_ID_VIEWABLE, oldParagraph.getId(),
                newXliffSegment.getId()));
      }

      // Copy the hidden attribute
      copyHiddenAttribute(oldXliffSegment, newXliffSegment);

      // Process the notes (if any)
      if (!removeNotes && (oldXliffSegment.getSegmentNoteCount() > 0)) {
        copyNotes(oldXliffSegment, newXliffSegment);
      }
    }
  }

  private SwapTxlfRules readConfiguration() {
    return SWAP_TXLF_MANAGER.convert(_configuration);
  }

  /**
   * A null builder is skipped; because this runs from a finally block, whatever pages and
   * paragraphs were added before a failure are written as well.
   */
  private void saveFile(DefaultXliffBuilder xliffBuilder,
      final String txlfPath) {
    if (xliffBuilder != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Saving file " + txlfPath);
      }

      xliffBuilder.save(new File(txlfPath));

      // Null reference
      xliffBuilder = null;
    }
  }

  /**
   * The percentage is files started times 100 over the total, capped at 99 so that only speakDone
   * reports 100: 2 of 4 gives 50, and 4 of 4 gives 99.
   */
  private void speak(final String message) {
    if (_listener == null) {
      return;
    }

    final int percentage = _fileTotal != 0
        ? Math.min(99, (_fileCount * 100) / _fileTotal)
        : 99;

    // A listener IOException becomes UserAbortException, which swapSingleFile rethrows, so it ends
    // the whole run.
    try {
      _listener.listen(_fileCount, percentage, message);
    } catch (final IOException e) {
      throw new UserAbortException();
    }
  }

  /**
   * Reports the final file total at 100%, with the same IOException-to-abort rule as speak.
   */
  private void speakDone(final String message) {
    if (_listener == null) {
      return;
    }

    try {
      _listener.listen(_fileTotal, 100, message);
    } catch (final IOException e) {
      throw new UserAbortException();
    }
  }

  /**
   * filePath here is the document's original-file value, not the txlf path; tools are copied
   * before phases, and only when the old header has at least one of either.
   */
  private DefaultXliffBuilder startFile(final String filePath,
      final XliffHeader originalHeader, final Locale sourceLocale,
      final Locale targetLocale, final String dataType) {
    // The original target locale becomes the new source locale
    final DefaultXliffBuilder builder =
        new DefaultXliffBuilder(targetLocale, filePath, dataType);

    // The original source locale becomes the new target locale
    builder.setTargetLocale(sourceLocale);

    final XliffHeader.XliffPhasesIterator phaseIterator =
        originalHeader.getXliffPhaseIterator();

    final XliffHeader.XliffToolIterator toolIterator =
        originalHeader.getXliffToolIterator();

    if (phaseIterator.hasNext() || toolIterator.hasNext()) {
      // The header is only created when there is something to copy
      final XliffHeader newHeader = builder.getOrCreateHeader();

      while (toolIterator.hasNext()) {
        final XliffTool xliffTool = toolIterator.next();
        newHeader.addTool(xliffTool.getToolId(), xliffTool.getToolName(),
            xliffTool.getToolVersion());
      }

      while (phaseIterator.hasNext()) {
        final XliffPhase xliffPhase = phaseIterator.next();
        newHeader.addPhase(xliffPhase.getPhaseName(),
            xliffPhase.getProcessName(), xliffPhase.getCompanyName(),
            xliffPhase.getContactName(), xliffPhase.getContactEmail(),
            xliffPhase.getContactPhone(), xliffPhase.getToolId(),
            xliffPhase.getJobId(), xliffPhase.getDate());
      }
    }

    return builder;
  }

  /**
   * Any exception other than a user abort while swapping is recorded against the original path,
   * and its message may be null. The document, once opened, is disposed in every case.
   */
  private void swapSingleFile(final String filePath,
      final SwapTxlfRules swapTxlfRules,
      final ReportStatisticsManager statisticsManager) {
    // Created inside the try, so an exception from this constructor is recorded for this file.
    XliffDocument document = null;

    try {
      document = new XliffDocument(new File(filePath));
      final Locale sourceLocale = document.getSourceLocale();
      final Locale targetLocale = document.getTargetLocale();

      final boolean debugEnabled = LOG.isDebugEnabled();

      if (debugEnabled) {
        LOG.debug("Original document: " + filePath + " ["
            + sourceLocale.getDisplayName() + ", "
            + targetLocale.getDisplayName() + "]");
      }

      final String swappedTxlfPath = generateSwappedFilePath(filePath);

      if (debugEnabled) {
        LOG.debug("Swapped document: " + swappedTxlfPath);
      }

      // swap has already advanced _fileCount, so the percentage counts this file as started.
      speak(String.format(SWAPPING_FILE_VIEWABLE, swappedTxlfPath,
          targetLocale, sourceLocale));

      final DefaultXliffBuilder xliffBuilder = startFile(
          document.getOriginalFile(), document.getHeader(), sourceLocale,
          targetLocale, document.getDatatype());

      swapSingleFileInternally(document, xliffBuilder, swappedTxlfPath,
          swapTxlfRules);
    } catch (final UserAbortException e) {
      // Rethrown so an abort from the listener stops the loop in swap instead of being recorded as
      // a file error.
      throw e;
    } catch (final Exception e) {
      // Covers UnknownSegmentId and any runtime failure with exactly one error per file, which
      // keeps the success count computed in swap correct.
      statisticsManager.handleError(filePath, e.getMessage());
    } finally {
      if (document != null) {
        document.dispose();
      }
    }
  }

  /**
   * Rebuilds the document page by page: paragraphs with no segments are skipped, and each added
   * paragraph is marked as segmented and then post-processed against its old paragraph.
   */
  private void swapSingleFileInternally(final XliffDocument document,
      final DefaultXliffBuilder xliffBuilder, final String txlfPath,
      final SwapTxlfRules swapTxlfRules) throws UnknownSegmentId {
    try {
      final XliffDocument.XliffPageIterator pageIterator =
          document.getPageIterator();

      while (pageIterator.hasNext()) {
        // The page is added before it is read, so every old page gets a counterpart even when all
        // of its paragraphs are skipped.
        xliffBuilder.addPage();

        final XliffPage xliffPage = pageIterator.next();

        final AbstractXliffPageContent.XliffParagraphIterator paragraphIterator =
            xliffPage.getParagraphIterator();

        while (paragraphIterator.hasNext()) {
          final XliffParagraph paragraph = paragraphIterator.next();

          /* Convert the XLIFF paragraph to a list of swapped translated
           * content */
          final List<TranslatedContent> translatedContents = new ArrayList<>();

          final XliffParagraph.XliffSegmentIterator segmentsIterator =
              paragraph.getSegmentsIterator();

          while (segmentsIterator.hasNext()) {
            final XliffSegment xliffSegment = segmentsIterator.next();

            final TranslatedContent translatedContent =
                generateTranslatedContent(xliffSegment,
                    swapTxlfRules.isClearTarget());

            translatedContents.add(translatedContent);
          }

          if (!translatedContents.isEmpty()) {
            final XliffParagraph addedParagraph =
                xliffBuilder.addParagraph(translatedContents);

            if (LOG.isDebugEnabled()) {
              LOG.debug("Added paragraph with id " + addedParagraph.getId()
                  + ", containing " + addedParagraph.getSegmentCount()
                  + " segments");
            }

            // Mark the paragraph as segmented
            addedParagraph.getXmlElement().addAttribute(
                XliffAttribute.SEGMENTED.attribute(),
                Boolean.toString(true));

            // Additional post-processing
            processSegments(paragraph, addedParagraph,
                swapTxlfRules.isRemoveNotes());
          }
        }
      }
    } finally {
      // Save the file in all cases
      saveFile(xliffBuilder, txlfPath);
    }
  }
}
