/*
 * Computes the Accumulation/Distribution line as one cumulative curve. Each bar adds a
 * volume-weighted term to the curve's own value at the previous bar, read back through the
 * accessor. Bars must therefore be computed in index order, and no warm-up bars are fetched.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SimpleIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ADIndicator extends IndicatorBase  {
  public ADIndicator() {
      this.setCalculationDirection(false);
      // ARGB red
      SimpleIndicatorConfigExt config = new SimpleIndicatorConfigExt("A/D"
              , "Accumulation/Distribution", -65536, this.getClass().getName());
      this.setConfig(config);
  }

  @Override
  protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> accessor,
                                               List<PriceBar> series, int i, int curve)  {

    double ad =calculateAD(i, series, accessor.get(0).points);
    return new PriceBar(ad, ad, ad, ad, 0.0, series.get(i).time);
  }

  public static double calculateAD(int i, List<PriceBar> series, List<PriceBar> aSeries)
  {
    double ad =0.0;
    // A bar whose high equals its low adds nothing, which avoids dividing by zero. Example: high
    // 10, low 8, close 9.5 and volume 100 give (1.5 - 0.5) / 2 * 100 = 50.
    if (series.get(i).high != series.get(i).low)
    {
      ad = ((series.get(i).close - series.get(i).low)
          -(series.get(i).high - series.get(i).close))
          /(series.get(i).high - series.get(i).low)* series.get(i).volume;
    }
    // The running total comes from aSeries, the indicator's own output, so bar 0 starts the sum
    // with only its own term.
    if (i > 0 )ad += aSeries.get(i-1).close;
    return ad;
  }

  @Override
  protected  boolean isArrayCompleted(int calculatedElementCount, int calculatingElementCount){
    if (calculatedElementCount >= calculatingElementCount) return true; else return false;
  }

  @Override
  protected  int getFetchLength(int barCount){
    return barCount;
  }

  @Override
  protected  int getForwardDirectionMinValue(int barCount){
    return 0;
  }

  @Override
  protected void initializeCurveNames() {
    this.setCurveNames(new ArrayList<String>(Arrays.asList(this.getConfig().getRootName())));
  }

  @Override
  public void setConfig(IndicatorConfig config){
    if(config == null) return;
    if(!(config instanceof SimpleIndicatorConfigExt)) return;
    if(config.getInstanceClassName().compareTo(this.getClass().getName())  != 0) return;

    SimpleIndicatorConfigExt c = (SimpleIndicatorConfigExt)config;
    this.setColor(c.getColor());
      super.setConfig(config);
  }
}
