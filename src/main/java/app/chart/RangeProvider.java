/*
 * Supplies per-bar color overrides and fixed maximum and minimum values for a chart series.
 */
package app.chart;

import com.ralvevex.ChartProCommon.Service.PriceBar;
import java.util.List;

public interface RangeProvider {
    public Integer getColorOverride(int index, List<PriceBar> series, int indexOffset);
    double getFixedMaxValue();
    double getFixedMinValue();
}
