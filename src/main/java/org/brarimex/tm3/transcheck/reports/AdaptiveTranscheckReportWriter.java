/*
 * Writes a single HTML report by copying a classpath template to the report path and replacing its
 * data marker with a serialized map. createReport validates the data, gathers the per-file dynamic
 * data and the terminology flag, then strips terminology and track-changes results from the data.
 * After that it builds the header, the signature and the XML-encoded static report content. The
 * stripping changes the caller's TransCheckReportData and its config in place, so the order of
 * these steps decides which parts of the report still contain those results. Consistency reports
 * are delegated to TransCheckHtmlReportWriterOld.
 */
package org.brarimex.tm3.transcheck.reports;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.transcheck.Version;
import org.brarimex.tm3.transcheck.dynamicreport.DynamicReportDataPreparer;
import org.brarimex.tm3.transcheck.dynamicreport.ErrorTransformerHolder;
import org.brarimex.tm3.transcheck.reports.util.JSONUtils;
import org.brarimex.tm3.transcheck.staticreport.StaticReportDataPreparer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdaptiveTranscheckReportWriter implements TransCheckReportWriter {

    private static final Logger LOG = LoggerFactory.getLogger(AdaptiveTranscheckReportWriter.class);

    /**
     * Formatted once when the class loads, so the date in the default signature is the load time,
     * not the time the report is written.
     */
    private static final String DEFAULT_SIGNATURE = String
            .format(Messages.getString("AdaptiveTransCheckHtmlReportWriter.0"), Version.getVersion(), new Date());
    private static final String REPORT_HEADER_BASE = Messages
            .getString("AdaptiveTransCheckHtmlReportWriter.1");
    private static final String REPORT_HEADER_SEPARATOR = Messages
            .getString("AdaptiveTransCheckHtmlReportWriter.2");
    /**
     * These messages go into the IllegalArgumentExceptions thrown by the two check methods.
     */
    protected static final String REPORT_PATH_MISSING = Messages
            .getString("AdaptiveTransCheckHtmlReportWriter.3");
    protected static final String SOURCE_LOCALE_MISSING = Messages
            .getString("AdaptiveTransCheckHtmlReportWriter.4");
    protected static final String TARGET_LOCALE_MISSING = Messages
            .getString("AdaptiveTransCheckHtmlReportWriter.5");
    protected static final String TRANSCHECK_REPORT_DATA_MISSING = Messages
            .getString("AdaptiveTransCheckHtmlReportWriter.6");
    protected static final String TRANSCHECK_CONFIG_MISSING = Messages
            .getString("AdaptiveTransCheckHtmlReportWriter.7");

    /**
     * Key under which the whole result map is nested before serialization in
     * generateAdaptiveReportFile.
     */
    protected static final String GS4TR_TRANSCHECK_REPORT_DATA = "gs4trTranscheckReportData";

    /**
     * Keys of the map built in createReport.
     */
    protected static final String HEADER = "header";
    protected static final String TERMINOLOGY_CHECKED = "terminologyChecked";
    protected static final String STATIC_REPORT_CONTENT = "staticReportContent";
    protected static final String APPLICATION_SIGNATURE = "applicationSignature";
    protected static final String FILES = "files";

    /**
     * Wrapped around the serialized data, so the template marker becomes an assignment to jsonData
     * with the data inside its files array.
     */
    private static final String HTML_REPORT_DATA_START_STRING = "jsonData={files:[";
    private static final String HTML_REPORT_DATA_END_STRING = "]};";

    private static final String REPORT_TEMPLATE = "adaptive-report-template.html";
    private static final String HTML_REPORT_DATA_MARKER = "gs4trReportData";

    private final ErrorTransformerHolder _errorTransformerHolder;
    private final StaticReportDataPreparer _staticReportDataPreparer;
    private final DynamicReportDataPreparer _dynamicReportDataPreparer;
    
    
    private final String _reportFilePath;
    private final String _customizableReportTitle;
    private final Locale _sourceLocale;
    private final Locale _targetLocale;
    
    /**
     * Stays null until a non-empty signature is set; provideApplicationSigniture then falls back
     * to DEFAULT_SIGNATURE.
     */
    private String _applicationSignature;

    public AdaptiveTranscheckReportWriter(String reportFilePath, Locale sourceLocale, Locale targetLocale) {
        this(reportFilePath, null, sourceLocale, targetLocale);
    }

    public AdaptiveTranscheckReportWriter(String reportFilePath, String customizableReportTitle, Locale sourceLocale,
            Locale targetLocale) {
        // Validation runs before any field is set, so an empty path or a null locale fails
        // construction with IllegalArgumentException.
        check(reportFilePath, sourceLocale, targetLocale);
        _reportFilePath = reportFilePath;
        _customizableReportTitle = customizableReportTitle;
        _sourceLocale = sourceLocale;
        _targetLocale = targetLocale;
        
        _errorTransformerHolder = new ErrorTransformerHolder();
        _staticReportDataPreparer = new StaticReportDataPreparer(reportFilePath, sourceLocale, targetLocale, customizableReportTitle);
        // The dynamic preparer receives the same ErrorTransformerHolder that this writer keeps.
        _dynamicReportDataPreparer = new DynamicReportDataPreparer(sourceLocale, targetLocale, getErrorTransformerHolder());
    }


	@Override
    public void createReport(TransCheckReportData reportData) throws IOException {
        // Null data or a null config fails here, before anything is written.
        this.check(reportData);

        Map<String, Object> adaptiveReportData = new HashMap<>();
        // Read before skipResultForSpecifiedTests removes terminology from the config; if moved
        // below that call, this flag would always be false.
        adaptiveReportData.put(TERMINOLOGY_CHECKED,
                reportData.getConfig().getValidationChecks().containsKey(ValidationCheckType.CHECKTERMINOLOGY));

        // Also computed before the skip, so the per-file dynamic data still includes terminology
        // and track-changes errors.
        adaptiveReportData.put(FILES,
                getDynamicReportDataPreparer().prepareReportDataPerFile(reportData.getErrors(),
                        reportData.getConfig()));

        // From here on the caller's data no longer holds those check types, so the static report
        // content built below leaves them out.
        skipResultForSpecifiedTests(reportData,
                ValidationCheckType.CHECKTERMINOLOGY,
                ValidationCheckType.CHECKTRACKCHANGES);
        
        adaptiveReportData.put(HEADER, provideReportHeader());

        adaptiveReportData.put(APPLICATION_SIGNATURE, provideApplicationSigniture());

        adaptiveReportData.put(STATIC_REPORT_CONTENT, XmlUtils
                .encodeXmlEntities(this.getStaticReportDataPreparer().prepareReportData(reportData)));

        generateAdaptiveReportFile(adaptiveReportData);
    }

    @Override
    public void generateConsistencyReport(TransCheckReportData data) {
        // Delegates to a separate writer built with the same path, title and locales, so the
        // consistency report targets the same file path.
        TransCheckReportWriter writer = new TransCheckHtmlReportWriterOld(this.getReportFilePath(),
                this.getCustomizableReportTitle(), this.getSourceLocale(), this.getTargetLocale());
        writer.generateConsistencyReport(data);
    }
    

    @Override
	public void generateReport(TransCheckReportData reportData) {
        // Any IOException is logged and swallowed, so callers of this method cannot detect a
        // failed write; createReport passes it on instead.
        try {
			createReport(reportData);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	@Override
    public String getReportFile() {
        return getReportFilePath();
    }
	

    @Override
    public void setApplicationSignature(String signature) {
        // Null or empty signatures are ignored, which leaves any earlier signature in place.
        if (StringUtils.isNotEmpty(signature)) {
            this._applicationSignature = signature;
        }
    }
        
    
    private void check(String reportFilePath, Locale sourceLocale, Locale targetLocale) {
        if (StringUtils.isEmpty(reportFilePath)) {
            throw new IllegalArgumentException(REPORT_PATH_MISSING);
        }
        if (sourceLocale == null) {
            throw new IllegalArgumentException(SOURCE_LOCALE_MISSING);
        }
        if (targetLocale == null) {
            throw new IllegalArgumentException(TARGET_LOCALE_MISSING);
        }
    }

    private void check(TransCheckReportData data) {
        if (data == null) {
            throw new IllegalArgumentException(TRANSCHECK_REPORT_DATA_MISSING);
        }

        if (data.getConfig() == null) {
            throw new IllegalArgumentException(TRANSCHECK_CONFIG_MISSING);
        }
    }

    /**
     * Copying the template replaces any existing file at the report path. The data is then
     * inserted by reading that same file back and rewriting it.
     */
    private void generateAdaptiveReportFile(Map<String, Object> transcheckResult) throws IOException {
        Map<String, Object> reportData = new HashMap<>();
        reportData.put(GS4TR_TRANSCHECK_REPORT_DATA, transcheckResult);

        // Loaded through this class's class loader, so the template must be on the classpath under
        // this name.
        InputStream templ = this.getClass().getClassLoader().getResourceAsStream(REPORT_TEMPLATE);
        File reportFile = new File(this.getReportFilePath());
        try {
            // The template stream is closed in finally even if the copy fails.
            FileUtils.copyInputStreamToFile(templ, reportFile);
        } finally {
            templ.close();
        }

        writeReportData(JSONUtils.putAll(reportData), reportFile);
    }

    private String getApplicationSignature() {
        return _applicationSignature;
    }

    private String getCustomizableReportTitle() {
        return _customizableReportTitle;
    }

    private DynamicReportDataPreparer getDynamicReportDataPreparer() {
        return _dynamicReportDataPreparer;
    }

    private ErrorTransformerHolder getErrorTransformerHolder() {
        return _errorTransformerHolder;
    }

    private String getReportFilePath() {
        return _reportFilePath;
    }

    private Locale getSourceLocale() {
        return _sourceLocale;
    }

    private StaticReportDataPreparer getStaticReportDataPreparer() {
        return _staticReportDataPreparer;
    }

    private Locale getTargetLocale() {
        return _targetLocale;
    }

    private String provideApplicationSigniture() {
        return StringUtils.isEmpty(this.getApplicationSignature()) ? DEFAULT_SIGNATURE
                : this.getApplicationSignature();
    }

    /**
     * Example: for the path "/out/tc.html", the header is the base text, a separator, "tc.html", a
     * separator, then the source and target display names joined by the same separator. The custom
     * title is not used here.
     */
    private String provideReportHeader() {
        StringBuilder reportHeaderBuilder = new StringBuilder();
        reportHeaderBuilder.append(REPORT_HEADER_BASE);
        reportHeaderBuilder.append(REPORT_HEADER_SEPARATOR);
        reportHeaderBuilder.append(new File(getReportFilePath()).getName());
        reportHeaderBuilder.append(REPORT_HEADER_SEPARATOR);
        reportHeaderBuilder.append(this.getSourceLocale().getDisplayName());
        reportHeaderBuilder.append(REPORT_HEADER_SEPARATOR);
        reportHeaderBuilder.append(this.getTargetLocale().getDisplayName());

        return reportHeaderBuilder.toString();
    }
    
    /**
     * Changes the config and errors in place. Each given type loses its label and its check entry,
     * and every file's error list drops errors of those types. Files stored with an exception have
     * no error list and are skipped.
     */
    private void skipResultForSpecifiedTests(TransCheckReportData completeReportData, ValidationCheckType... testTypes) {
        List<ValidationCheckType> skippedTestTypeList = Arrays.asList(testTypes);
        TransCheckConfig completeTranscheckConfig = completeReportData.getConfig();
        
        skippedTestTypeList.forEach(testType -> {
            completeTranscheckConfig.getValidationCheckLabels().remove(testType);
            completeTranscheckConfig.getValidationChecks().remove(testType);
        });
        
        completeReportData.getErrors().forEach((fileName, fileErrorsHolder) -> {
            if(fileErrorsHolder.getErrors() != null) {
                fileErrorsHolder.getErrors().removeIf(segmentError -> {
                    return skippedTestTypeList.contains(segmentError.getErrorType());
                });            
            }
        });
    }

    /**
     * Reads the whole file as UTF-8 and replaces every occurrence of the marker, using the data's
     * toString for its text. It then writes the file back in UTF-8.
     */
    private void writeReportData(Object adaptiveReportData, File reportFile) throws IOException {
        Path path = Paths.get(reportFile.getAbsolutePath());

        Charset charset = StandardCharsets.UTF_8;

        String content = new String(Files.readAllBytes(path), charset);
        content = content.replace(HTML_REPORT_DATA_MARKER, HTML_REPORT_DATA_START_STRING
                + adaptiveReportData + HTML_REPORT_DATA_END_STRING);
        Files.write(path, content.getBytes(charset));
    }
}
