/*
 * Computes the Awesome Oscillator as the difference between a short and a long simple average of
 * the median price. It is drawn as a bar series whose colour follows the bar-to-bar direction.
 * Curve 0 holds the median price of each bar and is hidden. Curve 1 reads curve 0 from src to take
 * both averages. The colours come from the config through getColorOverride rather than from the
 * curve colour list.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import app.chart.SeriesSpec;
import app.chart.SeriesType;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.AwesomeOscillatorIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AwesomeOscillatorIndicator extends IndicatorBase {

	public AwesomeOscillatorIndicator () {
		super();

		setCurveCount(2);

		setConfig(new AwesomeOscillatorIndicatorConfig("AO", "Awesome Oscillator", 5, 34, Color.GREEN, Color.RED, this.getClass().getName()));
	}

	/**
	* Override calculateIndicatorElement from IndicatorBase
	*/
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> src, List<PriceBar> prices, int startPos, int pseudoSeries) {
    	PriceBar result;
    	Date timeStamp = prices.get(startPos).time;
    	double value = 0;

    	AwesomeOscillatorIndicatorConfig config = (AwesomeOscillatorIndicatorConfig)(getConfig());

    	switch (pseudoSeries) {
    	case 0: // Median price
			value = MEDIndicator.calculateMedianPrice(startPos, prices);
			result = new PriceBar(value, value, value, value, 0, timeStamp);

    		break;

    	case 1:
			// Values start only once the longer period is covered. With periods 5 and 34, the
			// first value is at startPos 33, and earlier positions give null.
			if (startPos >= getMaxPeriod() - 1) {
				value = SMAIndicator.calculateSMA(startPos, src.get(0).points, config.getShortSmaPeriod());
				// Positive when the short average is above the long one. For example, a 5-bar
				// average of 1.2050 and a 34-bar average of 1.2000 give 0.0050.
				value -= SMAIndicator.calculateSMA(startPos, src.get(0).points, config.getLongSmaPeriod());

				result = new PriceBar(value, value, value, value, 0, timeStamp);
			}
			else {
				result = null;
			}

    		break;

    	default:
    		result = null;

    	}

		return result;
    }

    @Override
    public Integer getColorOverride(int pos, List<PriceBar> series, int pseudoSeriesNo) {
    	int retval;
    	AwesomeOscillatorIndicatorConfig config = (AwesomeOscillatorIndicatorConfig)(getConfig());

    	// A bar is coloured up when its value exceeds the previous one, and down otherwise,
    	// including when the two are equal. The first bar, or one after an empty bar, gets the up
    	// colour.
    	if (pos > 0 && !series.get(pos - 1).empty) {
    		if (series.get(pos).close > series.get(pos - 1).close) {
    			retval = config.getUpColor();
    		} else {
    			retval = config.getDownColor();
    		}
    	} else {
   			retval = config.getUpColor();
    	}

    	return retval;
    }

	@Override
	protected boolean isArrayCompleted(int currentSize, int oldSize) {
		// Returns false for any size that is not negative.
		return (currentSize < 0);
	}

	@Override
	protected boolean isCurveVisible(int curveIndex) {
		return (curveIndex > 0);
	}

	@Override
	protected int getFetchLength(int startPos) {
		// Fetches enough extra bars to cover the longer of the two periods.
		return startPos + getMaxPeriod() - 1;
	}

	private int getMaxPeriod () {
		AwesomeOscillatorIndicatorConfig config = (AwesomeOscillatorIndicatorConfig)(getConfig());

		return Math.max(config.getShortSmaPeriod(), config.getLongSmaPeriod());
	}

	@Override
	protected int getForwardDirectionMinValue (int startPos) {
		return 0;
	}

	@Override
	protected void initializeCurveNames () {
		ArrayList<String> names = new ArrayList<>();

		names.add(null);
		names.add("AO");

		this.setCurveNames(names);
	}

	@Override
	protected SeriesType getCurveType (int index) {
		// Curve 0 is a line but hidden. Curve 1, the oscillator, is drawn as bars.
		return index > 0 ? SeriesType.Bar : SeriesType.Line;
	}

	@Override
	public double getFixedMinValue () { return 0; }

	/**
	* Override setConfig from IndicatorBase
	*/
	@Override
	public void setConfig (IndicatorConfig _config) {
		// Unlike the other indicators, setConfig here does no type or class-name check. Every
		// config reaches the base class, and both curve colours are set to 0 because
		// getColorOverride supplies the real ones.
		ArrayList<Integer> colors = new ArrayList<>();

		colors.add(0);
		colors.add(0);

		setColors(colors);

		super.setConfig(_config);
	}
}
