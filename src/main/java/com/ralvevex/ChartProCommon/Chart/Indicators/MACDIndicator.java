/*
 * Builds three curves from closes. Curve 0 holds a DifferencePoint that pairs two EMA values,
 * curve 1 is a signal line averaged from curve 0's closes, and curve 2 is curve 0 minus curve 1,
 * drawn as bars. At each pos the curves must be filled in index order, because curve 1 reads curve
 * 0 at pos and curve 2 reads both. Curve 0 is recursive: each point extends the pair stored at
 * pos-1 and is seeded from SMAs when no pair exists. setConfig rejects a fast period that is not
 * below the slow one. Otherwise it derives the smoothing factors held in fields that the curve
 * calculations read.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import app.chart.SeriesType;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MACDIndicatorConfig;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.List;

public class MACDIndicator extends IndicatorBase {

    /**
     * Smoothing factor 2/(period+1), set in setConfig. It stays 0 until a valid config has been
     * applied.
     */
    private double _fastEmaP;
    private double _slowEmaP;

    private double _signalEmaP;

    public MACDIndicator() {
        super();

        setCurveCount(3);

        setCalculationDirection(false);

        setConfig(new MACDIndicatorConfig("MACD", "Moving average C/D", 12, 24, 9, -1, -65536,-12303292, this.getClass().getName()));
    }

    /**
     * Advances both values one bar by calling EMAIndicator.calculateEMA at pos, each with its own
     * factor and previous value. The pair goes into a DifferencePoint whose third argument is
     * null.
     */
    public static DifferencePoint calculateMACD(
            int pos ,
            List<PriceBar> prices ,
            double fastEmaP ,
            double slowEmaP ,
            double prevFastEmaOrSignal ,
            double prevSlowEmaOrSignal) {
        {
            double fastOrSignalEma = EMAIndicator.calculateEMA(pos, prices, fastEmaP, prevFastEmaOrSignal);
            double slowOrSignalEma = EMAIndicator.calculateEMA(pos, prices, slowEmaP, prevSlowEmaOrSignal);

            DifferencePoint val = new DifferencePoint(fastOrSignalEma, slowOrSignalEma, null);

            return val;
        }
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> indicatorValues, List<PriceBar> prices, int pos, int curveNumber) {
        MACDIndicatorConfig config = (MACDIndicatorConfig)getConfig();

        switch (curveNumber) {
            case 0: {
                PriceBar prevOrCurVal = null;

                // At pos 0 there is no earlier point, so curve 0 always starts from the SMA seed.
                if (pos > 0)
                    prevOrCurVal = indicatorValues.get(curveNumber).points.get(pos - 1);

                // A pos-1 entry that is null or not a DifferencePoint also forces a reseed.
                DifferencePoint prev = (prevOrCurVal != null && (prevOrCurVal instanceof DifferencePoint)) ? (DifferencePoint)prevOrCurVal : null;

                DifferencePoint val;

                // Both seeds come from SMAs. One averages slowEma bars ending at pos. The other
                // averages fastEma bars ending slowEma-fastEma bars earlier and is then carried
                // forward with the fast factor up to pos. Both are the first EMA values at pos.
                if (prev == null) // no previous EMA pair: seed both EMAs from SMAs
                {
                    // Defaults slow 24, fast 12: the first value is the SMA of the 24 bars ending
                    // at pos. The second is the SMA of the 12 bars ending at pos-12, extended
                    // through bars pos-11..pos in 12 steps. Both windows need pos >= 23.
                    double prevFastEmaOrSignal = SMAIndicator.calculateSMA(pos, prices, config.getSlowEma()),
                            prevSlowEmaOrSignal = SMAIndicator.calculateSMA(pos - (config.getSlowEma() - config.getFastEma()), prices, config.getFastEma());

                    for (int k = 0; k < config.getSlowEma() - config.getFastEma(); k++)
                        prevSlowEmaOrSignal = EMAIndicator.calculateEMA(pos - (config.getSlowEma() - config.getFastEma()) + 1 + k, prices, _fastEmaP, prevSlowEmaOrSignal);

                    // This order of the two values is read back at pos+1 through getCurrent() and
                    // getPrevious() in the else branch.
                    val = new DifferencePoint(prevSlowEmaOrSignal, prevFastEmaOrSignal, null);
                } else
                    val = calculateMACD(pos, prices, _fastEmaP, _slowEmaP, prev.getCurrent(), prev.getPrevious());

                // The time is set here because neither DifferencePoint construction takes one.
                val.time = prices.get(pos).time;

                return val;
            }
            case 1: {
                double signalEma = 0.0;

                // The signal needs signalN points of curve 0, and curve 0 starts at slowEma-1.
                // With defaults 24 and 9, the first signal is at pos 31.
                if (pos - config.getSlowEma() + 1 >= config.getSignalN() - 1) {
                    switch (config.getSignalCalculationType()) {
                        case SMA:
                            signalEma = SMAIndicator.calculateSMA(pos, indicatorValues.get(0).points, config.getSignalN());
                            break;

                        case EMA:
                            // For EMA, the first signal value is an SMA of the last signalN
                            // curve-0 points. Each later value extends curve 1's own value at
                            // pos-1 with the signal factor.
                            signalEma = pos - config.getSlowEma() + 1 == config.getSignalN() - 1 ?
                                    SMAIndicator.calculateSMA(pos, indicatorValues.get(0).points, config.getSignalN())
                                    : EMAIndicator.calculateEMA(pos, indicatorValues.get(0).points, _signalEmaP, indicatorValues.get(1).points.get(pos - 1).close);
                            break;

                        default:
                            // Any other calculation type yields NaN, and a bar is still returned.
                            signalEma = Double.NaN;
                            break;
                    }

                    return new PriceBar(signalEma,signalEma,signalEma,signalEma,0.0, prices.get(pos).time);
                } else
                    return null;
            }

            case 2: {
                // Same start as the signal, so curve 0 and curve 1 both have a point at pos.
                if (pos - config.getSlowEma() + 1 >= config.getSignalN() - 1) {
                    double diffSignal = indicatorValues.get(0).points.get(pos).close - indicatorValues.get(1).points.get(pos).close;

                    return new PriceBar(diffSignal,diffSignal,diffSignal,diffSignal,0.0, prices.get(pos).time);
                }

                break;
            }
        }

        // Null is returned before each curve's start position and for curve numbers other than 0,
        // 1 and 2.
        return null;
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        if (config == null || !(config instanceof MACDIndicatorConfig)
                || config.getInstanceClassName().compareTo(this.getClass().getName()) != 0)
            return;

        MACDIndicatorConfig fmc = (MACDIndicatorConfig)config;

        // Equal or inverted periods mark the indicator invalid and show a message. Colors, factors
        // and the stored config are left unchanged.
        if (fmc.getFastEma() >= fmc.getSlowEma()) {
            setIsValid(false);

            AppHelper.showToastResource(StringIds.L4, 0);

            return;
        }

        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(fmc.getMACDColor());
        colors.add(fmc.getSignalColor());
        colors.add(fmc.getHistogramColor());

        setColors(colors);

        // Example with defaults: fast 12 gives 2/13 ≈ 0.154, slow 24 gives 2/25 = 0.08, and signal
        // 9 gives 2/10 = 0.2.
        _fastEmaP = 2.0/(fmc.getFastEma() + 1);
        _slowEmaP = 2.0/(fmc.getSlowEma() + 1);

        _signalEmaP = 2.0/(fmc.getSignalN() + 1);
        ArrayList<Integer> curveFractions = new ArrayList<>();
        for (int k = 0; k < getCurveCount(); k++)
            curveFractions.add(4);

        setCurveFractions(curveFractions);

        super.setConfig(config);
    }

    @Override
    protected int getFetchLength(int targetN) {
        MACDIndicatorConfig config = (MACDIndicatorConfig)getConfig();
        // Extra bars are slowEma-1 before curve 0 starts plus signalN-1 before the signal starts,
        // which is targetN + 31 with the defaults.
        return targetN + config.getSlowEma() + config.getSignalN() - 2;
    }

    @Override
    protected void initializeCurveNames() {
        ArrayList<String> curveNames = new ArrayList<>();

        curveNames.add("MACD");
        curveNames.add("SIG");
        curveNames.add("HGR");

        setCurveNames(curveNames);
    }

    @Override
    protected boolean isArrayCompleted(int n, int pos) {
        return n >= pos;
    }

    @Override
    protected int getForwardDirectionMinValue(int curveNumber)
    {
        // Forward calculation starts at slowEma-1 (23 with defaults), the first pos where both
        // seed SMAs have full windows.
        return ((MACDIndicatorConfig)getConfig()).getSlowEma() - 1;
    }

    @Override
    protected int getZOrder(int curveNumber)
    {
        // Curve 0 gets 3, curve 1 gets 2 and the histogram gets 1.
        return getCurveCount() - curveNumber;
    }

    @Override
    public double getFixedMinValue()
    {
        return 0;
    }

    @Override
    protected SeriesType getCurveType(int curveNumber)
    {
        return curveNumber != 2 ? SeriesType.Line :  SeriesType.Bar;
    }

    protected double getFastEmaP()
    {
        return _fastEmaP;
    }

    protected double getSlowEmaP()
    {
        return _slowEmaP;
    }
}
