// Stand-in for com.aspose.cells.Style (and its Font) of Aspose.Cells for Java (not served
// publicly): the shading and font colour of a row; pattern 1 is a solid fill.
package com.aspose.cells;

public class Style {

    public static class Font {
        Color color;

        public void setColor(Color color) {
            this.color = color;
        }
    }

    Color foregroundColor;
    Color backgroundColor;
    int pattern;
    private final Font font = new Font();

    public void setForegroundColor(Color color) {
        foregroundColor = color;
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }

    public Font getFont() {
        return font;
    }

    /** The SpreadsheetML 2003 style element of this style under the given id. */
    String toXml(String id) {
        StringBuilder xml = new StringBuilder("<Style ss:ID=\"" + id + "\">");
        Color fill = pattern == 1 && foregroundColor != null ? foregroundColor : backgroundColor;
        if (fill != null) {
            xml.append("<Interior ss:Color=\"").append(fill.toHex()).append("\" ss:Pattern=\"Solid\"/>");
        }
        if (font.color != null) {
            xml.append("<Font ss:Color=\"").append(font.color.toHex()).append("\"/>");
        }
        return xml.append("</Style>").toString();
    }
}
