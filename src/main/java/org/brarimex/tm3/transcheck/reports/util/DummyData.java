/*
 * Produces fixed HTML tables as strings, each built from hard-coded markup in which only the table
 * id comes from the caller. Every method is self-contained. It creates a local buffer, appends
 * literal fragments in document order and returns the buffer's text. Calls therefore share no
 * state besides the static line separator and may run in any order. Most tables use one six-column
 * layout of segment ID, block ID, source, target, notes and comment, with the flagged part of the
 * source wrapped in a span of class hilite. No row, count or message is computed; all are written
 * out literally.
 */
package org.brarimex.tm3.transcheck.reports.util;

/**
 * The annotation only makes the compiler warn where this class is used from other code. It does
 * not change what any method returns, and calls still behave as before.
 */
@Deprecated
public class DummyData {

	/**
	 * Read once when the class is initialised, so changing the system property later has no effect
	 * on output. Typical values are a single newline, or a carriage return plus newline, which
	 * adds one character per line break to the returned length. The separators only lay out the
	 * markup for reading; between tags a browser treats them as whitespace. Callers must not count
	 * on one element per line, since many appends in this class omit it.
	 */
	public static final String EOL = System.getProperty("line.separator");

	/**
	 * Returns a checklist table with one header row and one body row. The id argument is
	 * concatenated into the opening tag as given. A null id becomes the four letters null, because
	 * Java string concatenation converts a null reference to that text.
	 */
	public String getDummyTable2(String id) {
		// A StringBuffer synchronises each append. That has no visible effect here because the
		// buffer never leaves the method, so the result equals what a StringBuilder would produce.
		StringBuffer sb = new StringBuffer();
		// The class checkListTable selects this table's styling in the page stylesheet, unlike the
		// display class used by the other tables. Each fragment in this method ends with EOL, so
		// the output has one tag or cell per line.
		sb.append("<table id='" + id + "' class='checkListTable' id='dummy'>" + EOL);
		sb.append("<thead>" + EOL);
		sb.append("<tr>" + EOL);
		// The header checkbox starts checked. Its click handler passes the checkbox element and
		// the string "1" to the page script function showHideAllChecks, so this markup only
		// behaves as intended inside a page that defines that function.
		sb.append(
				"<th style='width:75%' align='left'><input type='checkbox' onclick='showHideAllChecks(this, \"1\");' checked='checked'/>TransCheck</th>"
						+ EOL);
		// The two header widths add up to 75% + 25% = 100%, so the columns fill the table. The
		// error count is literal text and is not derived from the body, which holds a single row
		// whose count cell reads 0.
		sb.append("<th style='width:25%'>32 Errors</th>" + EOL);
		sb.append("</tr>" + EOL);
		sb.append("</thead>" + EOL);
		// The body holds exactly one row, styled in gray to set it apart from the active header
		// row above it.
		sb.append("<tbody>" + EOL);
		sb.append("<tr>" + EOL);
		// The row checkbox is hidden with visibility rather than left out, so it still takes the
		// same space as the header checkbox and the label text lines up under the header label.
		// Returning false from its click handler cancels the default toggle, so a click leaves its
		// state as it was.
		sb.append(
				"<td style='color:gray !important'><input type='checkbox' style='visibility:hidden' onclick='return false;'/>Blocklist Check</td>"
						+ EOL);
		// The count cell repeats the gray colour with !important, so it overrides stylesheet rules
		// of lower precedence. It is centered, unlike the label cell beside it.
		sb.append("<td  style='color:gray !important' align='center'>0</td>" + EOL);
		sb.append("</tr>" + EOL);
		sb.append("</tbody>" + EOL);
		sb.append("</table>" + EOL);

		// With no loops or branches, the returned markup differs between calls only in the id
		// value and in the platform line separator.
		return sb.toString();
	}

	/**
	 * Returns a generic sample table of 57 body rows, each with six cells in header order.
	 * Attributes are quoted with double quotes, written as \" inside the Java literals, while the
	 * other methods use single quotes. Both forms are valid HTML and yield the same attribute
	 * values.
	 */
	public String getDummyTablePlain(String id) {
		// Uses a StringBuilder. The output would be the same with the StringBuffer used elsewhere,
		// since the buffer is local to the call.
		StringBuilder sb = new StringBuilder();
		// cellspacing 0 removes the gap between cells, and width 100% stretches the table to its
		// container. The class display is shared with the check tables, so all of them pick up the
		// same styles.
		sb.append("<table id=\"" + id + "\" class=\"display\" cellspacing=\"0\" width=\"100%\">" + EOL);
		// Leading spaces in each literal become indentation in the returned text and carry no
		// meaning for the browser.
		sb.append("        <thead>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <th>Name</th>" + EOL);
		sb.append("                <th>Position</th>" + EOL);
		sb.append("                <th>Office</th>" + EOL);
		sb.append("                <th>Age</th>" + EOL);
		sb.append("                <th>Start date</th>" + EOL);
		sb.append("                <th>Salary</th>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("        </thead>" + EOL);
		// The space-only line is cosmetic and separates head and foot in the output text.
		sb.append(" " + EOL);
		// The footer repeats the six header labels in the same order, so each column is labelled
		// at top and bottom. A change to one label list must be mirrored in the other to keep them
		// matching.
		sb.append("        <tfoot>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <th>Name</th>" + EOL);
		sb.append("                <th>Position</th>" + EOL);
		sb.append("                <th>Office</th>" + EOL);
		sb.append("                <th>Age</th>" + EOL);
		sb.append("                <th>Start date</th>" + EOL);
		sb.append("                <th>Salary</th>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("        </tfoot>" + EOL);
		sb.append(" " + EOL);
		// Each body row is eight appends: the opening tr, six cells in the order name, position,
		// office, age, start date, salary, and the closing tr. Adding a column means adding a cell
		// to all 57 rows as well as to both label lists.
		sb.append("        <tbody>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Tiger Nixon</td>" + EOL);
		sb.append("                <td>System Architect</td>" + EOL);
		sb.append("                <td>Edinburgh</td>" + EOL);
		// Age, start date and salary are plain text cells. Dates are written year/month/day and
		// amounts with a dollar sign and comma grouping, and nothing here parses or checks them.
		sb.append("                <td>61</td>" + EOL);
		sb.append("                <td>2011/04/25</td>" + EOL);
		sb.append("                <td>$320,800</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Garrett Winters</td>" + EOL);
		sb.append("                <td>Accountant</td>" + EOL);
		sb.append("                <td>Tokyo</td>" + EOL);
		sb.append("                <td>63</td>" + EOL);
		sb.append("                <td>2011/07/25</td>" + EOL);
		sb.append("                <td>$170,750</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Ashton Cox</td>" + EOL);
		sb.append("                <td>Junior Technical Author</td>" + EOL);
		sb.append("                <td>San Francisco</td>" + EOL);
		sb.append("                <td>66</td>" + EOL);
		sb.append("                <td>2009/01/12</td>" + EOL);
		sb.append("                <td>$86,000</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Cedric Kelly</td>" + EOL);
		sb.append("                <td>Senior Javascript Developer</td>" + EOL);
		sb.append("                <td>Edinburgh</td>" + EOL);
		sb.append("                <td>22</td>" + EOL);
		sb.append("                <td>2012/03/29</td>" + EOL);
		sb.append("                <td>$433,060</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Airi Satou</td>" + EOL);
		sb.append("                <td>Accountant</td>" + EOL);
		sb.append("                <td>Tokyo</td>" + EOL);
		sb.append("                <td>33</td>" + EOL);
		sb.append("                <td>2008/11/28</td>" + EOL);
		sb.append("                <td>$162,700</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Brielle Williamson</td>" + EOL);
		sb.append("                <td>Integration Specialist</td>" + EOL);
		sb.append("                <td>New York</td>" + EOL);
		sb.append("                <td>61</td>" + EOL);
		sb.append("                <td>2012/12/02</td>" + EOL);
		sb.append("                <td>$372,000</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Herrod Chandler</td>" + EOL);
		sb.append("                <td>Sales Assistant</td>" + EOL);
		sb.append("                <td>San Francisco</td>" + EOL);
		sb.append("                <td>59</td>" + EOL);
		sb.append("                <td>2012/08/06</td>" + EOL);
		sb.append("                <td>$137,500</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Rhona Davidson</td>" + EOL);
		sb.append("                <td>Integration Specialist</td>" + EOL);
		sb.append("                <td>Tokyo</td>" + EOL);
		sb.append("                <td>55</td>" + EOL);
		sb.append("                <td>2010/10/14</td>" + EOL);
		sb.append("                <td>$327,900</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Colleen Hurst</td>" + EOL);
		sb.append("                <td>Javascript Developer</td>" + EOL);
		sb.append("                <td>San Francisco</td>" + EOL);
		sb.append("                <td>39</td>" + EOL);
		sb.append("                <td>2009/09/15</td>" + EOL);
		sb.append("                <td>$205,500</td>" + EOL);
		sb.append("            </tr>" + EOL);
		// This opening tr has no EOL, so in the output it shares a line with the first cell of its
		// row. The rest of the row keeps its separators.
		sb.append("            <tr>");
		sb.append("                <td>Sonya Frost</td>" + EOL);
		sb.append("                <td>Software Engineer</td>" + EOL);
		sb.append("                <td>Edinburgh</td>" + EOL);
		sb.append("                <td>23</td>" + EOL);
		sb.append("                <td>2008/12/13</td>" + EOL);
		sb.append("                <td>$103,600</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Jena Gaines</td>" + EOL);
		sb.append("                <td>Office Manager</td>" + EOL);
		sb.append("                <td>London</td>" + EOL);
		sb.append("                <td>30</td>" + EOL);
		sb.append("                <td>2008/12/19</td>" + EOL);
		sb.append("                <td>$90,560</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Quinn Flynn</td>" + EOL);
		sb.append("                <td>Support Lead</td>" + EOL);
		sb.append("                <td>Edinburgh</td>" + EOL);
		sb.append("                <td>22</td>" + EOL);
		sb.append("                <td>2013/03/03</td>" + EOL);
		sb.append("                <td>$342,000</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Charde Marshall</td>" + EOL);
		sb.append("                <td>Regional Director</td>" + EOL);
		sb.append("                <td>San Francisco</td>" + EOL);
		sb.append("                <td>36</td>" + EOL);
		sb.append("                <td>2008/10/16</td>" + EOL);
		sb.append("                <td>$470,600</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Haley Kennedy</td>" + EOL);
		sb.append("                <td>Senior Marketing Designer</td>" + EOL);
		sb.append("                <td>London</td>" + EOL);
		sb.append("                <td>43</td>" + EOL);
		sb.append("                <td>2012/12/18</td>" + EOL);
		sb.append("                <td>$313,500</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Tatyana Fitzpatrick</td>" + EOL);
		sb.append("                <td>Regional Director</td>" + EOL);
		sb.append("                <td>London</td>" + EOL);
		sb.append("                <td>19</td>" + EOL);
		sb.append("                <td>2010/03/17</td>" + EOL);
		sb.append("                <td>$385,750</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Michael Silva</td>" + EOL);
		sb.append("                <td>Marketing Designer</td>" + EOL);
		sb.append("                <td>London</td>" + EOL);
		sb.append("                <td>66</td>" + EOL);
		sb.append("                <td>2012/11/27</td>" + EOL);
		sb.append("                <td>$198,500</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Paul Byrd</td>" + EOL);
		sb.append("                <td>Chief Financial Officer (CFO)</td>" + EOL);
		sb.append("                <td>New York</td>" + EOL);
		sb.append("                <td>64</td>" + EOL);
		sb.append("                <td>2010/06/09</td>" + EOL);
		sb.append("                <td>$725,000</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Gloria Little</td>" + EOL);
		sb.append("                <td>Systems Administrator</td>" + EOL);
		sb.append("                <td>New York</td>" + EOL);
		sb.append("                <td>59</td>" + EOL);
		sb.append("                <td>2009/04/10</td>" + EOL);
		sb.append("                <td>$237,500</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Bradley Greer</td>" + EOL);
		sb.append("                <td>Software Engineer</td>" + EOL);
		sb.append("                <td>London</td>" + EOL);
		sb.append("                <td>41</td>" + EOL);
		sb.append("                <td>2012/10/13</td>" + EOL);
		sb.append("                <td>$132,000</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Dai Rios</td>" + EOL);
		sb.append("                <td>Personnel Lead</td>" + EOL);
		sb.append("                <td>Edinburgh</td>" + EOL);
		sb.append("                <td>35</td>" + EOL);
		sb.append("                <td>2012/09/26</td>" + EOL);
		sb.append("                <td>$217,500</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Jenette Caldwell</td>" + EOL);
		sb.append("                <td>Development Lead</td>" + EOL);
		sb.append("                <td>New York</td>" + EOL);
		sb.append("                <td>30</td>" + EOL);
		sb.append("                <td>2011/09/03</td>" + EOL);
		sb.append("                <td>$345,000</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Yuri Berry</td>" + EOL);
		sb.append("                <td>Chief Marketing Officer (CMO)</td>" + EOL);
		sb.append("                <td>New York</td>" + EOL);
		sb.append("                <td>40</td>" + EOL);
		sb.append("                <td>2009/06/25</td>" + EOL);
		sb.append("                <td>$675,000</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Caesar Vance</td>" + EOL);
		sb.append("                <td>Pre-Sales Support</td>" + EOL);
		sb.append("                <td>New York</td>" + EOL);
		sb.append("                <td>21</td>" + EOL);
		sb.append("                <td>2011/12/12</td>" + EOL);
		sb.append("                <td>$106,450</td>" + EOL);
		sb.append("            </tr>" + EOL);
		sb.append("            <tr>" + EOL);
		sb.append("                <td>Doris Wilder</td>" + EOL);
		sb.append("                <td>Sales Assistant</td>" + EOL);
		sb.append("                <td>Sidney</td>" + EOL);
		sb.append("                <td>23</td>" + EOL);
		sb.append("                <td>2010/09/20</td>" + EOL);
		sb.append("                <td>$85,600</td>" + EOL);
		sb.append("            </tr>" + EOL);
		// From this append to the end of the method no fragment adds EOL. The last 33 rows and the
		// closing tbody and table tags therefore come out as a single line. The table structure is
		// unchanged, since the missing breaks all fall between tags.
		sb.append("            <tr>");
		sb.append("                <td>Angelica Ramos</td>");
		sb.append("                <td>Chief Executive Officer (CEO)</td>");
		sb.append("                <td>London</td>");
		sb.append("                <td>47</td>");
		sb.append("                <td>2009/10/09</td>");
		sb.append("                <td>$1,200,000</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Gavin Joyce</td>");
		sb.append("                <td>Developer</td>");
		sb.append("                <td>Edinburgh</td>");
		sb.append("                <td>42</td>");
		sb.append("                <td>2010/12/22</td>");
		sb.append("                <td>$92,575</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Jennifer Chang</td>");
		sb.append("                <td>Regional Director</td>");
		sb.append("                <td>Singapore</td>");
		sb.append("                <td>28</td>");
		sb.append("                <td>2010/11/14</td>");
		sb.append("                <td>$357,650</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Brenden Wagner</td>");
		sb.append("                <td>Software Engineer</td>");
		sb.append("                <td>San Francisco</td>");
		sb.append("                <td>28</td>");
		sb.append("                <td>2011/06/07</td>");
		sb.append("                <td>$206,850</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Fiona Green</td>");
		sb.append("                <td>Chief Operating Officer (COO)</td>");
		sb.append("                <td>San Francisco</td>");
		sb.append("                <td>48</td>");
		sb.append("                <td>2010/03/11</td>");
		sb.append("                <td>$850,000</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Shou Itou</td>");
		sb.append("                <td>Regional Marketing</td>");
		sb.append("                <td>Tokyo</td>");
		sb.append("                <td>20</td>");
		sb.append("                <td>2011/08/14</td>");
		sb.append("                <td>$163,000</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Michelle House</td>");
		sb.append("                <td>Integration Specialist</td>");
		sb.append("                <td>Sidney</td>");
		sb.append("                <td>37</td>");
		sb.append("                <td>2011/06/02</td>");
		sb.append("                <td>$95,400</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Suki Burks</td>");
		sb.append("                <td>Developer</td>");
		sb.append("                <td>London</td>");
		sb.append("                <td>53</td>");
		sb.append("                <td>2009/10/22</td>");
		sb.append("                <td>$114,500</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Prescott Bartlett</td>");
		sb.append("                <td>Technical Author</td>");
		sb.append("                <td>London</td>");
		sb.append("                <td>27</td>");
		sb.append("                <td>2011/05/07</td>");
		sb.append("                <td>$145,000</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Gavin Cortez</td>");
		sb.append("                <td>Team Leader</td>");
		sb.append("                <td>San Francisco</td>");
		sb.append("                <td>22</td>");
		sb.append("                <td>2008/10/26</td>");
		sb.append("                <td>$235,500</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Martena Mccray</td>");
		sb.append("                <td>Post-Sales support</td>");
		sb.append("                <td>Edinburgh</td>");
		sb.append("                <td>46</td>");
		sb.append("                <td>2011/03/09</td>");
		sb.append("                <td>$324,050</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Unity Butler</td>");
		sb.append("                <td>Marketing Designer</td>");
		sb.append("                <td>San Francisco</td>");
		sb.append("                <td>47</td>");
		sb.append("                <td>2009/12/09</td>");
		sb.append("                <td>$85,675</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Howard Hatfield</td>");
		sb.append("                <td>Office Manager</td>");
		sb.append("                <td>San Francisco</td>");
		sb.append("                <td>51</td>");
		sb.append("                <td>2008/12/16</td>");
		sb.append("                <td>$164,500</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Hope Fuentes</td>");
		sb.append("                <td>Secretary</td>");
		sb.append("                <td>San Francisco</td>");
		sb.append("                <td>41</td>");
		sb.append("                <td>2010/02/12</td>");
		sb.append("                <td>$109,850</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Vivian Harrell</td>");
		sb.append("                <td>Financial Controller</td>");
		sb.append("                <td>San Francisco</td>");
		sb.append("                <td>62</td>");
		sb.append("                <td>2009/02/14</td>");
		sb.append("                <td>$452,500</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Timothy Mooney</td>");
		sb.append("                <td>Office Manager</td>");
		sb.append("                <td>London</td>");
		sb.append("                <td>37</td>");
		sb.append("                <td>2008/12/11</td>");
		sb.append("                <td>$136,200</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Jackson Bradshaw</td>");
		sb.append("                <td>Director</td>");
		sb.append("                <td>New York</td>");
		sb.append("                <td>65</td>");
		sb.append("                <td>2008/09/26</td>");
		sb.append("                <td>$645,750</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Olivia Liang</td>");
		sb.append("                <td>Support Engineer</td>");
		sb.append("                <td>Singapore</td>");
		sb.append("                <td>64</td>");
		sb.append("                <td>2011/02/03</td>");
		sb.append("                <td>$234,500</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Bruno Nash</td>");
		sb.append("                <td>Software Engineer</td>");
		sb.append("                <td>London</td>");
		sb.append("                <td>38</td>");
		sb.append("                <td>2011/05/03</td>");
		sb.append("                <td>$163,500</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Sakura Yamamoto</td>");
		sb.append("                <td>Support Engineer</td>");
		sb.append("                <td>Tokyo</td>");
		sb.append("                <td>37</td>");
		sb.append("                <td>2009/08/19</td>");
		sb.append("                <td>$139,575</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Thor Walton</td>");
		sb.append("                <td>Developer</td>");
		sb.append("                <td>New York</td>");
		sb.append("                <td>61</td>");
		sb.append("                <td>2013/08/11</td>");
		sb.append("                <td>$98,540</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Finn Camacho</td>");
		sb.append("                <td>Support Engineer</td>");
		sb.append("                <td>San Francisco</td>");
		sb.append("                <td>47</td>");
		sb.append("                <td>2009/07/07</td>");
		sb.append("                <td>$87,500</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Serge Baldwin</td>");
		sb.append("                <td>Data Coordinator</td>");
		sb.append("                <td>Singapore</td>");
		sb.append("                <td>64</td>");
		sb.append("                <td>2012/04/09</td>");
		sb.append("                <td>$138,575</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Zenaida Frank</td>");
		sb.append("                <td>Software Engineer</td>");
		sb.append("                <td>New York</td>");
		sb.append("                <td>63</td>");
		sb.append("                <td>2010/01/04</td>");
		sb.append("                <td>$125,250</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Zorita Serrano</td>");
		sb.append("                <td>Software Engineer</td>");
		sb.append("                <td>San Francisco</td>");
		sb.append("                <td>56</td>");
		sb.append("                <td>2012/06/01</td>");
		sb.append("                <td>$115,000</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Jennifer Acosta</td>");
		sb.append("                <td>Junior Javascript Developer</td>");
		sb.append("                <td>Edinburgh</td>");
		sb.append("                <td>43</td>");
		sb.append("                <td>2013/02/01</td>");
		sb.append("                <td>$75,650</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Cara Stevens</td>");
		sb.append("                <td>Sales Assistant</td>");
		sb.append("                <td>New York</td>");
		sb.append("                <td>46</td>");
		sb.append("                <td>2011/12/06</td>");
		sb.append("                <td>$145,600</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Hermione Butler</td>");
		sb.append("                <td>Regional Director</td>");
		sb.append("                <td>London</td>");
		sb.append("                <td>47</td>");
		sb.append("                <td>2011/03/21</td>");
		sb.append("                <td>$356,250</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Lael Greer</td>");
		sb.append("                <td>Systems Administrator</td>");
		sb.append("                <td>London</td>");
		sb.append("                <td>21</td>");
		sb.append("                <td>2009/02/27</td>");
		sb.append("                <td>$103,500</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Jonas Alexander</td>");
		sb.append("                <td>Developer</td>");
		sb.append("                <td>San Francisco</td>");
		sb.append("                <td>30</td>");
		sb.append("                <td>2010/07/14</td>");
		sb.append("                <td>$86,500</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Shad Decker</td>");
		sb.append("                <td>Regional Director</td>");
		sb.append("                <td>Edinburgh</td>");
		sb.append("                <td>51</td>");
		sb.append("                <td>2008/11/13</td>");
		sb.append("                <td>$183,000</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Michael Bruce</td>");
		sb.append("                <td>Javascript Developer</td>");
		sb.append("                <td>Singapore</td>");
		sb.append("                <td>29</td>");
		sb.append("                <td>2011/06/27</td>");
		sb.append("                <td>$183,000</td>");
		sb.append("            </tr>");
		sb.append("            <tr>");
		sb.append("                <td>Donna Snider</td>");
		sb.append("                <td>Customer Support</td>");
		sb.append("                <td>New York</td>");
		sb.append("                <td>27</td>");
		sb.append("                <td>2011/01/25</td>");
		sb.append("                <td>$112,000</td>");
		sb.append("            </tr>");
		// The closing tags keep their indentation spaces inside the strings, and no separator
		// follows the final tag.
		sb.append("        </tbody>");
		sb.append("    </table>");

		return sb.toString();
	}

	/**
	 * Returns a five-row table of punctuation findings. Each row gives a segment and block, shows
	 * source and target text, and states in the comment column which punctuation of the source has
	 * no match in the target. Where the flagged character is marked, it is wrapped in a hilite
	 * span.
	 */
	public String getPunctuationTable(String id) {
		// As in the other StringBuffer methods the buffer is local, so synchronisation does not
		// affect the result.
		StringBuffer sb = new StringBuffer();
		// Only the thead append adds EOL. All other fragments follow one another directly, so
		// nearly the whole table is one line of output.
		sb.append("<table id='" + id + "' class='display' cellspacing='0'>");
		sb.append("<thead>" + EOL);
		sb.append("<tr>");
		// The six widths add up to 8 + 8 + 30 + 30 + 16 + 8 = 100%. The same headers and widths
		// are repeated in getSmartPunctuationCheck, getTerminologyCheck, getUntranslatableCheck
		// and getUntranslatedText, so a layout change has to be made in all five places.
		sb.append("          <th style='width:8%'>Segment ID</th>");
		sb.append("             <th style='width:8%'>Block ID</th>");
		sb.append("           <th style='width:30%'>Source</th>");
		sb.append("           <th style='width:30%'>Target</th>");
		sb.append("           <th style='width:16%'>Notes</th>");
		sb.append("           <th style='width:8%'>Comment</th>");
		sb.append("         </tr>");
		sb.append("</thead>");
		sb.append("<tbody>");
		sb.append("         <tr>");
		// The id cells use class id and the text cells class segment, so the stylesheet can style
		// identifiers and segment text apart. In every row of the check tables the block ID is 1,
		// the segment ID and 1 joined by hyphens; segment 73, for example, has block 1-73-1.
		sb.append("           <td class='id'>73</td>");
		sb.append("           <td class='id'>1-73-1</td>");
		// This row has no hilite span. The flagged character is named in the comment cell instead
		// of being marked in the source.
		sb.append("           <td class='segment'>Problem Report_Cheat sheet</td>");
		sb.append("           <td class='segment'>Rapport de probl\u00e8me_Aide-m\u00e9m.</td>");
		sb.append("           <td>#160</td>");
		sb.append("           <td>\".\" is not at the end of the source.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>109</td>");
		sb.append("           <td class='id'>1-109-1</td>");
		// The hilite span wraps only the apostrophe. It sits in element text, not inside a
		// single-quoted attribute, so it ends no attribute value.
		sb.append("           <td class='segment'>What KPI<span class='hilite'>'</span>s will fixing this problem impact?</td>");
		sb.append("           <td class='segment'>Quels indicateurs cl\u00e9s de performances seront affect\u00e9s par la r\u00e9solution de ce probl\u00e8me ?</td>");
		// &#160; is a non-breaking space, so the Notes cell has content instead of being empty.
		sb.append("           <td>&#160;</td>");
		// The message begins with the flagged character itself, here the apostrophe, followed by
		// the fixed wording used in the next rows too.
		sb.append("           <td>' equivalents are not in the target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>121</td>");
		sb.append("           <td class='id'>1-121-1</td>");
		// Brace markers such as {8} and {9} appear unchanged in both source and target. They are
		// plain text in the markup and are not escaped.
		sb.append("           <td class='segment'>Select the Prioritized Problem{8} to solve - through establishing priorities - (Importance, Urgency, Cost, KPI<span class='hilite'>'</span>s){9}3.</td>");
		sb.append("           <td class='segment'>S\u00e9lectionnez le probl\u00e8me prioritaire {8} \u00e0 r\u00e9soudre - en fixant des priorit\u00e9s - (Importance, urgence, co\u00fbt, indicateurs cl\u00e9s de performances){9}3.</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>' equivalents are not in the target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>163</td>");
		sb.append("           <td class='id'>1-163-1</td>");
		// This is the same finding as the two rows before it: one highlighted apostrophe in the
		// source and the same comment text, here under segment 163.
		sb.append("           <td class='segment'>Three key viewpoints:  your own, the customers, and Brightvale<span class='hilite'>'</span>s{3}3.</td>");
		sb.append("           <td class='segment'>Trois points de vue essentiels :  le v\u00f4tre, celui des clients et de Brightvale{3}3.</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>' equivalents are not in the target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>172</td>");
		sb.append("           <td class='id'>1-172-1</td>");
		// Both double quotes in the source are highlighted, each in its own span. Inside the Java
		// literal they are written as \" so the string does not end there.
		sb.append("           <td class='segment'>{1}SMART {2}- Specific, Measureable, Agreed upon, Realistic and Timely target - How much/by when{3} *The target setting step IS NOT set to the <span class='hilite'>\"</span>Ideal Situation<span class='hilite'>\"</span>.</td>");
		sb.append("           <td class='segment'>{1}SMART {2}- Objectif Sp\u00e9cifique, Mesurable, Acceptable, R\u00e9aliste et r\u00e9alisable en Temps opportun - Combien/pour quand{3} *L'\u00e9tape visant \u00e0 d\u00e9finir l'objectif N'EST PAS r\u00e9gl\u00e9e sur la \u00ab Situation id\u00e9ale \u00bb.</td>");
		sb.append("           <td>&#160;</td>");
		// The message lists two flagged characters separated by a comma and a space, each written
		// as \" in Java.
		sb.append("           <td>\", \" equivalents are not in the target.</td>");
		sb.append("         </tr>");
		// The closing tags come in the reverse order of the opening ones, tbody before table,
		// which keeps the nesting valid.
		sb.append("         </tbody>");
		sb.append("         </table>");

		return sb.toString();
	}

	/**
	 * Returns a one-row table for segment 73, with the same source and target as the first row of
	 * getPunctuationTable but a different comment that states which side ends with the period.
	 * Unlike that method, almost every fragment here ends with EOL and carries leading
	 * indentation.
	 */
	public String getSmartPunctuationCheck(String id) {
		StringBuilder sb = new StringBuilder();
		// The two spaces after table are plain whitespace between the tag name and its attribute,
		// which HTML accepts.
		sb.append("         <table  id='" + id + "' class='display' cellspacing='0'>" + EOL);
		// This is the only fragment in the method without EOL, so the header row's opening tr
		// follows on the same output line.
		sb.append("         <thead>");
		sb.append("         <tr>" + EOL);
		sb.append("           <th style='width:8%'>Segment ID</th>" + EOL);
		sb.append("           <th style='width:8%'>Block ID</th>" + EOL);
		sb.append("           <th style='width:30%'>Source</th>" + EOL);
		sb.append("           <th style='width:30%'>Target</th>" + EOL);
		sb.append("           <th style='width:16%'>Notes</th>" + EOL);
		sb.append("           <th style='width:8%'>Comment</th>" + EOL);
		sb.append("         </tr>" + EOL);
		sb.append("         </thead>" + EOL);
		sb.append("         <tbody>" + EOL);
		sb.append("         <tr>" + EOL);
		sb.append("           <td class='id'>73</td>" + EOL);
		sb.append("           <td class='id'>1-73-1</td>" + EOL);
		sb.append("           <td class='segment'>Problem Report_Cheat sheet</td>" + EOL);
		sb.append("           <td class='segment'>Rapport de probl\u00e8me_Aide-m\u00e9m.</td>" + EOL);
		// The notes cell holds only a non-breaking space entity, the filler used in most notes
		// cells of the check tables.
		sb.append("           <td>&#160;</td>" + EOL);
		// Each double quote in the message is escaped as \" so the period appears in quotes in the
		// output.
		sb.append("           <td>Target ends with \".\" but source is missing \".\" at the end.</td>" + EOL);
		sb.append("         </tr>" + EOL);
		sb.append("         </tbody>" + EOL);
		sb.append("         </table>" + EOL);
		
		return sb.toString();
	}

	/**
	 * Returns a two-row table of terminology findings. The hilite span marks the term in the
	 * source, and the comment gives that term followed by a value in parentheses, both as literal
	 * text.
	 */
	public String getTerminologyCheck(String id) {
		StringBuffer sb = new StringBuffer();
		// As in getPunctuationTable, no fragment adds EOL, so the whole table is one line of
		// output.
		sb.append("<table id='" + id + "' class='display' cellspacing='0'>");
		sb.append("         <thead>");
		sb.append("         <tr>");
		sb.append("           <th style='width:8%'>Segment ID</th>");
		sb.append("           <th style='width:8%'>Block ID</th>");
		sb.append("           <th style='width:30%'>Source</th>");
		sb.append("           <th style='width:30%'>Target</th>");
		sb.append("           <th style='width:16%'>Notes</th>");
		sb.append("           <th style='width:8%'>Comment</th>");
		sb.append("         </tr>");
		sb.append("         </thead>");
		sb.append("         <tbody>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>1</td>");
		sb.append("           <td class='id'>1-1-1</td>");
		// The highlighted term includes the underscore, so the span covers the whole token rather
		// than one part of it.
		sb.append("           <td class='segment'>Problem <span class='hilite'>Report_Empty</span></td>");
		sb.append("           <td class='segment'>Rapport de probl\u00e8me _Vide</td>");
		sb.append("           <td>&#160;</td>");
		// The comment repeats the highlighted term exactly as marked, followed by the value in
		// parentheses and a period.
		sb.append("           <td>Incorrect terminology: Report_Empty (Translate-as-Empty-Report).</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>138</td>");
		sb.append("           <td class='id'>1-138-1</td>");
		// Only one word of this long segment is highlighted. The rest of the text is copied as is,
		// including its punctuation and spacing.
		sb.append("           <td class='segment'>Without pre-conceived ideas develop as many potential countermeasures as possible.Utilize your network of <span class='hilite'>team</span> members for ideas to get diverse opinions from inside and outside the company.</td>");
		sb.append("           <td class='segment'>Sans id\u00e9es pr\u00e9con\u00e7ues, d\u00e9veloppez autant de contre-mesures que possible. R\u00e9coltez des id\u00e9es aupr\u00e8s de votre r\u00e9seau de membres de l'\u00e9quipe pour obtenir des opinions diverses tant au sein qu'\u00e0 l'ext\u00e9rieur de la soci\u00e9t\u00e9.</td>");
		sb.append("           <td>&#160;</td>");
		// This comment has the same shape as the first row's: the term, then the value in
		// parentheses, then a period.
		sb.append("           <td>Incorrect terminology: team (NOTEAM).</td>");
		sb.append("         </tr>");
		sb.append("         </tbody>");
		sb.append("         </table>");

		return sb.toString();
	}

	/**
	 * Returns a two-row table for segments 109 and 121, whose source and target match rows of
	 * getPunctuationTable. Here the highlight is on the word before the apostrophe, and the
	 * comment says the quoted word is absent from the target.
	 */
	public String getUntranslatableCheck(String id) {
		StringBuffer sb = new StringBuffer();
		// As in getTerminologyCheck, no fragment adds EOL, so the returned table is a single line.
		sb.append("<table id='" + id + "' class='display' cellspacing='0'>");
		sb.append("         <thead>");
		sb.append("         <tr>");
		sb.append("           <th style='width:8%'>Segment ID</th>");
		sb.append("           <th style='width:8%'>Block ID</th>");
		sb.append("           <th style='width:30%'>Source</th>");
		sb.append("           <th style='width:30%'>Target</th>");
		sb.append("           <th style='width:16%'>Notes</th>");
		sb.append("           <th style='width:8%'>Comment</th>");
		sb.append("         </tr>");
		sb.append("         </thead>");
		sb.append("         <tbody>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>109</td>");
		sb.append("           <td class='id'>1-109-1</td>");
		// The span covers only the letters before the apostrophe, so the apostrophe stays outside
		// the highlight. That is the reverse of how the same segment is marked in
		// getPunctuationTable.
		sb.append("           <td class='segment'>What <span class='hilite'>KPI</span>'s will fixing this problem impact?</td>");
		sb.append("           <td class='segment'>Quels indicateurs cl\u00e9s de performances seront affect\u00e9s par la r\u00e9solution de ce probl\u00e8me ?</td>");
		sb.append("           <td>&#160;</td>");
		// The message quotes the word with \" escapes. Both rows carry the same text because both
		// flag the same word.
		sb.append("           <td>\"KPI\" is not in the target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>121</td>");
		sb.append("           <td class='id'>1-121-1</td>");
		sb.append("           <td class='segment'>Select the Prioritized Problem{8} to solve - through establishing priorities - (Importance, Urgency, Cost, <span class='hilite'>KPI</span>'s){9}3.</td>");
		sb.append("           <td class='segment'>S\u00e9lectionnez le probl\u00e8me prioritaire {8} \u00e0 r\u00e9soudre - en fixant des priorit\u00e9s - (Importance, urgence, co\u00fbt, indicateurs cl\u00e9s de performances){9}3.</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"KPI\" is not in the target.</td>");
		sb.append("         </tr>");
		sb.append("         </tbody>");
		sb.append("         </table>");

		return sb.toString();
	}

	/**
	 * Returns a 22-row table of source words that the comment says should be translated in the
	 * target. Several source and target pairs occur twice under different segment IDs: 21 and 93,
	 * 31 and 127, 69 and 180, 70 and 181. Rows are in ascending segment order, and each row is
	 * eight appends, so adding a row means copying all eight.
	 */
	public String getUntranslatedText(String id) {
		StringBuffer sb = new StringBuffer();
		// No fragment in this method adds EOL either, so the returned table is one line.
		sb.append("<table id='" + id + "' class='display' cellspacing='0'>");
		sb.append("         <thead>");
		sb.append("         <tr>");
		sb.append("           <th style='width:8%'>Segment ID</th>");
		sb.append("           <th style='width:8%'>Block ID</th>");
		sb.append("           <th style='width:30%'>Source</th>");
		sb.append("           <th style='width:30%'>Target</th>");
		sb.append("           <th style='width:16%'>Notes</th>");
		sb.append("           <th style='width:8%'>Comment</th>");
		sb.append("         </tr>");
		sb.append("         </thead>");
		sb.append("         <tbody>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>21</td>");
		sb.append("           <td class='id'>1-21-1</td>");
		// Highlight and comment are written by hand. The word inside the span and the quoted word
		// in the comment must be kept identical when a row is edited, since nothing here derives
		// one from the other.
		sb.append("           <td class='segment'>{1}Standard {2}/ ideal <span class='hilite'>situation</span>{3}</td>");
		sb.append("           <td class='segment'>{1}Standard{2}/ situation id\u00e9ale{3}</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"situation\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>25</td>");
		sb.append("           <td class='id'>1-25-1</td>");
		// The brace markers {1} to {3} surround the text in both columns and stay in place as
		// plain text.
		sb.append("           <td class='segment'>{1}Impact{2}Why <span class='hilite'>important</span> to business?{3}</td>");
		sb.append("           <td class='segment'>{1}Impact{2}Pourquoi est-ce important pour l'entreprise ?{3}</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"important\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>31</td>");
		sb.append("           <td class='id'>1-31-1</td>");
		sb.append("           <td class='segment'>What (Brainstorm on <span class='hilite'>solutions</span>)</td>");
		sb.append("           <td class='segment'>Quoi (Effectuer un remue-m\u00e9ninges pour trouver des solutions)</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"solutions\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>69</td>");
		sb.append("           <td class='id'>1-69-1</td>");
		sb.append("           <td class='segment'>Problem is broken down, the <span class='hilite'>situation</span> is understood</td>");
		sb.append("           <td class='segment'>Le probl\u00e8me a \u00e9t\u00e9 analys\u00e9, la situation est claire</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"situation\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>70</td>");
		sb.append("           <td class='id'>1-70-1</td>");
		// Two spans each wrap a single letter inside the words, and the comment names that letter
		// once. A finding repeated within one segment is thus reported as a single entry.
		sb.append("           <td class='segment'>The rootcau<span class='hilite'>s</span>e(<span class='hilite'>s</span>) of the problem are found.</td>");
		sb.append("           <td class='segment'>La(Les) cause(s) racine(s) du probl\u00e8me est(sont) d\u00e9couverte(s).</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"s\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>93</td>");
		sb.append("           <td class='id'>1-93-1</td>");
		sb.append("           <td class='segment'>{1}Standard {2}/ ideal <span class='hilite'>situation</span>{3}</td>");
		sb.append("           <td class='segment'>{1}Standard{2}/ situation id\u00e9ale{3}</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"situation\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>94</td>");
		sb.append("           <td class='id'>1-94-1</td>");
		sb.append("           <td class='segment'>{1}Is there a current <span class='hilite'>standard</span>?</td>");
		sb.append("           <td class='segment'>{1}Existe-t-il un standard actuel ?</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"standard\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>96</td>");
		sb.append("           <td class='id'>1-96-1</td>");
		// When two words are flagged in one segment, each gets its own span, and the comment joins
		// them in source order with a comma and a space.
		sb.append("           <td class='segment'>To be effective, RCA must be performed systematically, with <span class='hilite'>conclusions</span> and <span class='hilite'>causes</span> backed up by documented evidence.</td>");
		sb.append("           <td class='segment'>Pour \u00eatre efficace, l'analyse de la cause racine (ACR) doit \u00eatre effectu\u00e9e syst\u00e9matiquement, avec les conclusions et les causes soutenues par des preuves document\u00e9es.</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"conclusions, causes\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>97</td>");
		sb.append("           <td class='id'>1-97-1</td>");
		// Segments 97 and 140 flag the same word in different sentences, so the same message text
		// appears in both rows.
		sb.append("           <td class='segment'>Can you prove <span class='hilite'>cause</span> and effect?{3}</td>");
		sb.append("           <td class='segment'>Pouvez-vous prouver le rapport de cause \u00e0 effet ?{3}</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"cause\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>105</td>");
		sb.append("           <td class='id'>1-105-1</td>");
		sb.append("           <td class='segment'>{1}Impact {2}-{3}{4}Why <span class='hilite'>important</span> to the business?{5}</td>");
		sb.append("           <td class='segment'>{1}Impact {2}-{3}{4}Pourquoi est-ce important pour l'entreprise ?{5}</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"important\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>127</td>");
		sb.append("           <td class='id'>1-127-1</td>");
		sb.append("           <td class='segment'>What (Brainstorm on <span class='hilite'>solutions</span>)</td>");
		sb.append("           <td class='segment'>Quoi (Effectuer un remue-m\u00e9ninges pour trouver des solutions)</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"solutions\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>138</td>");
		sb.append("           <td class='id'>1-138-1</td>");
		// Segment 138 also appears in getTerminologyCheck with a different word highlighted. Each
		// table marks only the word its own finding concerns.
		sb.append("           <td class='segment'>Without pre-conceived ideas develop as many potential countermeasures as possible.Utilize your network of team members for ideas to get diverse <span class='hilite'>opinions</span> from inside and outside the company.</td>");
		sb.append("           <td class='segment'>Sans id\u00e9es pr\u00e9con\u00e7ues, d\u00e9veloppez autant de contre-mesures que possible. R\u00e9coltez des id\u00e9es aupr\u00e8s de votre r\u00e9seau de membres de l'\u00e9quipe pour obtenir des opinions diverses tant au sein qu'\u00e0 l'ext\u00e9rieur de la soci\u00e9t\u00e9.</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"opinions\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>140</td>");
		sb.append("           <td class='id'>1-140-1</td>");
		sb.append("           <td class='segment'>Our hypothesis is if we do this...we will eliminate the root <span class='hilite'>cause</span>.{2}</td>");
		sb.append("           <td class='segment'>Notre hypoth\u00e8se est la suivante : si nous agissons ainsi, nous \u00e9liminerons la cause racine.{2}</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"cause\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>145</td>");
		sb.append("           <td class='id'>1-145-1</td>");
		sb.append("           <td class='segment'>Build <span class='hilite'>consensus</span> with others{4}</td>");
		sb.append("           <td class='segment'>Cr\u00e9er un consensus avec autrui{4}</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"consensus\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>152</td>");
		sb.append("           <td class='id'>1-152-1</td>");
		sb.append("           <td class='segment'>{1}With united <span class='hilite'>efforts</span>, implement countermeasures with speed and persistence- give a status report on your implementation plan.</td>");
		sb.append("           <td class='segment'>{1}En unissant vos efforts, mettez en \u0153uvre des contre-mesures rapidement et de mani\u00e8re persistante ; faites un rapport d'\u00e9tat sur votre projet de mise en \u0153uvre.</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"efforts\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>153</td>");
		sb.append("           <td class='id'>1-153-1</td>");
		sb.append("           <td class='segment'>Share progress by following the correct reporting, informing, and consulting <span class='hilite'>communication</span> procedures.</td>");
		sb.append("           <td class='segment'>Partagez l'\u00e9volution du projet en suivant les proc\u00e9dures de communication ad\u00e9quates, \u00e0 savoir \u00e9tablir des rapports, informer autrui et demander des conseils.</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"communication\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>157</td>");
		sb.append("           <td class='id'>1-157-1</td>");
		// The braces here enclose words as well as numbers, and they appear in both columns. They
		// are not HTML, so the browser shows them as typed.
		sb.append("           <td class='segment'>{Name of a person/not a department}{4}- Identfiy supporting members, groups, <span class='hilite'>sections</span>, or departments that will be required to support the implementation{5}- Identify the timing for each step to be fully implemented.{6}</td>");
		sb.append("           <td class='segment'>{Nom d'une personne/pas un d\u00e9partement}{4}- D\u00e9signez les membres, groupes, sections ou d\u00e9partements de soutien qui seront requis pour soutenir la mise en \u0153uvre{5}- D\u00e9terminez la dur\u00e9e n\u00e9cessaire \u00e0 l'accomplissement de chaque \u00e9tape.{6}</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"sections\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>173</td>");
		sb.append("           <td class='id'>1-173-1</td>");
		sb.append("           <td class='segment'>The target is set on the prioritized problem at the <span class='hilite'>point</span> of occurrence {4}{5}</td>");
		sb.append("           <td class='segment'>L'objectif est fix\u00e9 sur base du probl\u00e8me prioritaire sur le point d'apparition{4}{5}</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"point\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>175</td>");
		sb.append("           <td class='id'>1-175-1</td>");
		// Words that differ only by a plural ending, as in this row and the next, are separate
		// findings, each with its own quoted text.
		sb.append("           <td class='segment'>Set successful processes as new <span class='hilite'>standards</span> (Standardize){2}2.</td>");
		sb.append("           <td class='segment'>D\u00e9finissez les processus fructueux comme nouveaux standards (Standardiser){2}2.</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"standards\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>176</td>");
		sb.append("           <td class='id'>1-176-1</td>");
		sb.append("           <td class='segment'>Share the new <span class='hilite'>standard</span> {3}3.</td>");
		sb.append("           <td class='segment'>Partagez le nouveau standard {3}3.</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"standard\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>180</td>");
		sb.append("           <td class='id'>1-180-1</td>");
		sb.append("           <td class='segment'>Problem is broken down, the <span class='hilite'>situation</span> is understood</td>");
		sb.append("           <td class='segment'>Le probl\u00e8me a \u00e9t\u00e9 analys\u00e9, la situation est claire</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"situation\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         <tr>");
		sb.append("           <td class='id'>181</td>");
		sb.append("           <td class='id'>1-181-1</td>");
		// This row's content repeats that of segment 70 apart from the two ID cells.
		sb.append("           <td class='segment'>The rootcau<span class='hilite'>s</span>e(<span class='hilite'>s</span>) of the problem are found.</td>");
		sb.append("           <td class='segment'>La(Les) cause(s) racine(s) du probl\u00e8me est(sont) d\u00e9couverte(s).</td>");
		sb.append("           <td>&#160;</td>");
		sb.append("           <td>\"s\" should be translated in target.</td>");
		sb.append("         </tr>");
		sb.append("         </tbody>");
		// The spaces after the closing tag stay at the end of the returned string.
		sb.append("         </table>  ");

		return sb.toString();
	}
}
