/*
 * Computes the true range of each bar as a single curve, from price data and the previous close
 * only. calculateTR is public and static and needs only the price list and an index.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SimpleIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TRIndicator extends IndicatorBase {
	public TRIndicator() {
		setCalculationDirection(false);
		
		IndicatorConfig config = new SimpleIndicatorConfigExt("TR", "True range", -65536, this.getClass().getName());		
		setConfig(config);
	}

	public static double calculateTR(int i, List<PriceBar> allData) {
		// The first bar has no previous close and gets 0.
		if (i < 1)
			return 0;
		// Takes the largest of the bar's range and its gaps from the previous close: high 12, low
		// 10 and previous close 9 give max(2, 3, 1) = 3.
		return Math.max(allData.get(i).high - allData.get(i).low, Math.max(Math.abs(allData.get(i).high - allData.get(i - 1).close), Math.abs(allData.get(i).low - allData.get(i - 1).close)));
	}

	@Override
	protected PriceBar calculateIndicatorElement(
		ArrayList<SeriesSpec> seriesSpecs,
		List<PriceBar> allData, 
		int i, 
		int curveIndex) {

		double tr = calculateTR(i, allData);
		return new PriceBar(tr, tr, tr, tr, 0, allData.get(i).time);
	}

	@Override
	protected int getFetchLength(int i) {
		// One extra bar covers the previous close.
		return i + 1;
	}


	@Override
	protected int getForwardDirectionMinValue(int i) {
		return 1;
	}

	@Override
	protected void initializeCurveNames() {
		ArrayList<String> curveNames = new ArrayList<String>(Arrays.asList(getConfig().getRootName()));
		setCurveNames(curveNames);
	}

	@Override
	protected boolean isArrayCompleted(int i, int max) {
		return i >= max;
	}

	@Override
	public void setConfig(IndicatorConfig config) {
		if (config == null ||
			! (config instanceof SimpleIndicatorConfigExt) ||
			config.getInstanceClassName().compareTo(this.getClass().getName()) != 0)
			return;
		
		// A single color is set before the parent receives the config; an invalid config changes
		// nothing.
		setColor(((SimpleIndicatorConfigExt)config).getColor());
		super.setConfig(config);
	}
}
