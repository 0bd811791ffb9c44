/*
 * Computes a simple moving average of closing prices over the configured period N and draws it as
 * a single curve. Each point carries the same average in all four price fields. getFetchLength
 * asks for N-1 extra bars so the first requested point has a full window, and
 * calculateIndicatorElement averages the N closes that end at each index. After a successful
 * curve-by-curve calculation, the curve is shifted by the configured offset. When that offset is
 * nonzero, each tick recalculates everything instead of using the base tick handling.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SMAIndicator extends IndicatorBase
{
	public SMAIndicator()
	{
		this.setConfig(new MAIndicatorConfig("SMA","Simple moving Average",10,true,0,-65536, this.getClass().getName()));
	}
	
	/**
	 * Sums the closes from index i back to i-n+1 inclusive and divides by n. It returns 0.0 when
	 * fewer than n bars exist up to i. Example with n=3: i=1 gives delta -1 and returns 0.0, while
	 * i=4 averages the closes at 2, 3 and 4.
	 */
	public static double calculateSMA(
			int i, 
			final List<PriceBar> prices, 
			int n)
	{	
		int delta = i - n + 1;
		if (delta < 0)
			return 0.0;
	
		double smma = 0.0;
	
		for (int j=i;j>=i-n+1;j--)
		{
			smma += prices.get(j).close;
		}
		smma /= (double)n;
		return smma;
	}
	
	@Override
	protected boolean isArrayCompleted(int length, int statingIndex)
	{
		// Only length and N are used; statingIndex is ignored. The result is true only when length
		// is below N-1. Example with N=10: length 8 gives -1 and returns true, while length 9
		// gives 0 and returns false.
		int requiredBar = length - ((MAIndicatorConfig)getConfig()).getN() + 1;
		return requiredBar < 0;
	}

	@Override
	protected int getFetchLength(int maxLength)
	{
		// Adds N-1 bars of history so the first of maxLength points has a full window. Example:
		// maxLength 100 and N 10 fetch 109 bars.
		return maxLength + ((MAIndicatorConfig)getConfig()).getN() - 1;
	}

	@Override
	protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> prices, int i, int curve)
	{
		double sma = calculateSMA(i,prices,((MAIndicatorConfig)this.getConfig()).getN());
		// Volume is 0, and the time is taken from the source bar at the same index.
		return new PriceBar(sma,sma,sma,sma,0,prices.get(i).time);
	}

	@Override
	protected int getForwardDirectionMinValue(int maxLength)
	{
		return 0;
	}
	
	@Override
	public void setConfig(IndicatorConfig config)
	{
		// Null configs, configs of another type and configs built for a different class name are
		// ignored, so the current config stays in place. The color is applied before the config is
		// passed to the base class.
		if (config != null && config instanceof MAIndicatorConfig
				&& config.getInstanceClassName().compareTo(this.getClass().getName()) == 0)
		{
			MAIndicatorConfig maConfig = (MAIndicatorConfig) config;
			this.setColor(maConfig.getColor());
			super.setConfig(config);
		}
	}
	
	@Override
	public void tickReceived(boolean isBarClosed)
	{
		// A shifted moving average is recalculated in full
		if (((MAIndicatorConfig)this.getConfig()).getOffset() != 0)
			this.calculateData(true);
		else
			super.tickReceived(isBarClosed);
	}
	
	@Override
	protected void initializeCurveNames(){
		// Builds one curve, named by the config's root name.
		this.setCurveNames(new ArrayList<String>(Arrays.asList(this.getConfig().getRootName())));
	}
	
	@Override
	protected boolean calculateIndicatorDataCurveByCurve(List<PriceBar> pb)
	{
		if (super.calculateIndicatorDataCurveByCurve(pb))
		{
			// The offset shift runs only after the base calculation reports success, so a failed
			// calculation leaves the curve unshifted.
			IndicatorShifter.shiftByOffset(this,(MAIndicatorConfig)this.getConfig());
			return true;
		}
		return false;
	}
	
}
