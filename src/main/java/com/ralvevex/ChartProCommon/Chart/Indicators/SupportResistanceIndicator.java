/*
 * Plots support and resistance levels from swing points. A bar's low or high counts as a swing
 * when it is at least as extreme as the n bars on each side. Curve 0 is support and curve 1
 * resistance. Each curve reads its own previous value to carry the last level forward until a new
 * swing is confirmed. Because the tested bar sits n bars behind the current one, each level
 * appears n bars after its swing.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SupportResistanceIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SupportResistanceIndicator extends IndicatorBase {

	public SupportResistanceIndicator() {
		setCalculationDirection(false);
		setCurveCount(2);

		IndicatorConfig config = new SupportResistanceIndicatorConfig("SR", "Support Resistance", 2, -65536, -16711936, this.getClass().getName());		
		setConfig(config);
	}

	public static double CalculateResistance(int index, List<PriceBar> allData, List<PriceBar> resistanceData, int n) {
		// The window holds 2n+1 highs counted back from index, so index must be at least 2n;
		// rates[n] is the centre bar, n bars back.
		int length = 2 * n + 1;
		double[] rates = new double[length];

		for (int i = 0; i < length; i++) {
			rates[i] = allData.get(index - i).high;
		}

		// Example with n=2 and highs 5,7,9,8,6 ending at index: rates is 6,8,9,7,5, and the centre
		// 9 is at least every neighbour, so 9 becomes the new resistance.
		double currentHigh = rates[n];

		boolean confirmedHigh = true;
		for (int i = 1; i <= n; i++) {
			// Ties still confirm; the negated comparisons also reject the centre when any value is
			// NaN.
			if (!(currentHigh >= rates[n - i]) || !(currentHigh >= rates[n + i])) {
				confirmedHigh = false;
				break;
			}
		}

		// The previous level is read only when the curve list holds at least index entries.
		PriceBar prevResistance = resistanceData.size() >= index ? resistanceData.get(index - 1) : null;

		// An unconfirmed bar repeats the last level; with no usable previous level, the centre
		// high is returned even though it was not confirmed.
		if (!confirmedHigh && prevResistance != null && !Double.isNaN(prevResistance.close))
			return prevResistance.close;

		return currentHigh;
	}

	public static double CalculateSupport(int index, List<PriceBar> allData, List<PriceBar> supportData, int n) {
		int length = 2 * n + 1;
		double[] rates = new double[length];

		for (int i = 0; i < length; i++) {
			rates[i] = allData.get(index - i).low;
		}

		double currentLow = rates[n];

		boolean confirmedLow = true;
		for (int i = 1; i <= n; i++) {
			// Mirror of the resistance test: the centre low must be at most each of the n lows on
			// both sides.
			if (!(currentLow <= rates[n - i]) || !(currentLow <= rates[n + i])) {
				confirmedLow = false;
				break;
			}
		}

		// Same lookup as for resistance, on the support curve.
		PriceBar prevSupport = (supportData.size() >= index) ? supportData.get(index - 1) : null;

		if (!confirmedLow && prevSupport != null && !Double.isNaN(prevSupport.close))
			return prevSupport.close;

		return currentLow;
	}

	@Override
	protected PriceBar calculateIndicatorElement(
		ArrayList<SeriesSpec> seriesSpecs,
		List<PriceBar> allData, 
		int i, 
		int curveIndex) {

		SupportResistanceIndicatorConfig config = (SupportResistanceIndicatorConfig) getConfig();
		int n = config.getN();
		
		// Curve indexes other than 0 and 1 fall through and are stored as 0.
		double result = 0;

		switch (curveIndex) {
		case 0:
			// Each curve passes its own list as history, which is how an unconfirmed bar inherits
			// that curve's previous level.
			result = CalculateSupport(i, allData, seriesSpecs.get(0).points, n);
			break;
		case 1:
			result = CalculateResistance(i, allData, seriesSpecs.get(1).points, n);
			break;
		default:
			break;
		}

		return new PriceBar(result, result, result, result, 0, allData.get(i).time);
	}

	@Override
	protected int getFetchLength(int i) {
		SupportResistanceIndicatorConfig cfg = (SupportResistanceIndicatorConfig) getConfig();
		// Adds the full 2n+1 window; with the default n of 2 this is i + 5.
		return i + cfg.getN() * 2 + 1;
	}

	@Override
	protected int getForwardDirectionMinValue(int i) {
		SupportResistanceIndicatorConfig cfg = (SupportResistanceIndicatorConfig) getConfig();
		return cfg.getN() * 2 + 1;
	}
	
	@Override
	protected void initializeCurveNames() {
		ArrayList<String> curveNames = new ArrayList<String>(Arrays.asList("S","R"));
		setCurveNames(curveNames);
	}

	@Override
	protected boolean isArrayCompleted(int i, int max) {
		return i >= max;
	}

	@Override
	public void setConfig(IndicatorConfig config) {
		if (config == null || 
			! (config instanceof SupportResistanceIndicatorConfig) ||
			config.getInstanceClassName().compareTo(this.getClass().getName()) != 0)
			return;

		SupportResistanceIndicatorConfig cfg = (SupportResistanceIndicatorConfig) config;
		
		// Both curves are drawn, so the list has no unused entry: support color first, resistance
		// second, in curve order.
		ArrayList<Integer> colors =  new ArrayList<Integer>(Arrays.asList(cfg.getSupportColor(), cfg.getResistanceColor()));
		setColors(colors);

		super.setConfig(config);
	}
}
