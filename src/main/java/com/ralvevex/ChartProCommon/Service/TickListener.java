package com.ralvevex.ChartProCommon.Service;

import app.chart.Timeframe;

/**
 * Receives each new or updated bar of a subscribed symbol and timeframe.
 */
public interface TickListener {
    void onTick(SymbolDetails symbol, Timeframe timeframe, PriceBar bar);
}
