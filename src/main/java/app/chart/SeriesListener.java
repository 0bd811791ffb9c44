package app.chart;

import com.ralvevex.ChartProCommon.Service.PriceBar;

public interface SeriesListener {
    void onCountChanged(int barCount);

    /**
     * Sent after a full load, or instead of onBarChanged when forecast bars were trimmed.
     */
    void onDataReady(DataSeries series);

    /**
     * Called when a bar was added or updated.
     */
    void onBarChanged(DataSeries series, PriceBar bar, boolean created);
}
