/*
 * Computes a volume oscillator from two exponential averages of volume. Curve 0 is the slow EMA,
 * curve 1 the fast EMA, and curve 2 their difference as a percentage of the slow one. Each EMA is
 * seeded with a simple average of volume at its first full window and then updated from its own
 * previous point, so points must be computed in increasing bar order. setConfig rejects a fast
 * period that is not shorter than the slow one; otherwise it derives the two smoothing factors
 * held in the fields.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.CHOIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.StringIds;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class VOIndicator extends IndicatorBase {

    /**
     * Smoothing factors equal to 2 / (period + 1), set only in setConfig; a period of 5 gives
     * 0.333 and 10 gives about 0.182.
     */
    private double _fastEmaP, _slowEmaP;

    public VOIndicator()
    {
        super();
        setCalculationDirection(false);
        setCurveCount(3);
        CHOIndicatorConfig config = new CHOIndicatorConfig("VO", "Volume oscillator", 5, 10, Color.RED, this.getClass().getName());
        this.setConfig(config);
    }

    /**
     * Example: previous value 1000, volume 1600 and P 1/3 give 1000 × 2/3 + 1600 × 1/3 = 1200.
     */
    public static double calculateEMAForVolume(int i, List<PriceBar> prices, double P, double EMAPrevious) {
        double price = prices.get(i).volume;
        EMAPrevious = EMAPrevious * (1 - P) + price * P;
        return EMAPrevious;
    }

    /**
     * Returns the mean volume over bars i − n + 1 to i, or 0 while fewer than n bars exist.
     */
    public static double calculateSMAForVolume(int i, List<PriceBar> prices, int n) {
        if (i - n + 1 < 0) {  // first element in the interval out of bounds
            return 0.0;
        }

        double total = 0.0;
        for (int j = i; j >= i - n + 1; j--) {
            total += prices.get(j).volume;
        }
        total /= n;

        return total;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> curves, List<PriceBar> prices, int priceIndex, int curveIndex) {
        double value = Double.NaN;
        CHOIndicatorConfig config = ((CHOIndicatorConfig)getConfig());
        switch(curveIndex)
        {
            case 0:
                // Before index slowEma − 1 there is no full window. At exactly that index the SMA
                // seeds the average, and after it each point builds on the previous one.
                if (priceIndex < config.getSlowEma() - 1)
                {
                    return null;
                }
                value = priceIndex >= config.getSlowEma() ? calculateEMAForVolume(priceIndex, prices, _slowEmaP, curves.get(0).points.get(priceIndex - 1).close) :
                        calculateSMAForVolume(priceIndex, prices, config.getSlowEma());
                break;
            case 1:
                // Unlike case 0, earlier bars still get a point, because the SMA helper returns 0
                // before fastEma − 1 bars exist.
                value = (priceIndex >= config.getFastEma()) ? calculateEMAForVolume(priceIndex, prices, _fastEmaP, curves.get(1).points.get(priceIndex - 1).close) :
                        calculateSMAForVolume(priceIndex, prices, config.getFastEma());
                break;
            case 2:
                if (priceIndex < config.getSlowEma() - 1)
                {
                    return null;
                }
                // A zero slow average would divide by zero, so no point is produced.
                if (curves.get(0).points.get(priceIndex).close == 0.0)
                {
                    return null;
                }
                // Example: fast 1200 and slow 1000 give (1200 − 1000) × 100 / 1000 = 20.
                value = (curves.get(1).points.get(priceIndex).close - curves.get(0).points.get(priceIndex).close) *
                        100.0 / curves.get(0).points.get(priceIndex).close;
                break;
            default:
                return null;
        }

        return new PriceBar(value, value, value, value, 0.0, prices.get(priceIndex).time);
    }

    /**
     * Fetches slowEma − 1 extra bars; defValue 100 with the default 10 gives 109.
     */
    @Override
    protected int getFetchLength(int defValue) {
        return defValue + ((CHOIndicatorConfig) getConfig()).getSlowEma() - 1;
    }

    @Override
    protected void initializeCurveNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        names.add("AUX1");
        names.add("AUX2");
        names.add(getConfig().getRootName());
        this.setCurveNames(names);
    }

    @Override
    public void setConfig(IndicatorConfig cfg)
    {
        if (cfg != null && cfg instanceof CHOIndicatorConfig &&
                cfg.getInstanceClassName().compareTo(this.getClass().getName()) == 0) {
            CHOIndicatorConfig config = (CHOIndicatorConfig)cfg;
            // Equal or reversed periods mark the indicator invalid and show a message. They leave
            // the previous config and factors in place, because super.setConfig is never reached.
            if (config.getFastEma() >= config.getSlowEma())
            {
                setIsValid(false);
                AppHelper.showToastResource(StringIds.invalidEmaPeriods, 0);
                return;
            }
            ArrayList<Integer> colors = new ArrayList<Integer>();
            colors.add(Color.TRANSPARENT);
            colors.add(Color.TRANSPARENT);
            colors.add(((CHOIndicatorConfig) cfg).getColor());
            this.setColors(colors);

            ArrayList<Integer> curveFractions = new ArrayList<Integer>();
            for (int i = 0; i < getCurveCount(); i++)
            {
                curveFractions.add(2);
            }

            this.setCurveFractions(curveFractions);
            _fastEmaP = (double) 2 / (double) (((CHOIndicatorConfig)cfg).getFastEma() + 1);
            _slowEmaP = (double) 2 / (double) (((CHOIndicatorConfig)cfg).getSlowEma() + 1);
            super.setConfig(cfg);
        }
    }

    @Override
    protected boolean isArrayCompleted(int i, int totalLength)
    {
        return i >= totalLength;
    }

    /**
     * Uses the fast period, so the result is the first index where the fast SMA seed exists; the
     * default 5 gives 4.
     */
    @Override
    protected int getForwardDirectionMinValue(int defValue)
    {
        return ((CHOIndicatorConfig)getConfig()).getFastEma() - 1;
    }

    /**
     * Only the last curve, the oscillator, is drawn.
     */
    @Override
    protected boolean isCurveVisible(int i)
    {
        return i == getCurveCount() - 1;
    }

    protected double getFastEmaP() {
           return _fastEmaP;
    }

    protected double getSlowEmaP() {
           return _slowEmaP;
    }
}
