/*
 * Renders the frequents population report as one HTML page with j2html. The page has a success or
 * error banner, summary tables for populated TXLF files and translated unique files, the
 * configuration options, a checkbox form and a segment table per file. createHTMLPage fixes the
 * section order, and the overridden hooks supply the population-specific summary columns. The
 * static COUNTER numbers matching anchors in the summary and detail sections, so both must walk
 * the file list in the same order from zero. Inline scripts at the end of the body hide or show
 * rows and mark file names whose counts show errors.
 */
package org.brarimex.tm3.frequents.report.population;

import static j2html.TagCreator.*;

import j2html.tags.UnescapedText;
import j2html.tags.specialized.DivTag;
import j2html.tags.specialized.TableTag;
import j2html.tags.specialized.TdTag;
import j2html.tags.specialized.TrTag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.frequents.report.AbstractConfigurationOptions;
import org.brarimex.tm3.frequents.report.AbstractFileInfo;
import org.brarimex.tm3.frequents.report.AbstractReportHtmlPage;
import org.brarimex.tm3.frequents.report.ReportInfo;
import org.brarimex.tm3.frequents.report.UniqueFileInfo;
import org.brarimex.tm3.frequents.report.css.CssCreator;

/**
 * Population variant of the report page: segment details come from the map set through
 * setSegmentInfoAndAttributes, while per-file counts and options come from the ReportInfo passed
 * to createHTMLPage.
 */
public class FrequentsPopulationReportHtmlPage extends AbstractReportHtmlPage {

  /**
   * Matches inline tags that carry an id attribute, in two alternatives: a paired bpt, ept, it,
   * ph, g or ut element whose closing tag is found through the \1 backreference (groups 1 and 2),
   * or an opening-only bx, ex, it, x or ut tag (groups 3 and 4). The (?<!r) lookbehind stops
   * "rid=" from being taken as the id. DOTALL lets paired content span line breaks.
   */
  public static final Pattern PLACEABLE_PATTERN = Pattern.compile("<(bpt|ept|it|ph|g|ut)[^>]*?(?<!r)id=['\"]([^'\"]*?)['\"][^>]*?>.*?</\\1>|<(bx|ex|it|x|ut)[^>]*?(?<!r)id=['\"]([^'\"]*?)['\"][^>]*?>", Pattern.DOTALL);
  private static final String DEFAULT_REPORT_NAME = "populationReport.html";
  /**
   * Runs once at the end of the body, so the populated rows follow the current state of the
   * cbPopulated checkbox without a click.
   */
  private static final String DISPLAY_ROW_SCRIPT = "display_row(document.FORM1.cbPopulated, 'populated');";
  /**
   * Data URI used as the banner image when status finds at least one segment that was not
   * populated.
   */
  private static final String ERROR_IMAGE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAB4AAAAeCAYAAAA7MK6iAAAAAXNSR0IArs4c6QAAAJZlWElmTU0AKgAAAAgAB\nQESAAMAAAABAAEAAAEaAAUAAAABAAAASgEbAAUAAAABAAAAUgExAAIAAAARAAAAWodpAAQAAAABAAAAbAAAAAAAAAEsAAAAAQAAASwAAAAB\nQWRvYmUgSW1hZ2VSZWFkeQAAAAOgAQADAAAAAQABAACgAgAEAAAAAQAAAB6gAwAEAAAAAQAAAB4AAAAApwodeAAAAAlwSFlzAAAuIwAALiM\nBeKU/dgAAAi9pVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9Il\nhNUCBDb3JlIDYuMC4wIj4KICAgPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtb\nnMjIj4KICAgICAgPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIKICAgICAgICAgICAgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUu\nY29tL3hhcC8xLjAvIgogICAgICAgICAgICB4bWxuczp0aWZmPSJodHRwOi8vbnMuYWRvYmUuY29tL3RpZmYvMS4wLyI+CiAgICAgICAgIDx\n4bXA6Q3JlYXRvclRvb2w+QWRvYmUgSW1hZ2VSZWFkeTwveG1wOkNyZWF0b3JUb29sPgogICAgICAgICA8dGlmZjpZUmVzb2x1dGlvbj4zMD\nA8L3RpZmY6WVJlc29sdXRpb24+CiAgICAgICAgIDx0aWZmOk9yaWVudGF0aW9uPjE8L3RpZmY6T3JpZW50YXRpb24+CiAgICAgICAgIDx0a\nWZmOlhSZXNvbHV0aW9uPjMwMDwvdGlmZjpYUmVzb2x1dGlvbj4KICAgICAgPC9yZGY6RGVzY3JpcHRpb24+CiAgIDwvcmRmOlJERj4KPC94\nOnhtcG1ldGE+Cv0Z0/EAAAghSURBVEgNjVdrjJxVGX7Od529zGx3tt12u5eky2rXWlqhN4qGbLQlsak/wFT/aCKh/qiKFAQbi1JwFYWuRhs\nlRFHQHyo0EX5ITV1RfhC00g1rt9BLYA2Xtkvbme3eZ+ab7xyf93wzy0zhByf59tvvnPe8z3t/31H4gGUABexyFA7Hcnxp6eq0E6Y+C2Vuhs\nFabnXz6ZAzwEwYqLf5ftUx6m+m0HCkLX9s2p5glwsc1mRGlvWLe/WLFC43LeBU18ezsXbu1UrdnnHcZQ5Jy8agTD5FvmUFSsGnnB7fsjOt4\nxw/f+tr/5HM+ZHLQmMoQFUJ+ZZVB3wcG/yNGInkIN+1/kvGmENZx2udNTFKRoSxYHKn+gipbFYeCqHgppWLvC5PGZi9S8+NPSlExzeQ90jC\nW74XgQ0PVOUg37nu0VbH2zNHwIIxRRL5pBWFP8zSJCrREqlmESAuP952/sRX5WItuAU2GPAUXijLYa5z/VNZ1/tCXkeR6CGgVk85/JBLmPK\nOWM5kXT+Y1OVns+/89xa5XjW7IgGDCCIlLlPTNtffk4ujgoKi1YxrQd/7Q0msrEJevyo+t6LyIqmEt/AtELwxX44WNee+ovl2WU6XO9d/Oe\nu4e/JxVOZGDSjJAgZnpgFoDBMwK0g9rj3LNCa0xgioWEvckyLPEq24O7dy/W3JLckYrgsrrlsWuPFYg3KWLxhNbZGyvEWL5hRwNk8TvWHvq\nGs2MLQZZ1El1nwKFXgwrx9PztELfLQNmC3QOAk+1Y8CWrAEPV0qe30dE69csgETuOU7aA4BnV8E1QRdloE5+zJwXQfSp04h/NXj0G+MANk0\nbeLxIejKLDRBg0cfszTY2J3caW2CibUiqKjvl4wpZJWfCb342yKhqhSHMymlOorQEZX0IaAtjTCnj0E19SE9+lf4fX1kFGP20C9QvHsvnE0\nDzHgH+t//QPDIENJ7v0mdfETj45jp3w4TjUP1bwYm5ykg9TPQvlIOAfIq9Hvd/W3dO1qUs3vWaIlCX8IRKb5evwBnxzakj/wBfm8vGUVQno\ndw6w2IW1pRfuIxmHf+h+Dhg0jfc5c9Exp36VL4X7kV0dk3Yf51GmrlEqDIhKHdGWkxC1FTKY7GvFjrmx3Hk0Cwkc2kBzzxwDk4H+mF19XF/\nyUMuadJwnf6rjthikVma4TMPXfbPTlTLk3P5XV2wll9DfRzf6YSPSxnhSR3hA8fY5zt7r7Miv0sd92VEujYdCmVobpWQf/lMKJChPCmT1kz\nGmEunJlSweZNCG/cmuzTBXafwKZUwvR3D6A89DDU2q3ARZZtyYrKoooqoksJvPwAdWnhVTGyqGoZo8Sd7lWIn/0T67NC+MkbLQjFFZGtacX\n0VlPJ7Sro4A8R/egHcD62hf6dq1jPck3+sEDQbr4AH2RiOGSXgFZpJMD4qP41iP/4O8TKg79pI1RYzeVEAGshml/PzWKW/o4GH4SzcQCYIq\njwqC84AiqrqRaMVDVLetRciT1xCu7ADhQHH8DC0aMJgTATn8sjFuAqHB1G8cEDcG74DH06CywwoJIykdy56q8AX5DWllig5jQmwxYWj2wG8\nQtHkBr6KRp37kwIBEwCTZ6KRg2f24nUzw4xvZ6nPqxyaVpGeFjnL/I1gsV1kU5SbwfK6S4h1gzo96JAAkJ4v/xPhMzTZslTiVoBkyXaypJv\n8TlzOH3nN+y3zfOeT9g8r1okIYZh71asYG/SGGZUGrkkeJ1wIXN5fATBQz9GMwuGBWX02jy3Pp2Dnp2xArBvVwRStpAEB38C89YotabFqE/\nNMjIw8NKrjjZmOCY3XpUAS3zWGNiy5+39FjLf2WdBpWpZs7JamaiEmQcGMXNg0KaPCLUITsaS296+/TCnjgHtGdZ2gle0EjG00sMe8+75qR\nAXUspNSiaNJg1AsdjHI2MovfYagjVrEo1oTsnTmcGHEDFPZU2nUsjcf5+NdlvdaI3SmTN00Sh5rGKAstBIoFI3lkx3lqORGwbP2cu5zmu/b\n3quN+zH85w+TK7jWpPr32w4MNmn8MooFTJGLyyYK/fdby5xP7fl0ya3dZv9/8r+77G9zFua4smTi/eER275Ws0xSngXTPf1Jte5bkhArQGk\nLfpufLJJOe1zRhcZNiE7C7BiCSPgRahsPxqPPInoxZdQpBltnk5M8jqd09MO/dLfEdKvwcBNmPv87fTviaRqXZqh/RiQxkSMZp9NaLEtslw\nlE2AyCDi/n9TiTDtBeEYKgATIuzMwU6dF0KTjiPmqQSPR3Ryyk/0nOW9aDXTSrzPsxzaPlURkzBkuuKKj21o5/FlMCSqqbUOPZv5lq+t9bT\nIuF7kvnvFov6TvyvQhzX+eRcXayeIkf0gCBqTtz/MUSmKEQcZtUYLTh9/wvtFHQGXYEw7Zcye+zjHlaYITxRbvgjCwUSl1V5heDSoXZU/Oh\nIYRLHeoSZH7OgEtPVOdNBMLw9gqIBOmjLfCo+3c2BepMcdb121UTooMFrhdllZphRCiD1j2zLZT9hSKwbthVrk+Nf112/mxW+WKzO3Vwb5O\n/trZepLDH0vZECVun9cyX+uIxOJ1qW4isBWab3GTFB8pkA4nGb+R/Z2WyzGo7iXoEzxHLW/5rgO2BDUz9sTyde2+p+4gg91LXHcFdeawbPi\nrQi/+hAlpVpZc+zNGylBexxcp0W+CSP+8+eLJd6/mKd+y3gcsmyK5jL1Vs+T6tmRMobDNMWY7z1iE0cOnIyHFBN9vkdUJ3hzmPDWcHR+Z4h\n752B9tMmOLVerW/wE4TMCAJSt99wAAAABJRU5ErkJggg==\n";
  private static final String EXTERNAL_TAG_CLASS = "externaltag";
  /**
   * Colors each link whose parent cell has the fileWithError class. That class is added only by
   * the two NOT_POPULATED scripts, so this script must run after them.
   */
  private static final String FILE_WITH_ERROR_SCRIPT = "var list = document.getElementsByTagName(\"a\")\n" +
          "for (i = 0; i < list.length; i++) {\n" +
          "   if(list[i].parentElement.classList.contains(\"fileWithError\")) {\n" +
          "       list[i].style.color = \"#E9F2FB\"\n" +
          "   }\n" +
          "}\n";
  /**
   * Placed in the head so the onclick handlers in populationDetailsForm exist before any click.
   * display_row shows each element of the given class when the checkbox is checked and hides it
   * otherwise. It finds the checkboxes through document.FORM1 by name, so the form and input names
   * must stay in step.
   */
  private static final String HEAD_SCRIPT = "function cbPopulated_onclick()\n" +
          "{\n" +
          "  display_row(document.FORM1.cbPopulated, 'populated');\n" +
          "}\n" +
          "function cbNotPopulatedWithTarget_onclick()\n" +
          "{\n" +
          "  display_row(document.FORM1.cbNotPopulatedWithTarget, 'notPopulatedWithTarget');\n" +
          "}\n" +
          "function cbNotPopulatedWithNoTarget_onclick()\n" +
          "{\n" +
          "  display_row(document.FORM1.cbNotPopulatedWithNoTarget, 'notPopulatedWithNoTarget');\n" +
          "}\n" +
          "function display_row(cb_id, row_classname)\n" +
          "{\n" +
          "x = document.getElementsByClassName(row_classname);\n" +
          "for (var i = 0, len = x.length; i < len; i++){\n" +
          "        if(cb_id.checked){\n" +
          "            x[i].style.display='';\n" +
          "        }\n" +
          "        else{\n" +
          "            x[i].style.display='none';\n" +
          "        }\n" +
          "    }\n" +
          "}\n";
  /**
   * For each count cell tagged notPopulatedWithNoTarget whose integer value is above zero, adds a
   * class to the cell and marks the file-name cell. That cell is four siblings to the left because
   * eachFileDetails writes name, total, populated, with-target, no-target. With a total of 7, the
   * no-target cell at index 4 reaches the name at index 0.
   */
  private static final String NOT_POPULATED_NO_TARGET_SCRIPT = "var cells = document.querySelectorAll(\"td[data-error='notPopulatedWithNoTarget']\")\n" +
          "for (var i = 0; i < cells.length; i++) {\n" +
          "        if (parseInt(cells[i].textContent, 10) > 0) {\n" +
          "        cells[i].classList.add(\"cbNotPopulatedWithNoTarget\")\n" +
          "        var fileNameCell = cells[i].previousElementSibling.previousElementSibling.previousElementSibling.previousElementSibling\n" +
          "        fileNameCell.classList.add(\"fileWithError\")\n" +
          "    }\n" +
          "}\n";
  /**
   * Same marking for the notPopulatedWithTarget cells. That column sits at index 3, so three
   * previous siblings reach the file-name cell. Reordering the columns in eachFileDetails breaks
   * both scripts.
   */
  private static final String NOT_POPULATED_WITH_TARGET_SCRIPT = "var cells = document.querySelectorAll(\"td[data-error='notPopulatedWithTarget']\")\n" +
          "for (var i = 0; i < cells.length; i++) {\n" +
          "   if (parseInt(cells[i].textContent, 10) > 0) {\n" +
          "       cells[i].classList.add(\"cbNotPopulatedWithTarget\")\n" +
          "       var fileNameCell = cells[i].previousElementSibling.previousElementSibling.previousElementSibling\n" +
          "       fileNameCell.classList.add(\"fileWithError\")\n" +
          "   }\n" +
          "}\n";
  private static final String POPULATED_TXLF_FILES = "Populated TXLF files:";
  private static final String STATUS_ERROR = "Some error(s) occurred";
  private static final String STATUS_SUCCESS = "Population successful";
  /**
   * Data URI used as the banner image when the not-populated totals add up to zero.
   */
  private static final String SUCCESS_IMAGE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAB4AAAAeCAYAAAA7MK6iAAAABGdBTUEAALGPC/xhBQAAACBjSFJNAAB6JgAAg\nIQAAPoAAACA6AAAdTAAAOpgAAA6mAAAF3CculE8AAAAhGVYSWZNTQAqAAAACAAFARIAAwAAAAEAAQAAARoABQAAAAEAAABKARsABQAAAAEA\nAABSASgAAwAAAAEAAgAAh2kABAAAAAEAAABaAAAAAAAAAGAAAAABAAAAYAAAAAEAA6ABAAMAAAABAAEAAKACAAQAAAABAAAAHqADAAQAAAA\nBAAAAHgAAAADWJrbBAAAACXBIWXMAAA7EAAAOxAGVKw4bAAACzGlUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPHg6eG1wbWV0YSB4bWxucz\np4PSJhZG9iZTpuczptZXRhLyIgeDp4bXB0az0iWE1QIENvcmUgNi4wLjAiPgogICA8cmRmOlJERiB4bWxuczpyZGY9Imh0dHA6Ly93d3cud\nzMub3JnLzE5OTkvMDIvMjItcmRmLXN5bnRheC1ucyMiPgogICAgICA8cmRmOkRlc2NyaXB0aW9uIHJkZjphYm91dD0iIgogICAgICAgICAg\nICB4bWxuczp0aWZmPSJodHRwOi8vbnMuYWRvYmUuY29tL3RpZmYvMS4wLyIKICAgICAgICAgICAgeG1sbnM6ZXhpZj0iaHR0cDovL25zLmF\nkb2JlLmNvbS9leGlmLzEuMC8iPgogICAgICAgICA8dGlmZjpZUmVzb2x1dGlvbj45NjwvdGlmZjpZUmVzb2x1dGlvbj4KICAgICAgICAgPH\nRpZmY6UmVzb2x1dGlvblVuaXQ+MjwvdGlmZjpSZXNvbHV0aW9uVW5pdD4KICAgICAgICAgPHRpZmY6WFJlc29sdXRpb24+OTY8L3RpZmY6W\nFJlc29sdXRpb24+CiAgICAgICAgIDx0aWZmOk9yaWVudGF0aW9uPjE8L3RpZmY6T3JpZW50YXRpb24+CiAgICAgICAgIDxleGlmOlBpeGVs\nWERpbWVuc2lvbj4xNjAwPC9leGlmOlBpeGVsWERpbWVuc2lvbj4KICAgICAgICAgPGV4aWY6Q29sb3JTcGFjZT4xPC9leGlmOkNvbG9yU3B\nhY2U+CiAgICAgICAgIDxleGlmOlBpeGVsWURpbWVuc2lvbj4xNjAwPC9leGlmOlBpeGVsWURpbWVuc2lvbj4KICAgICAgPC9yZGY6RGVzY3\nJpcHRpb24+CiAgIDwvcmRmOlJERj4KPC94OnhtcG1ldGE+CvN7nUwAAAZTSURBVEgNnVdNjBRFFK6q7p0ffnZnIWTQYCRqSMQ/PC3BiB7UR\nA4Yo0g8cDAGY/AnkmB0YZds1mXFoFk1MUaNMcjFQIR4UCR4Qg7eTCRqgkoC4SBGmJmFdWe6p6v8vlfd08OyC2Jterqq61W993313qu3Ws3V\n9qtAPaWSbHrR8KI7nHUPYLzKKnuTVnqB0ph36m+n3UmMf3Bt931jd6Mma0ZUqEZkvcv26H7r7kGn/5zqUR+rmOPKjsom59wLWusBXUrFbUd\nSQbl/8M1F7gJGhwIdvHN+7PyvIjUDQLZypmKt9itDpL3DvQPGmo+g7B7a7WJHde10Yb6OeDRwK6zTKtRFDFoCcqIe1rcBtVVdQNL1Ym/eH8\nEYgkD5CoiaAEplYxuBRiMbu1Q+U+uVwqp0C4g75RLIh7qsjWu6n3Ws19Xeqp2ZqTzbQgGpnGnfjr5dZp7Z7v5xPD9LFLJttnlm5lxvv6ODA\nZEpmBLoryc2Gbj45sWTAMVzF9a8WEoFkep5egJKI+wb4DEdNHMpmvmdtJMZ/KHT0j26iGM653rcysmRyQtQbPBYI0jhSDxT0itI/49SQgDV\nYof3dgfdBShtmpKpmth80W1joA54TOX7y1/rQC+FIyXYILgupFTKYwnwBxcDSoORIIefhAizyJTNitKa0pnmaPNHUk6nkZCh99KRoDS8bqV\nKxfDmAMqOIdZvUy3w2CNeTvVkPcBZK8zvpFI8bVHMOGXIQMAHRjcn1+7TAQu2ZVu6rTc1xhp/1MZrG5EF3gWYAHPMBwH2jzBe3hv1PsktDT\nMSk0Map3So/95AMfhMGLvA9xLDprqnOj/d4GYgZONBUFDexpiNHBqmQVjCfjub5OCaDUugNDZFU7BN+w2QfrJs67LyuVfPTSEkn0ccPw56Y\nwj5o9PQFYNupwaq26rzSfWqqyrx9pLOLH14cTgTmCogS11qR+1n+fHsxNnpyuuV5ei+56Yl8OUoOYfmfV2rG6JydIthwu9Q4pV4sfy3DZuz\nmKYBvmEboVipLVN7pv5U76uiTATqMySOAvrMBd2KRTVymkqS5EYDh1rgd5rxSwWIS4RGDxzjFEaRhIuScItxPER7sL6rvo8Uq5dVq7K9shU\nUP2gj24J8DzjKW8YXTNFOL2Ri71x9uZT0EigNEGKHsfmt1tn16XyIdwF5uGZDu5nfSPHCwYUrsNfbpBhgLleaLpQXjEG+QDjhPoUkGwM+a0\nwGIZzhVGNXYx0/To5PHnGJe4R9pFUKb05TIGlV8Na9uoDE4SR8sgPhlG8+UDWcWelEnze8xFPFmQgpznhY1jfUJ8qWjCxZ0BhvHIX8BqTVT\n2HQl0LxiIr6h/oHkZlWC8VXT0ABslgTPnVaV4Yq60HpV3B9hlN3HPsUCBaA7mGEy3dURFrFwjQD9Q/334UE9BOEfNRmZ5nDyBAncNIQQXsC\nR3e3YbkCpReAMcTjF1MUcYdReoXpo0D+EJWmKHnDiG+Aur30VDSOr6SYM/gK4+moyI36W34yaY10SCoHZKHOUn/evCyuUF69VC1jrQNbo/D\nie+GA9OKr5XjeVAEckkbso2KxcPHQ4ttxKf0yK10eAw2iNyttUVGM1w73D/bf50J3HKxci2KijXE1+vAbqz/BqzgAZeH06PRfpbWlPli/Bt\nS3eJVRSaeRdlJp5P10eW35TjjZIIyZlyq+PFF0FqLDXMDwaitrE/tY63iLBSHyh0ftYICpxJUTCImV9E4IF2Bq3jxyojNIHloKOgtjaFS3X\nL6CO7MEilFKFdW02lIbq32Y1V601EkVgnIE19qjcLQ6nKCIBS0szBs3d4LY4awi9OdW6uGw8IvNfFN0U+4DUcq6Li2b863TuosZCMngGMsV\n3DpEzhDzYTYXssw8vxtRtsmYJBoorY/XX4RImkI8P/nZ0BIoZzXIwgyojiIpFJnBsIjXWxtLs1vKm8Ct8ichQtpAR8LLkt7ZlFImR8wRW5o\nY2EW4PIPlO1k5cCz3KYten9eo3JNKRmAe41RCRqmDtm1fm9w9+bsc44bUYG6StisVcwKOJvM4dxrCcoWVAzLUanj8UkkY3juQFkisa4La3/\nAcwcrPa2/UTsj6Wf6DkO/4mV1xNtuFnp9YOfAS533Kq423DBM+zDst/y1k6+hEBzA4INks+3rZ+1+lmvAGMBbBeAAAAABJRU5ErkJggg==\n";
  private static final String TITLE = "Frequents Population Report";
  private static final String TRANSLATED_UNIQUE_FILES = "Translated unique files:";
  private static final String TXLF_TABLE_WIDTH = "70%";
  private static final String UNIQUE_FILES_TABLE_WIDTH = "70%";
  /**
   * Shared by all instances and threads. Both summary passes and detail passes reset it to 0 and
   * increment it once per file, so the href "#file0" in the summary points to the anchor named
   * "file0" in the first detail section.
   */
  private static int COUNTER = 0;
  /**
   * File info mapped to that file's segment rows. It starts empty and must be filled before
   * createHTMLPage, because segmentInfoTable looks up every file from the report in it.
   */
  private Map<AbstractFileInfo, List<SegmentReportInfo>> _segmentInfoAndAttributes = new HashMap<>();

  public Map<AbstractFileInfo, List<SegmentReportInfo>> getSegmentInfoAndAttributes() {
    return _segmentInfoAndAttributes;
  }

  /**
   * Stores the caller's map itself, so later changes the caller makes to that map show up in the
   * rendered page.
   */
  public void setSegmentInfoAndAttributes(Map<AbstractFileInfo, List<SegmentReportInfo>> segmentInfoAndAttributes) {
    _segmentInfoAndAttributes = segmentInfoAndAttributes;
  }

  /**
   * Casts to PopulationConfigurationOptions, so passing any other options type raises a
   * ClassCastException. Each row shows an option label, its value and whether it was custom or
   * default, from the matching *Type getter. Booleans go through String.valueOf, so they print as
   * "true" or "false".
   */
  private UnescapedText configurationOptions(AbstractConfigurationOptions configurationOptions) {
    PopulationConfigurationOptions populationConfigurationOptions = (PopulationConfigurationOptions) configurationOptions;

    return join(
            h3("Configuration options used for population:"),
            table(
                    thead(
                            tr(
                                    th("Options").attr("width", "30%"),
                                    th("Values"),
                                    th("Custom/Default").attr("width", "30%")
                            )
                    ),
                    tbody(
                            tr(
                                    td("Source language (-l)"),
                                    td(populationConfigurationOptions.getSourceLanguage()),
                                    td(populationConfigurationOptions.getSourceLanguageType().toString())),
                            tr(
                                    td("Target language (-p)"),
                                    td(populationConfigurationOptions.getTargetLanguage()),
                                    td(populationConfigurationOptions.getTargetLanguageType().toString())),
                            tr(
                                    td("Name of config file used (-c)"),
                                    td(populationConfigurationOptions.getConfigFile()),
                                    td(populationConfigurationOptions.getConfigFileType().toString())),
                            tr(
                                    td("Frequents files (-f)"),
                                    td(displayFrequentsFiles(populationConfigurationOptions.getFrequentsFiles())),
                                    td(populationConfigurationOptions.getFrequentsFilesType().toString())),
                            tr(
                                    td("Path to TXLF file or directory to populate (-t)"),
                                    td(populationConfigurationOptions.getPathToTXLF()),
                                    td(populationConfigurationOptions.getPathToTXLFType().toString())),
                            tr(
                                    td("Output directory (-o)"),
                                    td(populationConfigurationOptions.getOutputDirectory()),
                                    td(populationConfigurationOptions.getOutputDirectoryType().toString())),
                            tr(
                                    td("Log file (-L)"),
                                    td(populationConfigurationOptions.getLogFile()),
                                    td(populationConfigurationOptions.getLogFileType().toString())),
                            tr(
                                    td("Log population errors only (-e)"),
                                    td(String.valueOf(populationConfigurationOptions.isLogPopulationErrorsOnly())),
                                    td(populationConfigurationOptions.getLogPopulationErrorsOnlyType().toString())),
                            tr(
                                    td("Strip directories from file names (-s)"),
                                    td(String.valueOf(populationConfigurationOptions.isStripDirectories())),
                                    td(populationConfigurationOptions.getStripDirectoriesType().toString())),
                            tr(
                                    td("View log file in browser (-v) "),
                                    td(String.valueOf(populationConfigurationOptions.isViewLogFile())),
                                    td(populationConfigurationOptions.getViewLogFileType().toString())),
                            tr(
                                    td("Populate context matches (in config file only)"),
                                    td(String.valueOf(populationConfigurationOptions.isPopulateContextMatches())),
                                    td(populationConfigurationOptions.getPopulateContextMatchesType().toString())),
                            tr(
                                    td("Populate locked segments (in config file only)"),
                                    td(String.valueOf(populationConfigurationOptions.isPopulateLockedSegments())),
                                    td(populationConfigurationOptions.getPopulateLockedSegmentsType().toString())),
                            tr(
                                    td("Populate exact matches (in config file only)"),
                                    td(String.valueOf(populationConfigurationOptions.isPopulateExactMatches())),
                                    td(populationConfigurationOptions.getPopulateExactMatchesType().toString())),
                            tr(
                                    td("Ignore whitespaces (in config file only)"),
                                    td(String.valueOf(populationConfigurationOptions.isIgnoreWhitespaces())),
                                    td(populationConfigurationOptions.getIgnoreWhitespacesType().toString())),
                            tr(
                                    td("Populate segment history (in config file only)"),
                                    td(String.valueOf(populationConfigurationOptions.isPopulateSegmentHistory())),
                                    td(populationConfigurationOptions.getPopulateSegmentHistoryType().toString()))
                    )),
            nonBreakingSpace());
  }

  /**
   * Joins the frequents file names with ", ". An empty list gives an empty cell.
   */
  private String displayFrequentsFiles(List<String> files) {
    return String.join(", ", files);
  }

  private String displayRowScript() {
    return DISPLAY_ROW_SCRIPT;
  }

  /**
   * One file's block: the stats header from segmentDetails, then its segment table, then a spacer.
   * segmentDetails must come first because it advances COUNTER after using it for that file's
   * anchor.
   */
  private UnescapedText eachSegmentDetails(AbstractFileInfo info, List<SegmentReportInfo> segmentReportInfo) {
    return join(
            segmentDetails(info),
            fileDetailTable(segmentReportInfo),
            nonBreakingSpace()
    );
  }

  private String errorImage() {
    return ERROR_IMAGE;
  }

  /**
   * Writes the anchor named "file" plus the current COUNTER, which segmentDetails has not yet
   * incremented, followed by the four per-file counts. The dotted labels are padded to roughly the
   * same width.
   */
  private UnescapedText fileDetail(AbstractFileInfo fileInfo) {
    PopulationFileInfo populationFileInfo = (PopulationFileInfo) fileInfo;

    return join(
            b(
                    a("File name: " + populationFileInfo.getFileName())
                            .attr("name", "file" + COUNTER)),
            br(),
            text("Total segments ............................ : " + populationFileInfo.getTotalSegments()),
            br(),
            text("Segments populated ........................ : " + populationFileInfo.getPopulatedSegments()),
            br(),
            text("Segments not populated (have existing target) : " + populationFileInfo.getNotPopulatedSegmentsWithTarget()),
            br(),
            text("Segments not populated (have no target) ..... : " + populationFileInfo.getNotPopulatedSegmentsNoTarget())
    );
  }

  /**
   * Builds one row per segment through segmentAndAttributesDetails. That call may return an empty
   * row for populated segments, so the row count can be lower than the list size. Each file's
   * table gets the same id "segments".
   */
  private TableTag fileDetailTable(List<SegmentReportInfo> segmentReportInfo) {
    return table(
            thead(
                    tr(
                            th("Segment Information").attr("width", "20%"),
                            th("Segment and Attributes")
                    )
            ),
            tbody(
                    each(segmentReportInfo,
                            segmentReport -> segmentAndAttributesDetails(segmentReport)
                    )
            )
    ).withId("segments").attr("width", "100%");
  }

  private String fileWithErrorScript() {
    return FILE_WITH_ERROR_SCRIPT;
  }

  private String headScript() {
    return HEAD_SCRIPT;
  }

  /**
   * Row for a segment with no target. The class string is what display_row and the
   * cbNotPopulatedWithNoTarget checkbox use to find the row, so SegmentReportInfoType's toString
   * must give "notPopulatedWithNoTarget".
   */
  private TrTag notPopulatedNoTargetDetails(SegmentReportInfo segmentReportInfo) {
    return tr(
            segmentInfoNoFrequent(segmentReportInfo),
            segmentAndAttributes(segmentReportInfo)
    ).withClass(SegmentReportInfoType.NOT_POPULATED_NO_TARGET.toString());
  }

  private String notPopulatedNoTargetScript() {
    return NOT_POPULATED_NO_TARGET_SCRIPT;
  }

  /**
   * Row for a segment that kept its existing target. It has no frequent file columns because no
   * frequent was applied. Its class must equal "notPopulatedWithTarget" for the checkbox toggle to
   * reach it.
   */
  private TrTag notPopulatedWithTargetDetails(SegmentReportInfo segmentReportInfo) {
    return tr(
            segmentInfoNoFrequent(segmentReportInfo),
            segmentAndAttributes(segmentReportInfo)
    ).withClass(SegmentReportInfoType.NOT_POPULATED_WITH_TARGET.toString());
  }

  private String notPopulatedWithTargetScript() {
    return NOT_POPULATED_WITH_TARGET_SCRIPT;
  }

  /**
   * Resets COUNTER before the summary table so the "#file" links written by eachFileDetails start
   * at 0, matching the numbering that segmentInfoTable restarts later.
   */
  private UnescapedText populatedTXLFFilesTable(List<AbstractFileInfo> files) {
    COUNTER = 0;

    return filesTable(files, POPULATED_TXLF_FILES, TXLF_TABLE_WIDTH);
  }

  /**
   * Populated rows start hidden with inline display:none, matching the cbPopulated checkbox, which
   * is the only one left unchecked in populationDetailsForm. The class must equal "populated" for
   * display_row to toggle them.
   */
  private TrTag populatedTargetDetails(SegmentReportInfo segmentReportInfo) {
    return tr(
            segmentInfo(segmentReportInfo),
            segmentAndAttributes(segmentReportInfo)
    ).withClass(SegmentReportInfoType.POPULATED.toString()).withStyle("display: none;");
  }

  /**
   * Form named FORM1 with three checkboxes whose names and onclick handlers match HEAD_SCRIPT. The
   * two not-populated boxes start checked because their rows start visible. The populated box
   * starts unchecked because those rows are rendered hidden.
   */
  private UnescapedText populationDetailsForm() {
    return join(
            div(
                    h2("Population Details:"),
                    text("Show:"),
                form(table(tbody(tr(
                        td(
                                input()
                                        .withType("checkbox")
                                        .withName("cbPopulated")
                                        .attr("onclick", "cbPopulated_onclick()"),
                                b("Populated")
                        ),
                        td("Segments that have been populated successfully.")
                ).withClass("cbPopulated"),
                        tr(
                                td(
                                        input()
                                                .withType("checkbox")
                                                .withName("cbNotPopulatedWithTarget")
                                                .attr("onclick", "cbNotPopulatedWithTarget_onclick()")
                                                .isChecked(),
                                        b("Not populated (has existing target)")
                                ),
                                td("Segments that have not been populated, but have pre-leveraged translation in source TXLF.")
                        ).withClass("cbNotPopulatedWithTarget"),
                        tr(
                                td(
                                        input()
                                                .withType("checkbox")
                                                .withName("cbNotPopulatedWithNoTarget")
                                                .attr("onclick", "cbNotPopulatedWithNoTarget_onclick()")
                                                .isChecked(),
                                        b("Not populated (no target)")
                                ),
                                td("Segments that have not been populated and have no pre-leveraged translation in source TXLF. ")
                        ).withClass("cbNotPopulatedWithNoTarget")
                ))).withName("FORM1"),
                    nonBreakingSpace()
            ).withClass("sticky")
    );
  }

  /**
   * Replaces each inline tag matched by PLACEABLE_PATTERN with its id in braces, between U+202D
   * (left-to-right override) and U+202C (pop directional formatting), so the placeholder keeps
   * left-to-right order inside right-to-left text. For example, a ph element with id="3" wrapping
   * some markup becomes {3}, and all of its content is dropped.
   */
  private String prettyPrintTags(String text) {
    StringBuilder sb = new StringBuilder();
    Matcher matcher = PLACEABLE_PATTERN.matcher(text);
    while (matcher.find()) {
      // In a paired-tag match, group 2 holds the id and group 4 is null. In an opening-only match
      // it is the reverse, so defaultIfBlank takes whichever alternative matched.
      String id = StringUtils.defaultIfBlank(matcher.group(2), matcher.group(4));
      matcher.appendReplacement(sb, "\u202d{" + id + "}\u202c");
    }
    // Copies the text after the last match, or the whole input when nothing matched.
    matcher.appendTail(sb);

    return sb.toString();
  }

  /**
   * Shows source, optional target and four attributes. Strings given to text and span are escaped
   * by j2html, so the literal "<source>" labels and any tags left unmatched by prettyPrintTags
   * display as visible markup. getStateQualifier must not return null, since getQualifier is
   * called on it directly.
   */
  private TdTag segmentAndAttributes(SegmentReportInfo segmentReportInfo) {
    return td(
            div(
                    span("<source>").withClass(EXTERNAL_TAG_CLASS),
                    text(prettyPrintTags(segmentReportInfo.getSource())),
                    span("</source>").withClass(EXTERNAL_TAG_CLASS),
                    br(),
                    writeTargetIfExists(segmentReportInfo),
                    hr(),
                    span("Modified").withClass(EXTERNAL_TAG_CLASS),
                    text("=" + segmentReportInfo.isModified()),
                    br(),
                    span("State-qualifier").withClass(EXTERNAL_TAG_CLASS),
                    text("=" + segmentReportInfo.getStateQualifier().getQualifier()),
                    br(),
                    span("Score").withClass(EXTERNAL_TAG_CLASS),
                    text("=" + segmentReportInfo.getScore()),
                    br(),
                    span("Locked").withClass(EXTERNAL_TAG_CLASS),
                    text("=" + segmentReportInfo.isLocked()),
                    br()
            ).withClass("segment")
            );
  }

  /**
   * Picks the row builder from the population status. Populated segments are rendered only when
   * the log-population-errors-only option is off. Otherwise they, like any status matching no
   * branch, fall through to an empty row.
   */
  private TrTag segmentAndAttributesDetails(SegmentReportInfo segmentReportInfo) {
    if (segmentReportInfo.getPopulationStatus().equals(SegmentReportInfoType.POPULATED) && !((PopulationConfigurationOptions) getReportInfo()
            .getConfigurationOptions()).isLogPopulationErrorsOnly()) {
      return populatedTargetDetails(segmentReportInfo);
    } else if (segmentReportInfo.getPopulationStatus().equals(SegmentReportInfoType.NOT_POPULATED_WITH_TARGET)) {
      return notPopulatedWithTargetDetails(segmentReportInfo);
    } else if (segmentReportInfo.getPopulationStatus().equals(SegmentReportInfoType.NOT_POPULATED_NO_TARGET)) {
      return notPopulatedNoTargetDetails(segmentReportInfo);
    } else {
      return tr();
    }
  }

  /**
   * Uses COUNTER for both ids and then increments it in the second div. Arguments are evaluated
   * left to right, so the anchor inside fileDetail, "stats" and "statpos" all share one number.
   * For the first file that gives file0, stats0 and statpos0, and COUNTER then becomes 1.
   */
  private UnescapedText segmentDetails(AbstractFileInfo fileInfo) {
    return join(
            div(fileDetail(fileInfo)).withId("stats" + COUNTER).withClass("filestats"),
            div().withId("statpos" + COUNTER++)
    );
  }

  /**
   * Cell for a populated segment. The segment ID carries the original TU ID as its title tooltip,
   * and the cell also names the frequents file and frequent segment that supplied the translation.
   */
  private TdTag segmentInfo(SegmentReportInfo segmentReportInfo) {
    return td(
            b("Segment ID: " + segmentReportInfo.getSegmentID())
                    .withTitle(String.valueOf(segmentReportInfo.getOriginalTUID())),
            br(),
            b("Original TU ID: "),
            text(segmentReportInfo.getOriginalTUID()),
            br(),
            b("Frequent file name: "),
            text(segmentReportInfo.getFrequentFileName()),
            br(),
            b("Frequent segment ID: "),
            text(segmentReportInfo.getFrequentSegmentID())
    );
  }

  /**
   * Same cell as segmentInfo without the frequent file and segment lines, for rows that were not
   * populated.
   */
  private TdTag segmentInfoNoFrequent(SegmentReportInfo segmentReportInfo) {
    return td(
            b("Segment ID: " + segmentReportInfo.getSegmentID())
                    .withTitle(String.valueOf(segmentReportInfo.getOriginalTUID())),
            br(),
            b("Original TU ID: "),
            text(segmentReportInfo.getOriginalTUID())
    );
  }

  /**
   * Resets COUNTER and walks the file list rather than the map, so the detail sections appear in
   * the same order as the summary rows and their anchors match the "#file" links. Each file is
   * looked up in the map by its equals and hashCode.
   */
  private UnescapedText segmentInfoTable(
      Map<AbstractFileInfo, List<SegmentReportInfo>> segmentReportInfoMap, List<AbstractFileInfo> fileInfo) {
    COUNTER = 0;

    return join(
            each(fileInfo,
                    key -> eachSegmentDetails(key, segmentReportInfoMap.get(key))
            )
    );
  }

  /**
   * Adds the with-target and no-target counts across all files. If files report (2, 0) and (0, 1),
   * the total is 3 and the error banner is chosen. An empty file list gives 0, which counts as
   * success.
   */
  private DivTag status(List<AbstractFileInfo> files) {
    int totalSegmentsNotPopulated = files.stream()
            .mapToInt(file -> ((PopulationFileInfo) file).getNotPopulatedSegmentsWithTarget()).sum()
            + files.stream()
            .mapToInt(file -> ((PopulationFileInfo) file).getNotPopulatedSegmentsNoTarget()).sum();

    if (totalSegmentsNotPopulated == 0) {
      return statusContainer(STATUS_SUCCESS, successImage());
    } else {
      return statusContainer(STATUS_ERROR, errorImage());
    }
  }

  /**
   * Pairs an image with a heading; the caller chooses the success or the error variant.
   */
  private DivTag statusContainer(String statusMessage, String statusImage) {
    return div(
            div(img().withSrc(statusImage)).withClass("statusImage"),
            div(h2(statusMessage)).withClass("statusText")
    ).withClass("statusContainer");
  }

  private String successImage() {
    return SUCCESS_IMAGE;
  }

  /**
   * Unique files go through the base table helper with their own heading and width and take no
   * COUNTER reset here.
   */
  private UnescapedText translatedUniqueFiles(List<UniqueFileInfo> files) {
    return uniqueFilesTable(files, TRANSLATED_UNIQUE_FILES, UNIQUE_FILES_TABLE_WIDTH);
  }

  /**
   * A null target gives an empty fragment, so no target tags appear. An empty but non-null target
   * still shows the target tags around nothing.
   */
  private UnescapedText writeTargetIfExists(SegmentReportInfo segmentReportInfo) {
    if (segmentReportInfo.getTarget() != null) {
      return join(
              span("<target>").withClass(EXTERNAL_TAG_CLASS),
              text(prettyPrintTags(segmentReportInfo.getTarget())),
              span("</target>").withClass(EXTERNAL_TAG_CLASS)
              );
    } else {
      return join();
    }

  }

  /**
   * Assembles the page in a fixed order. The summary section resets and advances COUNTER before
   * segmentInfoTable resets and reuses it. The five trailing scripts run after all rows exist, and
   * fileWithErrorScript comes last because it reads the class the two NOT_POPULATED scripts add.
   */
  @Override
  protected String createHTMLPage(ReportInfo reportInfo) {
    return document(
            html(
                    head(
                            meta().attr("http-equiv", "Content-Type").withContent("text/html;charset=UTF-8"),
                            title(TITLE),
                            CssCreator.generateCSSPopulation(),
                            script(headScript())
                    ),
                    body(
                            topButton(),
                            createHeader(TITLE),
                            div(
                                    status(reportInfo.getFilesInfo()),
                                    creationSummary(),
                                    populatedTXLFFilesTable(reportInfo.getFilesInfo()),
                                    translatedUniqueFiles(reportInfo.getUniqueFilesInfo()),
                                    configurationOptions(reportInfo.getConfigurationOptions())
                            ).withId("filetable"),
                            div().withId("filetablepos"),
                            populationDetailsForm(),
                            segmentInfoTable(getSegmentInfoAndAttributes(), reportInfo.getFilesInfo()),
                            script(topButtonScript()),
                            script(displayRowScript()),
                            script(notPopulatedWithTargetScript()),
                            script(notPopulatedNoTargetScript()),
                            script(fileWithErrorScript()),
                            createFooter()
                    )
            )
    );
  }

  /**
   * One summary row per file with five cells in a fixed order: linked name, total, populated,
   * with-target, no-target. The link target "#file" plus COUNTER++ relies on
   * populatedTXLFFilesTable having reset COUNTER. The data-error attributes are the selectors the
   * NOT_POPULATED scripts look for.
   */
  @Override
  protected UnescapedText eachFileDetails(List<AbstractFileInfo> files) {
    return join(
            each(files,
                    file -> tr(
                                    td(a(displayFileName(file.getFileName(), getReportInfo().getConfigurationOptions()))
                                            .withHref("#file" + COUNTER++)
                                    ),
                                    td(String.valueOf(((PopulationFileInfo) file).getTotalSegments())),
                                    td(String.valueOf(((PopulationFileInfo) file).getPopulatedSegments())),
                                    td(String.valueOf(((PopulationFileInfo) file).getNotPopulatedSegmentsWithTarget())).attr("data-error", "notPopulatedWithTarget"),
                                    td(String.valueOf(((PopulationFileInfo) file).getNotPopulatedSegmentsNoTarget())).attr("data-error", "notPopulatedWithNoTarget")
                            )
            )
    );
  }

  /**
   * Headings for the populated and the two not-populated columns that eachFileDetails and
   * totalFilesRow fill.
   */
  @Override
  protected UnescapedText filesTableHeader() {
    return join(
            th("Segments Populated"),
            th(
                    text("Segments not populated"),
                    br(),
                    text("(has existing target)")),
            th(
                    text("Segments not populated"),
                    br(),
                    text("(no target)")
            )
    );
  }

  @Override
  protected String getDefaultReportName() {
    return DEFAULT_REPORT_NAME;
  }

  /**
   * Totals row: each numeric cell sums one getter over all files, in the same column order as
   * eachFileDetails. An empty list gives zeros.
   */
  @Override
  protected UnescapedText totalFilesRow(List<AbstractFileInfo> files) {
    return join(
            tr(
                    td("Totals: " + getTotalFiles(files.size())),
                    td(String.valueOf(files.stream().mapToInt(file -> ((PopulationFileInfo)file).getTotalSegments()).sum())),
                    td(String.valueOf(files.stream().mapToInt(file -> ((PopulationFileInfo)file).getPopulatedSegments()).sum())),
                    td(String.valueOf(files.stream().mapToInt(file -> ((PopulationFileInfo)file).getNotPopulatedSegmentsWithTarget()).sum())),
                    td(String.valueOf(files.stream().mapToInt(file -> ((PopulationFileInfo)file).getNotPopulatedSegmentsNoTarget()).sum()))
            ).withClass("filename")
    );
  }
}
