/*
 * Computes the fast stochastic oscillator. %K is 100·(close − lowest low)/(highest high − lowest
 * low) over K bars. %D smooths %K: its first point is a D-period SMA, and every later point is an
 * EMA step from the previous %D. Horizontal lines mark the configured high and low margins.
 * Defaults are K=14, D=3 and levels 80 and 20.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.StochasticFastIndicatorConfig;
import com.ralvevex.ChartProCommon.Misc.GeometryUtils;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.IndexedValue;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class StochasticFastIndicator extends IndicatorBase
{
	/**
	 * EMA smoothing factor for %D, set to 2/(D+1) in setConfig and read by
	 * calculateIndicatorElement.
	 */
	private double _emaD;
	public StochasticFastIndicator()
	{
		super();
		this.setCalculationDirection(false);
		this.setCurveCount(2);
		this.setConfig(new StochasticFastIndicatorConfig("SF",
				"Stochastic fast",
				14,3,
				-65536,-256,80.0, 20.0, 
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
		StochasticFastIndicatorConfig sfConfig = (StochasticFastIndicatorConfig)this.getConfig();
		// %D begins at K+D-2, so that many extra bars are fetched. Example: K=14 and D=3 add 15
		// bars.
		return maxLength + sfConfig.getD() + sfConfig.getK() - 2;
	}

	@Override
	protected int getForwardDirectionMinValue(int maxLength){
		// Returns K-1, the first index with a full K-bar window.
		return ((StochasticFastIndicatorConfig)this.getConfig()).getK() - 1;
	}

	@Override
	protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> prices, int i, int curve)
	{
		StochasticFastIndicatorConfig sfConfig = (StochasticFastIndicatorConfig)this.getConfig();
		PriceBar bar = null;
		

		double sma = 0;
		if (curve == 0)
		{
			double highestHigh = WilliamsRIndicator.highestHigh(i,prices,sfConfig.getK());
			double lowestLow = WilliamsRIndicator.lowestLow(i,prices,sfConfig.getK());
			double highLowDelta = highestHigh - lowestLow;
			double k = 100;
			// When the high-low range is within GeometryUtils.EPSILON, k keeps its default of 100.
			// Otherwise, example: high 110, low 100 and close 105 give 50.
			if (Math.abs(highLowDelta) > GeometryUtils.EPSILON)
			{
				k = (prices.get(i).close - lowestLow) * 100.0 / highLowDelta;
			}
			bar = new PriceBar(k,k,k,k,0,prices.get(i).time);
		}
		else if (curve == 1){
			// %D is null below K+D-2, seeded with the SMA of D %K points at exactly K+D-2, and
			// updated by EMA afterwards. Example with K=14 and D=3: i=15 is the SMA seed, and i=16
			// is the first EMA step.
			if (i < sfConfig.getK() + sfConfig.getD() - 2)
				return bar;
			if (i > sfConfig.getK() + sfConfig.getD() - 2)
				sma = EMAIndicator.calculateEMA(i,series.get(0).points,_emaD,series.get(1).points.get(i-1).close);
			else
				sma = SMAIndicator.calculateSMA(i, series.get(0).points, sfConfig.getD());
			bar = new PriceBar(sma,sma,sma,sma,0,prices.get(i).time);
		}
		return bar;
	}

	@Override
	public void setConfig(IndicatorConfig config)
	{
		if (config != null && config instanceof StochasticFastIndicatorConfig
				&& config.getInstanceClassName().compareTo(this.getClass().getName()) == 0)
		{
			StochasticFastIndicatorConfig sfConfig = (StochasticFastIndicatorConfig)config;
			ArrayList<Integer> colors = new ArrayList<Integer>();
			colors.add(sfConfig.getKColor());
			colors.add(sfConfig.getDColor());
			this.setColors(colors);
			
			ArrayList<Integer> fractions = new ArrayList<Integer>();
			for (int i=0;i<this.getCurveCount();i++)
				fractions.add(-1);
			this.setCurveFractions(fractions);
		
			// Computed before the config is passed to the base class. Example: D=3 gives 0.5.
			_emaD = 2.0 / (1.0 + sfConfig.getD());
			
			super.setConfig(config);
		}
	}
	
	@Override
	public ArrayList<IndexedValue> getStaticLines()
	{
		// Two lines with color -256, one at the high margin and one at the low margin.
		ArrayList<IndexedValue> ivs = new ArrayList<IndexedValue>();
		StochasticFastIndicatorConfig sfConfig = (StochasticFastIndicatorConfig)this.getConfig();
		ivs.add(new IndexedValue(-256,sfConfig.getHighMargin()));
		ivs.add(new IndexedValue(-256,sfConfig.getLowMargin()));
		return ivs;
	}

	@Override
	protected void initializeCurveNames(){
		final ArrayList<String> names = new ArrayList<String>();
		names.add("%K");
		names.add("%D");
		this.setCurveNames(names);
	}
	
	/**
	 * Exposes the %D smoothing factor computed in setConfig.
	 */
	protected double getEmaD(){
		return this._emaD;
	}
	
}
