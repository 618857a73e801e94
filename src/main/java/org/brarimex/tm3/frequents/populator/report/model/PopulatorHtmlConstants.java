package org.brarimex.tm3.frequents.populator.report.model;

/**
 * Start of the population report page: head with the report's style and scripts, the top anchor
 * and the FORM1 checkboxes that show or hide the row kinds.
 */
public class PopulatorHtmlConstants {
  public static final String HTML = "<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\n"
      + "<title>Frequents Population Report</title>\n" + PopulatorCssConstants.CSS + PopulatorJavascriptConstants.JAVASCRIPT
      + "</head>\n<body>\n<a name=\"top\"></a>\n<h2>Frequents Population Report</h2>\n<form name=\"FORM1\">\n"
      + "<input type=\"checkbox\" name=\"cbPopulated\" checked onclick=\"cbPopulated_onclick()\">Populated\n"
      + "<span class=\"cbUnpopulatedWithTarget\"><input type=\"checkbox\" name=\"cbUnpopulatedWithTarget\" checked"
      + " onclick=\"cbUnpopulatedWithTarget_onclick()\">Unpopulated (has existing target)</span>\n"
      + "<span class=\"cbUnpopulatedWithNoTarget\"><input type=\"checkbox\" name=\"cbUnpopulatedWithNoTarget\" checked"
      + " onclick=\"cbUnpopulatedWithNoTarget_onclick()\">Unpopulated (no target)</span>\n</form>\n";
}
