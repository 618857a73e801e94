/*
 * Writes the HTML of a collapsible jQuery UI accordion and registers the script that builds it.
 * The constructor registers at once: it adds the jQuery UI imports and queues makeAccordions() and
 * makeAccordionButtons() on document ready. It also adds this accordion's setup and its expand
 * checkbox to the ReportHelper. The caller then writes the markup in this order: optional
 * setBorder, start, one startFold/endFold pair per section, and end.
 */
package org.brarimex.tm3.transcheck.reports.util;

import static org.brarimex.tm3.transcheck.reports.util.ReportHelper.EOL;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

@Deprecated
public class JQAccordionHelper {

	private static String header = "<h3 %s >%s</h3>" + EOL;
	private static String errStyle = "style='background: none repeat scroll 0% 0% rgb(256, 38, 38);'";
	private String htmlId;
	private Writer writer;
	private ReportHelper rptHelper;
	private String title;
	/**
	 * Needs exactly one %s, which is filled with htmlId; every section starts closed and can be
	 * folded again.
	 */
	private String accrodionFunc = "    $(function()  { $( '#%s' ).accordion( {active : false, collapsible : true, heightStyle: 'content' });  });";
	/**
	 * All three %s take htmlId. Checking the box destroys the accordion and hides its h3 headers
	 * so every section shows flat; unchecking shows them again and rebuilds the accordion through
	 * makeAccordions().
	 */
	private String accordionButtonsFunc = "    var accrodionBtn = $( \"<input id='btnAccordion' type='checkbox'><span>Expand files</span></input>\" ).insertAfter( '#summary' );" + EOL
					      + "    $(accrodionBtn).click(function() {" + EOL
					      + "     if ($(this).is(':checked')) {" + EOL
					      + "         $( \"#%s\" ).accordion( \"destroy\" );" + EOL
					      + "         $( \"#%s > h3\" ).hide();" + EOL
					      + "     }" + EOL
					      + "     else" + EOL
					      + "     {" + EOL
					      + "         $( \"#%s > h3\" ).show();" + EOL
					      + "         makeAccordions();" + EOL
					      + "     }" + EOL
					      + "    });" + EOL;

	/**
	 * Registers the jQuery UI accordion scripts and styles for the given element.
	 * 
	 * Use setBorder to wrap the accordion in a titled fieldset.
	 * 
	 * @param htmlId id of the accordion div.
	 **/
	public JQAccordionHelper(String htmlId, Writer writer, ReportHelper rptHelper, String showHideLocationSelector) {

		this.htmlId = htmlId;
		this.writer = writer;
		this.rptHelper = rptHelper;

		this.register();
	}

	public void end()
				throws ReportException {

		try {
			writer.write("</div><!-- // end -->" + EOL);

			// Uses the same test as start(), so the fieldset is closed only if start() opened one;
			// calling setBorder between start and end would leave the tags unbalanced.
			if (StringUtils.isNotBlank(title)) {
				writer.write("</fieldset>" + EOL);
			}
		}
		catch (Exception Ex) {
			throw new ReportException(Ex.toString(), Ex);
		}
	}

	public void endFold()
				throws ReportException {

		try {
			writer.write("</div><!-- // endFold -->" + EOL);
		}
		catch (Exception Ex) {
			throw new ReportException(Ex.toString(), Ex);
		}
	}

	public void setBorder(String title)
				throws ReportException {

		// Takes effect only if called before start(), which reads title.
		this.title = title;
	}

	public void setFunction(String script) {

		// The constructor has already formatted and registered the template, so a value set here
		// is not read again by this instance.
		this.accrodionFunc = script;
	}

	public void start()
				throws ReportException {
		try {

			if (StringUtils.isNotBlank(title)) {
				writer.write("<h2 class='consistenceCheckHeader'>");
				writer.write("<a name='files' id='files'></a>");
				writer.write("TransCheck File Report</h2>\n");
				writer.write("<fieldset>" + EOL);
				writer.write("<legend>" + title + "</legend>" + EOL);
			}

			writer.write("<div id='" + htmlId + "'>" + EOL);
		}
		catch (IOException Ex) {
			throw new ReportException(Ex.toString(), Ex);
		}
	}

	public void startFold(String name, boolean isError)
				throws ReportException {

		try {
			// An error section gets errStyle on its header; other sections leave the style slot
			// empty.
			String style = (isError == true) ? errStyle : "";

			writer.write(String.format(header, style, name));
			// The accordion pairs each h3 header with the div right after it, so endFold must
			// close this div before the next startFold.
			writer.write("<div><!-- // startFold -->" + EOL);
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

		rptHelper.appendOnDocReadyFunc(String.format("     makeAccordions();"));
		rptHelper.appendOnDocReadyFunc(String.format("     makeAccordionButtons();" + EOL));

		rptHelper.appendAccordionsFunc(String.format(accrodionFunc, htmlId));
		rptHelper.appendAccordionButtonsFunc(String.format(accordionButtonsFunc, htmlId, htmlId, htmlId));
	}
}
