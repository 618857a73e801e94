package org.brarimex.foundation3.reports.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.export.SimpleCsvExporterConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

import org.apache.commons.io.IOUtils;
import org.brarimex.foundation3.reports.model.Report;

/**
 * Renders a JasperReports template (.jrxml) filled from the data source set on the engine. The
 * engine holds one data source at a time: set it right before each execute.
 */
public class DataSourceReportEngine {

    private JRDataSource _dataSource;

    private final JRVirtualizer _virtualizer;

    /**
     * @param dataSource  the rows of the report; may be set later
     * @param virtualizer pages filled reports out of memory; null keeps them in memory
     */
    public DataSourceReportEngine(JRDataSource dataSource, JRVirtualizer virtualizer) {
        _dataSource = dataSource;
        _virtualizer = virtualizer;
    }

    public void setDataSource(JRDataSource dataSource) {
        _dataSource = dataSource;
    }

    /**
     * Compiles the template, fills it and writes it in the report's format. The template stream
     * is closed, the output stream is not.
     */
    public void execute(Report report, InputStream template, OutputStream output) {
        execute(report, template, output, _virtualizer);
    }

    /**
     * Like {@link #execute(Report, InputStream, OutputStream)} into a file; with a swap directory,
     * the filled pages are swapped to files there.
     */
    public void execute(Report report, InputStream template, File outputFile, String swapDir) {
        JRSwapFileVirtualizer swap = swapDir == null ? null
                : new JRSwapFileVirtualizer(100, new JRSwapFile(swapDir, 4096, 1024), true);
        try (OutputStream output = new FileOutputStream(outputFile)) {
            execute(report, template, output, swap == null ? _virtualizer : swap);
        } catch (IOException e) {
            throw new RuntimeException("Cannot write report " + outputFile.getAbsolutePath(), e);
        } finally {
            IOUtils.closeQuietly(template);
            if (swap != null) {
                swap.cleanup();
            }
        }
    }

    private void execute(Report report, InputStream template, OutputStream output, JRVirtualizer virtualizer) {
        if (template == null) {
            throw new IllegalArgumentException("No template for report " + report.getName());
        }
        String format = String.valueOf(report.getOutputFormat()).toLowerCase();
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (report.getParameters() != null) {
            parameters.putAll(report.getParameters());
        }
        if (virtualizer != null) {
            parameters.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
        }
        try {
            JasperPrint print = JasperFillManager.fillReport(JasperCompileManager.compileReport(template),
                    parameters, _dataSource);
            switch (format) {
            case "pdf":
                JasperExportManager.exportReportToPdfStream(print, output);
                break;
            case "xml":
                JasperExportManager.exportReportToXmlStream(print, output);
                break;
            case "html":
                HtmlExporter html = new HtmlExporter();
                html.setExporterInput(new SimpleExporterInput(print));
                html.setExporterOutput(new SimpleHtmlExporterOutput(output));
                html.exportReport();
                break;
            case "csv":
                JRCsvExporter csv = new JRCsvExporter();
                csv.setExporterInput(new SimpleExporterInput(print));
                csv.setExporterOutput(new SimpleWriterExporterOutput(output));
                csv.setConfiguration(new SimpleCsvExporterConfiguration());
                csv.exportReport();
                break;
            default:
                throw new IllegalArgumentException("Unknown report format: " + report.getOutputFormat());
            }
        } catch (JRException e) {
            throw new RuntimeException("Cannot render report " + report.getName(), e);
        } finally {
            IOUtils.closeQuietly(template);
        }
    }
}
