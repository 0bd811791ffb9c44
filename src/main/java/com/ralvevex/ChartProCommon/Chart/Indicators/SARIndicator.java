/*
 * Computes the parabolic stop and reverse as a dotted curve, storing one TriplePoint per bar. Each
 * bar after the seed continues the previous bar's trend or flips it when price crosses the SAR.
 * Each step reads the point stored at idx - 1 and walks back through earlier points, so bars must
 * be computed in index order. As read here, getHigh gives the trend flag, getLow the extreme,
 * getClose the acceleration and the close field the SAR.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SARIndicatorConfig;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.StringIds;

import app.chart.SeriesSpec;
import app.chart.SeriesType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SARIndicator extends IndicatorBase {
    public SARIndicator() {
        setCalculationDirection(false);
        setConfig(new SARIndicatorConfig("SAR", "Parabolic stop & reverse", 0.02d, 0.2d, -65536, getClass().getName()));
    }
    /**
     * Flips a long trend to short: the previous extreme becomes the new SAR, the current low
     * becomes the new extreme, and acceleration restarts at the factor.
     */
    private TriplePoint reverseLong(SARIndicatorConfig config, double sar, double low, Date time) {
        double acc = config.getAccFactor();
        return new TriplePoint(0.0d, low, acc, sar, time);
    }
    /**
     * Mirror of reverseLong: switches to a long trend with the current high as the extreme.
     */
    private TriplePoint reverseShort(SARIndicatorConfig config, double sar, double high, Date time) {
        double acc = config.getAccFactor();
        return new TriplePoint(1.0d, high, acc, sar, time);
    }
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> mainSeries, List<PriceBar> arrayData, int idx, int curveIndex) {
        SARIndicatorConfig config = (SARIndicatorConfig) getConfig();
        double extreme;
        double acc;
        double sar;
        // 1.0 marks a long trend, 0.0 a short one
        double trend;
        if (idx > 1) {
            PriceBar seriesPrev = (PriceBar) mainSeries.get(0).points.get(idx - 1);
            TriplePoint prev = (seriesPrev == null || !(seriesPrev instanceof TriplePoint)) ? null : (TriplePoint) seriesPrev;
            if (prev.getHigh() == 1.0d) {
                // A low below the previous SAR ends the long trend at once.
                if (arrayData.get(idx).low < prev.close) {
                    return reverseLong(config, prev.getLow(), arrayData.get(idx).low, arrayData.get(idx).time);
                }
                acc = prev.getClose();
                // Acceleration grows by the factor when the high passes the previous extreme, but
                // never past the limit; with 0.02 and 0.2 it steps 0.02, 0.04 and so on, stopping
                // at 0.2.
                if (prev.getLow() < arrayData.get(idx).high && config.getAccFactor() + acc <= config.getAccLimit()) {
                    acc += config.getAccFactor();
                }
                extreme = arrayData.get(idx).high;
                // The extreme is the highest high of this bar and of the unbroken run of earlier
                // long bars, stopping before index 0.
                for (int i = idx - 1; i > 0 && ((TriplePoint) mainSeries.get(0).points.get(i)).getHigh() == 1.0d; i--) {
                    extreme = Math.max(extreme, arrayData.get(i).high);
                }
                // The new SAR uses the previous acceleration and is capped by the two previous
                // lows. SAR 95, extreme 105 and acceleration 0.02 give 95.2, which is kept unless
                // a previous low is lower.
                sar = Math.min(prev.close + (prev.getClose() * (prev.getLow() - prev.close)), Math.min(arrayData.get(idx - 1).low, arrayData.get(idx - 2).low));
                if (sar > arrayData.get(idx).low) {
                    return reverseLong(config, prev.getLow(), arrayData.get(idx).low, arrayData.get(idx).time);
                }
                trend = 1.0d;
            } else {
                // The short trend mirrors the long case: a high above the previous SAR flips to
                // long, acceleration grows on a new low, and the SAR is floored by the two
                // previous highs.
                if (arrayData.get(idx).high > prev.close) {
                    return reverseShort(config, prev.getLow(), arrayData.get(idx).high, arrayData.get(idx).time);
                }
                acc = prev.getClose();
                if (prev.getLow() > arrayData.get(idx).low && config.getAccFactor() + acc <= config.getAccLimit()) {
                    acc += config.getAccFactor();
                }
                extreme = arrayData.get(idx).low;
                for (int i2 = idx - 1; i2 > 0 && ((TriplePoint) mainSeries.get(0).points.get(i2)).getHigh() == 0.0d; i2--) {
                    extreme = Math.min(extreme, arrayData.get(i2).low);
                }
                sar = Math.max(prev.close - (prev.getClose() * (prev.close - prev.getLow())), Math.max(arrayData.get(idx - 1).high, arrayData.get(idx - 2).high));
                if (sar < arrayData.get(idx).high) {
                    return reverseShort(config, prev.getLow(), arrayData.get(idx).high, arrayData.get(idx).time);
                }
                trend = 0.0d;
            }
        } else {
            // Seed step: a close at or below the previous close starts a short trend from the
            // previous high; otherwise a long trend starts from the previous low.
            if (arrayData.get(idx).close <= arrayData.get(idx - 1).close) {
                sar = arrayData.get(idx - 1).high;
                extreme = Math.min(arrayData.get(idx).low, arrayData.get(idx - 1).low);
                trend = 0.0d;
            } else {
                sar = arrayData.get(idx - 1).low;
                extreme = Math.max(arrayData.get(idx).high, arrayData.get(idx - 1).high);
                trend = 1.0d;
            }
            acc = config.getAccFactor();
        }
        return new TriplePoint(trend, extreme, acc, sar, arrayData.get(idx).time);
    }
    @Override
    protected SeriesType getCurveType(int curveIndex) {
        return SeriesType.DottedLine;
    }
    @Override
    protected int getFetchLength(int length) {
        // One earlier bar is fetched because the seed step reads idx - 1.
        return length + 1;
    }
    @Override
    protected int getForwardDirectionMinValue(int idx) {
        return 1;
    }
    @Override
    protected void initializeCurveNames() {
        setCurveNames(new ArrayList<>(Arrays.asList(getConfig().getRootName())));
    }
    @Override
    protected boolean isArrayCompleted(int idx, int curveIndex) {
        return idx >= curveIndex;
    }
    @Override
    public void setConfig(IndicatorConfig config) {
        if (config == null || !(config instanceof SARIndicatorConfig) || config.getInstanceClassName().compareTo(getClass().getName()) != 0) {
            return;
        }
        SARIndicatorConfig sarConfig = (SARIndicatorConfig) config;
        // An acceleration factor that is not below its limit marks the indicator invalid and shows
        // an error toast instead of applying the config.
        if (sarConfig.getAccFactor() >= sarConfig.getAccLimit()) {
            setIsValid(false);
            AppHelper.showToastResource(StringIds.ERROR_INVALID_ACC_FACTOR, 0);
            return;
        }
        setColor(sarConfig.getColor());
        super.setConfig(config);
    }
}
