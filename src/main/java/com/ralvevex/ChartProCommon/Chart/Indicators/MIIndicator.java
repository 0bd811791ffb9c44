/*
 * Computes the mass index from each bar's high-low range. Curves 1 and 2 are EMA stages, each
 * seeded by an SMA at its first full window and then extended from its own value at pos-1. Each
 * stage delays the first value by emaPeriod-1 bars, and the final sum of n ratios adds n-1 more.
 * The fetch length mirrors this chain. The two static lines come from the config's margins.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.IndexedValue;
import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MIIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.OscIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Four curves, only the last of them visible. 0 is the high-low range, 1 an EMA of curve 0, 2 an
 * EMA of curve 1, and 3 a sum of curve 1 / curve 2. Each curve reads the one before it at pos, so curves
 * must be filled in index order.
 */
public class MIIndicator extends IndicatorBase {

    /**
     * Smoothing factor 2/(emaPeriod+1), shared by curves 1 and 2. It is 0.2 with the default
     * period 9 and stays 0 until a valid config has been applied.
     */
    private double _emaP;

    public MIIndicator() {
        super();

        setCalculationDirection(false);
        setCurveCount(4);

        setConfig(new MIIndicatorConfig("MI", "Mass index", 25, 9, 27.0, 26.5, -65536,this.getClass().getName()));
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        if (config == null || !(config instanceof MIIndicatorConfig)
                || config.getInstanceClassName().compareTo(this.getClass().getName()) != 0)
            return;

        MIIndicatorConfig mic = (MIIndicatorConfig)config;

        ArrayList<Integer> colors = new ArrayList<>();

        // Hidden helper curves get color 0. Only the last curve's color comes from the config.
        colors.add(0);
        colors.add(0);
        colors.add(0);
        colors.add(mic.getColor());

        setColors(colors);

        ArrayList<Integer> curveFractions = new ArrayList<>();
        for (int k = 0; k < getCurveCount(); k++)
            curveFractions.add(2);

        setCurveFractions(curveFractions);

        // Computed before super.setConfig, so the factor always matches the config being stored.
        _emaP = 2.0/(mic.getEmaPeriod() + 1);

        super.setConfig(config);
    }

    @Override
    protected int getFetchLength(int targetN) {
        MIIndicatorConfig config = (MIIndicatorConfig)getConfig();
        // Defaults emaPeriod 9 and n 25 give targetN + 16 + 24 = targetN + 40, which matches curve
        // 3's first pos.
        return targetN + 2*config.getEmaPeriod() - 2 + config.getN() - 1;
    }

    @Override
    protected void initializeCurveNames() {
        ArrayList<String> curveNames = new ArrayList<>();

        curveNames.add("AUX1");
        curveNames.add("AUX2");
        curveNames.add("AUX3");
        curveNames.add(getConfig().getRootName());

        setCurveNames(curveNames);
    }

    @Override
    protected boolean isArrayCompleted(int n, int pos) {
        return n >= pos;
    }

    @Override
    protected int getForwardDirectionMinValue(int curveNumber)
    {
        return 0;
    }

    @Override
    protected boolean isCurveVisible(int curveNumber)
    {
        // Curves 0 to 2 are intermediate values kept only for the later curves.
        return curveNumber == getCurveCount() - 1;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> indicatorValues, List<PriceBar> prices, int pos, int curveNumber) {
        MIIndicatorConfig config = (MIIndicatorConfig)getConfig();

        switch (curveNumber) {
            case 0: {
                double hl = prices.get(pos).high - prices.get(pos).low;

                return new PriceBar(hl,hl,hl,hl, 0.0,prices.get(pos).time);
            }

            case 1: {
                // Curve 1's first point, at emaPeriod-1 (8 by default), is an SMA of the first
                // emaPeriod ranges. From emaPeriod on, it extends its own value at pos-1.
                if (pos >= config.getEmaPeriod() - 1)
                {
                    double val = (pos >= config.getEmaPeriod())
                            ? EMAIndicator.calculateEMA(pos, indicatorValues.get(0).points, _emaP, indicatorValues.get(1).points.get(pos - 1).close)
                            : SMAIndicator.calculateSMA(pos, indicatorValues.get(0).points, config.getEmaPeriod());

                    return new PriceBar(val,val,val,val, 0.0, prices.get(pos).time);
                } else
                    return null;
            }

            case 2: {
                // Curve 1 starts at emaPeriod-1, so curve 2's first full window of emaPeriod
                // curve-1 points ends at 2*emaPeriod-2 (16 by default). That point is the SMA
                // seed, and the EMA takes over one bar later.
                if (pos >= 2*config.getEmaPeriod() - 2)
                {
                    double val = (pos >= 2*config.getEmaPeriod() - 1)
                            ? EMAIndicator.calculateEMA(pos, indicatorValues.get(1).points, _emaP, indicatorValues.get(2).points.get(pos - 1).close)
                            : SMAIndicator.calculateSMA(pos, indicatorValues.get(1).points, config.getEmaPeriod());

                    return new PriceBar(val,val,val,val, 0.0, prices.get(pos).time);
                } else
                    return null;
            }

            case 3: {
                // Sums the last n ratios curve 1 / curve 2. The first is at 2*emaPeriod-2+n-1, which is 40
                // with the defaults.
                if (pos >= 2*config.getEmaPeriod() - 2 + config.getN() -1)
                {
                    double res = 0.0;

                    // Every k here is at or after 2*emaPeriod-2 because of the guard above, so
                    // both curves have a point at k. A zero curve-2 value makes that ratio
                    // infinite or NaN.
                    for (int k = pos - config.getN() + 1; k <= pos; k++)
                        res += indicatorValues.get(1).points.get(k).close / indicatorValues.get(2).points.get(k).close;

                    return new PriceBar(res,res,res,res, 0.0, prices.get(pos).time);
                } else
                    return null;
            }

            default:
                return null;
        }
    }

    protected double getEmaP()
    {
        return _emaP;
    }

    @Override
    public ArrayList<IndexedValue> getStaticLines()
    {
        ArrayList<IndexedValue> res = new ArrayList<>();

        // Assigning to OscIndicatorConfig compiles only because MIIndicatorConfig is a subtype of
        // it. The lines read the high and low margins through that type.
        OscIndicatorConfig config = (MIIndicatorConfig)getConfig();

        res.add(new IndexedValue(-256, config.getHighMargin()));
        res.add(new IndexedValue(-256, config.getLowMargin()));

        return res;
    }
}
