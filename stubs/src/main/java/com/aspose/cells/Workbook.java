// Stand-in for com.aspose.cells.Workbook (with WorksheetCollection) of Aspose.Cells for Java, which
// no public repository serves. save writes the sheets as a SpreadsheetML 2003 XML workbook, which
// spreadsheet programs open under an .xls name.
package com.aspose.cells;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class Workbook {

    public class WorksheetCollection {
        public int add() {
            sheets.add(new Worksheet("Sheet" + (sheets.size() + 1)));
            return sheets.size() - 1;
        }

        public Worksheet get(int index) {
            return sheets.get(index);
        }
    }

    private final List<Worksheet> sheets = new ArrayList<>();

    public Workbook() {
        getWorksheets().add();
    }

    public WorksheetCollection getWorksheets() {
        return new WorksheetCollection();
    }

    /**
     * Aspose.Cells picks the save format from the file extension and writes a binary Excel 97-2003
     * file for an .xls name. This stub writes SpreadsheetML 2003 XML whatever the name, and it
     * adds none of the evaluation-warning sheet that Aspose.Cells adds when no licence is set.
     */
    public void save(String fileName) throws IOException {
        StringBuilder styles = new StringBuilder();
        StringBuilder body = new StringBuilder();
        int styleCount = 0;
        for (Worksheet sheet : sheets) {
            body.append("<Worksheet ss:Name=\"").append(xml(sheet.getName())).append("\"><Table>");
            for (Map.Entry<Integer, Integer> width : sheet.columnWidths.entrySet()) {
                body.append("<Column ss:Index=\"").append(width.getKey() + 1).append("\" ss:Width=\"")
                        .append(Math.max(30, width.getValue() * 6)).append("\"/>");
            }
            for (Map.Entry<Integer, Cells.Row> row : sheet.getCells().rows.entrySet()) {
                String styleId = null;
                if (row.getValue().style != null) {
                    styleId = "s" + (++styleCount);
                    styles.append(row.getValue().style.toXml(styleId));
                }
                String styleAttr = styleId == null ? "" : " ss:StyleID=\"" + styleId + "\"";
                body.append("<Row ss:Index=\"").append(row.getKey() + 1).append('"').append(styleAttr).append('>');
                for (Map.Entry<Integer, Cells.Cell> cell : row.getValue().cells.entrySet()) {
                    Object value = cell.getValue().value;
                    String type = value instanceof Number ? "Number" : "String";
                    body.append("<Cell ss:Index=\"").append(cell.getKey() + 1).append('"').append(styleAttr)
                            .append("><Data ss:Type=\"").append(type).append("\">")
                            .append(xml(value == null ? "" : value.toString())).append("</Data></Cell>");
                }
                body.append("</Row>\n");
            }
            body.append("</Table></Worksheet>\n");
        }
        try (Writer out = Files.newBufferedWriter(Paths.get(fileName), StandardCharsets.UTF_8)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n"
                    + "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" "
                    + "xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n<Styles>" + styles + "</Styles>\n");
            out.write(body.toString());
            out.write("</Workbook>\n");
        }
    }

    private static String xml(String text) {
        return StringEscapeUtils.escapeXml(text);
    }
}
