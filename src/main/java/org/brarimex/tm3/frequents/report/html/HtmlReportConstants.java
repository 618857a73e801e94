/*
 * Shared string constants for building HTML reports: element ids and class names, table labels and
 * option captions, charset and content-type values, and two inline JavaScript snippets kept as
 * ready-to-emit text.
 */
package org.brarimex.tm3.frequents.report.html;

public class HtmlReportConstants {

    public static final String CHECKBOX = "checkbox";

    public static final String CONFIG_FILE_OPTION = "Name of config file used (-c)";

    public static final String CONTENT_TYPE = "Content-Type";

    public static final String CUSTOM_DEFAULT = "Custom/Default";

    public static final String DATA_ERROR_ATTRIBUTE = "data-error";

    public static final String FILENAME_CLASS = "filename";

    public static final String FILE_TABLE_ID = "filetable";

    public static final String FILE_TABLE_POS_ID = "filetablepos";

    /**
     * Detaches the element whose id equals FILE_TABLE_ID and reinserts it just before the one
     * whose id equals FILE_TABLE_POS_ID, so the table lands at the placeholder; both ids must be
     * present in the page, since getElementById returns null otherwise and the script stops before
     * moving anything.
     */
    public static final String FILE_TABLE_POS_SCRIPT =
      "var filetablepos = document.getElementById('filetablepos');\n" +
      "var filetable = document.getElementById('filetable');\n" +
      "filetable.parentNode.removeChild(filetable);\n" +
      "document.body.insertBefore(filetable, filetablepos);\n";

    public static final String FREQUENTS_FILE_NAME = "Frequents File Name";

    public static final String GO_TO_TOP = "Go to top";

    public static final String HTML_EXTENSION = ".html";

    public static final String META_CONTENT = "text/html;charset=UTF-8";

    public static final String OPTIONS = "Options";

    public static final String ORIGINAL_FILE_NAME = "Original File Name";

    public static final String SEGMENTS = "Segments";

    public static final String SOURCE_LANGUAGE_OPTION = "Source language (-l)";

    public static final String TARGET_LANGUAGE_OPTION = "Target language (-p)";

    public static final String TITLE_CLASS = "tdTitle";

    /**
     * Expects a button with id myBtn; it is shown once either body or documentElement has scrolled
     * more than 20 pixels, and topFunction zeroes both, since browsers report page scrolling on
     * one or the other.
     */
    public static final String TOP_BUTTON_SCRIPT =
      "// Get the Top button\n" +
      "var mybutton = document.getElementById(\"myBtn\");\n" +
      "// When the user scrolls down 20px from the top of the document, show the button\n" +
      "window.onscroll = function() {scrollFunction()};\n" +
      "function scrollFunction() {\n" +
      "  if (document.body.scrollTop > 20 || document.documentElement.scrollTop > 20) {\n" +
      "    mybutton.style.display = \"block\";\n" +
      "  } else {\n" +
      "    mybutton.style.display = \"none\";\n" +
      "  }\n" +
      "}\n" +
      "// When the user clicks on the button, scroll to the top of the document\n" +
      "function topFunction() {\n" +
      "  document.body.scrollTop = 0;\n" +
      "  document.documentElement.scrollTop = 0;\n" +
      "}\n";

    public static final String TOTALS = "Totals: ";

    public static final String TOTAL_SEGMENTS = "Total Segments";

    public static final String UTF_8 = "UTF-8";

    public static final String VALUES = "Values";
}
