/*
 * Computes the Acceleration/Deceleration oscillator as a chain of six curves. Curve 0 comes from
 * MEDIndicator.calculateMedianPrice. Curves 1 and 2 apply calculateSMA with the fast and the slow
 * period to curve 0. Curve 3 is their difference, curve 4 applies calculateSMA with period N to
 * curve 3, and curve 5 is curve 3 minus curve 4. Each curve reads earlier curves' stored points
 * through the accessor, so curves 0 to 4 must already hold bar i before curve 5 is computed for
 * it. Only curve 5 is shown, drawn as bars.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.ACIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.StringIds;
import app.chart.SeriesSpec;
import app.chart.SeriesType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ACIndicator extends IndicatorBase {
 
  public ACIndicator() {
      // The curve count is set before setConfig because setConfig sizes the fractions list from
      // getCurveCount.
      this.setCurveCount(6);

      // ARGB green (up) and red (down)
      ACIndicatorConfig config = new ACIndicatorConfig("AC"
              , "Acceleration/Deceleration Oscillator",5, 34, 5,
          -16711936, -65536,this.getClass().getName());
      this.setConfig(config);
  }

  @Override
  protected PriceBar calculateIndicatorElement(
      ArrayList<SeriesSpec> accessor,
      List<PriceBar> series,
      int i,
      int curve)  {

    ACIndicatorConfig ac = (ACIndicatorConfig)this.getConfig();

    PriceBar bar = null;
    Date time = series.get(i).time;

    switch (curve) {
      case 0:
        //Median
        double median = MEDIndicator.calculateMedianPrice(i, series);
        bar = new PriceBar(median,median, median, median, 0.0, time);
        break;
      // Curve 1 returns null until i reaches the fast period minus one, the first index with a
      // full window; with fast 5 the first value is at bar 4.
      case 1:
        //FastMA in MED
        if (i > ac.getFastSma() - 2)
        {
          double fast = SMAIndicator.calculateSMA(i, accessor.get(0).points, ac.getFastSma());
          bar = new PriceBar(fast, fast, fast, fast, 0.0, time);
        }
        break;
      case 2:
        //SlowMA in MED
        if (i > ac.getSlowSma() - 2)
        {
        double slow = SMAIndicator.calculateSMA(i, accessor.get(0).points, ac.getSlowSma());
        bar = new PriceBar(slow, slow, slow, slow, 0.0, time);
        }
        break;

      // Uses the slow-period guard because both averages must exist; with slow 34 the first delta
      // is at bar 33.
      case 3:
        //Delta
        if (i > ac.getSlowSma() - 2)
        {
          double delta = accessor.get(1).points.get(i).close - accessor.get(2).points.get(i).close;
          bar = new PriceBar(delta, delta, delta, delta, 0.0, time);
          }
        break;

      // Curves 4 and 5 need N deltas, so their first value comes N-1 bars after the first delta;
      // with slow 34 and N 5 that is bar 37.
      case 4:
        //Delta SMA
        if (i > ac.getSlowSma() - 2+(ac.getN()-1))
        {
          double sma = SMAIndicator.calculateSMA(i, accessor.get(3).points, ac.getN());
          bar = new PriceBar(sma, sma, sma, sma, 0.0, time);
        }
        break;

      case 5:
        //AC
        if (i > ac.getSlowSma() - 2+(ac.getN()-1))
        {
        double delta = accessor.get(3).points.get(i).close - accessor.get(4).points.get(i).close;
        bar = new PriceBar(delta, delta, delta, delta, 0.0, time);
        }
        break;
    }

    return bar;
  }

  @Override
  public Integer getColorOverride(int i, List<PriceBar> series, int curve) {
    ACIndicatorConfig ac = (ACIndicatorConfig)this.getConfig();

    // A close above the previous close gets the up colour, and an equal or lower close gets the
    // down colour. Bar 0, or a bar after an empty one, takes the up colour.
    return (i > 0 && !series.get(i-1).empty) ?
        series.get(i).close > series.get(i-1).close ?
            ac.getUpColor() : ac.getDownColor() :
        ac.getUpColor();
  }

  @Override
  protected  boolean isArrayCompleted(int calculatedElementCount, int calculatingElementCount){
    if (calculatedElementCount < 0) return true; else return false;
  }

  @Override
  protected  int getFetchLength(int barCount){
    ACIndicatorConfig ac = (ACIndicatorConfig)this.getConfig();
    // The extra bars cover the warm-up of the last curve; with slow 34 and N 5 this asks for
    // barCount + 37.
    return barCount + ac.getSlowSma() + ac.getN() - 2;
  }

  @Override
  protected  int getForwardDirectionMinValue(int barCount){
    return 0;
  }


  @Override
  protected void initializeCurveNames() {
    ArrayList<String> curveNames = new ArrayList<String>();

    curveNames.add("AUX");
    curveNames.add("AUX");
    curveNames.add("AUX");

    curveNames.add("AUX");
    curveNames.add("AUX");
    curveNames.add("AC");

    this.setCurveNames(curveNames);
  }

  @Override
  protected  boolean isCurveVisible(int number) {
    if (number==5){return true;}else{return  false;}
  }

  @Override
  protected SeriesType getCurveType(int number)  {
    return number==5? SeriesType.Bar : SeriesType.Line;
  }

  @Override
  public void setConfig(IndicatorConfig config){
    if(config == null) return;
    if(!(config instanceof ACIndicatorConfig)) return;
    if(config.getInstanceClassName().compareTo(this.getClass().getName())  != 0) return;

    ACIndicatorConfig c = (ACIndicatorConfig)config;
    // A fast period not below the slow one marks the indicator invalid, shows a message and
    // returns before super.setConfig is reached with this config.
    if (c.getFastSma() >=c.getSlowSma())
    {
      this.setIsValid(false);
      AppHelper.showToastResource(StringIds.invalidSmaPeriods, 0);
      return;
    }
    //MED .. FastMA.. SlowMA .. delta .. deltaMA .. result
    ArrayList<Integer> colors = new ArrayList<Integer>();
    // The hidden auxiliary curves get colour 0, and the visible result curve gets the up colour as
    // its base.
    colors.add(0);
    colors.add(0);
    colors.add(0);
    colors.add(0);
    colors.add(0);
    colors.add(c.getUpColor());

    this.setColors(colors);
    ArrayList<Integer> fractions = new ArrayList<>();
    for(int i=0; i<this.getCurveCount(); i++)
    {
      fractions.add(-1);
    }
    this.setCurveFractions(fractions);
    super.setConfig(config);
  }
}
