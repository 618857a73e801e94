/*
 * Builds the HTML segment changes report. populateReport copies a classpath template to the output
 * path, and writeReportData then gathers the title, signature, transformed configuration, display
 * flags, per-file changes and phase table into one map. That map is serialized with JSONUtils and
 * put in place of a marker in the copied file, which is rewritten as UTF-8. A different phases
 * table transformer can be set before populateReport runs. The configuration and file-changes
 * transformers are fixed once the writer is constructed.
 */
package org.brarimex.tm3.transcheck.segmentchanges;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.transcheck.Version;
import org.brarimex.tm3.transcheck.reports.util.JSONUtils;
import org.brarimex.tm3.transcheck.segmentchanges.data.FileChangesData;
import org.brarimex.tm3.transcheck.segmentchanges.data.PhaseData;
import org.brarimex.tm3.transcheck.segmentchanges.transformers.ConfigurationTransformer;
import org.brarimex.tm3.transcheck.segmentchanges.transformers.FileChangesTransformer;
import org.brarimex.tm3.transcheck.segmentchanges.transformers.PhasesTableTransformer;

/**
 * Writes the segment changes report inside the template file
 */
public class SegmentChangesReportWriter {
  
  /**
   * Formatted once, when the class is initialized, from a message-bundle pattern with the version
   * and the current Date. Every writer therefore shares the same timestamp.
   */
  private static final String DEFAULT_SIGNATURE = String.format(Messages.getString("SegmentChangesReportWriter.0"), //$NON-NLS-1$
      Version.getVersion(), new Date());
  
  private static final String HTML_REPORT_CONFIGURATION = "configuration"; //$NON-NLS-1$
  
  /**
   * String.replace substitutes every occurrence, so each copy of this marker in the template
   * receives the data.
   */
  private static final String HTML_REPORT_DATA_MARKER = "gs4trReportData"; //$NON-NLS-1$
  
  private static final String HTML_REPORT_FILES = "files"; //$NON-NLS-1$
  
  private static final String PHASE_CHANGES = "phaseChanges";
  
  private static final String HTML_REPORT_INCLUDE_STATE_ONLY_CHANGES = "includeStateOnlyChanges"; //$NON-NLS-1$
  
  private static final String HTML_REPORT_SHOW_COMMENTS = "showComments"; //$NON-NLS-1$
  
  private static final String HTML_REPORT_SHOW_EDIT_DISTANCE = "showEditDistance"; //$NON-NLS-1$
  
  private static final String HTML_REPORT_SHOW_NOTES = "showNotes"; //$NON-NLS-1$
  
  private static final String HTML_REPORT_SHOW_RATINGS = "showRatings"; //$NON-NLS-1$
  
  private static final String HTML_REPORT_SHOW_SEGMENT_STATE = "showSegmentState"; //$NON-NLS-1$
  
  private static final String HTML_REPORT_SIGNATURE = "signature"; //$NON-NLS-1$
  
  private static final String HTML_REPORT_TITLE = "title"; //$NON-NLS-1$
  
  private static final String HTML_REPORT_WINDOW_JSON_DATA_END = ";"; //$NON-NLS-1$
  
  /**
   * With the end constant, the marker becomes a script statement, for example gs4trReportData
   * turns into window.jsonData={...};
   */
  private static final String HTML_REPORT_WINDOW_JSON_DATA_START = "window.jsonData="; //$NON-NLS-1$
  
  private static final String REPORT_TEMPLATE = "segment-changes-report-template.html"; //$NON-NLS-1$
  
  protected static final String TOTAL_SEGMENTS = "totalSegments"; //$NON-NLS-1$
  
  protected static final String TOTAL_WORDS = "totalWords"; //$NON-NLS-1$
  
  /**
   * May be null or empty. provideApplicationSigniture then falls back to DEFAULT_SIGNATURE.
   */
  private String _applicationSignature;
  
  private final ConfigurationTransformer _configurationTransformer;
  
  /**
   * One instance is reused for every file in the report.
   */
  private final FileChangesTransformer _fileChangesTransformer = new FileChangesTransformer();
  
  private PhasesTableTransformer _phasesTableTransformer;
  
  public SegmentChangesReportWriter() {
    this(DEFAULT_SIGNATURE);
  }
  
  /**
   * The signature is stored as given, and a null or empty value is resolved only when the report
   * is written.
   */
  public SegmentChangesReportWriter(String signature) {
    _configurationTransformer = new ConfigurationTransformer();
    _phasesTableTransformer = new PhasesTableTransformer();
    setApplicationSignature(signature);
  }
  
  public PhasesTableTransformer getPhasesTableTransformer() {
    return _phasesTableTransformer;
  }
  
  /**
   * Writes segment changes data in the HTML report template.
   * 
   * @param phaseChanges
   *          phase statistics
   * @param filesChanges
   *          segment changes data per file
   * @param reportPath
   *          output report path
   * @param title
   *          of the html report
   * @param config
   *          reporting configuration
   * @throws IOException
   */
  public void populateReport(List<PhaseData> phaseChanges,
      List<FileChangesData> filesChanges, String reportPath, String title,
      SegmentChangesReporterConfiguration config) throws IOException {
    // The template is loaded from the classpath root, and try-with-resources closes the stream
    // after copying.
    try (
        InputStream template = getClass().getClassLoader()
            .getResourceAsStream(REPORT_TEMPLATE)) {
      File reportFile = new File(reportPath);
      
      // FileUtils overwrites any existing file at reportPath and creates missing parent
      // directories.
      FileUtils.copyInputStreamToFile(template, reportFile);
      
      // This must run after the copy, because writeReportData reads the copied template back to
      // find the marker.
      writeReportData(phaseChanges, filesChanges, reportFile, title, config);
    }
  }
  
  public void setPhasesTableTransformer(
      PhasesTableTransformer phasesTableTransformer) {
    _phasesTableTransformer = phasesTableTransformer;
  }
  
  private String getApplicationSignature() {
    return _applicationSignature;
  }
  
  private ConfigurationTransformer getConfigurationTransformer() {
    return _configurationTransformer;
  }
  
  private FileChangesTransformer getFileChangesTransformer() {
    return _fileChangesTransformer;
  }
  
  private String provideApplicationSigniture() {
    // isEmpty treats null and "" alike. For example, new SegmentChangesReportWriter(null) reports
    // DEFAULT_SIGNATURE.
    return StringUtils.isEmpty(getApplicationSignature()) ? DEFAULT_SIGNATURE
        : getApplicationSignature();
  }
  
  private void setApplicationSignature(String applicationSignature) {
    _applicationSignature = applicationSignature;
  }
  
  /**
   * Keeps the input order and produces one transformed object per file.
   */
  private List<Object> transformFileChangesData(
      List<FileChangesData> filesChanges) {
    List<Object> transformedFileChanges = new ArrayList<>();
    
    filesChanges.forEach(fileChanges -> transformedFileChanges
        .add(getFileChangesTransformer().transform(fileChanges)));
    
    return transformedFileChanges;
  }
  
  /**
   * Writes calculated segment changes data for all files in html report.
   * 
   */
  private void writeReportData(List<PhaseData> phaseChanges,
      List<FileChangesData> filesChanges, File reportFile, String title,
      SegmentChangesReporterConfiguration config) throws IOException {
    Map<Object, Object> reportData = new HashMap<>();
    reportData.put(HTML_REPORT_TITLE, title);
    reportData.put(HTML_REPORT_SIGNATURE, provideApplicationSigniture());
    reportData.put(HTML_REPORT_CONFIGURATION,
        getConfigurationTransformer().transform(config));
    
    // These flags go in as separate top-level booleans, next to the transformed configuration.
    reportData.put(HTML_REPORT_SHOW_COMMENTS, config.isShowComments());
    reportData.put(HTML_REPORT_SHOW_EDIT_DISTANCE, config.isShowEditDistance());
    reportData.put(HTML_REPORT_SHOW_RATINGS, config.isShowRatings());
    reportData.put(HTML_REPORT_SHOW_NOTES, config.isShowNotes());
    reportData.put(HTML_REPORT_SHOW_SEGMENT_STATE, config.isShowSegmentState());
    reportData.put(HTML_REPORT_INCLUDE_STATE_ONLY_CHANGES,
        config.isIncludeStateOnlyChanges());
    
    reportData.put(HTML_REPORT_FILES, transformFileChangesData(filesChanges));
    // Goes through the getter, so a transformer given to setPhasesTableTransformer is the one
    // used.
    reportData.put(PHASE_CHANGES,
        getPhasesTableTransformer().transform(phaseChanges));
    
    Path path = Paths.get(reportFile.getAbsolutePath());
    Charset charset = StandardCharsets.UTF_8;
    // The whole report is held in memory as a UTF-8 string while the marker is replaced.
    String content = new String(Files.readAllBytes(path), charset);
    content = content.replace(HTML_REPORT_DATA_MARKER, HTML_REPORT_WINDOW_JSON_DATA_START + JSONUtils.putAll(reportData)
        + HTML_REPORT_WINDOW_JSON_DATA_END);
    
    // Files.write truncates the file and replaces the template content with the filled-in version.
    Files.write(path, content.getBytes(charset));
  }
}
