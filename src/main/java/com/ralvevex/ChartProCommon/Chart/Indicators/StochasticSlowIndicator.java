/*
 * Builds a slow stochastic from three curves. Curve 0 comes from the parent
 * StochasticFastIndicator's calculation. Curve 1 (%K) smooths curve 0, and curve 2 (%D) smooths
 * curve 1. Each smoothed curve starts with a simple average at its first valid bar, then continues
 * as an exponential average of its own previous value. So curves 0, 1 and 2 must be filled in that
 * order, and bars in index order. setConfig supplies the colors, the decimal places and the %K
 * factor that calculateIndicatorElement reads.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.StochasticSlowIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

public class StochasticSlowIndicator extends StochasticFastIndicator {

	/**
	 * Smoothing factor for %K, set in setConfig as 2 / (KSmooth + 1); with the default KSmooth of
	 * 3 it is 0.5.
	 */
	private double _emaK;

	public StochasticSlowIndicator() {
		// The curve count must be set before setConfig, because setConfig sizes the decimal-place
		// list from getCurveCount().
		setCurveCount(3);
		
		StochasticSlowIndicatorConfig config = new StochasticSlowIndicatorConfig("SS", "Stochastic slow indicator", 14, 3, 3, -65536, -256, 80, 20, this.getClass().getName());		
		setConfig(config);
	}

	@Override
	protected PriceBar calculateIndicatorElement(
		ArrayList<SeriesSpec> seriesSpecs,
		List<PriceBar> allData, 
		int i, 
		int curveIndex) {
		
		StochasticSlowIndicatorConfig config = (StochasticSlowIndicatorConfig)getConfig();

		PriceBar element = null;

		switch (curveIndex) {
		case 0:
			element = super.calculateIndicatorElement(seriesSpecs, allData, i, curveIndex);
			break;
        case 1:
            // With K=14 and KSmooth=3 the first %K bar is i=15, the SMA of curve 0 over 3 bars;
            // from i=16 on, the EMA reads the previous %K close, so bar i-1 of curve 1 must
            // already exist.
            if (i >= config.getK() + config.getKSmooth() - 2) {
            	double k = i > config.getK() + config.getKSmooth() - 2
                	? EMAIndicator.calculateEMA(i, seriesSpecs.get(0).points, _emaK, ((PriceBar) seriesSpecs.get(1).points.get(i - 1)).close)
                	: SMAIndicator.calculateSMA(i, seriesSpecs.get(0).points, config.getKSmooth());
            	element = new PriceBar(k, k, k, k, 0, allData.get(i).time);
            }
            break;
        case 2:
            // With K=14, KSmooth=3 and D=3, %D starts at i=17 as an SMA of 3 %K values and becomes
            // an EMA from i=18, using the parent's getEmaD() weight.
            if (i >= config.getK() + config.getD() + config.getKSmooth() - 3) {
                double d = i > config.getK() + config.getKSmooth() + config.getD() - 3
                    ? EMAIndicator.calculateEMA(i, seriesSpecs.get(1).points, getEmaD(), ((PriceBar) seriesSpecs.get(2).points.get(i - 1)).close) 
                    : SMAIndicator.calculateSMA(i, seriesSpecs.get(1).points, config.getD());
                element = new PriceBar(d, d, d, d, 0, allData.get(i).time);
            }
            break;
		}
		
		return element;
	}

	@Override
	protected int getFetchLength(int i) {
		StochasticSlowIndicatorConfig config = (StochasticSlowIndicatorConfig)getConfig();
		// Adds all three lookbacks less the overlapping bars: the defaults give i + 17, which is
		// the first %D bar when i is 0.
		return i + config.getD() + config.getK() + config.getKSmooth() - 3;
	}

	@Override
	protected void initializeCurveNames() {
		ArrayList<String> curveNames = new ArrayList<String>();
		curveNames.add("AUX");
		curveNames.add("%K");
		curveNames.add("%D");
		setCurveNames(curveNames);
	}
	
	@Override
	protected boolean isCurveVisible(int i) {
		return i > 0;
	}
	
	@Override
	public void setConfig(IndicatorConfig config) {
		// The parent is configured before the type and class-name check, so a config for another
		// class still reaches the parent while the colors and factor here stay unchanged.
		super.setConfig(config);
		if (config == null || 
			! (config instanceof StochasticSlowIndicatorConfig) ||
			config.getInstanceClassName().compareTo(this.getClass().getName()) != 0)
			return;

		StochasticSlowIndicatorConfig cfg = (StochasticSlowIndicatorConfig)config;
		
		ArrayList<Integer> colors = new ArrayList<Integer>();
		// Curve 0 is hidden by isCurveVisible, so this color entry only fills its slot.
		colors.add(0);
		colors.add(cfg.getKColor());
		colors.add(cfg.getDColor());
		setColors(colors);
		
		ArrayList<Integer> decimalPlaces = new ArrayList<Integer>();
		for (int i = 0; i < getCurveCount(); i++)
			decimalPlaces.add(-1);
		setCurveFractions(decimalPlaces);
		
		_emaK = 2D / (cfg.getKSmooth() + 1);
	}
}
