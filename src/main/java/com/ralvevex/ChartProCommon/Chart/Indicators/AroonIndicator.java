/*
 * Computes Aroon up and Aroon down as two curves on a fixed 0 to 100 scale. Each value is found by
 * scanning the last N bars back from startPos for the highest high or the lowest low. It then
 * scales how many bars ago that extreme occurred. The two colours come from the config, and
 * configs of another type or class name are ignored.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.AroonIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

public class AroonIndicator extends IndicatorBase {

	public AroonIndicator () {
		super();

		setCurveCount(2);

		setConfig(new AroonIndicatorConfig("Aroon", "Aroon Oscillator", 25, Color.GREEN, Color.RED, this.getClass().getName()));
	}

	/**
	 * Aroon-: 100 when the lowest low of the last period bars is at startPos, falling with each
	 * bar since. Needs startPos >= period - 1. With period 25 and the low 3 bars back,
	 * 100 * 22 / 25 = 88.
	 */
	static public double calculateDown (int startPos, List<PriceBar> prices, int period) {
		double value, min;

		min = Double.MAX_VALUE;

		int minIndex = startPos;

		// The scan walks backward from startPos and replaces the minimum only on a strictly lower
		// low. Among equal lows, the most recent bar wins.
		for (int j = startPos; j > startPos - period; j--) {
			if (prices.get(j).low < min) {
				min = prices.get(j).low;
				minIndex = j;
			}
		}

		value = 100.0 * (period - (startPos - minIndex)) / period;

		return value;
	}

	/**
	 * Aroon up is 100 when the highest high of the last period bars is at startPos, and it falls
	 * by 100 / period for each bar since. For example, with period 25 and the high 24 bars back,
	 * 100 * 1 / 25 = 4. Needs startPos >= period - 1.
	 */
	static public double calculateUp (int startPos, List<PriceBar> prices, int period) {
		double value, max;

		max = -Double.MAX_VALUE;

		int maxIndex = startPos;

		// Only a strictly greater high replaces the maximum, so ties resolve to the newest bar.
		for (int j = startPos; j > startPos - period; j--) {
			if (prices.get(j).high > max) {
				max = prices.get(j).high;
				maxIndex = j;
			}
		}

		value = 100.0 * (period - (startPos - maxIndex)) / period;

		return value;
	}

	/**
	* Override calculateIndicatorElement from IndicatorBase
	*/
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> src, List<PriceBar> prices, int startPos, int pseudoSeries) {
    	PriceBar result;

    	// Starting at 0 means any pseudoSeries other than 0 or 1 still yields a bar, with value 0.
    	double value = 0;
    	AroonIndicatorConfig config = (AroonIndicatorConfig)(getConfig());

    	switch (pseudoSeries) {
    	case 0: // Up
			value = calculateUp(startPos, prices, config.getN());

			break;

    	case 1: // Down
			value = calculateDown(startPos, prices, config.getN());

			break;

    	}

		result = new PriceBar(value, value, value, value, 0, prices.get(startPos).time);
		return result;
    }

	@Override
	protected boolean isArrayCompleted(int currentSize, int oldSize) {
		// Returns true while currentSize is below N - 1.
		return (currentSize < ((AroonIndicatorConfig)getConfig()).getN() - 1);
	}

	@Override
	protected int getFetchLength(int startPos) {
		// Adds N - 1 bars beyond startPos, which is the lookback the up and down scans need.
		return startPos + ((AroonIndicatorConfig)getConfig()).getN() - 1;
	}

	@Override
	protected int getForwardDirectionMinValue (int startPos) {
		return 0;
	}

	@Override
	protected void initializeCurveNames () {
		ArrayList<String> names = new ArrayList<>();

		names.add("Aroon+");
		names.add("Aroon-");

		this.setCurveNames(names);
	}

	@Override
	public double getFixedMinValue () { return 0; }
	@Override
	public double getFixedMaxValue () { return 100; }

	/**
	* Override setConfig from IndicatorBase
	*/
	@Override
	public void setConfig (IndicatorConfig _config) {
		if (_config == null || !(_config instanceof AroonIndicatorConfig)
			|| _config.getInstanceClassName().compareTo(this.getClass().getName()) != 0) {

			return;
		}

		AroonIndicatorConfig config = (AroonIndicatorConfig)_config;

		ArrayList<Integer> colors = new ArrayList<>();

		// The colour order matches the curve order: up first, down second.
		colors.add(config.getUpColor());
		colors.add(config.getDownColor());

		setColors(colors);

		super.setConfig(_config);
	}
}
