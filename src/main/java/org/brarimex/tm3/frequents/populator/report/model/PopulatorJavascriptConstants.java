/*
 * Holds a script block, built once at class load, that lets report readers hide or show table rows
 * by category. Each onclick handler reads a checkbox by name from the form named FORM1 and passes
 * it, with a row class name, to display_row. display_row then applies the checkbox state to every
 * element of that class, so the page must provide that form and those checkbox names.
 */
package org.brarimex.tm3.frequents.populator.report.model;

/**
 * This contains all the Javascript used in the report.
 *
 */
public class PopulatorJavascriptConstants {
    public static final String JAVASCRIPT;

    static {
        StringBuilder sb = new StringBuilder();

        sb.append("<script>\n");

        sb.append("function cbUnpopulatedWithTarget_onclick()\n");
        sb.append("{\n");
        sb.append("  display_row(document.FORM1.cbUnpopulatedWithTarget, 'cbUnpopulatedWithTarget');\n");
        sb.append("}\n");

        sb.append("function cbUnpopulatedWithNoTarget_onclick()\n");
        sb.append("{\n");
        sb.append("  display_row(document.FORM1.cbUnpopulatedWithNoTarget, 'cbUnpopulatedWithNoTarget');\n");
        sb.append("}\n");

        sb.append("function cbPopulated_onclick()\n");
        sb.append("{\n");
        // All populated rows share the class populated, so this one checkbox toggles them whatever
        // match-type class they also carry.
        sb.append("  display_row(document.FORM1.cbPopulated, 'populated');\n");
        sb.append("}\n");

        // Setting display to the empty string removes the inline value, so the row falls back to
        // its stylesheet display; an unchecked box sets none, which hides the row.
        sb.append("function display_row(cb_id, row_classname)\n");
        sb.append("{\n");

        sb.append(" x = document.getElementsByClassName(row_classname);");

        sb.append(" for (var i = 0, len = x.length; i < len; i++)");
        sb.append("{\n");

        sb.append("if(cb_id.checked){\n");
        sb.append("x[i].style.display='';\n");
        sb.append("}\n");
        sb.append("else{\n");
        sb.append("x[i].style.display='none';\n");
        sb.append("}\n");

        sb.append("}\n");

        sb.append("}\n");

        sb.append("</script>\n");

        JAVASCRIPT = sb.toString();
    }
}
