/*
 * Generates reports by wrapping a list of beans in a JasperReports bean-collection data source and
 * handing it to one shared report engine, together with a Report that carries the name, parameters
 * and output format. The template is either a classpath ".jrxml" resource named after a
 * StatisticsReport's display name, or a template file whose base name becomes the report name.
 * Output goes to a stream, to a path whose folder and file are created first, or to a File. The
 * typed variants first reduce each document to the statistics of one type and then fall through to
 * the untyped overloads.
 */
package org.brarimex.tm3.statistics.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.brarimex.foundation3.reports.impl.DataSourceReportEngine;
import org.brarimex.foundation3.reports.model.Report;
import org.brarimex.tm3.statistics.DocumentStatistics;

public class ReportHelper {

    /**
     * Prefix for classpath templates, so ANALYZER_REPORT resolves to "reports/Analyzer
     * Report.jrxml".
     */
    public static final String REPORTS_REPO = "reports/";

    /**
     * One engine is shared by every call, and its data source is mutable state, which is why each
     * use locks on it.
     */
    private static DataSourceReportEngine _reportEngine;

    static {
        _reportEngine = new DataSourceReportEngine(null, null);
    }

    /**
     * @deprecated Use
     *             {@link ReportHelper#createReport(File, Map, List, String, File)}
     */
    @Deprecated
    public static void createReport(StatisticsReport statisticsReport, Map<String, ?> reportParameters,
                                    List<? extends DocumentStatistics> refStatisticBeans, String outputFomat,
                                    OutputStream outputStream, int statisticsType) {
        // Builds per-document copies that hold only statisticsType statistics before delegating to
        // the stream overload.
        List<DocumentStatistics> statisticBeans = extractTypeSpecificStatistics(refStatisticBeans, statisticsType);
        createReport(statisticsReport, reportParameters, statisticBeans, outputFomat, outputStream);
    }

    /**
     * @deprecated Use
     *             {@link ReportHelper#createReport(File, Map, List, String, File)}
     */
    @Deprecated
    public static void createReport(StatisticsReport statisticsReport, Map<String, ?> reportParameters,
                                    List<? extends DocumentStatistics> refStatisticBeans, String outputFomat,
                                    String outputPath, int statisticsType) {
        // Same reduction as the stream variant, then delegates to the path overload, which creates
        // the output file.
        List<DocumentStatistics> statisticBeans = extractTypeSpecificStatistics(refStatisticBeans, statisticsType);

        createReport(statisticsReport, reportParameters, statisticBeans, outputFomat, outputPath);
    }

    /**
     * @deprecated Use
     *             {@link ReportHelper#createReport(File, Map, List, String, File)}
     */
    @Deprecated
    public static void createReport(StatisticsReport statisticsReport, Map<String, ?> reportParameters,
                                    List<?> statisticBeans, String outputFomat, OutputStream outputStream) {

        DataSourceReportEngine reportEngine = getReportEngine();

        String reportName = statisticsReport.getReportName();

        Report report = new Report();
        report.setName(reportName);
        report.setParameters(reportParameters);
        report.setOutputFormat(outputFomat);

        // The class loader resolves the name from the classpath root, and the spaces from the
        // display name stay part of the resource name.
        InputStream reportStream = ReportHelper.class.getClassLoader()
                                                     .getResourceAsStream(REPORTS_REPO + reportName + ".jrxml");
        try {
            // The data source and execute must share one lock, or another thread could replace the
            // data source between the two calls and render this report with its beans.
            synchronized (reportEngine) {
                reportEngine.setDataSource(new JRBeanCollectionDataSource(statisticBeans));
                reportEngine.execute(report, reportStream, outputStream);
            }
        } finally {
            // Runs even when execute throws; closeQuietly ignores a null stream and any close
            // error.
            IOUtils.closeQuietly(reportStream);
        }
    }

    public static void createReport(File statisticsReport, Map<String, ?> reportParameters, List<?> statisticBeans,
                                    String outputFomat, File outputFile) {
        // A null swap directory is passed straight through to the engine.
        createReport(statisticsReport, reportParameters, statisticBeans, outputFomat, outputFile, null);
    }

    public static void createReport(File statisticsReport, Map<String, ?> reportParameters, List<?> statisticBeans,
                                    String outputFormat, File outputFile, String reportSwapDir) {
        // The absolute form makes the error message below show the full template location.
        File statisticsReportPath = statisticsReport.getAbsoluteFile();
        try {
            DataSourceReportEngine reportEngine = getReportEngine();

            // The base name drops the folder and extension, so "/tpl/Analyzer Report.jrxml" gives
            // "Analyzer Report".
            String reportName = FilenameUtils.getBaseName(statisticsReportPath.getPath());

            Report report = new Report();
            report.setName(reportName);
            report.setParameters(reportParameters);
            report.setOutputFormat(outputFormat);

            InputStream reportStream = new FileInputStream(statisticsReportPath);
            try {
                synchronized (reportEngine) {
                    reportEngine.setDataSource(new JRBeanCollectionDataSource(statisticBeans));
                    // reportSwapDir is handed unchanged to the engine together with the target
                    // file.
                    reportEngine.execute(report, reportStream, outputFile, reportSwapDir);
                }
            } finally {
                IOUtils.closeQuietly(reportStream);
            }
        } catch (FileNotFoundException e) {
            // Only FileNotFoundException, raised when the template file cannot be opened, is
            // wrapped here, with the template's absolute path in the message.
            throw new RuntimeException(String.format(Messages.getString("ReportHelper.4"),
                                                     statisticsReportPath.getAbsolutePath()), e);
        }
    }

    /**
     * @deprecated Use
     *             {@link ReportHelper#createReport(File, Map, List, String, File)}
     */
    @Deprecated
    public static void createReport(StatisticsReport statisticsReport, Map<String, ?> reportParameters,
                                    List<?> statisticBeans, String outputFomat, String outputPath) {
        OutputStream stream;

        try {
            File outputFile = new File(outputPath);
            // getFullPath keeps the trailing separator, so "out/r/a.pdf" gives the folder
            // "out/r/".
            File containingFolder = new File(FilenameUtils.getFullPath(outputPath));
            if (!containingFolder.exists()) {
                try {
                    FileUtils.forceMkdir(containingFolder);
                } catch (Exception e) {
                    throw new RuntimeException(String.format(Messages.getString("ReportHelper.1"),
                                                             containingFolder.getAbsolutePath()), e);
                }
            }
            // Creates an empty file if it is absent; opening the FileOutputStream afterwards
            // truncates any existing content.
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }

            stream = new FileOutputStream(outputFile);
        } catch (IOException e) {
            // This wraps IOExceptions from creating or opening the file. The folder failure above
            // is already a RuntimeException, so it passes through unchanged.
            throw new RuntimeException(String.format(Messages.getString("ReportHelper.2"), outputPath), e);
        }

        try {
            // If rendering fails, the stream is closed quietly and the original exception is
            // rethrown. On success it is closed below, so a close error there is reported.
            createReport(statisticsReport, reportParameters, statisticBeans, outputFomat, stream);
        } catch (RuntimeException e) {
            IOUtils.closeQuietly(stream);
            throw e;
        }

        try {
            stream.close();
        } catch (IOException e) {
            throw new RuntimeException(String.format(Messages.getString("ReportHelper.3"), outputPath));
        }
    }

    /*
     * Builds, for each document, a copy that carries the document name, the error
     * message and only the statistics of the given type.
     */
    private static List<DocumentStatistics> extractTypeSpecificStatistics(List<? extends DocumentStatistics> refStatisticBeans,
                                                                          int statisticsType) {
        // collect appends each transformed element to this list in input order, so an empty input
        // gives an empty list.
        List<DocumentStatistics> statisticBeans = new ArrayList<DocumentStatistics>();
        CollectionUtils.collect(refStatisticBeans, new Transformer() {
            @Override
            public Object transform(Object object) {

                DocumentStatistics inputDocumentStatistics = (DocumentStatistics) object;

                // A fresh bean built from the source's configuration receives the name, the error
                // message and, through appendStatistics, only the statistics of the requested
                // type.
                DocumentStatistics documentStatistics = new DocumentStatistics(inputDocumentStatistics.getConfiguration());
                documentStatistics.setDocumentName(inputDocumentStatistics.getDocumentName());
                documentStatistics.setErrorMessage(inputDocumentStatistics.getErrorMessage());
                documentStatistics.appendStatistics(inputDocumentStatistics, statisticsType);

                return documentStatistics;
            }
        }, statisticBeans);
        return statisticBeans;
    }

    private static DataSourceReportEngine getReportEngine() {
        return _reportEngine;
    }

}
