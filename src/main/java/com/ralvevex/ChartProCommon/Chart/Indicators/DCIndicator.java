/*
 * Builds a three-curve channel from price bars: curve 0 and curve 1 come from WilliamsRIndicator
 * helpers over a window of N bars, and curve 2 averages their values at the same bar. The base
 * class drives the work through the overridden hooks, asking for a fetch length and then one
 * element per bar and curve index. Curve 2 reads the points already stored for curves 0 and 1 at
 * bar i, so those must be filled first. The config, set in the constructor with N of 20, also
 * carries the three colors in curve order.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.DCIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class DCIndicator extends IndicatorBase {
	// Constructor.
	   public DCIndicator() {
		   setCurveCount(3);
		   // Colors: blue, dark gray, blue (ARGB).
		   IndicatorConfig config = new DCIndicatorConfig("DC", "Donchian Channels", 20,
		     -16776961, -12303292, -16776961, getClass().getName());
		   setConfig(config);
		}

	@Override
	protected int getForwardDirectionMinValue(int barCount) {
		return 0;
	}
	
	@Override
	protected int getFetchLength(int barCount)
	{
		// N - 1 extra bars are needed before the first point.
	    return barCount + ((DCIndicatorConfig)getConfig()).getN() - 1;
	}

	@Override
	protected boolean isArrayCompleted(int indicatorCurveIndex, int newArrayLength)
	{
		// Completed while the index is still within the first N - 1 bars.
	    return indicatorCurveIndex - ((DCIndicatorConfig)getConfig()).getN() + 1 < 0;
	}

	@Override
	protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> OC, List<PriceBar> prices,
			                                                                                int i, int indicatorCurveIndex)
	{
		DCIndicatorConfig config = (DCIndicatorConfig)getConfig();
	    double result = Double.NaN;
		
		switch(indicatorCurveIndex)
		{
		case 0:
		    result = WilliamsRIndicator.highestHigh(i, prices, config.getN());
			break;
		case 1:
		    result = WilliamsRIndicator.lowestLow(i, prices, config.getN());
			break;
		case 2:
            // An upper value of 110 and a lower value of 90 give a midpoint of 100.
            result = (((PriceBar) OC.get(0).points.get(i)).close + ((PriceBar) OC.get(1).points.get(i)).close) / 2;
			break;
		default:
			break;
		}

		if( !Double.isNaN(result) ) {
		   // All four prices share one value, so the bar plots as a single point.
		   return new PriceBar(result, result, result,
				               result, 0.0, prices.get(i).time);
		}
		
		return null;
	}

	@Override
	protected void initializeCurveNames() {
        ArrayList<String> names = new ArrayList<String>();
        names.add("DC+");
        names.add("DC-");
        names.add("DC-MID");
        setCurveNames(names);
    }

	@Override
	// Set indicator configuration and reset curve color.
	public void setConfig(IndicatorConfig newConfig)
	{
		// Reset indicator's configuration.
		if(newConfig == null || 
			!(newConfig instanceof DCIndicatorConfig) ||
		    newConfig.getInstanceClassName().compareTo(getClass().getName()) != 0) {
			return;
		}
		
		// Reset indicator's curve color. 
		DCIndicatorConfig config = (DCIndicatorConfig)newConfig;
		// Colors are added in curve order: upper, lower, middle.
		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(config.getUpColor());
		colors.add(config.getDownColor());
		colors.add(config.getMidColor());
		setColors(colors);

		// A rejected config returns above, leaving both the colors and the config unchanged.
		super.setConfig(newConfig);
	}

}
