/*
 * Builds an Excel workbook from translation-check results with Aspose Cells and saves it to the
 * path given at construction. createReport opens a workbook whose first sheet has a nine-column
 * header, then handles each file: it either writes one red exception row or writes the file's
 * segment errors grouped by check type, in the order the configured checks map yields them. It
 * then adds one extra sheet each for target and source consistency when those checks are
 * configured and have findings, and saves. The book, sheet, cells and row fields are a shared
 * write cursor: startReport must run before any row is written, and finishReport nulls them after
 * saving, so one instance writes one report at a time.
 */
package org.brarimex.tm3.transcheck.reports;

import com.aspose.cells.Cells;
import com.aspose.cells.Color;
import com.aspose.cells.License;
import com.aspose.cells.Style;
import com.aspose.cells.StyleFlag;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.transcheck.consistency.SegmentBean;
import org.brarimex.tm3.transcheck.generic.Constants;

public class TransCheckXLSReportWriter implements TransCheckReportWriter {

    static {
        // Runs once, when the class is initialized, and loads the Aspose license from a classpath
        // resource. Any exception here is rethrown unchecked, so class initialization fails and
        // the writer cannot be used. A missing resource yields a null stream, which fails at the
        // latest at close().
        try {
            final InputStream licStream = TransCheckXLSReportWriter.class
                .getClassLoader()
                .getResourceAsStream("aspose.license");
            final License asposeLicense = new License();
            asposeLicense.setLicense(licStream);
            licStream.close();
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Orders segments by source text length, shortest first; for example "abc" against "abcde"
     * gives -2. Subtraction cannot overflow here because both lengths are non-negative ints.
     * Segments with null source text make compare throw.
     */
    private static final Comparator<SegmentBean> s_sourceSegmentByLengthComparator = new Comparator<SegmentBean>() {

        @Override
        public int compare(final SegmentBean o1, final SegmentBean o2) {
            return o1.getSrcSegment().length() - o2.getSrcSegment().length();
        }
    };
    /**
     * Same ordering as above but on target text length; reportTargetConsistency uses it to sort
     * each group of differing targets.
     */
    private static final Comparator<SegmentBean> s_targetSegmentByLengthComparator = new Comparator<SegmentBean>() {

        @Override
        public int compare(final SegmentBean o1, final SegmentBean o2) {
            return o1.getTgtSegment().length() - o2.getTgtSegment().length();
        }
    };
    /**
     * Written to the Score column whenever provideReportSutiableScore finds no usable score.
     */
    private static final String NO_MATCH_SCORE = "-";

    /**
     * Output path passed to Workbook.save and returned by getReportFile.
     */
    private String logfile;
    private Workbook book;
    private Worksheet sheet;
    private Cells cells;
    /**
     * Index of the next row to write on the current sheet. It is reset to 0 whenever a new sheet
     * becomes current.
     */
    private int row;
    /**
     * Full key of the file being processed; processErrors reads it back to derive shortFilename,
     * so it must be set before processErrors runs.
     */
    private String filename;
    /**
     * Name-only form of the current file, written into column 0 of error and exception rows.
     */
    private String shortFilename;
    /**
     * Copied from the config at the start of each report; it decides whether the consistency
     * sheets fill their Notes column.
     */
    private boolean doReportNotes = false;

    public TransCheckXLSReportWriter(final String logfile) {
        this.logfile = logfile;
    }

    /**
     * Files appear in the key-set order of the errors map. A file with an exception gets only its
     * exception row; a file with an empty or null error list writes nothing at all. Target
     * consistency is written before source consistency, so its sheet comes first when both exist.
     */
    @Override
    public void createReport(final TransCheckReportData data) throws IOException {
        final TransCheckConfig config = data.getConfig();
        this.doReportNotes = config.isDoReportNotes();

        startReport();

        final Map<String, TransCheckReportData.TransCheckReportBean> errors = data.getErrors();

        final Set<String> fileNames = errors.keySet();
        for (final String fileName : fileNames) {
            // Must precede processErrors, which calls startFileReport with this field rather than
            // with the loop variable.
            setFilename(fileName);
            final TransCheckReportData.TransCheckReportBean bean = errors.get(fileName);

            // The exception path does not call endFileReport, so no blank row follows an exception
            // row.
            if (bean.getException() != null) {
                startFileReport(fileName);
                reportException(bean.getException());
                continue;
            }

            processErrors(bean.getErrors(), config.getValidationChecks(), config.getValidationCheckLabels());
        }

        if (config.getValidationChecks().containsKey(ValidationCheckType.CHECKTARGETCONSISTENCY) &&
            MapUtils.isNotEmpty(data.getTargetConsistencyErrors())) {
            reportTargetConsistency(data.getTargetConsistencyErrors(), config.getValidationCheckLabels());
        }

        if (config.getValidationChecks().containsKey(ValidationCheckType.CHECKSOURCECONSISTENCY) &&
            MapUtils.isNotEmpty(data.getSourceConsistencyErrors())) {
            reportSourceConsistency(data.getSourceConsistencyErrors(), config.getValidationCheckLabels());
        }

        finishReport();
    }

    /**
     * Leaves one empty row after each file's block of errors, which separates files on the main
     * sheet.
     */
    private void endFileReport() {
        this.row++;
    }

    private void endReportSection() {
        // Nothing to do here
    }

    /**
     * Saves and then drops the workbook references. Any later write on this instance without a
     * fresh startReport fails with a NullPointerException.
     */
    private void finishReport() {
        try {
            this.book.save(this.logfile);

            this.cells = null;
            this.sheet = null;
            this.book = null;
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Used when only consistency checks ran. The main sheet keeps its header and gets a single red
     * notice row in place of per-file errors; the consistency sheets follow under the same
     * conditions as in createReport.
     */
    @Override
    public void generateConsistencyReport(final TransCheckReportData data) {
        final TransCheckConfig config = data.getConfig();
        this.doReportNotes = config.isDoReportNotes();

        startReport();

        reportException(new Exception("Only consistency checks have been performed, check following sheet(s)!"));

        if (config.getValidationChecks().containsKey(ValidationCheckType.CHECKTARGETCONSISTENCY) &&
            MapUtils.isNotEmpty(data.getTargetConsistencyErrors())) {
            reportTargetConsistency(data.getTargetConsistencyErrors(), config.getValidationCheckLabels());
        }

        if (config.getValidationChecks().containsKey(ValidationCheckType.CHECKSOURCECONSISTENCY) &&
            MapUtils.isNotEmpty(data.getSourceConsistencyErrors())) {
            reportSourceConsistency(data.getSourceConsistencyErrors(), config.getValidationCheckLabels());
        }

        finishReport();
    }

    /**
     * Adapts the checked IOException of createReport to an unchecked exception for callers of this
     * interface method.
     */
    @Override
    public void generateReport(final TransCheckReportData data) {
        try {
            createReport(data);
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getReportFile() {
        return this.logfile;
    }

    /**
     * Rewrites each match of the shared placeable pattern to a short brace form. The id is capture
     * group 2, or group 4 when group 2 is blank, so a match whose group 2 is "3" becomes "{3}".
     * Text outside matches is copied unchanged by appendTail. The text must be non-null, because
     * Pattern.matcher rejects null.
     */
    private String prettyPrintTags(final String text) {
        final StringBuffer sb = new StringBuffer();
        final Matcher matcher = Constants.placeableIdRegex.matcher(text);
        while (matcher.find()) {
            final String id = StringUtils.defaultIfBlank(matcher.group(2), matcher.group(4));
            matcher.appendReplacement(sb, "{" + id + "}");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Writes one error as one row in the nine columns set up by startReport, then advances the row
     * cursor. Source, target and error comment go through prettyPrintTags, so all three must be
     * non-null.
     */
    private void processError(final SegmentError error, final boolean includeScore) {
        final String wfpId = error.getWfpId();
        final String blockId = error.getBlockId();
        String source = error.getSource();
        String target = error.getTarget();
        final int score = error.getScore();

        source = prettyPrintTags(source);
        target = prettyPrintTags(target);

        this.cells.get(this.row, 0).setValue(this.shortFilename);
        this.cells.get(this.row, 1).setValue(wfpId);
        this.cells.get(this.row, 2).setValue(blockId);
        this.cells.get(this.row, 3).setValue(source);
        this.cells.get(this.row, 4).setValue(target);
        // Only the unedited-content checks pass true; for every other check the Score cell is
        // written as an empty string rather than left untouched.
        if (includeScore) {
            this.cells.get(this.row, 5).setValue(provideReportSutiableScore(score, error.getStateQualifier()));
        } else {
            this.cells.get(this.row, 5).setValue("");
        }
        this.cells.get(this.row, 6).setValue(error.getErrorSeverity().toString());
        this.cells.get(this.row, 7).setValue(error.getErrorType().toString());
        this.cells.get(this.row, 8).setValue(prettyPrintTags(error.getErrorComment()));

        this.row++;
    }

    /**
     * Each entry of the checks map becomes one section that holds the errors whose type equals
     * that check. Errors whose type has no key in the map are never written. A configured label
     * wins unless it is null or blank, in which case the fixed English default for that check is
     * used, and the default branch falls back to the enum's toString.
     */
    private void processErrors(final List<SegmentError> errors,
                               final Map<ValidationCheckType, ValidationResultType> checks,
                               final Map<ValidationCheckType, String> labels) {
        if (CollectionUtils.isEmpty(errors)) {
            return;
        }

        startFileReport(this.filename);

        final Iterator<Map.Entry<ValidationCheckType, ValidationResultType>> checksIt = checks.entrySet().iterator();
        while (checksIt.hasNext()) {
            final Map.Entry<ValidationCheckType, ValidationResultType> validationpair = checksIt.next();
            final ValidationCheckType check = validationpair.getKey();
            // A null labels map is allowed and simply means every section uses its default label.
            String label = (labels != null) ? labels.get(check) : null;
            switch (check) {
            case CHECKNOTES:
                label = StringUtils.defaultIfBlank(label, "Notes Check");
                processErrorType(errors, ValidationCheckType.CHECKNOTES, label, false);
                break;
            case CHECKTERMINOLOGY:
                label = StringUtils.defaultIfBlank(label, "Terminology Check");
                processErrorType(errors, ValidationCheckType.CHECKTERMINOLOGY, label, false);
                break;
            case CHECKBLACKLIST:
                label = StringUtils.defaultIfBlank(label, "Blocklist Check");
                processErrorType(errors, ValidationCheckType.CHECKBLACKLIST, label, false);
                break;
            case CHECKMISTRANSLATED:
                label = StringUtils.defaultIfBlank(label, "Mistranslation Check");
                processErrorType(errors, ValidationCheckType.CHECKMISTRANSLATED, label, false);
                break;
            case CHECKEMPTYTARGET:
                label = StringUtils.defaultIfBlank(label, "Empty Target Check");
                processErrorType(errors, ValidationCheckType.CHECKEMPTYTARGET, label, false);
                break;
            case CHECKUNCONFIRMED:
                label = StringUtils.defaultIfBlank(label, "Do not write to TM Check");
                processErrorType(errors, ValidationCheckType.CHECKUNCONFIRMED, label, false);
                break;
            case CHECKEDITEDEXACT:
                label = StringUtils.defaultIfBlank(label, "Edited Exact Check");
                processErrorType(errors, ValidationCheckType.CHECKEDITEDEXACT, label, false);
                break;
            case CHECKEDITEDCONTEXT:
                label = StringUtils.defaultIfBlank(label, "Edited Context Check");
                processErrorType(errors, ValidationCheckType.CHECKEDITEDCONTEXT, label, false);
                break;
            case CHECKPUNCTUATION:
                label = StringUtils.defaultIfBlank(label, "Punctuation Check");
                processErrorType(errors, ValidationCheckType.CHECKPUNCTUATION, label, false);
                break;
            case CHECKSMARTPUNCTUATION:
                label = StringUtils.defaultIfBlank(label, "Smart Punctuation Check");
                processErrorType(errors, ValidationCheckType.CHECKSMARTPUNCTUATION, label, false);
                break;
            case CHECKCAPITALIZATION:
                label = StringUtils.defaultIfBlank(label, "Capitalization Check");
                processErrorType(errors, ValidationCheckType.CHECKCAPITALIZATION, label, false);
                break;
            case CHECKDIGITMISMATCH:
                label = StringUtils.defaultIfBlank(label, "Numerical Check");
                processErrorType(errors, ValidationCheckType.CHECKDIGITMISMATCH, label, false);
                break;
            case CHECKREPEATEDWORDS:
                label = StringUtils.defaultIfBlank(label, "Repeated Words Check");
                processErrorType(errors, ValidationCheckType.CHECKREPEATEDWORDS, label, false);
                break;
            case CHECKWHITESPACE:
                label = StringUtils.defaultIfBlank(label, "Whitespace Check");
                processErrorType(errors, ValidationCheckType.CHECKWHITESPACE, label, false);
                break;
            case CHECKSPELLING:
                label = StringUtils.defaultIfBlank(label, "Spell Check");
                processErrorType(errors, ValidationCheckType.CHECKSPELLING, label, false);
                break;
            case CHECKTAGS:
                label = StringUtils.defaultIfBlank(label, "Tag Check");
                processErrorType(errors, ValidationCheckType.CHECKTAGS, label, false);
                break;
            case CHECKUNTRANSLATABLE:
                label = StringUtils.defaultIfBlank(label, "Untranslatable Check");
                processErrorType(errors, ValidationCheckType.CHECKUNTRANSLATABLE, label, false);
                break;
            case CHECKUNTRANSLATED:
                label = StringUtils.defaultIfBlank(label, "Untranslated Check");
                processErrorType(errors, ValidationCheckType.CHECKUNTRANSLATED, label, false);
                break;
            case CHECKSEGMENTLENGTH:
                label = StringUtils.defaultIfBlank(label, "Segment Length Check");
                processErrorType(errors, ValidationCheckType.CHECKSEGMENTLENGTH, label, false);
                break;
            case CHECKPARAGRAPHLENGTH:
                label = StringUtils.defaultIfBlank(label, "Paragraph Length Check");
                processErrorType(errors, ValidationCheckType.CHECKPARAGRAPHLENGTH, label, false);
                break;
            case CHECKSOURCECOPIEDTOTARGET:
                label = StringUtils.defaultIfBlank(label, "Copied Source Check");
                processErrorType(errors, ValidationCheckType.CHECKSOURCECOPIEDTOTARGET, label, false);
                break;
            case CHECKUNEDITEDFUZZY:
                label = StringUtils.defaultIfBlank(label, "Unedited Fuzzy Check");
                // This and the following unedited-content cases are the only ones that fill the
                // Score column.
                processErrorType(errors, ValidationCheckType.CHECKUNEDITEDFUZZY, label, true);
                break;
            case CHECKUNEDITEDMT:
                label = StringUtils.defaultIfBlank(label, "Unedited MT Check");
                processErrorType(errors, ValidationCheckType.CHECKUNEDITEDMT, label, true);
                break;
            case CHECKUNEDITEDALIGNED:
                label = StringUtils.defaultIfBlank(label, "Unedited Aligned Check");
                processErrorType(errors, ValidationCheckType.CHECKUNEDITEDALIGNED, label, true);
                break;
            case CHECKUNEDITEDCLIENTPROVIDED:
                label = StringUtils.defaultIfBlank(label, "Unedited Client Check");
                processErrorType(errors, ValidationCheckType.CHECKUNEDITEDCLIENTPROVIDED, label, true);
                break;
            case CHECKUNEDITEDEXACT:
                label = StringUtils.defaultIfBlank(label, "Unedited Exact Check");
                processErrorType(errors, ValidationCheckType.CHECKUNEDITEDEXACT, label, true);
                break;
            default:
                label = StringUtils.defaultIfBlank(label, check.toString());
                processErrorType(errors, check, label, false);
            }
        }

        // Refits every column of the main sheet once per file that has errors, so widths reflect
        // all rows written so far.
        try {
            this.sheet.autoFitColumns();
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }

        endFileReport();
    }

    /**
     * Filters the list by exact type, keeping input order, and emits a section only when at least
     * one error matches. The start and end section calls write no rows, so consecutive sections
     * follow each other with no heading or gap.
     */
    private void processErrorType(final List<SegmentError> errors,
                                  final ValidationCheckType type,
                                  final String legend,
                                  final boolean includeScore) {
        final ArrayList<SegmentError> temp = new ArrayList<SegmentError>();
        for (int i = 0; i < errors.size(); i++) {
            final SegmentError error = errors.get(i);
            if (type.equals(error.getErrorType())) {
                temp.add(error);
            }
        }

        if (temp.size() > 0) {
            startReportSection(legend, includeScore);
            for (final SegmentError error : temp) {
                processError(error, includeScore);
            }
            endReportSection();
        }
    }

    /**
     * A score of -1 or a NO_MATCH state qualifier yields "-"; otherwise the number itself. For
     * example 85 with any other qualifier gives "85", while 100 with NO_MATCH gives "-".
     */
    private String provideReportSutiableScore(final int score, final XliffTargetStateQualifierEnum stateQualifier) {
        return (score != -1) && (XliffTargetStateQualifierEnum.NO_MATCH != stateQualifier) ? String.valueOf(score) : NO_MATCH_SCORE;
    }

    private void reportException(final Throwable exception) {
        // A null message, as many NullPointerExceptions have, is shown as the literal exception
        // class name instead of an empty cell.
        final String message = (exception.getMessage() != null) ? exception.getMessage() : "NullPointerException";

        this.cells.get(this.row, 0).setValue(this.shortFilename);
        this.cells.get(this.row, 1).setValue(message);
        // The StyleFlag limits applyRowStyle to shading and font colour, so other formatting on
        // the row is left as it is.
        final Style style = this.cells.getRows().get(this.row).getStyle();
        style.setForegroundColor(Color.getRed());
        style.setPattern(1);
        style.getFont().setColor(Color.getWhite());
        final StyleFlag flag = new StyleFlag();
        flag.setCellShading(true);
        flag.setFontColor(true);
        this.cells.applyRowStyle(this.row, style, flag);

        this.row++;
    }

    /**
     * Adds a new sheet named after the configured or default label and makes it the current sheet,
     * so the cursor restarts at row 0 with its own six-column header. Each map key is a target
     * text, and its list holds the segments that share it; every segment becomes one row, and each
     * group ends with a blank row.
     */
    private void reportSourceConsistency(final Map<String, List<SegmentBean>> errorSegments,
                                         final Map<ValidationCheckType, String> labels) {
        if (errorSegments.size() == 0) {
            return;
        }
        String label = (labels != null) ? labels.get(ValidationCheckType.CHECKSOURCECONSISTENCY) : null;
        label = StringUtils.defaultIfBlank(label, "Source Consistency Check");
        final int sheetIndex = this.book.getWorksheets().add();
        this.sheet = this.book.getWorksheets().get(sheetIndex);
        this.sheet.setName(label);
        this.cells = this.sheet.getCells();

        this.row = 0;
        this.cells.get(this.row, 0).setValue("Filename");
        this.cells.get(this.row, 1).setValue("Segment ID");
        this.cells.get(this.row, 2).setValue("Block ID");
        this.cells.get(this.row, 3).setValue("Source");
        this.cells.get(this.row, 4).setValue("Target");
        this.cells.get(this.row, 5).setValue("Notes");

        this.cells.getRows().get(this.row).getStyle().setBackgroundColor(Color.getCornsilk());
        final Style style = this.cells.getRows().get(this.row).getStyle();
        style.setForegroundColor(Color.getChartreuse());
        style.setPattern(1);
        final StyleFlag flag = new StyleFlag();
        flag.setCellShading(true);
        this.cells.applyRowStyle(this.row, style, flag);

        this.row++;

        final Iterator<String> it = errorSegments.keySet().iterator();
        while (it.hasNext()) {
            // The key is written into the Target column of every row in its group; only the source
            // differs from row to row.
            String trgSeg = it.next();
            final List<SegmentBean> sourceSegments = errorSegments.get(trgSeg);
            trgSeg = prettyPrintTags(trgSeg);

            // Sorts the caller's list in place, shortest source first, so the lists in the map
            // stay reordered afterwards.
            Collections.sort(sourceSegments, s_sourceSegmentByLengthComparator);

            int max = sourceSegments.size();
            for (int i = 0; i < max; i++) {
                final SegmentBean srcSeg = sourceSegments.get(i);
                final List<XliffSegmentNote> notes = srcSeg.getNotes();
                final String diffSeg = prettyPrintTags(srcSeg.getSrcSegment());

                // Unlike the main sheet, the file name comes from each segment, since one group
                // can span several files.
                this.cells.get(this.row, 0).setValue(FilenameUtils.getName(srcSeg.getFileName()));
                this.cells.get(this.row, 1).setValue(srcSeg.getWfpId());
                this.cells.get(this.row, 2).setValue(srcSeg.getBlockId());
                this.cells.get(this.row, 3).setValue(diffSeg);
                this.cells.get(this.row, 4).setValue(trgSeg);
                // With notes reporting off the cell is still written, as an empty string.
                if (this.doReportNotes) {
                    this.cells.get(this.row, 5).setValue(writeNotes(notes));
                } else {
                    this.cells.get(this.row, 5).setValue("");
                }

                this.row++;
            }

            // Extra increment leaves a blank row between groups of segments.
            this.row++;
        }

        // Fitting happens once, after all groups are written, so widths cover every row on this
        // sheet.
        try {
            this.sheet.autoFitColumns();
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Mirror of reportSourceConsistency with the roles swapped: each key is a source text,
     * repeated in the Source column, and its segments' differing targets fill the Target column,
     * sorted in place by target length.
     */
    private void reportTargetConsistency(final Map<String, List<SegmentBean>> errorSegments,
                                         final Map<ValidationCheckType, String> labels) {
        if (errorSegments.size() == 0) {
            return;
        }
        String label = (labels != null) ? labels.get(ValidationCheckType.CHECKTARGETCONSISTENCY) : null;
        label = StringUtils.defaultIfBlank(label, "Target Consistency Check");
        final int sheetIndex = this.book.getWorksheets().add();
        this.sheet = this.book.getWorksheets().get(sheetIndex);
        this.sheet.setName(label);
        this.cells = this.sheet.getCells();

        this.row = 0;
        this.cells.get(this.row, 0).setValue("Filename");
        this.cells.get(this.row, 1).setValue("Segment ID");
        this.cells.get(this.row, 2).setValue("Block ID");
        this.cells.get(this.row, 3).setValue("Source");
        this.cells.get(this.row, 4).setValue("Target");
        this.cells.get(this.row, 5).setValue("Notes");

        final Style style = this.cells.getRows().get(this.row).getStyle();
        style.setForegroundColor(Color.getChartreuse());
        style.setPattern(1);
        final StyleFlag flag = new StyleFlag();
        flag.setCellShading(true);
        this.cells.applyRowStyle(this.row, style, flag);

        this.row++;

        final Iterator<String> it = errorSegments.keySet().iterator();
        while (it.hasNext()) {
            String srcSeg = it.next();
            final List<SegmentBean> targetSegments = errorSegments.get(srcSeg);
            srcSeg = prettyPrintTags(srcSeg);

            Collections.sort(targetSegments, s_targetSegmentByLengthComparator);

            int max = targetSegments.size();
            for (int i = 0; i < max; i++) {
                final SegmentBean trgSeg = targetSegments.get(i);
                final List<XliffSegmentNote> notes = trgSeg.getNotes();
                final String diffSeg = prettyPrintTags(trgSeg.getTgtSegment());

                this.cells.get(this.row, 0).setValue(FilenameUtils.getName(trgSeg.getFileName()));
                this.cells.get(this.row, 1).setValue(trgSeg.getWfpId());
                this.cells.get(this.row, 2).setValue(trgSeg.getBlockId());
                this.cells.get(this.row, 3).setValue(srcSeg);
                this.cells.get(this.row, 4).setValue(diffSeg);
                if (this.doReportNotes) {
                    this.cells.get(this.row, 5).setValue(writeNotes(notes));
                } else {
                    this.cells.get(this.row, 5).setValue("");
                }

                this.row++;
            }

            this.row++;
        }

        try {
            this.sheet.autoFitColumns();
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The signature is ignored; nothing from it reaches the workbook.
     */
    @Override
    public void setApplicationSignature(final String signature) {
        // nothing to do here
    }

    private void setFilename(final String filename) {
        this.filename = filename;
    }

    /**
     * Keeps only the last path element, with either slash style as separator; "/data/in/file.xlf"
     * becomes "file.xlf".
     */
    private void startFileReport(final String filename) {
        this.shortFilename = FilenameUtils.getName(filename);
    }

    /**
     * Creates a fresh workbook, renames its first sheet and writes the header that processError's
     * columns 0 to 8 follow, so the first data row is row 1. The header row gets a solid shading
     * through applyRowStyle.
     */
    private void startReport() {
        this.book = new Workbook();
        this.sheet = this.book.getWorksheets().get(0);
        this.sheet.setName("TransCheck Error Report");
        this.cells = this.sheet.getCells();

        this.row = 0;
        this.cells.get(this.row, 0).setValue("Filename");
        this.cells.get(this.row, 1).setValue("Segment ID");
        this.cells.get(this.row, 2).setValue("Block ID");
        this.cells.get(this.row, 3).setValue("Source");
        this.cells.get(this.row, 4).setValue("Target");
        this.cells.get(this.row, 5).setValue("Score");
        this.cells.get(this.row, 6).setValue("Severity");
        this.cells.get(this.row, 7).setValue("Category");
        this.cells.get(this.row, 8).setValue("Message");

        final Style style = this.cells.getRows().get(this.row).getStyle();
        style.setForegroundColor(Color.getChartreuse());
        style.setPattern(1);
        final StyleFlag flag = new StyleFlag();
        flag.setCellShading(true);
        this.cells.applyRowStyle(this.row, style, flag);

        this.row++;
    }

    /**
     * Writes nothing, so section titles and the score flag have no effect on the sheet.
     */
    private void startReportSection(final String sectionTitle, final boolean includeScore) {
        // Nothing to do here
    }

    /**
     * Null or empty lists give an empty string. Otherwise each note is rendered as "text - from -
     * timestamp" and notes are joined with " | ", so two notes give "A - x - t1 | B - y - t2"; a
     * null part appears as "null".
     */
    private String writeNotes(final List<XliffSegmentNote> notes) {
        if (CollectionUtils.isEmpty(notes)) { return ""; }

        final StringBuffer result = new StringBuffer();
        final int max = notes.size();
        for (int i = 0; i < max; i++) {
            final XliffSegmentNote note = notes.get(i);
            result.append(note.getNote());
            result.append(" - ");
            result.append(note.getFrom());
            result.append(" - ");
            result.append(note.getTimestamp());
            if (i < max - 1) {
                result.append(" | ");
            }
        }

        return result.toString();
    }
}
