package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Single curve holding DI- with smoothed -DM and TR.
 */
public class DIMinusIndicator extends IndicatorBase {

    // Constructor
    public DIMinusIndicator() {
        setCalculationDirection(false);
        // Color: red (ARGB).
        IndicatorConfig s = new MAIndicatorConfigExt("DI-", "Negative directional indicator", 14, -65536, getClass().getName());
        setConfig(s);
    }

    @Override
    protected int getForwardDirectionMinValue(int barCount) {
        // Its curve cannot be calculated within first N bars.
        return ((MAIndicatorConfigExt)getConfig()).getN();
    }

    @Override
    protected int getFetchLength(int barCount) {
        // N extra bars, not N - 1: the first point at i = N sums bars 1..N, and each reads the bar
        // before it.
        return barCount + ((MAIndicatorConfigExt)getConfig()).getN();
    }

    @Override
    protected boolean isArrayCompleted(int arrayLength, int newArrayLength) {
        // Completed once the length reaches the new array length.
        return arrayLength >= newArrayLength;
    }

    // Parameters:
    //        i - Current index of bar related to PriceBar array prices.
    //   prices - Bar array.
    //        N - Bar count of perioid.
    // previousIndicatorPoint- Pevious BandPoint for curve point.
    public static BandPoint calculateDIMinus(int i, List<PriceBar> prices, int N,
                                                                        PriceBar previousIndicatorPoint)
    {
        // These become the upper and lower of the returned BandPoint, and the next call reads them
        // back as its smoothing state. DI- is 0 when TRN is not positive, which avoids a division
        // by zero.
        double DMMinusN = 0, TRN = 0;
       BandPoint previousPoint = null; 
      // Example: with N=14 the first point is at i=14.
      if(i - N < 0) {
         // The curve is not available within first N bars.
         return null;
      }
      
      // A previous point that is not a BandPoint is treated as absent, so the sums are seeded
      // again.
      if(previousIndicatorPoint instanceof BandPoint) {
         previousPoint = (BandPoint)previousIndicatorPoint;
      }

      // The seed is the plain sum of N raw values. After that, each step smooths as
      // prev*(1-1/N)+current. Example: N=14 and a previous sum of 28 give 26 plus the current
      // value.
      if(previousPoint == null || previousPoint.empty) {
           for(int j = i - N + 1; j <= i; j++)  {

              // Calculate -DM
               double DMMinus = DIMinusIndicator.calculateDmMinus(prices, j);
               DMMinusN += DMMinus;

              // Calculate TR
              double TR = TRIndicator.calculateTR(j, prices);
              TRN += TR;
            }
     }else {
            // Get DM-
            double DMMinus = calculateDmMinus(prices, i);

            // Get TR
            double TR = TRIndicator.calculateTR(i, prices);

            // Calculate -DMN from the previous point
            DMMinusN = previousPoint.getHigh() * (1 - 1.0 / N) + DMMinus;

            // Calculate TRN from the previous point
            TRN = previousPoint.getLow() * (1 - 1.0 / N) + TR;
    }

    // Calculate DI-
    double DIMinus = TRN > 0 ? (DMMinusN * 100) / TRN : 0;

        // Store DI- value to DIMinus. 
        return new BandPoint(DMMinusN, TRN, DIMinus, prices.get(i).time);

    }

    // Calculate DM- value for the current price bar.
    private static double calculateDmMinus(List<PriceBar> prices, int i) {
        // Requires i >= 1 because it reads the previous bar.
        double upDM = Math.max(prices.get(i).high - prices.get(i - 1).high, 0.0);
        double downDM = Math.max(prices.get(i - 1).low - prices.get(i).low, 0.0);

        // The down move counts only when it is strictly larger than the up move, so ties give 0.
        // Example: the low falls by 2 and the high rises by 1, giving 2.
        return downDM > upDM ? downDM : 0 ;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> OC, List<PriceBar> prices,
                                         int i, int indicatorCurveIndex)
    {
        // Last indicator points.
        List v = OC.get(indicatorCurveIndex).points;
        // The curve's element at bar i-1 is taken as the previous point.
        return calculateDIMinus(i, prices, ((MAIndicatorConfigExt)getConfig()).getN(),
                                               i > 0 ? (PriceBar) v.get(i - 1) : null);
    }

    @Override
    protected void initializeCurveNames() {
        setCurveNames(new ArrayList<String>(Arrays.asList(this.getConfig().getRootName())));
    }

    @Override
    // Set indicator configuration and reset curve color.
    public void setConfig(IndicatorConfig newConfig)
    {
        // Reset indicator's configuration.
        if(newConfig == null || 
           !(newConfig instanceof MAIndicatorConfigExt) ||
            newConfig.getInstanceClassName().compareTo(getClass().getName()) != 0) {
            return;
        }

        // The color is set before the base config, and only for configs that passed the check
        // above.
        this.setColor(((MAIndicatorConfigExt)newConfig).getColor());

        super.setConfig(newConfig);
    }
}
