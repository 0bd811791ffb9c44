/*
 * Computes a triangular moving average: an N-bar simple average of an N-bar simple average of
 * prices. Curve 0 holds the first average and is hidden; curve 1 averages curve 0 and is the
 * displayed line. After a successful curve-by-curve calculation, the indicator and its config are
 * passed to IndicatorShifter.shiftByOffset. Live ticks force a full recalculation whenever the
 * config offset is non-zero.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import app.chart.SeriesSpec;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.List;

public class TMAIndicator extends IndicatorBase {	
	
	public TMAIndicator() {
		setCalculationDirection(false);
		setCurveCount(2); // TMA has 2 lines

		IndicatorConfig config = new MAIndicatorConfig("TMA", "Triangular moving average", 14, true, 0, -65536, getClass().getName());
		setConfig(config);
	}

	@Override
	protected boolean calculateIndicatorDataCurveByCurve(List<PriceBar> allData) {
		// The shifter runs only when the parent reports success, so a failed calculation leaves
		// the curves unshifted.
		boolean result = super.calculateIndicatorDataCurveByCurve(allData);
		if (result)
			IndicatorShifter.shiftByOffset(this, (MAIndicatorConfig)getConfig());
		
		return result;
	}

	@Override
	protected PriceBar calculateIndicatorElement(
		ArrayList<SeriesSpec> seriesSpecs,
		List<PriceBar> allData, 
		int i, 
		int curveIndex) {

		MAIndicatorConfig config = (MAIndicatorConfig)getConfig();

		PriceBar element = null;

		switch (curveIndex) {
        case 0:
			double sma = SMAIndicator.calculateSMA(i, allData, config.getN());
			element = new PriceBar(sma, sma, sma, sma, 0, allData.get(i).time);
        	break;
        case 1:
        	// Curve 1 needs N values of curve 0, which start at i = N-1; with N=14 the first TMA
        	// bar is i=26, averaging curve 0 over bars 13 to 26.
        	if (i < config.getN() * 2 - 2)
        		break;
        	sma = SMAIndicator.calculateSMA(i, seriesSpecs.get(0).points, config.getN());
        	element = new PriceBar(sma, sma, sma, sma, 0, allData.get(i).time);
        	break;
		}

		return element;
	}
	
	@Override
	protected int getFetchLength(int i) {
		MAIndicatorConfig cfg = (MAIndicatorConfig)getConfig();
		// Two stacked N-bar windows overlap by one bar, giving 2N-2 extra bars: i + 26 for N=14.
		return i + cfg.getN() * 2 - 2;
	}

	@Override
	protected int getForwardDirectionMinValue(int i) {
		MAIndicatorConfig cfg = (MAIndicatorConfig)getConfig();
		return cfg.getN() - 1;
	}

	@Override
	protected void initializeCurveNames() {
		ArrayList<String> curveNames = new ArrayList<String>();
		curveNames.add("AUX");
		curveNames.add(getConfig().getRootName());
		setCurveNames(curveNames);
	}

	@Override
	protected boolean isArrayCompleted(int i, int max) {
		return i >= max;
	}

	@Override
	protected boolean isCurveVisible(int i) {
		return i > 0;
	}
	
	@Override
	public void setConfig(IndicatorConfig config) {
		if (config == null || 
			! (config instanceof MAIndicatorConfig) ||
			config.getInstanceClassName().compareTo(this.getClass().getName()) != 0)
			return;

		MAIndicatorConfig cfg = (MAIndicatorConfig)config;

		ArrayList<Integer> colors = new ArrayList<Integer>();
		// This color entry only fills the slot of the hidden curve 0.
		colors.add(0);	
		colors.add(cfg.getColor());		
        setColors(colors);

        ArrayList<Integer> decimalPlaces = new ArrayList<Integer>();
        // The loop relies on the curve count set in the constructor before setConfig, and gives
        // every curve -1.
        for (int i = 0; i < getCurveCount(); i++)
        	decimalPlaces.add(-1);
        setCurveFractions(decimalPlaces);

		super.setConfig(config);
	}
	
	/**
	 * With a zero offset the parent's tick handling is used unchanged; any other offset runs
	 * calculateData(true) on every tick.
	 */
	@Override
	public void tickReceived(boolean changeOneBar) {
		
		if (((MAIndicatorConfig)getConfig()).getOffset() != 0) // when shift, need to recalculate
			calculateData(true);		
		else
			super.tickReceived(changeOneBar);
	}
}
