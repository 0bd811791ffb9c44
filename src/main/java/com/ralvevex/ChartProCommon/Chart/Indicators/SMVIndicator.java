/*
 * Computes the population variance of closes over period N as two curves. Curve 0 is a hidden
 * simple moving average named AUX1. Curve 1 sums the squared deviations of the last N closes from
 * curve 0's value at the same index and divides by N. Only curve 1 is visible and carries the
 * configured color; SMDIndicator reuses this layout.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class SMVIndicator extends IndicatorBase
{
	public SMVIndicator()
	{
		super();
		setCalculationDirection(false);
		setCurveCount(2);
		setConfig(new MAIndicatorConfigExt("SMV",
				"Standard variance",
				14,
				-65536, 
				this.getClass().getName()));
	}

	@Override
	protected boolean isArrayCompleted(int length, int statingIndex)
	{
		return length >= statingIndex;
	}

	@Override
	protected int getFetchLength(int maxLength)
	{
		// Adds 2N-2 bars of history because curve 1 starts at index 2N-2. Example: N=14 adds 26
		// bars.
		return maxLength + ((MAIndicatorConfigExt)this.getConfig()).getN() * 2 - 2;
	}

	@Override
	protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> prices, int i, int curve)
	{
		MAIndicatorConfig maConfig = (MAIndicatorConfigExt)this.getConfig();
		PriceBar bar = null;
		double d = 0.0;
		double sma = 0.0;
		if (curve == 0)
		{
			sma = SMAIndicator.calculateSMA(i, prices, maConfig.getN());
			bar = new PriceBar(sma,sma,sma,sma,0,prices.get(i).time);
		}
		else if (curve == 1)
		{
			// No variance point exists before index 2N-2; null is returned instead. Example with
			// N=14: every index below 26 yields null.
			if (i < maConfig.getN() * 2 - 2)
				return bar;
			// Uses curve 0's SMA at the same index, so curve 0 must be computed at i before curve
			// 1.
			sma = series.get(0).points.get(i).close;
			// Covers j from i down to i-N+1, which is exactly N closes. Dividing by N, not N-1,
			// gives the population variance.
			for (int j=i; j> i - maConfig.getN(); j--)
			{
				d += Math.pow(prices.get(j).close - sma,2);
			}
			d /= maConfig.getN();
			bar = new PriceBar(d,d,d,d,0,prices.get(i).time);
		}
		return bar;
	}

	@Override
	protected int getForwardDirectionMinValue(int maxLength){
		// Returns N-1, the first index with a full SMA window.
		return ((MAIndicatorConfigExt)this.getConfig()).getN() - 1;
	}
	
	@Override
	protected void initializeCurveNames(){
		final ArrayList<String> names = new ArrayList<String>();
		names.add("AUX1");
		names.add(this.getConfig().getRootName());
		this.setCurveNames(names);
	}
	
	@Override
	public void setConfig(IndicatorConfig config)
	{
		// Same acceptance rule as SMAIndicator. setCurveCount(2) must run before this, because the
		// fractions list is sized from getCurveCount. The hidden curve gets color 0.
		if (config != null && config instanceof MAIndicatorConfigExt
				&& config.getInstanceClassName().compareTo(this.getClass().getName()) == 0)
		{
			MAIndicatorConfigExt maConfig = (MAIndicatorConfigExt)config;
			ArrayList<Integer> colors = new ArrayList<Integer>();
			colors.add(0);
			colors.add(maConfig.getColor());
			this.setColors(colors);
			ArrayList<Integer> fractions = new ArrayList<Integer>();
			for (int i=0;i<this.getCurveCount();i++)
				fractions.add(2);
			this.setCurveFractions(fractions);
			super.setConfig(config);
		}
	}
	
	@Override
	public boolean isCurveVisible(int curve)
	{
		// Only the last curve, index 1, is drawn.
		return curve==this.getCurveCount() - 1;
	}
}
