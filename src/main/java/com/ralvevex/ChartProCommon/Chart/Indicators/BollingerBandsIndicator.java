/*
 * Computes Bollinger bands as three curves. Curve 0 is an N-bar simple average of closes. Curves 1
 * and 2 are that average plus and minus K times the standard deviation of the same N closes. The
 * band curves read the average from curve 0 through src, so curve 0 at startPos must exist before
 * either band is computed. The three colours come from the config, in curve order.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.BBIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

public class BollingerBandsIndicator extends IndicatorBase {

	public BollingerBandsIndicator () {
		super();

		setCurveCount(3);

		setConfig(new BBIndicatorConfig("BB", "Bollinger bands", 10, 2.0, Color.BLUE, Color.DKGRAY, Color.BLUE, this.getClass().getName()));
	}

	/**
	 * A population standard deviation, divided by period rather than period - 1, taken around the
	 * average at startPos. For example, closes 1, 2 and 3 with period 3 give an average of 2,
	 * squared deviations 1, 0 and 1, and sqrt(2 / 3) ≈ 0.816.
	 */
	private static double calculateStDev (int startPos, List<PriceBar> prices, int period, List<PriceBar> smaSeries) {
		double result;
		double p = 0;

		for (int j = startPos; j > startPos - period; j--) {
			p += Math.pow((prices.get (j).close - smaSeries.get(startPos).close), 2);
		}

		result = Math.sqrt (p / period);

		return result;
	}

	/**
	 * Returns 0 when fewer than period bars exist. Otherwise it returns the average plus coeff
	 * deviations. For example, with an average of 2, coeff 2 and a deviation of 0.816, the result
	 * is about 3.633.
	 */
	static public double calculateUpLine (int startPos, List<PriceBar> prices, double coeff, int period, ArrayList<PriceBar> smaSeries) {
		double result;

		if (startPos - period + 1 < 0) {
			return 0;
		}

		result = smaSeries.get(startPos).close + coeff * calculateStDev (startPos, prices, period, smaSeries);

		return result;
	}

	/**
	 * The mirror of calculateUpLine. With the same inputs it returns 2 - 1.633 ≈ 0.367.
	 */
	static public double calculateDownLine (int startPos, List<PriceBar> prices, double coeff, int period, ArrayList<PriceBar> smaSeries) {
		double result;

		if (startPos - period + 1 < 0) {
			return 0;
		}

		result = smaSeries.get(startPos).close - coeff * calculateStDev (startPos, prices, period, smaSeries);

		return result;
	}

	/**
	* Override calculateIndicatorElement from IndicatorBase
	*/
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> src, List<PriceBar> prices, int startPos, int pseudoSeries) {
    	BBIndicatorConfig config = (BBIndicatorConfig)(getConfig());

    	PriceBar result;
    	double value;

    	switch (pseudoSeries) {
    	case 0: // SMA
			value = SMAIndicator.calculateSMA (startPos, prices, config.getN());
			result = new PriceBar(value, value, value, value, 0, prices.get(startPos).time);

			break;

    	case 1: // Up line
			// The bands start only at startPos >= 2N - 2. For example, with N 10 the first band
			// value is at 18, and earlier positions are null.
			if (startPos - 2 * config.getN() + 2 >= 0) {
				value = calculateUpLine (startPos, prices, config.getK(), config.getN(), src.get(0).points);

				result = new PriceBar(value, value, value, value, 0, prices.get(startPos).time);
			} else {
				result = null;
			}

			break;

    	case 2: // Down line
			if (startPos - 2 * config.getN() + 2 >= 0) {
				value = calculateDownLine (startPos, prices, config.getK(), config.getN(), src.get(0).points);

				result = new PriceBar(value, value, value, value, 0, prices.get(startPos).time);
			} else {
				result = null;
			}

			break;

    	default:
    		result = null;
    	}

    	return result;
    }

	@Override
	protected boolean isArrayCompleted(int currentSize, int oldSize) {
		// Returns true while currentSize is below N - 1.
		return (currentSize - ((BBIndicatorConfig)getConfig()).getN() + 1 < 0);
	}

	@Override
	protected int getFetchLength(int startPos) {
		// Adds 2N - 2 bars beyond startPos, which matches the band start checked in
		// calculateIndicatorElement.
		return startPos + ((BBIndicatorConfig)getConfig()).getN() * 2 - 2;
	}

	@Override
	protected int getForwardDirectionMinValue (int startPos) {
		return 0;
	}

	@Override
	protected void initializeCurveNames () {
		ArrayList<String> names = new ArrayList<>();

		names.add("SMA");
		names.add("BBH");
		names.add("BBL");

		setCurveNames(names);
	}

	/**
	* Override setConfig from IndicatorBase
	*/
	@Override
	public void setConfig (IndicatorConfig _config) {
		if (_config == null || !(_config instanceof BBIndicatorConfig)
			|| _config.getInstanceClassName().compareTo(this.getClass().getName()) != 0) {

			return;
		}

		BBIndicatorConfig config = (BBIndicatorConfig)_config;

		ArrayList<Integer> colors = new ArrayList<>();

		colors.add(config.getMidColor());
		colors.add(config.getUpColor());
		colors.add(config.getDownColor());

		setColors(colors);

		super.setConfig(_config);
	}

};
