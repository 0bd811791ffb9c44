/*
 * Divides each bar's true range, taken from TRIndicator, by a wider range measured over the last N
 * bars and the close just before them. N comes from an MAIndicatorConfigExt and defaults to 14.
 * The static helper does all the work, and a guide line at 0.5 is drawn beside the single curve.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.IndexedValue;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VRIndicator extends IndicatorBase {

    public VRIndicator()
    {
        super();
        setCalculationDirection(false);
        MAIndicatorConfigExt config = new MAIndicatorConfigExt("VR", "Volume ratio", 14, Color.RED, this.getClass().getName());
        this.setConfig(config);
    }

    public static double calculateVR(int i, List<PriceBar> prices, int n) {
        // Needs N bars before i because the close at i − N is read.
        if (i - n < 0) {  // first element in the interval out of bounds
            return 0.0;
        }

        // The highest high and lowest low cover bars i − N + 1 to i, N bars in all.
        double highest = prices.get(i).high, lowest = prices.get(i).low;

        for (int j = i - 1; j > i - n; j--) {
            highest = Math.max(highest, prices.get(j).high);
            lowest = Math.min(lowest, prices.get(j).low);
        }

        // The range is the largest of the span itself and the distances from each extreme to the
        // close just before the span. Example: highest 12, lowest 9 and prior close 13 give max(3,
        // 1, 4) = 4.
        double trueRange = Math.max(highest - lowest,
                Math.abs(highest - prices.get(i - n).close));

        trueRange = Math.max(trueRange,
                Math.abs(lowest - prices.get(i - n).close));

        // A flat span returns 0 rather than dividing by zero.
        if (trueRange == 0.0) {
            return 0.0;
        }

        // Example: a bar true range of 2 over a range of 4 gives 0.5.
        return TRIndicator.calculateTR(i, prices) / trueRange;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> curves, List<PriceBar> prices, int priceIndex, int curveIndex) {
        double vr = calculateVR(priceIndex, prices, ((MAIndicatorConfig) getConfig()).getN());
        return new PriceBar(vr, vr, vr, vr, 0.0, prices.get(priceIndex).time);
    }

    /**
     * Fetches N extra bars, one more than the window, because the close at i − N is read.
     */
    @Override
    protected int getFetchLength(int defValue) {
        return defValue + ((MAIndicatorConfigExt) getConfig()).getN();
    }

    @Override
    protected void initializeCurveNames()
    {
        ArrayList<String> names = new ArrayList<String>(Arrays.asList(getConfig().getRootName()));
        this.setCurveNames(names);
    }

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
     * First index at which i − N is within the list.
     */
    @Override
    protected int getForwardDirectionMinValue(int defValue)
    {
        return ((MAIndicatorConfigExt)getConfig()).getN();
    }

    @Override
    protected boolean isArrayCompleted(int i, int totalLength)
    {
        return i >= totalLength;
    }

    @Override
    public ArrayList<IndexedValue> getStaticLines()
    {
        return new ArrayList<IndexedValue>(Arrays.asList(new IndexedValue(Color.YELLOW, 0.5)));
    }
}
