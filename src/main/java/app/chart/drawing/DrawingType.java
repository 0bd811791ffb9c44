/*
 * Lists the drawing tool choices, from None and Select through each tool.
 */
package app.chart.drawing;

public enum DrawingType {
    None, Select, Line, FibonacciFan, FibonacciArc, FibonacciRetracements, Text, TrendLine, Channel
}
