/*
 * Computes the Average Directional Index with two curves. The hidden curve 0 holds per-bar values
 * from DXIndicator.calculateDX, and the visible curve 1 smooths them. Each curve feeds its own
 * previous element back into the next calculation, so bars must be processed in index order. The
 * first index value appears at bar 2n-1, and getFetchLength adds that many extra bars.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class ADXIndicator extends IndicatorBase  {

    public ADXIndicator() {
        this.setCalculationDirection(false);
        // The curve count is set before setConfig because setConfig sizes the fractions list from
        // it.
        this.setCurveCount(2);
        // ARGB red
        MAIndicatorConfigExt config = new MAIndicatorConfigExt(
                "ADX", "Average directional index",
                14, -65536,this.getClass().getName());
        this.setConfig(config);
    }

    /**
     * Set in setConfig to 2/(n+1); with n = 14 this is about 0.133.
     */
    private double _emaP;
    protected double getEmaP(){return _emaP;}

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> accessor,
                                                 List<PriceBar> series, int i, int curve)  {
        MAIndicatorConfig ma = (MAIndicatorConfigExt)this.getConfig();
        // Each curve reads its own stored output. Its element at i-1 is passed on as the previous
        // value, or null at the first bar.
        List<PriceBar> seria = accessor.get(curve).points;

        PriceBar bar = null;

        switch (curve) {
            case 0: {
                if (i > 0) bar = seria.get(i-1);
                bar = DXIndicator.calculateDX(i, series, ma.getN(), bar);
            } break;
            case 1: {
                // Returns null while i < 2n-1; with n = 14 the first value is at bar 27.
                if (i < ma.getN() *2 -1)  return null;
                if (i > 0) bar = seria.get(i-1);
                double result = calculateADX(i, accessor.get(curve-1).points, ma.getN(), bar);
                bar = new PriceBar(result, result, result, result, 0.0, series.get(i).time);
            } break;
        }

        return bar;
    }

    public static double calculateADX(int i, List<PriceBar> series, int n, PriceBar bar){
        // With no usable previous value, the result is seeded by calculateSMA over the curve-0
        // points with period n. After that it is (previous * (n-1) + current) / n; for example n
        // 14, previous 20 and current 34 give (260 + 34) / 14 = 21.
        if (bar == null || bar.empty) return SMAIndicator.calculateSMA(i, series, n);
        else {
            return (bar.close*(n-1) + series.get(i).close)/n;
        }
    }

    @Override
    protected  boolean isArrayCompleted(int calculatedElementCount, int calculatingElementCount){
        if (calculatedElementCount >= calculatingElementCount) return true; else return false;
    }

    @Override
    protected  int getFetchLength(int barCount){
        MAIndicatorConfig ma = (MAIndicatorConfigExt)this.getConfig();
        // With n = 14 this fetches barCount + 27 bars, matching the first index that curve 1
        // fills.
        return barCount + ma.getN() *2-1;
    }

    @Override
    protected  int getForwardDirectionMinValue(int barCount){
        MAIndicatorConfig ma = (MAIndicatorConfigExt)this.getConfig();
        return ma.getN();
    }

    @Override
    protected void initializeCurveNames() {
        ArrayList<String> curveNames = new ArrayList<String>();
        curveNames.add("AUX");
        curveNames.add(this.getConfig().getRootName());

        this.setCurveNames(curveNames);
    }

    @Override
    protected  boolean isCurveVisible(int number) {
        if (number>0){return true;}else{return  false;}
    }

    @Override
    public void setConfig(IndicatorConfig config){
        if(config == null) return;
        if(!(config instanceof MAIndicatorConfigExt)) return;
        if(config.getInstanceClassName().compareTo(this.getClass().getName())  != 0) return;

        MAIndicatorConfig c = (MAIndicatorConfigExt)config;
        ArrayList<Integer> colors = new ArrayList<Integer>();
        // Curve 0 is hidden and gets colour 0, and curve 1 takes the configured colour.
        colors.add(0);
        colors.add(c.getColor());
        this.setColors(colors);
        ArrayList<Integer> fractions = new ArrayList<>();
        for(int i=0; i<this.getCurveCount(); i++)
        {
            fractions.add(-1);
        }
        this.setCurveFractions(fractions);
        double pFactor = 2.0;
        _emaP = pFactor / (c.getN() + 1);
        super.setConfig(config);
    }

}
