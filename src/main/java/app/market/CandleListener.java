/*
 * Receives streamed price bars, either one bar for a symbol and interval or a list at once.
 */
package app.market;

import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import app.chart.Timeframe;

import java.util.List;

public interface CandleListener {
    public void onCandle(SymbolDetails symbol, Timeframe interval, PriceBar incoming);

    void onBatch(List incoming);
}
