/*
 * Adds a fourth curve to the curves RSIIndicator computes. Curve 3 rescales curve 2 to 0–100
 * within its N-point range: 100·(value − lowest)/(highest − lowest). Curves 0 to 2 stay with the
 * parent, are shown as AUX1 to AUX3 and get color 0, while curve 3 carries the root name and the
 * configured color. Defaults are period 14 with levels 70 and 30.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.OscIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class StochRSIIndicator extends RSIIndicator
{

	public StochRSIIndicator()
	{
		super();
		this.setCurveCount(4);
		this.setConfig(new OscIndicatorConfig("S-RSI",
				"Stochastic relative strength index",
				14,
				70.0, 30.0, 
				-3355444, 
				this.getClass().getName()));
	}

	@Override
	protected int getFetchLength(int maxLength)
	{
		// Adds 2(N-1) bars of history, matching the first index at which curve 3 is computed.
		// Example: N=14 adds 26 bars.
		return maxLength + (((OscIndicatorConfig)this.getConfig()).getN() - 1) * 2;
	}

	@Override
	protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> prices, int i, int curve)
	{
		// Curves 0 to 2 come unchanged from RSIIndicator.
		if (curve != 3)
			return super.calculateIndicatorElement(series, prices, i, curve);
		
		OscIndicatorConfig osiConfig = (OscIndicatorConfig)this.getConfig();
		PriceBar bar = null;
		// Returns null below index 2(N-1). Example with N=14: the first point is at i=26.
		if (i >= (osiConfig.getN() - 1) * 2)
		{
			// The window extremes are taken over curve 2's points, not over the price bars.
			double prevLowestLow = WilliamsRIndicator.lowestLow(i,series.get(2).points,osiConfig.getN());
			double input = WilliamsRIndicator.highestHigh(i,series.get(2).points,osiConfig.getN()) - prevLowestLow;
			// A zero range leaves bar null, so a flat window produces no point rather than a
			// division by zero.
			if (Math.abs(input) > 0.0)
			{
				double oscillator = 100 * (series.get(2).points.get(i).close - prevLowestLow)/input;
				bar = new PriceBar(oscillator,oscillator,oscillator,oscillator,0,prices.get(i).time);
			}
		}
		return bar;
	}

	@Override
	protected void initializeCurveNames(){
		final OscIndicatorConfig config = (OscIndicatorConfig)this.getConfig();
		// Leaves the curve names unset when no config is present yet.
		if (config == null)
			return;
		final ArrayList<String> names = new ArrayList<String>();
		names.add("AUX1");
		names.add("AUX2");
		names.add("AUX3");
		names.add(config.getRootName());
		this.setCurveNames(names);
	}
	
	@Override
	public void setConfig(IndicatorConfig config)
	{
		// Same acceptance rule as the other indicators: null, wrong-type or other-class configs
		// are ignored. Only the last of the four colors comes from the config.
		if (config != null && config instanceof OscIndicatorConfig
				&& config.getInstanceClassName().compareTo(this.getClass().getName()) == 0)
		{
			OscIndicatorConfig rsiConfig = (OscIndicatorConfig)config;
			ArrayList<Integer> colors = new ArrayList<Integer>();
			colors.add(0);
			colors.add(0);
			colors.add(0);
			colors.add(rsiConfig.getColor());
			this.setColors(colors);
			ArrayList<Integer> fractions = new ArrayList<Integer>();
			for (int i=0;i<this.getCurveCount();i++)
				fractions.add(2);
			super.setConfig(config);
		}
	}
	
}
