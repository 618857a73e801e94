/*
 * Produces a finished report as one string. The old HTML report writer writes the report to the
 * configured file path, then that file is read back as UTF-8 with every line break removed. Path,
 * title and locales are fixed at construction, so each call writes to and reads from the same
 * file.
 */
package org.brarimex.tm3.transcheck.staticreport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.transcheck.reports.TransCheckHtmlReportWriterOld;
import org.brarimex.tm3.transcheck.reports.TransCheckReportData;
import org.brarimex.tm3.transcheck.reports.TransCheckReportWriter;

public class StaticReportDataPreparer {

	/**
	 * Matches a CRLF or LF break, so "a\r\n\nb" becomes "ab"; a lone CR is left in place.
	 */
	private static final String SKIPPED_EMPTY_LINES = "\r?\n|\n";

	private final Locale _sourceLocale;
	private final Locale _targetLocale;

	private final String _reportFilePath;

	private final String _customizableReportTitle;

	public StaticReportDataPreparer(String reportFilePath, final Locale sourceLocale, final Locale targetLocale,
			final String customizableReportTitle) {
		_reportFilePath = reportFilePath;

		_sourceLocale = sourceLocale;
		_targetLocale = targetLocale;

		_customizableReportTitle = customizableReportTitle;
	}

	public String prepareReportData(TransCheckReportData data) throws IOException {
		TransCheckReportWriter writer = new TransCheckHtmlReportWriterOld(getReportFilePath(),
				getCustomizableReportTitle(), getSourceLocale(), getTargetLocale());
		writer.createReport(data);

		// Reading starts only after createReport returns, so the writer must have fully written
		// the file by then.
		String reportContent = readActualReportFile(getReportFilePath());
		return reportContent.replaceAll(SKIPPED_EMPTY_LINES, "");
	}

	private String getCustomizableReportTitle() {
		return _customizableReportTitle;
	}

	private String getReportFilePath() {
		return _reportFilePath;
	}

	private Locale getSourceLocale() {
		return _sourceLocale;
	}

	private Locale getTargetLocale() {
		return _targetLocale;
	}

	private String readActualReportFile(String reportFilePath) throws IOException {
		String reportFileContent;
		// The whole file is decoded as UTF-8, and the stream is closed even when reading fails.
		try (InputStream reportStream = new FileInputStream(new File(reportFilePath))) {
			reportFileContent = IOUtils.toString(reportStream, StandardCharsets.UTF_8);
		}
		return reportFileContent;
	}

}
