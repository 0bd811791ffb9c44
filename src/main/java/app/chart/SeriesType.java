/*
 * Chart series drawing styles, each paired with a fixed integer code from 0 to 7.
 */
package app.chart;

public enum SeriesType {
    Undefined(0),
    Line(1),
    Bar(2),
    HiLowRange(3),
    Candlestick(4),
    DottedLine(5),
    MarkBars(6),
    Arrow(7);

    private int value;

    SeriesType(int value) {
        this.value = value;
    }
}
