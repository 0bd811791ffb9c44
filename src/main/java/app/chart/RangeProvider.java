package app.chart;

import java.util.List;

public interface RangeProvider {
    public Integer getColorOverride(int index, List series, int indexOffset);
    double getFixedMaxValue();
    double getFixedMinValue();
}
