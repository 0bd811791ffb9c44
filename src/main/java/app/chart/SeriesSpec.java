/*
 * Holds display settings for one chart series (type, width, label, marker, visibility, index)
 * together with its source of color and range data and a list of points. The copy helpers rebuild
 * a spec from the same settings, carrying points over only on request.
 */
package app.chart;

import com.ralvevex.ChartProCommon.Service.PriceBar;
import java.util.ArrayList;

/**
 * Represents one series in a complete chart.
 */
public class SeriesSpec {
    private int count;
    private float width;
    private int index;
    private RangeProvider source;
    /**
     * Public and mutable; each spec starts with its own empty list.
     */
    public ArrayList<PriceBar> points;
    private String label;
    private PriceField marker;
    private boolean visible;
    private SeriesType type;

    public SeriesSpec(RangeProvider source) {
        // Defaults: index 0, undefined type, count 0, visible, width 0, no label or marker.
        this(source, 0, SeriesType.Undefined, 0, true, 0, null, null);
    }

    public SeriesSpec(RangeProvider source, int index, SeriesType type, int count, boolean visible, float width, String label, PriceField marker) {
        this.source = source;
        this.index = index;
        this.type = type;
        this.visible = visible;
        this.count = count;
        this.width = width;
        this.label = label;
        this.marker = marker;

        this.points = new ArrayList<>();
    }

    /**
     * Same settings with a new empty point list.
     */
    public static SeriesSpec copy(SeriesSpec spec) {
        return SeriesSpec.copyWith(spec, false);
    }

    public static SeriesSpec copyWith(SeriesSpec spec, boolean copyPoints) {
        SeriesSpec result = new SeriesSpec(spec.source, spec.index, spec.type, spec.count, spec.visible, spec.width, spec.label, spec.marker);

        if (copyPoints) {
            // Shallow copy: the list is new but the bars are shared.
            result.points = new ArrayList<>(spec.points);
        }

        return result;
    }

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    public RangeProvider getSource() {
        return source;
    }

    public float getWidth() {
        return width;
    }

    public PriceField getMarker() {
        return marker;
    }

    public SeriesType getType() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
