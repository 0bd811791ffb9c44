/*
 * Maps integer codes to legend corners and back; any code other than 0 to 3 maps to Invisible.
 */
package com.ralvevex.ChartProCommon.Chart;

/**
 * Specifies the Legend position
 */
public enum LegendPosition {
    Invisible(-1),
    TopLeft(0),
    TopRight(1),
    BottomLeft(2),
    BottomRight(3);

    private int code;

    /**
     * Invisible has code -1 but has no case of its own; it comes from the default, so -1 and, for
     * example, 9 both give Invisible.
     */
    public static LegendPosition fromCode(int code) {
        LegendPosition value = Invisible;

        switch (code) {
            case 0:
                value = TopLeft;
                break;
            case 1:
                value = TopRight;
                break;
            case 2:
                value = BottomLeft;
                break;
            case 3:
                value = BottomRight;
                break;
        }

        return value;
    }

    private LegendPosition(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
