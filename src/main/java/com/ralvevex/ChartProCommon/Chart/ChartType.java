/*
 * Maps integer codes 0 to 3 to chart types and back; fromCode returns Line for any unknown code.
 */
package com.ralvevex.ChartProCommon.Chart;

/**
 * Type of chart
 */
public enum ChartType {
    Line(0),
    Area(1),
    Candlestick(2),
    OHLC(3);

    private int code;

    /**
     * Defaults to Line, so a stored code outside 0 to 3, for example 7, reads back as a line
     * chart.
     */
    public static ChartType fromCode(int code) {
        ChartType value = Line;

        switch (code) {
            case 0:
                value = Line;
                break;
            case 1:
                value = Area;
                break;
            case 2:
                value = Candlestick;
                break;
            case 3:
                value = OHLC;
                break;
        }

        return value;
    }

    private ChartType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
