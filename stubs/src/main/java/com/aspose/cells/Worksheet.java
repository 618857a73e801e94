// Stand-in for com.aspose.cells.Worksheet of Aspose.Cells for Java (not served publicly): a named
// sheet of cells whose column widths autoFitColumns sets from the longest value.
package com.aspose.cells;

import java.util.TreeMap;

public class Worksheet {

    private String name;
    private final Cells cells = new Cells();
    final TreeMap<Integer, Integer> columnWidths = new TreeMap<>();

    Worksheet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Cells getCells() {
        return cells;
    }

    public void autoFitColumns() {
        columnWidths.clear();
        for (Cells.Row row : cells.rows.values()) {
            row.cells.forEach((column, cell) -> columnWidths.merge(column,
                    Math.min(255, String.valueOf(cell.value).length()), Math::max));
        }
    }
}
