/*
 * Kinds of chart annotation; Text is the only constant.
 */
package app.chart.drawing;

public enum AnnotationKind {
    Text
}
