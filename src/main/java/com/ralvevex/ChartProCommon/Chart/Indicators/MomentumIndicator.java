/*
 * Plots momentum, the change in close over n bars, as one curve. Each value needs the bar n
 * positions back, so the fetch length adds n. When that bar does not exist the value is 0.0, not a
 * gap.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MomentumIndicator extends IndicatorBase {

    public MomentumIndicator() {
        super();

        setConfig(new MAIndicatorConfigExt("MOM", "Momentum", 12, -65536,this.getClass().getName()));
    }

    public static double calculateMomentum(int pos, List<PriceBar> prices, int n) {
        // Example: with n 12, a close of 105 at pos and 100 at pos-12 gives 5.0.
        int prevPos = pos - n;

        if (prevPos < 0)
            return 0.0;

        return prices.get(pos).close - prices.get(prevPos).close;
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        // A null config, one of another type, or one naming a different class is ignored, and the
        // current config and color stay.
        if (config == null || !(config instanceof MAIndicatorConfigExt)
                || config.getInstanceClassName().compareTo(this.getClass().getName()) != 0)
            return;

        setColor(((MAIndicatorConfigExt)config).getColor());

        super.setConfig(config);
    }

    @Override
    protected int getFetchLength(int targetN) {
        // n extra bars, so the first of the targetN outputs has its bar n positions back.
        return targetN + ((MAIndicatorConfigExt)getConfig()).getN();
    }

    @Override
    protected void initializeCurveNames() {
        setCurveNames(new ArrayList<>(Arrays.asList(getConfig().getRootName())));
    }

    @Override
    protected boolean isArrayCompleted(int n, int pos) {
        // True only when n is less than the configured period.
        return n - ((MAIndicatorConfigExt)getConfig()).getN() < 0;
    }

    @Override
    protected int getForwardDirectionMinValue(int curveNumber)
    {
        return 0;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> indicatorValues, List<PriceBar> prices, int pos, int curveNumber) {
        double res = calculateMomentum(pos, prices, ((MAIndicatorConfigExt)getConfig()).getN());

        return new PriceBar(res,res,res,res,0.0, prices.get(pos).time);
    }
}
