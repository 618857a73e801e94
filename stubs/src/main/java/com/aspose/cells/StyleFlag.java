// Stand-in for com.aspose.cells.StyleFlag of Aspose.Cells for Java (not served publicly): which
// parts of a Style Cells.applyRowStyle applies.
package com.aspose.cells;

public class StyleFlag {

    boolean cellShading;
    boolean fontColor;

    public void setCellShading(boolean cellShading) {
        this.cellShading = cellShading;
    }

    public void setFontColor(boolean fontColor) {
        this.fontColor = fontColor;
    }
}
