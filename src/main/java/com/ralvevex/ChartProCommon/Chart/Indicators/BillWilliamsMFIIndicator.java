/*
 * Computes a per-bar market facilitation value: the bar's range divided by its volume, drawn as
 * bars. Each value needs only its own bar. The bar colour comes from comparing the value and the
 * volume with the previous bar. There are no parameters, and the config is set only when it is of
 * the no-parameter type for this class.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import app.chart.SeriesSpec;
import app.chart.SeriesType;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.NoParameterIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillWilliamsMFIIndicator extends IndicatorBase {

	public BillWilliamsMFIIndicator () {
		super();

		setConfig(new NoParameterIndicatorConfig("", "", this.getClass().getName()));
	}

	/**
	 * Override calculateIndicatorElement from IndicatorBase
	 */
	@Override
	protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> src, List<PriceBar> prices, int startPos, int pseudoSeries) {
		PriceBar result = null;
		double value;

		PriceBar element = prices.get(startPos);

		// Bars with zero or negative volume produce null instead of dividing by zero. For example,
		// a high of 1.2050, a low of 1.2000 and a volume of 100 give 0.0050 / 100 = 0.00005.
		if (element.volume > 0) {
			value = (element.high - element.low) / element.volume;

			// The volume is carried into the result bar so that getColorOverride can compare
			// volumes between neighbouring bars.
			result = new PriceBar(value, value, value, value, element.volume, prices.get(startPos).time);
		}

		return result;
	}

	@Override
	protected int getFetchLength(int startPos) {
		// Each value uses only its own bar, so no extra bars are fetched.
		return startPos;
	}

	@Override
	protected int getForwardDirectionMinValue (int startPos) {
		return 0;
	}

	@Override
	public Integer getColorOverride(int pos, List<PriceBar> series, int pseudoSeriesNo) {
		int retval;

		if (pos > 0 && !series.get(pos - 1).empty) {
			PriceBar b1 = series.get(pos - 1);
			PriceBar b2 = series.get(pos);

    		// There are four colours. Green means both value and volume rose. Blue means the value
    		// rose but volume did not. Pink means volume rose but the value did not. Brown means
    		// neither rose. A tie counts as not rising.
    		if (b2.close > b1.close) {
				if (b2.volume > b1.volume) {
					retval = Color.GREEN;

				} else {
					retval = Color.BLUE;
				}

    		} else {
				if (b2.volume > b1.volume) {
					retval = 0xffffc0cb; // pink

				} else {
					retval = 0xff8b4513; // brown
				}
			}

    	} else {
		   	// The first bar, or one after an empty bar, returns colour 0.
		   	retval = 0;
    	}

    	return retval;
	}

	@Override
	protected void initializeCurveNames () {
		this.setCurveNames(new ArrayList<String>(Arrays.asList(getConfig().getRootName())));
	}

	@Override
	protected boolean isArrayCompleted(int currentSize, int oldSize) {
		// Returns false for any size that is not negative.
		return (currentSize < 0);
	}

	@Override
	protected SeriesType getCurveType (int curveNo) {
		return SeriesType.Bar;
	}

	/**
	* Override setConfig from IndicatorBase
	*/
	@Override
	public void setConfig (IndicatorConfig _config) {
		if (_config != null && _config instanceof NoParameterIndicatorConfig
			&& _config.getInstanceClassName().compareTo(this.getClass().getName()) == 0) {

			super.setConfig(_config);
		}
	}
}
