/*
 * Computes the money flow index over n bars as one curve on a fixed 0 to 100 scale, with two
 * horizontal lines at the config's high and low margins. Each value compares typical prices from
 * TypIndicator bar to bar, so a window of n changes needs one bar before it. For this reason both
 * the fetch length and the forward start add n.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.IndexedValue;
import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.OscIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MFIIndicator extends IndicatorBase {

    public MFIIndicator() {
        super();

        setCalculationDirection(false);

        setConfig(new OscIndicatorConfig("MFI", "Money flow index", 14, 70.0, 30.0, -12303292,this.getClass().getName()));
    }

    /**
     * Returns 0.0 when bar pos-n, the reference for the first change, does not exist. A bar whose
     * typical price equals the previous one adds to neither sum. Example: posSum 300 and negSum
     * 100 give 100 - 100/4 = 75. If negSum is 0 and posSum is positive, the ratio is infinite and
     * the result is 100. If both sums are 0, the result is NaN.
     */
    public static double calculateMFI(int pos, List<PriceBar> bars, int n) {
        if (pos - n < 0)
            return 0.0;

        double posSum = 0.0;
        double negSum = 0.0;
        double prevTyp = TypIndicator.calculateTyp(pos - n, bars);

        // money flow goes to the positive or negative sum depending on the typical price change
        for (int k = pos - n + 1; k <= pos; k++) {
            double typ = TypIndicator.calculateTyp(k, bars);
            double CW = bars.get(k).volume * typ;

            if (typ > prevTyp)
                posSum += CW;
            else if (typ < prevTyp)
                negSum += CW;

            prevTyp = typ;
        }

        return 100 - 100 / (posSum / negSum + 1);
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        // A null config, one of another type, or one naming a different class is ignored, so
        // neither color nor curve fraction changes.
        if (config == null || !(config instanceof OscIndicatorConfig)
                || config.getInstanceClassName().compareTo(this.getClass().getName()) != 0)
            return;

        setColor(((OscIndicatorConfig)config).getColor());

        setCurveFractions(new ArrayList<>(Arrays.asList(2)));

        super.setConfig(config);
    }

    @Override
    protected void initializeCurveNames() {
        setCurveNames(new ArrayList<>(Arrays.asList(getConfig().getRootName())));
    }

    @Override
    protected boolean isArrayCompleted(int n, int pos) {
        return n >= pos;
    }

    @Override
    protected int getFetchLength(int targetN) {
        // n extra bars, because n typical-price changes span n+1 bars.
        return targetN + ((OscIndicatorConfig)getConfig()).getN();
    }

    @Override
    protected int getForwardDirectionMinValue(int curveNumber)
    {
        // Forward calculation starts at pos n, the first pos where calculateMFI has its reference
        // bar.
        return ((OscIndicatorConfig)getConfig()).getN();
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> indicatorValues, List<PriceBar> prices, int pos, int curveNumber) {
        double res = calculateMFI(pos, prices, ((OscIndicatorConfig)getConfig()).getN());

        return new PriceBar(res,res,res,res,0.0, prices.get(pos).time);
    }

    @Override
    public double getFixedMinValue()
    {
        return 0;
    }

    @Override
    public double getFixedMaxValue()
    {
        return 100;
    }

    @Override
    public ArrayList<IndexedValue> getStaticLines()
    {
        ArrayList<IndexedValue> res = new ArrayList<>();

        // The line values come straight from the config's margins, so they change whenever a new
        // config is applied.
        OscIndicatorConfig config = (OscIndicatorConfig)getConfig();

        res.add(new IndexedValue(-256, config.getHighMargin()));
        res.add(new IndexedValue(-256, config.getLowMargin()));

        return res;
    }
}
