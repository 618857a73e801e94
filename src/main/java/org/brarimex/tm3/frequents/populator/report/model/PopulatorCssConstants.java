/*
 * Builds, once at class load, an HTML style block as a single string for the population report. It
 * sets table and header borders and gives rows a background colour by class name; the report's
 * script uses the same class names (cbUnpopulatedWithTarget, cbUnpopulatedWithNoTarget, populated)
 * to show or hide rows.
 */
package org.brarimex.tm3.frequents.populator.report.model;

public class PopulatorCssConstants {
  public static final String CSS;
  
  static {
    StringBuilder sb = new StringBuilder();
    sb.append("<style type=\"text/css\">\n");
    sb.append(" body, table {font-family: arial,sans-serif; font-size: 12px; }\n");
    sb.append(" table { border-collapse: collapse; }\n");
    sb.append(" th { border: 3px solid silver; background: #336699; color: #FFFFFF; text-align: left;}\n");
    sb.append(" td { border: 3px solid silver; vertical-align: middle; }\n");
    sb.append(" .externaltag { font-weight: bold; color: blue; }\n");
    sb.append(" .filename { font-weight: bold; }\n");
    sb.append(" .cbUnpopulatedWithTarget   { background-color: orange; }\n");
    sb.append(" .cbUnpopulatedWithNoTarget   { background-color: red; }\n");
    // These two appends join into the selector .populated.context, which matches only elements
    // carrying both classes; the .exact, .fuzzy and .modified rules that follow stand on their
    // own.
    sb.append(" .populated");
    sb.append(".context { background-color: rgb(70,240,230) !important }\n");
    sb.append(".exact { background-color: rgb(150,255,150) !important }\n");
    sb.append(".fuzzy { background-color: rgb(255,255,150) !important }\n");
    sb.append(".modified { background-color: rgb(240,160,240) !important }\n");
    sb.append("\n");
    sb.append("</style>\n");
    CSS = sb.toString();
  }
}
