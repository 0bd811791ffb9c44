/*
 * Holds a validity flag, a count and two more flags for one indicator on a ChartView; merge folds
 * another record into this one.
 */
package com.ralvevex.ChartProCommon.Chart;

import com.ralvevex.ChartProCommon.Chart.Indicators.IndicatorBase;

class SeriesState {
    private boolean valid = true;
    private ChartView adapter;
    private int count;
    private boolean flagged;
    private boolean enabled;
    private IndicatorBase indicator;
    public SeriesState(IndicatorBase indicator, ChartView adapter) {
        this.indicator = indicator;
        this.adapter = adapter;
    }

    public boolean getValid() {
        return this.valid;
    }

    public ChartView getAdapter() {
        return adapter;
    }

    public int getCount() {
        return count;
    }

    public IndicatorBase getIndicator() {
        return indicator;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getFlagged() {
        return flagged;
    }

    /**
     * flagged is ORed, valid ANDed, count takes the larger value and enabled is ANDed. Since
     * enabled starts false, a fresh state stays disabled after any merge until setEnabled(true).
     */
    public void merge(SeriesState state) {
        flagged = flagged || state.flagged;
        valid = valid && state.valid;
        count = Math.max(count, state.count);
        enabled = enabled && state.enabled;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setFlagged(boolean flag) {
        this.flagged = flag;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
