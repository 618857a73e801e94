package org.brarimex.tm3.transcheck.reports.util;

import static org.brarimex.tm3.transcheck.reports.util.ReportHelper.EOL;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the DataTables setup script for report tables and registers its script and style imports
 * with the ReportHelper. Every constructor registers at once. The shared script is written once per
 * ReportHelper, and it holds for all later tables of that ReportHelper.
 */
@Deprecated
public class DataTableHelper {

	final static String DATATABLE_MIN_JS = "https://cdn.datatables.net/1.10.5/js/jquery.dataTables.min.js";
	final static String DATATABLE_MIN_CSS = "https://cdn.datatables.net/1.10.5/css/jquery.dataTables.min.css";

	final static String COLREORDER_MIN_JS = "https://cdn.datatables.net/colreorder/1.1.0/js/dataTables.colReorder.min.js";
	final static String COLREORDER_MIN_CSS = "https://cdn.datatables.net/colreorder/1.1.0/css/dataTables.colReorder.min.css";

	final static String COLVIS_MIN_JS = "https://www.datatables.net/release-datatables/extensions/ColVis/js/dataTables.colVis.min.js";
	final static String COLVIS_MIN_CSS = "https://www.datatables.net/release-datatables/extensions/ColVis/css/dataTables.colVis.css";

	/**
	 * Set by the shared-selector constructor only. A single table whose ReportHelper already holds
	 * the shared script gets no per-table ColVis and no per-table script in register().
	 */
	private String sharedColVisSelector = null;
	/**
	 * Reports that already hold the shared script and its makeDataTables() call.
	 */
	private static final Set<ReportHelper> sharedScriptReports = Collections.synchronizedSet(Collections
				.newSetFromMap(new WeakHashMap<ReportHelper, Boolean>()));
	private static String sharedColVisLocationSelector = "div.info";

	private String htmlId;
	ReportHelper rptHelper;

	// Datatable settings
	private String dtElemOrder = "lfrtip";

	/**
	 * First %s is the table id, second the options from getOptions().
	 */
	private String dataTableFunc = "  $(function() { $( '#%s' ).dataTable({ %s }); } );\n";
	/**
	 * Placeholders in order: the table selector, the column definitions from buildColDefs(), and
	 * the selector after which the ColVis button is inserted. Visibility changes on the first
	 * matched table are copied to all later ones.
	 */
	private String dataTableFuncShared = "    var tables = $('%s').DataTable( { " + EOL
					         + "      %s" + EOL
					         + "    } );" + EOL
					         + EOL
					         + "    // When the column visibility changes on the first table, also change it on the others" + EOL
					         + "    tables.table(0).on('column-visibility', function ( e, settings, colIdx, visibility ) {" + EOL
					         + "        tables.tables(':gt(0)').columns( colIdx ).visible( visibility );" + EOL
					         + "    } );" + EOL
					         + EOL
					         + "    // Create ColVis on the first table only" + EOL
					         + "    var colvis = new $.fn.dataTable.ColVis( tables.table(0) );" + EOL
					         + "    $( colvis.button() ).insertAfter('%s');" + EOL;

	private String domVarTemp = "dom: '%s', ";
	private String colReorder = "R";
	/**
	 * ColVis DOM letter followed by a clearing div.
	 */
	private String colVis = "C<\"clear\">";

	private boolean enableColReorder = false;
	private boolean enableColVis = false;
	private String[] hiddenCol = null;
	private String tableClasses = null;

	/**
	 * Registers the DataTables scripts and styles for a single table.
	 * 
	 * @param htmlId id of the table element.
	 **/
	public DataTableHelper(String htmlId, ReportHelper rptHelper, boolean enableColReorder,
				boolean enableColVis, String[] hiddenCol) {

		this.htmlId = htmlId;
		this.rptHelper = rptHelper;

		// UI plugin options
		this.enableColReorder = enableColReorder;
		// Per-table ColVis is honoured only while the report has no shared script. After that, the
		// shared control takes its place.
		this.enableColVis = enableColVis && !sharedScriptReports.contains(rptHelper);
		this.hiddenCol = hiddenCol;

		this.register();
	}

	/**
	 * Registers the DataTables scripts and styles for a set of tables sharing one column visibility control.
	 * 
	 * @param htmlId id of the table element.
	 **/
	public DataTableHelper(String htmlId, ReportHelper rptHelper, boolean enableColReorder,
				String sharedColVisSelector, String sharedColVisLocationSelector, String[] hiddenCol,
				String tableClasses) {

		this.htmlId = htmlId;
		this.rptHelper = rptHelper;

		// UI plugin options
		this.enableColReorder = enableColReorder;
		this.hiddenCol = hiddenCol;
		this.tableClasses = tableClasses;

		synchronized (DataTableHelper.class) {
			// The location selector is static and is overwritten for every instance built later.
			this.sharedColVisSelector = sharedColVisSelector;
			DataTableHelper.sharedColVisLocationSelector = sharedColVisLocationSelector;

			this.register();
		}
	}

	public void setFunction(String script) {

		this.dataTableFunc = script;
	}

	/**
	 * Returns "" when hiddenCol is null or empty, so the shared options then carry no columnDefs.
	 * Each entry goes in raw as a targets value, e.g. {"1"} gives "{ visible: false, targets: 1
	 * }".
	 */
	private String buildColDefs() {

		StringBuilder sb = new StringBuilder();

		if ((hiddenCol != null) && (hiddenCol.length > 0)) {

			String colDef = "         { visible: false, targets: %s }" + EOL;

			sb.append("columnDefs: [" + EOL);

			for (int i = 0; i < hiddenCol.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(String.format(colDef, hiddenCol[i]));
			}

			sb.append("      ],");
		}

		return sb.toString();
	}

	/**
	 * LinkedHashSet keeps the core stylesheet ahead of the plugin ones and collapses duplicates.
	 */
	private Set<String> getCssDependencies() {

		Set<String> css = new LinkedHashSet();

		css.add(DATATABLE_MIN_CSS);

		if (this.enableColReorder) {
			css.add(COLREORDER_MIN_CSS);
		}

		if (this.enableColVis || (sharedColVisSelector != null)) {
			css.add(COLVIS_MIN_CSS);
		}

		return css;
	}

	/**
	 * Same ordering for scripts: the core library must load before the ColReorder and ColVis
	 * extensions that attach to it.
	 */
	private Set<String> getJavaScriptDependencies() {

		Set<String> js = new LinkedHashSet();

		js.add(DATATABLE_MIN_JS);

		if (this.enableColReorder) {
			js.add(COLREORDER_MIN_JS);
		}

		if (this.enableColVis || (sharedColVisSelector != null)) {
			js.add(COLVIS_MIN_JS);
		}

		return js;
	}

	/**
	 * Example: with both plugins on, the result is dom: 'RC<"clear">lfrtip', with a trailing
	 * comma and space so more options can follow.
	 */
	private String getOptions() {

		StringBuilder result = new StringBuilder();
		StringBuilder sbDomOpt = new StringBuilder();

		// ----
		// convert current settings into the matching setting string.

		if (this.enableColReorder) {
			sbDomOpt.append(colReorder);
		}

		if (this.enableColVis) {
			sbDomOpt.append(colVis);
		}

		if (sharedColVisSelector != null) {
			// TODO: write functionality.
		}

		sbDomOpt.append(dtElemOrder);

		// ----
		// put into output
		if (StringUtils.isNotBlank(sbDomOpt.toString())) {
			result.append(String.format(domVarTemp, sbDomOpt.toString()));
		}

		return result.toString();
	}

	/**
	 * A single table whose ReportHelper holds no shared script appends its own makeDataTables() call
	 * and table setup. Otherwise only the first shared-selector instance for each ReportHelper writes
	 * any script, but every instance still adds imports.
	 */
	private void register() {

		rptHelper.addJavaScriptImport(getJavaScriptDependencies());
		rptHelper.addCssImport(getCssDependencies());

		if ((sharedColVisSelector == null) && !sharedScriptReports.contains(rptHelper)) {

			rptHelper.appendOnDocReadyFunc("     makeDataTables();");

			if (StringUtils.isNotBlank(this.tableClasses)) {
				// Adds the classes to every table with class checkTable, not only this one.
				rptHelper.appendDataTablesFunc("    $('table.checkTable').addClass('" + this.tableClasses + "');"
							       + EOL
							       + EOL);
			}

			rptHelper.appendDataTablesFunc(String.format(dataTableFunc, this.htmlId, getOptions()));
		}
		else {
			// The shared script is written only once for all tables of a report.
			boolean firstForReport;
			synchronized (DataTableHelper.class) {
				firstForReport = sharedScriptReports.add(rptHelper);
			}
			if (firstForReport) {
				rptHelper.appendOnDocReadyFunc("     makeDataTables();");

				if (StringUtils.isNotBlank(this.tableClasses)) {
					rptHelper.appendDataTablesFunc("    $('table.checkTable').addClass('" + this.tableClasses + "');"
								       + EOL
								       + EOL);
				}

				rptHelper.appendDataTablesFunc(String.format(dataTableFuncShared, sharedColVisSelector,
									     buildColDefs(), sharedColVisLocationSelector));
			}
		}
	}
}
