/*
 * Builds the Alligator indicator from seven curves, and only the last three are drawn. Curve 0 is
 * the median price of each bar. Curves 1 to 3 are smoothed moving averages of that median, one for
 * each of the jaw, teeth and lips periods. Curves 4 to 6 copy those averages forward by each
 * line's shift. Each average starts as a simple average at index period - 1, and each later value
 * reads the previous value of its own curve from src. So curve k at startPos depends on curve k at
 * startPos - 1 and on curve 0. The hidden curves have null names and colour 0.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.AlligatorIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlligatorIndicator extends IndicatorBase {

	/**
	* Override calculateIndicatorElement from IndicatorBase
	*/
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> src, List<PriceBar> prices, int startPos, int pseudoSeries) {
    	// Unpacks the three periods and three shifts from the current config and passes them to
    	// the overload below.
    	AlligatorIndicatorConfig myConfig = (AlligatorIndicatorConfig)getConfig();

		PriceBar result = calculateIndicatorElement(src, prices, startPos, pseudoSeries, myConfig.getJawPeriod(), myConfig.getTeethPeriod(), myConfig.getLipsPeriod(),
			myConfig.getJawShift(), myConfig.getTeethShift(), myConfig.getLipsShift());

    	return result;
    }

	/**
	* Calculates an element of the given curve using explicit periods and shifts
	*/
	protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> src, List<PriceBar> prices, int startPos, int pseudoSeries, int jawPeriod, int teethPeriod,
		int lipsPeriod, int jawShift, int teethShift, int lipsShift) {

    	PriceBar result;
    	Date unixTimeStamp = prices.get(startPos).time;

    	double value;
    	result = null;

    	switch (pseudoSeries) {
    	case 0: // HL2
			value = MEDIndicator.calculateMedianPrice(startPos, prices);
			result = new PriceBar(value, value, value, value, 0, unixTimeStamp);

    		break;

    	case 1: // Jaw SMMA
			// The average stays null until period bars exist, and it is null for any bar flagged
			// empty.
			if (startPos >= jawPeriod - 1) {
				if (prices.get(startPos).empty) {
					break;
				}

				if (startPos == jawPeriod - 1) {
					// Seeds the smoothed average with a simple average of the median prices,
					// because no previous smoothed value exists yet.
					value = SMAIndicator.calculateSMA(startPos, src.get(0).points, jawPeriod);

				} else {
	        		// Later values pass the previous value of this curve, at startPos - 1, to
	        		// calculateSMMA.
	        		double sum = src.get(1).points.get(startPos - 1).close;

    	    		value = SMMAIndicator.calculateSMMA(startPos, src.get(0).points, jawPeriod, sum);
				}

    	    	result = new PriceBar(value, value, value, value, 0, unixTimeStamp);
			}

    		break;

    	case 2: // Teeth SMMA
			if (startPos >= teethPeriod - 1) {
				if (prices.get(startPos).empty) {
					break;
				}

				if (startPos == teethPeriod - 1) {
					value = SMAIndicator.calculateSMA(startPos, src.get(0).points, teethPeriod);

				} else {
	        		double sum = src.get(2).points.get(startPos - 1).close;

    	    		value = SMMAIndicator.calculateSMMA(startPos, src.get(0).points, teethPeriod, sum);
				}

    	    	result = new PriceBar(value, value, value, value, 0, unixTimeStamp);
			}

    		break;

    	case 3: // Lips SMMA
			if (startPos >= lipsPeriod - 1) {
				if (prices.get(startPos).empty) {
					break;
				}

				if (startPos == lipsPeriod - 1) {
					value = SMAIndicator.calculateSMA(startPos, src.get(0).points, lipsPeriod);

				} else {
	        		double sum = src.get(3).points.get(startPos - 1).close;

    	    		value = SMMAIndicator.calculateSMMA(startPos, src.get(0).points, lipsPeriod, sum);
				}

    	    	result = new PriceBar(value, value, value, value, 0, unixTimeStamp);
			}

    		break;

    	case 4: // Jaw
			// A shifted line starts only after period + shift - 1 bars. For example, with a period
			// of 13 and a shift of 8, the first value is at startPos 20 and copies the smoothed
			// value at 12, which is the first one computed.
			if (startPos >= jawPeriod + jawShift - 1) {
				value = src.get(1).points.get(startPos - jawShift).close;

				// A gap in the source average leaves the shifted curve null at this bar, so gaps
				// carry forward by shift bars.
				if (!src.get(1).points.get(startPos - jawShift).empty) {
    	    		result = new PriceBar(value, value, value, value, 0, unixTimeStamp);
				}
			}

    		break;

    	case 5: // Teeth
			if (startPos >= teethPeriod + teethShift - 1) {
				value = src.get(2).points.get(startPos - teethShift).close;

				if (!src.get(2).points.get(startPos - teethShift).empty) {
    	    		result = new PriceBar(value, value, value, value, 0, unixTimeStamp);
				}
			}

    		break;

    	case 6: // Lips
			if (startPos >= lipsPeriod + lipsShift - 1) {
				value = src.get(3).points.get(startPos - lipsShift).close;

				if (!src.get(3).points.get(startPos - lipsShift).empty) {
    	    		result = new PriceBar(value, value, value, value, 0, unixTimeStamp);
				}
			}

    		break;
    	}

    	return result;
    }

	@Override
	protected boolean isArrayCompleted(int currentSize, int oldSize) {
		return (currentSize >= oldSize);
	}

	@Override
	protected int getFetchLength(int startPos) {
		// Fetches enough extra bars to cover the longest of the three periods.
		return startPos + getMaxPeriod() - 1;
	}

	@Override
	protected int getForwardDirectionMinValue (int startPos) {
		return 0;
	}

	@Override
	protected boolean canCalculateDataForBarElement (PriceBar element) {
		// Every bar is accepted for calculation here, including empty ones. The empty checks
		// inside the switch decide what gets produced.
		return true;
	}

	@Override
	protected boolean isCurveVisible(int curveIndex) {
		// Only curves 4 to 6, the shifted jaw, teeth and lips, are visible. The median and the
		// unshifted averages are working data.
		return curveIndex > 3;
	}

	protected int getMaxPeriod () {
		AlligatorIndicatorConfig myConfig = (AlligatorIndicatorConfig)getConfig();

		return Math.max(Math.max(myConfig.getJawPeriod(), myConfig.getTeethPeriod()), myConfig.getLipsPeriod());
	}

	@Override
	protected void initializeCurveNames () {
		ArrayList<String> names = new ArrayList<String>();

		names.add(null);
		names.add(null);
		names.add(null);
		names.add(null);
		names.add("Jaw");
		names.add("Teeth");
		names.add("Lips");

		this.setCurveNames(names);
	}

	public AlligatorIndicator () {
		super();

		setCurveCount(7);
		setCalculationDirection(false);

		setConfig(new AlligatorIndicatorConfig("Alligator", "Alligator", 13, 8, Color.BLUE, 8, 5, Color.RED, 5, 3, Color.GREEN, this.getClass().getName()));
	}

	/**
	 * Passes the config straight to IndicatorBase without the type and class-name checks that
	 * setConfig applies.
	 */
	protected void setBaseConfig (IndicatorConfig _config) {
		super.setConfig(_config);
	}

	/**
	* Override setConfig from IndicatorBase
	*/
	@Override
	public void setConfig (IndicatorConfig _config) {
		if (_config == null || !(_config instanceof AlligatorIndicatorConfig)
			|| _config.getInstanceClassName().compareTo(this.getClass().getName()) != 0) {

			return;
		}

		AlligatorIndicatorConfig myConfig = (AlligatorIndicatorConfig)_config;

		// The colour list is indexed like the curves. The four hidden curves get 0, and the three
		// drawn lines get the configured colours.
		ArrayList<Integer> colors = new ArrayList<>();

		colors.add(0);
		colors.add(0);
		colors.add(0);
		colors.add(0);
		colors.add(myConfig.getJawColor());
		colors.add(myConfig.getTeethColor());
		colors.add(myConfig.getLipsColor());

		setColors(colors);

		super.setConfig(_config);
	}

	/**
	* Override tickReceived from IndicatorBase
	*
	* @param isNewItem - whether last tick received new bar
	*/
	@Override
	public void tickReceived(boolean isNewItem) {
		// Recalculates on every tick, whether or not a new bar arrived. This keeps the shifted and
		// smoothed curves consistent with the latest bar.
		calculateData(true);
	}
};
