/*
 * Computes a SuperTrend line in two curves. Curve 0 holds the average true range from ATRIndicator
 * and is hidden. Curve 1 holds the trend line, built from that range and from curve 1's own
 * previous point. calculateSuperTrend stores the bands and the trend direction in each
 * IntValuePoint, so curve 1 must be filled bar by bar after curve 0 for the same bars. The ATR
 * period n also sets how many leading bars get no value.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SuperTrendIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

public class SuperTrendIndicator extends IndicatorBase {

	public SuperTrendIndicator() {
		setCalculationDirection(false);
		setCurveCount(2);
		
		IndicatorConfig config = new SuperTrendIndicatorConfig("ST", "Super Trend", 10, 3, -16776961, getClass().getName());
		setConfig(config);
	}

	/**
	 * Returns null until n bars exist. Otherwise the point's value is the active band, its high
	 * and low are the upper and lower bands, and its count is the trend; the next bar reads all of
	 * these back.
	 */
	public static IntValuePoint calculateSuperTrend(
		int i,
		List<PriceBar> allData, 
		List<PriceBar> atrData,
		List<PriceBar> superTrendData,
		int n,
		double m) {

		if (i - n + 1 < 0)
			return null;
		
		// Bands sit m ATRs around the bar midpoint: high 110, low 100, ATR 2 and m 3 give hl2 105,
		// upper 111 and lower 99.
		double hl2 = (allData.get(i).high + allData.get(i).low) / 2;
		double upperBand = hl2 + m * atrData.get(i).close;
		double lowerBand = hl2 - m * atrData.get(i).close;

		PriceBar shifted = superTrendData.get(i - 1);
		// A missing or empty previous point counts as no history; a non-empty one must be an
		// IntValuePoint, as curve 1 yields here.
		IntValuePoint prev = shifted == null || shifted.empty ? null : (IntValuePoint)superTrendData.get(i - 1);

		double prevUpperBand = prev != null ? prev.getHigh() : Double.NaN;
		double prevLowerBand = prev != null ? prev.getLow() : Double.NaN;
		int prevTrend = prev != null ? prev.getCount() : 0;
		
		// trend: 1 bullish, -1 bearish, 0 none
		int trend;
		// Without history the trend starts bullish. A close above the previous upper band or below
		// the previous lower band sets the trend. A close between the bands keeps the old trend,
		// with 0 treated as bullish.
		if (prev == null)
			trend = 1;
		else if (allData.get(i).close > prevUpperBand)
			trend = 1;
		else if (allData.get(i).close < prevLowerBand)
			trend = -1;
		else
			trend = prevTrend != -1 ? 1 : -1;

		boolean trendChanged = trend == -1 && prevTrend > 0 ||
			trend == 1 && prevTrend < 0;

		// bounds
		if (prev != null) {
			if (trend == 1 && lowerBand < prevLowerBand)
				lowerBand = prevLowerBand;

			if (trend == -1 && upperBand > prevUpperBand)
				upperBand = prevUpperBand;
		}
		
		// On a reversal both bands drop the carried values and restart from the midpoint plus or
		// minus m ATRs.
		if (trendChanged) {
			upperBand = hl2 + m * atrData.get(i).close;
			lowerBand = hl2 - m * atrData.get(i).close;
		}

		// The line follows the lower band while bullish and the upper band while bearish.
		double value = trend == 1 ? lowerBand : upperBand;

		return new IntValuePoint(value, upperBand, lowerBand, trend, allData.get(i).time);
	}

	@Override
	protected PriceBar calculateIndicatorElement(
		ArrayList<SeriesSpec> seriesSpecs,
		List<PriceBar> allData, 
		int i, 
		int curveIndex) {

		SuperTrendIndicatorConfig config = (SuperTrendIndicatorConfig)getConfig();

		switch (curveIndex) {
		case 0:
			// ATRIndicator receives curve 0's own earlier points, so the range values depend on
			// bars being computed in index order.
			double atr = ATRIndicator.calculateATR(i, allData, seriesSpecs.get(0).points, config.getN());
			return new PriceBar(atr, atr, atr, atr, 0, allData.get(i).time);
		case 1:
			IntValuePoint superTrend = calculateSuperTrend(i, allData, seriesSpecs.get(0).points, seriesSpecs.get(1).points, config.getN(), config.getMultiplier());
			return superTrend;
		default:
			return null;
		}
	}

	@Override
	protected int getFetchLength(int i) {
		SuperTrendIndicatorConfig config = (SuperTrendIndicatorConfig)getConfig();
		return i + config.getN() - 1;
	}
	
	@Override
	protected int getForwardDirectionMinValue(int i) {
		SuperTrendIndicatorConfig config = (SuperTrendIndicatorConfig)getConfig();
		return config.getN() - 1;
	}

	@Override
	protected void initializeCurveNames() {
		ArrayList<String> curveNames = new ArrayList<String>();
		curveNames.add(null);
		curveNames.add(getConfig().getRootName());
		setCurveNames(curveNames);
	}

	@Override
	protected boolean isArrayCompleted(int i, int max) {
		return i >=  max;
	}

	@Override
	protected boolean isCurveVisible(int i) {
		return i > 0;
	}
	
	@Override
	public void setConfig(IndicatorConfig config) {
		// An invalid or foreign config is ignored entirely; otherwise the colors are set before
		// the parent is configured.
		if (config == null || 
			! (config instanceof SuperTrendIndicatorConfig) ||
			config.getInstanceClassName().compareTo(this.getClass().getName()) != 0)
			return;

		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(0);
		colors.add(((SuperTrendIndicatorConfig)config).getColor());
		setColors(colors);
		super.setConfig(config);
	}
}
