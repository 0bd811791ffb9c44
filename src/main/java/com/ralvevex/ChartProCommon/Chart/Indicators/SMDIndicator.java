/*
 * Turns the variance curve of SMVIndicator into a standard deviation by taking the square root of
 * each point. It inherits the two-curve layout and the visibility rules, and only its default
 * config differs: period 14 and its own class name.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class SMDIndicator extends SMVIndicator
{
	public SMDIndicator()
	{
		this.setConfig(new MAIndicatorConfigExt("SMD",
				"Standard deviation",
				14,
				-65536, 
				this.getClass().getName()));
	}
	
	@Override
	protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> prices, int i, int curve)
	{
		PriceBar bar = super.calculateIndicatorElement(series, prices, i, curve);
		// Only curve 1, the variance, is transformed; the SMA on curve 0 and null warm-up bars
		// pass through unchanged. Example: a variance of 4 becomes 2.
		if ((curve == 1) && (bar != null))
		{
			bar = new PriceBar(Math.sqrt(bar.close), Math.sqrt(bar.close), 
					Math.sqrt(bar.close), Math.sqrt(bar.close), bar.volume, bar.time);
		}
		return bar;
	}
}
