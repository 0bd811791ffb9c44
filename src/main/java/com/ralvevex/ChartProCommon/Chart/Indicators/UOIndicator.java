/*
 * Builds the ultimate oscillator from six curves computed per bar. Curve 0 holds the close minus
 * the lower of the low and the previous close, and curve 1 the true range. Curves 2–4 hold the
 * ratio of their SMAs over the three configured periods, and curve 5 holds the weighted blend of
 * those ratios scaled to 0–100. Later curves read earlier ones at the same index through the
 * curves list, so curves must be filled in index order. The five helper curves are coloured
 * transparent, and the visible curve is framed by a fixed 0–100 range and static lines at the two
 * margins and at 50.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.UOIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.IndexedValue;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class UOIndicator extends IndicatorBase {

    public UOIndicator()
    {
        super();
        setCalculationDirection(false);
        setCurveCount(6);
        UOIndicatorConfig config = new UOIndicatorConfig("UO", "Ultimate oscillator", 7, 14, 28, Color.RED, 70.0, 30.0, this.getClass().getName());
        this.setConfig(config);
    }

    /**
     * Longest of the three periods; with the defaults 7, 14 and 28 it is 28. It sets both the
     * warm-up of curve 5 and the extra bars fetched.
     */
    private int getMaxN()
    {
        UOIndicatorConfig config = ((UOIndicatorConfig)getConfig());
        return Math.max(Math.max(config.getAverage1(), config.getAverage2()), config.getAverage3());
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> curves, List<PriceBar> prices, int priceIndex, int curveIndex) {
        double value = Double.NaN;
        UOIndicatorConfig config = ((UOIndicatorConfig)getConfig());

        // Cases 0 and 1 read the previous bar's close, so they need priceIndex of at least 1.
        switch (curveIndex)
        {
            case 0:
                // Example: close 10, low 9 and previous close 9.5 give 10 − min(9, 9.5) = 1.
                value = prices.get(priceIndex).close -
                        Math.min(prices.get(priceIndex).low, prices.get(priceIndex - 1).close);
                break;
            case 1:
                // Example: high 11, low 9 and previous close 12 give max(11, 12) − min(9, 12) = 3.
                value = Math.max(prices.get(priceIndex).high, prices.get(priceIndex - 1).close) -
                            Math.min(prices.get(priceIndex).low, prices.get(priceIndex - 1).close);
                break;
            case 2:
                {
                    // Before the first period is reached, value stays NaN and the method returns
                    // null for this bar.
                    if (priceIndex < config.getAverage1())
                    {
                        break;
                    }
                    double denominator = SMAIndicator.calculateSMA(priceIndex, curves.get(1).points, config.getAverage1());
                    // A zero average true range would divide by zero, so the point is skipped
                    // instead.
                    if (Math.abs(denominator) <= 0d)
                    {
                        break;
                    }
                    double res = SMAIndicator.calculateSMA(priceIndex, curves.get(0).points, config.getAverage1());
                    // Example: an SMA of 0.6 on curve 0 and 1.2 on curve 1 give 0.5.
                    value = res / denominator;
                }
                break;
            // Cases 3 and 4 repeat case 2 with the second and third periods.
            case 3:
            {
                if (priceIndex < config.getAverage2())
                {
                    break;
                }
                double denominator = SMAIndicator.calculateSMA(priceIndex, curves.get(1).points, config.getAverage2());
                if (Math.abs(denominator) <= 0d)
                {
                    break;
                }
                double res = SMAIndicator.calculateSMA(priceIndex, curves.get(0).points, config.getAverage2());
                value = res / denominator;
            }
            break;
            case 4:
            {
                if (priceIndex < config.getAverage3())
                {
                    break;
                }
                double denominator = SMAIndicator.calculateSMA(priceIndex, curves.get(1).points, config.getAverage3());
                if (Math.abs(denominator) <= 0d)
                {
                    break;
                }
                double res = SMAIndicator.calculateSMA(priceIndex, curves.get(0).points, config.getAverage3());
                value = res / denominator;
            }
            break;
            case 5:
                // Curves 2–4 must already hold a point at priceIndex. From maxN onward, all
                // three windows are full.
                if (priceIndex < getMaxN())
                {
                    break;
                }
                // The weights 4, 2 and 1 sum to 7. Example: ratios 0.5, 0.6 and 0.7 give 100 ×
                // (2.0 + 1.2 + 0.7) / 7 ≈ 55.7.
                value = 100.0 * (4.0 * curves.get(2).points.get(priceIndex).close +
                        2.0 * curves.get(3).points.get(priceIndex).close +
                        curves.get(4).points.get(priceIndex).close) / 7.0;
                break;
        }

        // NaN marks a skipped point, and null tells the caller that no point exists for this bar
        // and curve.
        if (!Double.isNaN(value))
        {
            return new PriceBar(value, value, value, value, 0.0, prices.get(priceIndex).time);
        }
        else
        {
            return null;
        }
    }

    /**
     * Adds maxN − 1 bars of history; defValue 100 with maxN 28 gives 127.
     */
    @Override
    protected int getFetchLength(int defValue) {
        return defValue + getMaxN() - 1;
    }

    @Override
    protected void initializeCurveNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        names.add("AUX");
        names.add("AUX");
        names.add("AUX");
        names.add("AUX");
        names.add("AUX");
        names.add(getConfig().getRootName());
        this.setCurveNames(names);
    }

    /**
     * Ignores any config that is null, is not a UOIndicatorConfig, or was built for another class.
     * The fractions list has one entry per getCurveCount, so the constructor's setCurveCount(6)
     * must run before this is called.
     */
    @Override
    public void setConfig(IndicatorConfig cfg)
    {
        if (cfg != null && cfg instanceof UOIndicatorConfig &&
                cfg.getInstanceClassName().compareTo(this.getClass().getName()) == 0) {
            ArrayList<Integer> colors = new ArrayList<Integer>();
            colors.add(Color.TRANSPARENT);
            colors.add(Color.TRANSPARENT);
            colors.add(Color.TRANSPARENT);
            colors.add(Color.TRANSPARENT);
            colors.add(Color.TRANSPARENT);
            colors.add(((UOIndicatorConfig) cfg).getColor());
            this.setColors(colors);

            ArrayList<Integer> curveFractions = new ArrayList<Integer>();
            for (int i = 0; i < getCurveCount(); i++)
            {
                curveFractions.add(-1);
            }

            this.setCurveFractions(curveFractions);

            super.setConfig(cfg);
        }
    }

    /**
     * Returns 1 whatever defValue is, because cases 0 and 1 read the bar before priceIndex.
     */
    @Override
    protected int getForwardDirectionMinValue(int defValue)
    {
        return 1;
    }

    @Override
    protected boolean isArrayCompleted(int i, int totalLength)
    {
        return i >= totalLength;
    }

    @Override
    protected boolean isCurveVisible(int i)
    {
        return i == 5;
    }

    @Override
    public ArrayList<IndexedValue> getStaticLines()
    {
        ArrayList<IndexedValue> retValue = new ArrayList<IndexedValue>();
        UOIndicatorConfig config = ((UOIndicatorConfig)getConfig());
        // Upper and lower guide lines come from the config (70 and 30 by default), plus a fixed
        // midline at 50.
        retValue.add(new IndexedValue(Color.YELLOW, config.getHighMargin()));
        retValue.add(new IndexedValue(Color.YELLOW, config.getLowMargin()));
        retValue.add(new IndexedValue(Color.DKGRAY, 50.0));
        return retValue;
    }

    /**
     * Each SMA ratio lies between 0 and 1 when every close is between its bar's low and high, so
     * the weighted result stays within this 0–100 range.
     */
    @Override
    public double getFixedMinValue()
    {
        return 0.0;
    }

    @Override
    public double getFixedMaxValue()
    {
        return 100.0;
    }
}
