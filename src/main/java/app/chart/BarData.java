package app.chart;

import java.util.Date;

/**
 * Screen layout of one drawn bar: its x position, its date and the spacing to its neighbour.
 */
public class BarData {
    private float x;
    private Date date;
    private float spacing;
    private boolean centered;

    public BarData(float x, Date date, float spacing, boolean centered) {
        this.x = x;
        this.date = date;
        this.spacing = spacing;
        this.centered = centered;
    }

    public float getX() {
        return x;
    }

    public Date getDate() {
        return date;
    }

    public float getSpacing() {
        return spacing;
    }

    /**
     * True for a half-width bar at an edge of the chart.
     */
    public boolean isCentered() {
        return centered;
    }

    public boolean isContiguous() {
        return centered;
    }

    /**
     * Pixels per bar step.
     */
    public float getMaxValue() {
        return spacing;
    }
}
