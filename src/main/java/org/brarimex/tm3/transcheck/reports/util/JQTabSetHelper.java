/*
 * Writes a jQuery UI tab set and registers the script that builds it. init stores the writer and
 * registers the imports and setup. start writes the outer div and the list of tab links, each
 * openBody/closeBody pair writes one panel, and stop closes the outer div. Links and panels are
 * tied by ids of the form htmlId-tab-N, counted from 0, so panels must be opened in the same order
 * and number as the TabsData list.
 */
package org.brarimex.tm3.transcheck.reports.util;

import static org.brarimex.tm3.transcheck.reports.util.ReportHelper.EOL;

import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

@Deprecated
public class JQTabSetHelper {

	private static String tabId = "%s-tab-%s";
	private static String errStyle = "style='background: none repeat scroll 0% 0% rgb(256, 38, 38);'";
	private static String header = "<li type='%s'><a href='#%s' %s >%s</a></li>";

	private String htmlId;
	private LinkedList<TabsData> tabsData;
	private int tabNum = 0;
	private Writer rptWriter;
	private ReportHelper rptHelper;
	private boolean isSharedScritpWritten = false;

	/**
	 * Both %s take htmlId. Tabs switch on mouseover, and the hasTabs class marks the set for the
	 * expand checkbox.
	 */
	private String tabFunc = "    $(function() { $( '#%s' ).tabs({ event: 'mouseover', 'min-height': '400px', 'overflow': 'auto'  }).addClass('hasTabs'); });" + EOL
				 + "    $( \"#%s > ul\" ).show();";
	/**
	 * Checking the box destroys every set marked hasTabs and hides its link lists; unchecking
	 * calls makeTabs(), whose setup adds the class back.
	 */
	private String tabButtonsFunc = "    var tabsBtn = $( \"<input id='btnTabs' type='checkbox'><span>Expand tabs</span></input>\" ).insertAfter(  '#summary' );" + EOL
					+ "    $(tabsBtn).click(function() {" + EOL
					+ "      if ($(this).is(':checked')) {" + EOL
					+ "        $('.hasTabs').each(function() {" + EOL
					+ "        $( this ).tabs( \"destroy\" );" + EOL
					+ "        $( \".hasTabs > ul\" ).hide();" + EOL
					+ "        $( this ).removeClass('hasTabs'); " + EOL
					+ "        });" + EOL
					+ "      }" + EOL
					+ "      else" + EOL
					+ "      {" + EOL
					+ "        makeTabs();" + EOL
					+ "      }" + EOL
					+ "    });" + EOL;


	public void closeBody()
				throws ReportException
	{
		try {
			rptWriter.write("</div>");
		}
		catch (Exception Ex) {
			throw new ReportException(Ex.toString(), Ex);
		}
	}

	/**
	 * Initialises the tab set and registers its scripts and styles.
	 *
	 * @param htmlId id of the tab set div.
	 * @throws ReportException
	 */
	public void init(String htmlId, Writer rptWriter, ReportHelper rptHelper)
				throws ReportException
	{
		// Resetting tabNum makes the first openBody after init produce panel id htmlId-tab-0.
		this.tabNum    = 0;
		this.htmlId    = htmlId;
		this.rptWriter = rptWriter;
		this.rptHelper = rptHelper;

		this.register();
	}

	public void openBody()
				throws ReportException
	{
		try {
			// Example: with htmlId tabs-1, the first call gives tabs-1-tab-0, which matches the
			// first link written by start().
			String id = String.format(tabId, this.htmlId, tabNum++);

			rptWriter.write("<div id='"+id+"'>");
		}
		catch (Exception Ex) {
			throw new ReportException(Ex.toString(), Ex);
		}
	}

	public void setFunction(String script) {

		// register() reads this template during init, so it must be set before init to take
		// effect.
		this.tabButtonsFunc = script;
	}

	public void start(LinkedList<TabsData> tabsData)
				throws ReportException
	{
		int cnt = 0;

		this.tabsData = tabsData;

		try {
			rptWriter.write("<div id='"+this.htmlId+"' >");
			rptWriter.write("<ul>");

			for (TabsData tab : tabsData) {
				String style = (tab.isError() == true) ? errStyle : "";
				// cnt is local and starts at 0, so link ids follow the same numbering that
				// openBody uses for panels.
				String id    = String.format(tabId, this.htmlId, cnt++);
				rptWriter.write(String.format(header, tab.getType(), id, style, tab.getTitle()));
			}
		
			rptWriter.write("</ul>");
		}
		catch (Exception Ex) {
			throw new ReportException(Ex.toString(), Ex);
		}
	}

	public void stop()
				throws ReportException
	{
		try {
			rptWriter.write("</div>");
		}
		catch (Exception Ex) {
			throw new ReportException(Ex.toString(), Ex);
		}
	}

	private Set<String> getCssImports() {

		Set<String> css = new LinkedHashSet();

		css.add("https://code.jquery.com/ui/1.11.2/themes/smoothness/jquery-ui.min.css");

		return css;
	}

	private Set<String> getJavaScriptImports() {

		Set<String> js = new LinkedHashSet();

		js.add("https://code.jquery.com/ui/1.11.2/jquery-ui.min.js");

		return js;
	}

	private void register() {

		rptHelper.addJavaScriptImport(getJavaScriptImports());
		rptHelper.addCssImport(getCssImports());

		rptHelper.appendTabsFunc(String.format(tabFunc, this.htmlId, this.htmlId));

		// The flag belongs to this instance, so it only stops a repeat when init runs again on the
		// same object; each new instance queues makeTabs() and makeTabButtons() once.
		if (!isSharedScritpWritten) {

			rptHelper.appendOnDocReadyFunc("     makeTabs();");
			rptHelper.appendOnDocReadyFunc("     makeTabButtons();" + EOL);
			rptHelper.appendTabsButtons(tabButtonsFunc);
			isSharedScritpWritten = true;
		}
	}
}
