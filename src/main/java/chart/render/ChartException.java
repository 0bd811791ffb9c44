package chart.render;

/**
 * Thrown when a chart cannot be laid out or drawn with the given setup.
 */
public class ChartException extends Exception {

    public ChartException(String detailMessage) {
        super(detailMessage);
    }
}
