/*
 * Writes a sample HTML report to a file so the report helpers can be checked by eye.
 * generateReport() opens the file and writes the head, then lays out three tabs through
 * JQTabSetHelper. It puts one dummy table in each tab body and registers a DataTableHelper for
 * that table. Finally it writes the scripts collected in the shared ReportHelper and closes the
 * file. startReport() must create the writer before anything is written, and every helper must
 * register before finishReport() writes the scripts.
 */
package org.brarimex.tm3.transcheck.reports.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedList;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;

@Deprecated
public class DummyTestWriter {

	public static void main(String[] args) {

		// The first argument, if present, is the output path; otherwise a fixed default path is
		// used.
		DummyTestWriter rpt = new DummyTestWriter(args.length > 0 ? args[0] : "c:/tmp/DummyTestReport.html");

		try {
			rpt.generateReport();
		}
		catch (IOException | ReportException | DocumentException e) {
			// Checked failures are rethrown unchecked, so main ends with the cause attached.
			throw new RuntimeException(e);
		}
	}

	DummyData data = new DummyData();
	/**
	 * One ReportHelper per writer collects every import and script. DataTableHelper tracks its
	 * shared script per ReportHelper, so a fresh ReportHelper here gets its own shared script.
	 */
	ReportHelper rptHelper = new ReportHelper();
	private Writer writer;
	private String fileName;

	public DummyTestWriter(String fileName) {

		this.fileName = fileName;
	}

	public void generateReport() throws IOException, ReportException, DocumentException {

		this.startReport();

		LinkedList<TabsData> tabDatas = new LinkedList();

		tabDatas.add(new TabsData("Tab One", "type-1", false));
		tabDatas.add(new TabsData("Tab Two", "type-2", false));
		tabDatas.add(new TabsData("Tab Three", "type-3", false));

		String id = null;
		JQTabSetHelper tabs = new JQTabSetHelper();

		// init must come first, because it hands over the writer that start and openBody write
		// through.
		tabs.init("tabs-1", writer, rptHelper);
		tabs.start(tabDatas);

		// The three openBody/closeBody pairs match the three TabsData entries, so panel ids
		// tabs-1-tab-0 to tabs-1-tab-2 match the links written by start.
		tabs.openBody();

		id = "dt-1";
		writer.write(data.getDummyTablePlain(id));
		// This shared-selector constructor runs first. It writes the report's shared script, so the
		// two later helpers get no per-table ColVis and add no per-table script.
		new DataTableHelper(id, rptHelper, true, "table.display", "div.summary", new String[] { "1" }, "display compact");

		tabs.closeBody();

		tabs.openBody();

		id = "dt-2";
		writer.write(data.getDummyTablePlain(id));
		new DataTableHelper(id, rptHelper, true, true, new String[] { });

		tabs.closeBody();

		tabs.openBody();

		id = "dt-3";
		writer.write(data.getDummyTablePlain(id));
		new DataTableHelper(id, rptHelper, true, true, new String[] { });

		tabs.closeBody();

		tabs.stop();

		this.finishReport();
	}

	private void finishReport() throws IOException, ReportException {

		try {

			// finalize html
			writer.write("</body>\n");

			// Get extra stuff written to html.
			rptHelper.writeInternalJavaScript(writer);
			rptHelper.writeScript(writer);

			writer.write("</html>\n");
		}
		finally {
			IOUtils.closeQuietly(writer);

			// Runs in the finally block, after the writer is closed, even when writing failed.
			rptHelper.setImports(this.fileName);
		}
	}

	private void startReport() throws IOException, ReportException {

		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(this.fileName)), "UTF8"));

		writer.write("<!DOCTYPE html>");
		writer.write("<html>\n");

		writer.write("<head>\n");
		writer.write(" <title>Project TransCheck Report</title>\n");
		writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></meta>\n");
		rptHelper.writeInternalCSS(writer);
		writer.write("</head>\n");

		writer.write("<body>\n");
		writer.write(" <h2>Project TransCheck Report</h2>\n");
		writer.write(" <br></br>\n");
		// This div is the anchor that the tab and accordion expand buttons are inserted after.
		writer.write(" <div id='summary'></div>\n");
		writer.write(" <br></br>\n");
		writer.write(" <br></br>\n");
		writer.write(" <br></br>\n");
	}
}
