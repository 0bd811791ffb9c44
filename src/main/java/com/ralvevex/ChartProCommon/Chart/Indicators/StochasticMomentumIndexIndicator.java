/*
 * Computes the Stochastic Momentum Index through eight curves, each built from earlier curves at
 * the same or the previous index. Curve 0 is the close minus the midpoint of the K-bar high-low
 * range, and curve 1 is that range. Curves 2 and 3 smooth curves 0 and 1 with period D, and curves
 * 4 and 5 smooth them a second time. Each smoothing seeds with an SMA and then takes EMA steps
 * from its own previous point. Curve 6 is the SMI, 200·curve4/curve5, and curve 7 is its signal
 * line, smoothed with period signalN. Only curves 6 and 7 are named and visible.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SMIIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.IndexedValue;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.List;

public class StochasticMomentumIndexIndicator extends IndicatorBase
{
	/**
	 * Smoothing factor 2/(D+1), shared by curves 2 to 5.
	 */
	private double _emaD;
	/**
	 * Smoothing factor 2/(signalN+1), used only by the signal curve.
	 */
	private double _emaSignal;
	public StochasticMomentumIndexIndicator()
	{
		super();
		this.setCalculationDirection(false);
		this.setCurveCount(8);
		this.setConfig(new SMIIndicatorConfig("SMI",
				"Stochastic Momentum Index",
				10,3,3,
				-1,-65536,
				40.0, -40.0, 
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
		SMIIndicatorConfig smiConfig = (SMIIndicatorConfig)this.getConfig();
		// The start of the signal curve: 10 + 4 + 2 = 16 for the defaults 10, 3,
		// 3.
		return maxLength + smiConfig.getK() + (smiConfig.getD() - 1) * 2 + 
				(smiConfig.getSignalN() - 1);
	}

	@Override
	protected int getForwardDirectionMinValue(int maxLength){
		// Returns K-1, the first index with a full K-bar window.
		return ((SMIIndicatorConfig)this.getConfig()).getK() - 1;
	}

	@Override
	protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> prices, int i,int curve)
	{
		SMIIndicatorConfig smiConfig = (SMIIndicatorConfig)this.getConfig();
		PriceBar bar = null;

		double aux1 = 0.0; 
		if (curve == 0)
		{
			double highestHigh = WilliamsRIndicator.highestHigh(i,prices,smiConfig.getK());
			double lowestLow = WilliamsRIndicator.lowestLow(i,prices,smiConfig.getK());
			// Example: high 110, low 100 and close 108 give 108 − 105 = 3.
			aux1 = prices.get(i).close - (highestHigh + lowestLow)/2.0;
			bar = new PriceBar(aux1,aux1,aux1,aux1,0,prices.get(i).time);
		}
		else if (curve == 1)
		{
			// Example: high 110 and low 100 give a range of 10.
			aux1 = WilliamsRIndicator.highestHigh(i,prices,smiConfig.getK())
					- WilliamsRIndicator.lowestLow(i,prices,smiConfig.getK());
			bar = new PriceBar(aux1,aux1,aux1,aux1,0,prices.get(i).time);
		}
		else if (curve == 2)
		{
			// With K=10 and D=3, curve 2 is null below 11, seeded with the SMA of curve 0 over
			// points 9 to 11 at i=11, and an EMA step from i=12.
			if (i < smiConfig.getK() + smiConfig.getD() - 2)
				return bar;
			// The EMA step reads curve 2's own value at i-1, which must already be stored.
			aux1 = i > smiConfig.getK() + smiConfig.getD() - 2 ? 
				EMAIndicator.calculateEMA(i, series.get(0).points, _emaD, series.get(2).points.get(i-1).close) :
				SMAIndicator.calculateSMA(i, series.get(0).points, smiConfig.getD());
			bar = new PriceBar(aux1,aux1,aux1,aux1,0,prices.get(i).time);
		}
		else if (curve == 3)
		{
			if (i < smiConfig.getK() + smiConfig.getD() - 2)
				return bar;
			// Uses the same start index and seeding as curve 2, applied to the range curve, with
			// curve 3's own previous point.
			aux1 = i > smiConfig.getK() + smiConfig.getD() - 2 ? 
				EMAIndicator.calculateEMA(i, series.get(1).points, _emaD, series.get(3).points.get(i-1).close) :
				SMAIndicator.calculateSMA(i, series.get(1).points, smiConfig.getD());
			bar = new PriceBar(aux1,aux1,aux1,aux1,0,prices.get(i).time);
		}
		else if (curve == 4)
		{
			// The second smoothing starts at K+2(D-1), which is 14 for the defaults. The SMA seed
			// then covers points 12 to 14 of curve 2, which exist from 11 onward.
			if (i < smiConfig.getK() + (smiConfig.getD() - 1) * 2)
				return bar;
			aux1 = i > smiConfig.getK() + (smiConfig.getD() - 1) * 2 ? 
				EMAIndicator.calculateEMA(i, series.get(2).points, _emaD, series.get(4).points.get(i-1).close) :
				SMAIndicator.calculateSMA(i, series.get(2).points, smiConfig.getD());
			bar = new PriceBar(aux1,aux1,aux1,aux1,0,prices.get(i).time);
		}
		else if (curve == 5)
		{
			if (i < smiConfig.getK() + (smiConfig.getD() - 1) * 2)
				return bar;
			// Double-smooths the range the same way, from curve 3 into curve 5.
			aux1 = i > smiConfig.getK() + (smiConfig.getD() - 1) * 2 ? 
				EMAIndicator.calculateEMA(i, series.get(3).points, _emaD, series.get(5).points.get(i-1).close) :
				SMAIndicator.calculateSMA(i, series.get(3).points, smiConfig.getD());
			bar = new PriceBar(aux1,aux1,aux1,aux1,0,prices.get(i).time);
		}
		else if (curve == 6)
		{
			if (i < smiConfig.getK() + (smiConfig.getD() - 1) * 2)
				return bar;
			// Dividing by 0.5 doubles the ratio, so the result is 200·curve4/curve5. A zero curve
			// 5 yields 0.0. Example: 3 and 10 give 60.
			aux1 = series.get(5).points.get(i).close != 0.0 ? 
				100.0 * series.get(4).points.get(i).close/ 0.5 / series.get(5).points.get(i).close :
				0.0;
			bar = new PriceBar(aux1,aux1,aux1,aux1,0,prices.get(i).time);
		}
		else if (curve == 7)
		{
			// The signal line starts at K+2(D-1)+(signalN-1), which is 16 for the defaults. Its
			// seed averages SMI points 14 to 16, and EMA steps follow.
			if (i < smiConfig.getK() + (smiConfig.getD() - 1) * 2 + (smiConfig.getSignalN() - 1))
				return bar;
			aux1 = i > smiConfig.getK() + (smiConfig.getD() - 1) * 2 + (smiConfig.getSignalN() - 1) ? 
				EMAIndicator.calculateEMA(i, series.get(6).points, _emaSignal, series.get(7).points.get(i-1).close) :
				SMAIndicator.calculateSMA(i, series.get(6).points, smiConfig.getSignalN());
			bar = new PriceBar(aux1,aux1,aux1,aux1,0,prices.get(i).time);
		}
		return bar;
	}

	@Override
	public void setConfig(IndicatorConfig config)
	{
		if (config != null && config instanceof SMIIndicatorConfig
				&& config.getInstanceClassName().compareTo(this.getClass().getName()) == 0)
		{
			SMIIndicatorConfig smiConfig = (SMIIndicatorConfig)config;
			// setCurveCount(8) must run before this, because the fractions list is sized from
			// getCurveCount. The six hidden curves get color 0.
			ArrayList<Integer> colors = new ArrayList<Integer>();
			colors.add(0);
			colors.add(0);
			colors.add(0);
			colors.add(0);
			colors.add(0);
			colors.add(0);
			colors.add(smiConfig.getSMIColor());
			colors.add(smiConfig.getSignalColor());
			this.setColors(colors);
			
			ArrayList<Integer> fractions = new ArrayList<Integer>();
			for (int i=0;i<this.getCurveCount();i++)
				fractions.add(-1);
			this.setCurveFractions(fractions);
		
			// Example: D=3 and signalN=3 both give 0.5.
			_emaD = 2.0 / (1.0 + smiConfig.getD());
			_emaSignal = 2.0 / (smiConfig.getSignalN() + 1.0);
			
			super.setConfig(config);
		}
	}

	@Override
	protected boolean isCurveVisible(int curve){
		// Only curves 6 and 7, the SMI and its signal, are drawn.
		return curve > 5;
	}
	
	@Override
	protected void initializeCurveNames(){
		final ArrayList<String> names = new ArrayList<String>();
		// The hidden curves 0 to 5 get null names, so the list keeps one entry per curve.
		names.add(null);
		names.add(null);
		names.add(null);
		names.add(null);
		names.add(null);
		names.add(null);
		names.add("SMI");
		names.add("Signal");
		this.setCurveNames(names);
	}

	@Override
	public ArrayList<IndexedValue> getStaticLines()
	{
		ArrayList<IndexedValue> ivs = new ArrayList<IndexedValue>();
		SMIIndicatorConfig smiConfig = (SMIIndicatorConfig)this.getConfig();
		// Both lines use color -256; the default config places them at 40 and -40.
		ivs.add(new IndexedValue(-256,smiConfig.getHighMargin()));
		ivs.add(new IndexedValue(-256,smiConfig.getLowMargin()));
		return ivs;
	}
	
	/**
	 * Exposes the D smoothing factor computed in setConfig.
	 */
	protected double getEmaD(){
		return this._emaD;
	}
	
	/**
	 * Exposes the signal smoothing factor computed in setConfig.
	 */
	protected double getEmaSignal(){
		return this._emaSignal;
	}
	
}
