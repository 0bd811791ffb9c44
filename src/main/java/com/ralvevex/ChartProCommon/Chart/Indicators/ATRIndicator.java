/*
 * Computes the average true range as a single curve, with one value per bar. The first value, at
 * index period - 1, is a plain average of the range of the first bar and the true ranges of the
 * following bars. Each later value is smoothed from the previous value, which is read back from
 * the first source series. Setting the config also sets the curve colour, and the config is
 * accepted only when it is the matching type for this class.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ATRIndicator extends IndicatorBase {

	public ATRIndicator () {
		super();

		setCalculationDirection(false);

		setConfig(new MAIndicatorConfigExt("ATR", "Average true range", 14, Color.RED, this.getClass().getName()));
	}

	/**
	 * Returns 0 while fewer than period bars exist up to startPos. Example: with period 14, any
	 * startPos below 13 gives 0.
	 */
	static public double calculateATR (int startPos, List<PriceBar> prices, List<PriceBar> atrSeries, int period) {
		double result = 0;

		if (startPos - period + 1 < 0) {
			return 0;
		}

		// This seeds the series. The first bar has no previous close, so its high minus low stands
		// in for its true range.
		if (startPos == period-1) {
			for (int j = 0; j <= startPos; j++) {
				if (j == 0) {
					result += prices.get(j).high - prices.get(j).low;
				} else {
					result += TRIndicator.calculateTR(j, prices);
				}
			}
			result /= period;

		} else {
			// Wilder smoothing. For example, with period 14, a previous ATR of 2.0 and a true
			// range of 3.4, the result is (13 * 2.0 + 3.4) / 14 = 2.1. The previous value is the
			// close of atrSeries at startPos - 1, so that entry must already be computed.
			result = (period - 1) * atrSeries.get(startPos - 1).close + TRIndicator.calculateTR(startPos, prices);
			result /= period;
		}

		return result;
	}

	/**
	* Override calculateIndicatorElement from IndicatorBase
	*/
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> src, List<PriceBar> prices, int startPos, int pseudoSeries) {
    	PriceBar result;

    	// The first source series is passed as atrSeries, so the smoothing reads its previous
    	// values from there.
    	double value = calculateATR(startPos, prices, src.get(0).points, ((MAIndicatorConfigExt)getConfig()).getN());

		result = new PriceBar(value, value, value, value, 0, prices.get(startPos).time);

    	return result;
    }

	@Override
	protected boolean isArrayCompleted(int currentSize, int oldSize) {
		return (currentSize >= oldSize);
	}

	@Override
	protected int getFetchLength(int startPos) {
		return startPos + ((MAIndicatorConfigExt)getConfig()).getN() - 1;
	}

	@Override
	protected int getForwardDirectionMinValue (int startPos) {
		return ((MAIndicatorConfigExt)getConfig()).getN() - 1;
	}

	@Override
	protected void initializeCurveNames () {
		this.setCurveNames(new ArrayList<String>(Arrays.asList(getConfig().getRootName())));
	}

	/**
	* Override setConfig from IndicatorBase
	*
	* @param _config - configuration
	*/
	@Override
	public void setConfig (IndicatorConfig _config) {
		// Configs that are null, of another type, or made for another class name are ignored
		// without error, and the current config is kept.
		if (_config == null || !(_config instanceof MAIndicatorConfigExt)
			|| _config.getInstanceClassName().compareTo(this.getClass().getName()) != 0) {

			return;
		}

		setColor(((MAIndicatorConfigExt)_config).getColor());

		super.setConfig(_config);
	}

};
