// Stand-in for com.aspose.cells.Cells (with Cell, Row and RowCollection) of Aspose.Cells for Java
// (not served publicly): the cell values and row styles of one worksheet.
package com.aspose.cells;

import java.util.TreeMap;

public class Cells {

    public static class Cell {
        Object value;

        public void setValue(Object value) {
            this.value = value;
        }
    }

    public static class Row {
        final TreeMap<Integer, Cell> cells = new TreeMap<>();
        Style style;
        private final Style editable = new Style();

        public Style getStyle() {
            return editable;
        }
    }

    public class RowCollection {
        public Row get(int index) {
            return rows.computeIfAbsent(index, i -> new Row());
        }
    }

    final TreeMap<Integer, Row> rows = new TreeMap<>();

    public Cell get(int row, int column) {
        return getRows().get(row).cells.computeIfAbsent(column, c -> new Cell());
    }

    public RowCollection getRows() {
        return new RowCollection();
    }

    /** Gives the row the parts of the style that the flag names. */
    public void applyRowStyle(int row, Style style, StyleFlag flag) {
        Row r = getRows().get(row);
        Style applied = r.style != null ? r.style : new Style();
        if (flag.cellShading) {
            applied.foregroundColor = style.foregroundColor;
            applied.backgroundColor = style.backgroundColor;
            applied.pattern = style.pattern;
        }
        if (flag.fontColor) {
            applied.getFont().setColor(style.getFont().color);
        }
        r.style = applied;
    }
}
