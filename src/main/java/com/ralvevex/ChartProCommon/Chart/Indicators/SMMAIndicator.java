/*
 * Computes a smoothed moving average. The first full window is seeded with the plain SMA, and
 * every later point is built from the previous SMMA value and the current close.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class SMMAIndicator extends SMAIndicator
{
	public SMMAIndicator()
	{
		super();
		// Set after the parent constructor, so it replaces whatever calculation direction
		// SMAIndicator leaves in place.
		this.setCalculationDirection(false);
		this.setConfig(new MAIndicatorConfig("SMMA","Smooth moving average",10,true,0,-65536,this.getClass().getName()));
	}
	
	public static double calculateSMMA(
			int i, 
			final List<PriceBar> prices, 
			int n,
			double smmaPrevious)
	{
		// The previous sum is smmaPrevious * n, so this drops the previous SMMA and adds the
		// current close. With n=3, previous 10 and close 13: (30 - 10 + 13) / 3 = 11.
		double smma = (smmaPrevious * (double)n - smmaPrevious + prices.get(i).close)  / (double)n;
		return smma;
	}
	
	@Override
	protected int getForwardDirectionMinValue(int maxLength){
		// Returns N-1, the first index that has a full window of N closes.
		return ((MAIndicatorConfig)this.getConfig()).getN() - 1 ;
	}

	@Override
	protected boolean isArrayCompleted(int length, int statingIndex)
	{
		// Unlike SMAIndicator, the array counts as complete as soon as length reaches the starting
		// index.
		return length >= statingIndex;
	}

	@Override
	protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> prices, int i, int curve)
	{
		int n = ((MAIndicatorConfig)this.getConfig()).getN();
		// From index n onward, the previous SMMA point on curve 0 at i-1 is read, so that point
		// must already exist. Below n, the SMA is used: it returns 0.0 before N-1 and seeds the
		// series at N-1. Example with n=10: i=9 is an SMA, and i=10 recurses from point 9.
		if ( i >= n)
		{
			PriceBar previousSmmaBar = series.get(0).points.get(i-1);
			double smma = calculateSMMA(i,prices,n,previousSmmaBar.close);
			return new PriceBar(smma,smma,smma,smma,0,prices.get(i).time);
		}
		
		return super.calculateIndicatorElement(series, prices, i, curve);
	}
}
