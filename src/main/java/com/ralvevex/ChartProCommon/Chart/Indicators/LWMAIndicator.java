/*
 * Computes a linearly weighted moving average of closes as one curve. It reuses the SMA indicator
 * and replaces only the per-bar calculation. The constructor installs a default config with a
 * period of 10.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

public class LWMAIndicator extends SMAIndicator {

    public LWMAIndicator() {
        super();
        setConfig(new MAIndicatorConfig("LWMA","Linear weighted moving Average",10,true, 0, -65536,this.getClass().getName()));
    }

    /**
     * Returns 0.0 when fewer than n bars end at pos. Example with n=3 and closes 10, 11, 12 ending
     * at pos: (12*3 + 11*2 + 10*1) / 6 = 68/6 ≈ 11.33. weightTotal is n(n+1)/2, so the NaN branch
     * is reached only when n is not positive.
     */
    public static double calculateLWMA(int pos, List<PriceBar> prices, int n) {
        double sum = 0.0;
        int weight = n;
        if (pos - n + 1 < 0)
            return 0.0;
        int weightTotal = 0;
        // newest bar gets weight n, oldest bar gets weight 1
        for (int k = pos; k >= pos - (n - 1); k--, weight--) {
            sum += prices.get(k).close*weight;
            weightTotal += weight;
        }
        double res = weightTotal > 0 ? sum / weightTotal : Double.NaN;
        return res;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> indicatorValues, List<PriceBar> prices, int pos, int curveNumber) {
        double res = calculateLWMA(pos, prices, ((MAIndicatorConfig) getConfig()).getN());

        return new PriceBar(res,res,res,res,0.0,prices.get(pos).time);
    }
}
