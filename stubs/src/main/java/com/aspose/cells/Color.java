// Stand-in for com.aspose.cells.Color of Aspose.Cells for Java, which no public repository serves:
// an RGB colour with the named colours the TransCheck XLS report uses.
package com.aspose.cells;

public class Color {

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color getRed() {
        return new Color(0xFF0000);
    }

    public static Color getWhite() {
        return new Color(0xFFFFFF);
    }

    public static Color getChartreuse() {
        return new Color(0x7FFF00);
    }

    public static Color getCornsilk() {
        return new Color(0xFFF8DC);
    }

    String toHex() {
        return String.format("#%06X", rgb);
    }
}
