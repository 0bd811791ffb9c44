/*
 * Computes the vertical-horizontal filter over the last N closes: the spread between the highest
 * and lowest close divided by the sum of absolute close-to-close changes. N comes from an
 * MAIndicatorConfigExt and defaults to 28, and a single curve is drawn in the config's colour. The
 * static helper does all the arithmetic, while the instance methods size the history and the
 * warm-up from N.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VHFIndicator extends IndicatorBase {

    public VHFIndicator()
    {
        super();
        setCalculationDirection(false);
        MAIndicatorConfigExt config = new MAIndicatorConfigExt("VHF", "Vertical-Horizontal filter", 28, Color.RED, this.getClass().getName());
        this.setConfig(config);
    }

    public static double calculateVHF(int i, List<PriceBar> prices, int n) {
        if (i - n + 1 < 0) {  // first element in the interval out of bounds
            return 0;
        }

        double MaxHCP = 0, MinLCP = 0;
        // Scans the N closes from i back to i − N + 1, seeding both the maximum and the minimum
        // with close i.
        for (int j = i; j > i - n; j--) {
            if (j == i) {
                MaxHCP = MinLCP = prices.get(i).close;
            } else {
                MaxHCP = Math.max(MaxHCP, prices.get(j).close);
                MinLCP = Math.min(MinLCP, prices.get(j).close);
            }
        }

        double HCP_LCP = Math.abs(MaxHCP - MinLCP);
        double total = 0.0;

        // Stops one short of the window start because each step also reads j − 1, which gives N −
        // 1 differences over the same N closes. Example: with N 3 and closes 10, 12, 11, the
        // spread is 2 and the total is 2 + 1 = 3, so VHF ≈ 0.667.
        for (int j = i; j > i - n + 1; j--) {
            total += Math.abs(prices.get(j).close - prices.get(j - 1).close);
        }

        // A flat window has no movement and returns 0 instead of dividing by zero.
        return (total != 0) ? (HCP_LCP / total) : 0;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> curves, List<PriceBar> prices, int priceIndex, int curveIndex) {
        double vhf = calculateVHF(priceIndex, prices, ((MAIndicatorConfigExt) getConfig()).getN());
        return new PriceBar(vhf, vhf, vhf, vhf, 0.0, prices.get(priceIndex).time);
    }

    /**
     * Fetches N − 1 extra bars; defValue 100 with N 28 gives 127.
     */
    @Override
    protected int getFetchLength(int defValue) {
        return defValue + ((MAIndicatorConfig) getConfig()).getN() - 1;
    }

    @Override
    protected void initializeCurveNames()
    {
        ArrayList<String> names = new ArrayList<String>(Arrays.asList(getConfig().getRootName()));
        this.setCurveNames(names);
    }

    /**
     * Only an MAIndicatorConfigExt built for this class is accepted; any other config leaves the
     * current one in place.
     */
    @Override
    public void setConfig(IndicatorConfig cfg)
    {
        if (cfg != null && cfg instanceof MAIndicatorConfigExt &&
                cfg.getInstanceClassName().compareTo(this.getClass().getName()) == 0) {
            this.setColor(((MAIndicatorConfigExt) cfg).getColor());
            super.setConfig(cfg);
        }
    }

    /**
     * First index with a full window of N closes, matching the helper's bounds check.
     */
    @Override
    protected int getForwardDirectionMinValue(int defValue)
    {
        return ((MAIndicatorConfig)getConfig()).getN() - 1;
    }

    @Override
    protected boolean isArrayCompleted(int i, int totalLength)
    {
        return i >= totalLength;
    }
}
