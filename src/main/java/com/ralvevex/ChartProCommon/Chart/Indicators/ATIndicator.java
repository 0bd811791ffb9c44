/*
 * Draws an automatic trend line as two curves, BULL for rising lines and BEAR for falling ones,
 * both filled in one call per bar. Each bar first tries to extend the trend stored at the end of
 * either curve. When that line breaks or no trend exists, it searches the last n bars for a new
 * line anchored at the window's lowest low or highest high. A newly found line is also written
 * back over earlier bars that hold no value in either curve.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.AutoTrendIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ATIndicator extends IndicatorBase {

    public ATIndicator() {
        this.setCurveCount(2);
        this.setCalculationDirection(false);
        this.setCalculationCurveByCurve(false);

        // ARGB green (bull) and red (bear)
        AutoTrendIndicatorConfig config = new AutoTrendIndicatorConfig("AT",
                "Auto Trend", 5, 1.0,10.0, -16711936,-65536,
                this.getClass().getName());
        this.setConfig(config);
    }

    /**
     * The fraction by which a bar may cross the line before the trend breaks.
     */
    private double _tolerance;
    /**
     * The fraction by which a bar may lie away from the line, on its trend side, before the trend
     * breaks.
     */
    private double _maxDeviation;


    // Returns the trend line value at bar i, or NaN when the bar breaks the trend
    public static double calculateTrendLine(List<PriceBar> series, int i,
                                            double tol, double mDev, PivotBar.PivotPoint trend)
    {
        // The point is used as a line: getPrice is the slope per bar index and getValue the value
        // at index 0.
        double value = trend.getPrice() * i + trend.getValue();
        if (trend.getPrice() > 0.0
                && ((1.0 - tol) * value > series.get(i).low || (series.get(i).low - value) / value > mDev)) {
            value = Double.NaN;
        }
        // A falling line mirrors this using the high: above the line by more than tol, or below it
        // by more than mDev.
        if (trend.getPrice() < 0.0
                && ((tol + 1.0) * value < series.get(i).high || (value - series.get(i).high) / value > mDev)) {
            value = Double.NaN;
        }
        return value;
    }


    /**
     * Fits a rising line only when iFMin, the lowest-low index passed in with bMax holding that
     * low, comes before iFMax. Candidate end bars are tried from i back toward the anchor, each
     * giving the slope from the anchor to that bar's low. The first line that every bar after the
     * anchor up to i respects is returned, else null.
     */
    private static PivotBar.PivotPoint calculateBullTrend(List<PriceBar> series, int i,
                                                           double tol, double mDev, int iFMin, int iFMax, double bMax)
    {
        PivotBar.PivotPoint trend = null;

        if (iFMin < iFMax){
            // The dummy bar only provides the enclosing instance that creating an inner PivotPoint
            // needs.
            PivotBar dummy = new PivotBar(Double.NaN, null, new Date());
            for (int i1 = i; i1 > iFMin; i1--) {
                double dT =  (series.get(i1).low - bMax)/(i1 - iFMin);
                PivotBar.PivotPoint t = dummy.new PivotPoint(bMax - (dT * iFMin), dT);
                boolean isTrend = true;
                for (int i2 = iFMin + 1; i2 <= i; i2++) {
                    if (Double.isNaN(calculateTrendLine(series, i2, tol, mDev, t)))
                    {
                        isTrend = false;
                        break;
                    }
                }
                if (isTrend) {
                    trend = t;
                    break;
                }
            }
        }
        return trend;
    }


    /**
     * Mirrors the bullish search, used only when the highest high comes before the lowest low; it
     * anchors at that high and takes slopes to each candidate bar's high.
     */
    private static PivotBar.PivotPoint calculateBearTrend(List<PriceBar> series, int i,
                                                           double tol, double mDev, int iFMin, int iFMax, double bMax)
    {
        PivotBar.PivotPoint trend = null;

        if (iFMin > iFMax){
            PivotBar dummy = new PivotBar(Double.NaN,null, new Date());
            for (int i1 = i; i1 > iFMax; i1--) {
                double dT =  (series.get(i1).high - bMax)/(i1 - iFMax);
                PivotBar.PivotPoint t = dummy.new PivotPoint(bMax - (dT * iFMax), dT);
                boolean isTrend = true;
                for (int i2 = iFMax+1; i2 <= i; i2++) {
                    if (Double.isNaN(calculateTrendLine(series, i2, tol, mDev, t)))
                    {
                        isTrend = false;
                        break;
                    }
                }
                if (isTrend) {
                    trend = t;
                    break;
                }
            }
        }
        return trend;
    }


    public static PivotBar calculateTrendLine(List<PriceBar> series, int i,
                                                    int n, double tol, double mDev)
    {
        PivotBar trend = null;
        PivotBar.PivotPoint bT = null;
        PivotBar.PivotPoint bT1 = null;

        // Returns null until a full window of n bars exists.
        if (i<n-1) return null;
        int iBMin = -1;
        int iBMax = -1;
        double bMin = Double.POSITIVE_INFINITY;
        double bMax = Double.NEGATIVE_INFINITY;
        for (int i1 = i-n+1; i1 <= i; i1++) {
            // The >= and <= comparisons make the latest of equal highs or lows the anchor.
            if (series.get(i1).high >= bMax){
                iBMax = i1;
                bMax = series.get(iBMax).high;
            }
            if (series.get(i1).low <= bMin){
                iBMin = i1;
                bMin = series.get(iBMin).low;
            }
        }
        bT = calculateBullTrend(series, i, tol, mDev, iBMin, iBMax, bMin);
        bT1 = calculateBearTrend(series, i, tol, mDev, iBMin, iBMax, bMax);

        // A single candidate is used as it is. When both exist, each is scored by walking back
        // from i while its line holds and summing squared line values, giving d = sqrt(sum) /
        // (count - 1); the bull line is kept when its score is lower.
        if (bT!=null && bT1==null){bT1=bT;}else
        if (bT!=null && bT1!=null) {
        int p1 = 0;
            double khi =0;
            for (int i1 = i; i1 >= 0; i1--) {
                double value = calculateTrendLine(series, i1, tol, mDev, bT);
                if (Double.isNaN(value)) {
                    break;
                }
                khi += Math.pow(value, 2);
                p1++;
            }
            int p2 = 0;
            double khi1 = 0;
            for (int i1 = i; i1 >= 0; i1--) {
                double value = calculateTrendLine(series, i1, tol, mDev, bT1);
                if (Double.isNaN(value)) {
                    break;
                }
                khi1 += Math.pow(value, 2);
                p2++;
            }
            double d = p1 > 1 ? Math.sqrt(khi) / (p1-1) : 0.0;
            double d1 = p2 > 1 ? Math.sqrt(khi1) / (p2-1) : 0.0;
            if (d < d1) {
                bT1=bT;
            }
        }
        // The result carries the line value at bar i together with the line itself, so the next
        // bar can extend it.
        if (bT1!=null){trend = new PivotBar(bT1.getPrice() * i + bT1.getValue(), bT1, series.get(i).time); }
        return trend;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> accessor,
                                                 List<PriceBar> series, int i, int curve)  {
        // This per-curve overload always returns null; the overload below fills both curves in one
        // list.
        return null;
    }

    @Override
    protected List<PriceBar> calculateIndicatorElement(ArrayList<SeriesSpec> accessor, List<PriceBar> series, int i) {
        List<PriceBar> res = new ArrayList<>();
        res.add(null);
        res.add(null);

        AutoTrendIndicatorConfig config = (AutoTrendIndicatorConfig)this.getConfig();
        double point = Double.NaN;
        int pivot = 0;
        PivotBar trend =null;
        PivotBar.PivotPoint tPivot = null;
        if (i>0) {
            // Checks the last stored element of BULL, then BEAR; the first non-empty one, cast to
            // PivotBar, gives the trend to extend.
            for (int p = 0; p < 2; p++) {
                PriceBar pR = accessor.get(p).points.get(accessor.get(p).points.size() - 1);
                if (!pR.empty)
                {
                    tPivot = ((PivotBar) pR).getPoint();
                    break;
                }
            }
        }
        if (tPivot==null)
        {
            point = Double.NaN;
        } else {
            point = calculateTrendLine(series, i, _tolerance, _maxDeviation, tPivot);
        }
        // A broken or missing trend triggers a fresh search over the last n bars, and pivot
        // records that the new line should be back-filled.
        if (Double.isNaN(point))
        {
            pivot =1;
            trend = calculateTrendLine(series, i, config.getN(), _tolerance, _maxDeviation);
        }
        else trend= new PivotBar(point, tPivot, series.get(i).time);
        PivotBar.PivotPoint res1= null;
        if (trend!=null && !trend.empty)
        {
            res1 = trend.getPoint();
        }
        if (res1!=null)
        {
            // A positive slope goes to BULL (0), and a zero or negative slope goes to BEAR (1).
            res.set((res1.getPrice() > 0 ? 0 : 1), trend);
            if (pivot==1)  fillOldBars(series,accessor,i,(res1.getPrice() > 0 ? 0 : 1),
                _tolerance,_maxDeviation, res1);
        }
        return res;
    }

    
    protected static void fillOldBars(List<PriceBar> series, List<SeriesSpec> accessor, int i,
                                   int curve, double tol, double mDev, PivotBar.PivotPoint trend)
    {
        // Returns unless the slope sign matches the curve: positive for BULL, negative for BEAR.
        if (!(((trend.getPrice() > 0) && (curve == 0)) || ((trend.getPrice() < 0) && (curve == 1)))) return;
        List<PriceBar>  resC = accessor.get(curve).points;
        // Walks back from i-1 while the index exists in the target curve and both curves are empty
        // there, replacing each slot with the line value. It stops at the first bar that breaks
        // the line or already holds a value.
        for (int i1 = i - 1; i1 >= 0 && i1 < resC.size(); i1--) {
            if (accessor.get(0).points.get(i1).empty && accessor.get(1).points.get(i1).empty) {
                double  v = calculateTrendLine(series, i1, tol, mDev, trend);
                if (Double.isNaN(v)) break;
                resC.remove(i1);
                resC.add(i1, new PivotBar(v, trend, series.get(i1).time));
            } else break;
        }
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
    protected  boolean canCalculateDataForBarElement(PriceBar bar) { return true; }

    @Override
    protected void initializeCurveNames() {
        ArrayList<String> curveNames = new ArrayList<String>();
        curveNames.add("BULL");
        curveNames.add("BEAR");

        this.setCurveNames(curveNames);
    }

    @Override
    public void setConfig(IndicatorConfig config){
        if(config == null) return;
        if(!(config instanceof AutoTrendIndicatorConfig)) return;
        if(config.getInstanceClassName().compareTo(this.getClass().getName())  != 0) return;

        AutoTrendIndicatorConfig c = (AutoTrendIndicatorConfig)config;
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(c.getBullTrendColor());
        colors.add(c.getBearTrendColor());
        this.setColors(colors);
        ArrayList<Integer> fractions = new ArrayList<>();
        for(int i=0; i<this.getCurveCount(); i++)
        {
            fractions.add(-1);
        }
        this.setCurveFractions(fractions);

        // Config values are percentages; for example, 1.0 becomes 0.01.
        _tolerance = c.getTrendBreakValue()/100.0;
        _maxDeviation =c.getMaxTrendDeviation()/100.0;
        super.setConfig(config);
    }

}
