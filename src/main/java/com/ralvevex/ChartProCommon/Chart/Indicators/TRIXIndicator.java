/*
 * Computes TRIX: three chained exponential averages of price over N bars, then the bar-to-bar
 * fractional change of the third. Curves 0 to 2 hold the averages and are hidden; curve 3 holds
 * the TRIX value and is the only visible one. Each average starts with a simple average at its
 * first valid bar. After that it is updated from its own previous value and the curve below it. So
 * curves must be filled in order, and bars in index order.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

public class TRIXIndicator extends IndicatorBase {
	/**
	 * EMA weight 2 / (N + 1), set in setConfig; N=14 gives about 0.133.
	 */
	private double _emaP;

	public TRIXIndicator() {
		setCalculationDirection(false);
		setCurveCount(4); // three auxiliary curves plus TRIX
		MAIndicatorConfig config = new MAIndicatorConfigExt("TRIX", "TRIX", 14, -65536, getClass().getName());
		setConfig(config);
	}

	@Override
	protected PriceBar calculateIndicatorElement(
		ArrayList<SeriesSpec> seriesSpecs,
		List<PriceBar> allData,
		int i, 
		int curveIndex) {

		MAIndicatorConfig config = (MAIndicatorConfigExt)getConfig();
		PriceBar element = null;

		switch (curveIndex) {
		case 0:
			// Curve 0 uses an SMA up to i = N-1, which seeds the EMA that starts at i = N.
			double ema1 = i >= config.getN()
				? EMAIndicator.calculateEMA(i, allData, _emaP, ((PriceBar) seriesSpecs.get(0).points.get(i - 1)).close)
				: SMAIndicator.calculateSMA(i, allData, config.getN());
			element = new PriceBar(ema1, ema1, ema1, ema1, 0, allData.get(i).time);
			break;
		case 1:
			// Curve 1 starts once curve 0 has N values: with N=14 it has an SMA seed at i=26 and
			// an EMA from i=27.
			if (i < config.getN() * 2 - 2)
				break;
			double ema2 = i >= config.getN() * 2 - 1
				? EMAIndicator.calculateEMA(i, seriesSpecs.get(0).points, _emaP, ((PriceBar) seriesSpecs.get(1).points.get(i - 1)).close)
				: SMAIndicator.calculateSMA(i, seriesSpecs.get(0).points, config.getN());
			element = new PriceBar(ema2, ema2, ema2, ema2, 0, allData.get(i).time);
			break;
		case 2:
			// Curve 2 follows the same pattern: an SMA seed at 3N-3 (39 for N=14) and an EMA from
			// 3N-2.
			if (i < config.getN() * 3 - 3)
				break;		

			double ema3 = i >= config.getN() * 3 - 2
				? EMAIndicator.calculateEMA(i, seriesSpecs.get(1).points, _emaP, ((PriceBar) seriesSpecs.get(2).points.get(i - 1)).close)
				: SMAIndicator.calculateSMA(i, seriesSpecs.get(1).points, config.getN());
			element = new PriceBar(ema3, ema3, ema3, ema3, 0, allData.get(i).time);
			break;
		case 3:
			// TRIX needs two third-stage values, so it starts at 3N-2, one bar after the seed.
			if (i < config.getN() * 3 - 2)
				break;	
			// The result is a fraction, not a percentage: a third EMA of 101 after 100 gives 0.01.
			double trix =
			(
				((PriceBar) seriesSpecs.get(2).points.get(i)).close - // EMA 3
				((PriceBar) seriesSpecs.get(2).points.get(i - 1)).close // EMA 3
			) / 
			((PriceBar) seriesSpecs.get(2).points.get(i - 1)).close;
			element = new PriceBar(trix, trix, trix, trix, 0, allData.get(i).time);
			break;
		}
		return element;
	}
	
	/**
	 * Gives subclasses read access to the EMA weight.
	 */
	protected double getEmaP() {
		return _emaP;
	}

	@Override
	protected int getFetchLength(int i) {
		MAIndicatorConfigExt cfg = (MAIndicatorConfigExt)getConfig();
		// i plus the triple lookback up to the first TRIX bar; for N=14 this is i + 40.
		return i + cfg.getN() * 3 - 2;
	}
	
	@Override
	protected int getForwardDirectionMinValue(int i) {
		MAIndicatorConfig cfg = (MAIndicatorConfigExt)getConfig();
		return cfg.getN() - 1;
	}

	@Override
	protected void initializeCurveNames() {
		ArrayList<String> curveNames = new ArrayList<String>();
		curveNames.add("AUX1");
		curveNames.add("AUX2");
		curveNames.add("AUX3");
		curveNames.add(getConfig().getRootName());
		setCurveNames(curveNames);
	}

	@Override
	protected boolean isArrayCompleted(int i, int max) {
		return i >=  max;
	}

	@Override
	protected boolean isCurveVisible(int i) {
		return i == getCurveCount() - 1;
	}

	@Override
	public void setConfig(IndicatorConfig config) {
		if (config == null || 
			! (config instanceof MAIndicatorConfigExt) ||
			config.getInstanceClassName().compareTo(this.getClass().getName()) != 0)
			return;
		
		MAIndicatorConfig cfg = (MAIndicatorConfigExt)config;

		ArrayList<Integer> colors = new ArrayList<Integer>();
		// These three color entries only fill the slots of the hidden averages.
		colors.add(0);	
		colors.add(0);
		colors.add(0);
		colors.add(cfg.getColor());		
        setColors(colors);

        ArrayList<Integer> decimalPlaces = new ArrayList<Integer>();
        for (int i = 0; i < getCurveCount(); i++)
        	decimalPlaces.add(4);
        setCurveFractions(decimalPlaces);
        
        // The weight is set only after the checks pass, so an invalid config leaves the previous
        // weight in place.
        _emaP = 2D / (cfg.getN() + 1);

		super.setConfig(config);
	}
}
