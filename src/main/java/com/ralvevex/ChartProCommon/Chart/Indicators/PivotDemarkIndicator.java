package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;
import app.chart.SeriesSpec;
import app.chart.Timeframe;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.PivotPoint1LevelConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Pivot, support and resistance lines stay flat across a period. They are recomputed from the
 * previous period's bars when a new period starts.
 */
public class PivotDemarkIndicator extends IndicatorBase {
    public PivotDemarkIndicator() {
        super();
        setCalculationDirection(false);
        // Must come before setConfig, which sizes the curve fraction list from getCurveCount().
        setCurveCount(3);

        // Set default config
        PivotPoint1LevelConfig default_config = new PivotPoint1LevelConfig("PPD", "Pivot Point Demark", Color.LTGRAY, Color.RED, Color.GREEN, getClass().getName());
        setConfig(default_config);
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> dataList, int pos, int i) {
        // Calculate pivot points now
        double value = Double.NaN;
        // Stays null at pos 0. There, no new period is detected and no previous point exists, so
        // the first bar gets no point.
        PriceBar prevDate = null;

        if (pos > 0) {
            prevDate = dataList.get(pos - 1);
        }

        // If a new period starts
        if (shouldCalculateNew(prevDate, dataList.get(pos))) {
            // Get the bars of the previous period
            List<PriceBar> dataAcrossDays = getDataForCalculation(dataList, pos - 1);

            // Get the highest value across history metrics
            double highest = WilliamsRIndicator.highestHigh(dataAcrossDays.size() - 1, dataAcrossDays, dataAcrossDays.size());

            // Get lowest low
            double lowest = WilliamsRIndicator.lowestLow(dataAcrossDays.size() - 1, dataAcrossDays, dataAcrossDays.size());

            // getDataForCalculation returns bars oldest first, so the last entry holds the latest
            // close.
            PriceBar lastDate = dataAcrossDays.get(dataAcrossDays.size() - 1);
            PriceBar firstDate = dataAcrossDays.get(0);

            // Closing and opening price of the period
            double x = lastDate.close;
            // Curves 1 and 2 read curve 0 at the same pos, so the pivot must be computed first.
            // With a pivot of 103.75, high 110 and low 90, S1 is 97.5 and R1 is 117.5.
            double aplha = firstDate.open;

            // Calculate pivot according to close versus open
            if (i == 0) {
                double totalSum = 0.0;

                // Example: high 110, low 90 and close 105 above open 100 give (220 + 90 + 105) / 4
                // = 103.75.
                if (x < aplha) {
                    totalSum = highest + lowest * 2 + x;
                } else if (x > aplha) {
                    totalSum = highest * 2 + lowest + x;
                } else {
                    totalSum = highest + lowest + x * 2;
                }

                // We can now set actual pivot
                value = totalSum / 4.0;
            }
            else if (i == 1)
            {
                // Get support level-1
                value = 2 * series.get(0).points.get(pos).close - highest;
            }
            else if (i == 2)
            {
                // Get resistance level-1
                value = 2 * series.get(0).points.get(pos).close - lowest;
            }
        }
        else
        {
            // Carry the previous value forward
            if (pos > 0)
            {
                // Inside a period each curve copies its own previous point. An empty previous
                // point leaves the value NaN, so no bar is returned.
                PriceBar previousPoint = series.get(i).points.get(pos-1);

                // Set value
                if (!previousPoint.empty)
                {
                    value = previousPoint.close;
                }
            }
        }

        PriceBar bar = null;

        if (!Double.isNaN(value))
        {
            bar = new PriceBar(value, value, value, value, 0.0, dataList.get(pos).time);
        }

        return(bar);
    }

    protected List<PriceBar> getDataForCalculation(List<PriceBar> dataList, int start) {
        // Search to the left
        List<PriceBar> result = new ArrayList<>();

        // Walks left from start and adds dataList[j] at the front, down to the first bar of its
        // period (bar j - 1 in another period) or to j = 0.
        for (int j = start; j >= 0; j--) {
            // Add the bar
            result.add(0, dataList.get(j));

            // Get date prev
            PriceBar prevDate = j > 0 ? dataList.get(j - 1) : null; // Previous

            // Check whether we should change
            if (shouldCalculateNew(prevDate, dataList.get(j))) {
                break;
            }
        }

        return(result);
    }

    @Override
    protected int getFetchLength(int limitedRates) {
        return limitedRates;
    }

    @Override
    protected int getForwardDirectionMinValue(int barsCalculated) {
        return 0;
    }

    @Override
    protected void initializeCurveNames()
    {
        ArrayList<String> curveNames = new ArrayList<>();

        curveNames.add("P");
        curveNames.add("S1");
        curveNames.add("R1");

        setCurveNames(curveNames);
    }

    @Override
    protected boolean isArrayCompleted(int pos, int iLimit) {
        return (pos >= iLimit);
    }

    @Override
    public void setConfig(IndicatorConfig p_newConfig)
    {
        if (p_newConfig != null && p_newConfig instanceof PivotPoint1LevelConfig && p_newConfig.getInstanceClassName().compareTo(this.getClass().getName()) == 0)
        {
            PivotPoint1LevelConfig newConfig = (PivotPoint1LevelConfig) p_newConfig;

            // Set curve colors
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(newConfig.getPivotColor());
            colors.add(newConfig.getSupport1Color());
            colors.add(newConfig.getResistance1Color());

            setColors(colors);

            // Customize curve fraction for this indicator
            ArrayList<Integer> curveFractions = new ArrayList<>();

            for (int i = 0; i < getCurveCount(); i++)
            {
                curveFractions.add(-1);
            }

            // Set the curve fraction
            setCurveFractions(curveFractions);

            super.setConfig(p_newConfig);
        }
    }

    /**
     * A new period starts when the chosen calendar field differs between consecutive bars. The
     * field is week of year for the listed intraday frames, month for daily, year for weekly and
     * monthly, and day of month otherwise. A null prevDate never starts a period.
     */
    protected boolean shouldCalculateNew(PriceBar prevDate, PriceBar currentDate) {
        boolean flag = false;

        if (prevDate != null) {
            // Check whether dates changed
            Timeframe timeframe = getDataProvider().getPeriod();

            // Calendar.getInstance uses the default time zone and locale, so day and week
            // boundaries follow the device settings.
            Calendar prevDateCalendar = Calendar.getInstance();
            prevDateCalendar.setTime(prevDate.time);

            Calendar currentDateCalendar = Calendar.getInstance();
            currentDateCalendar.setTime(currentDate.time);

            // Calendar field whose change starts a new pivot period
            int field = Calendar.DAY_OF_MONTH;
            switch (timeframe) {
                case Intraday1Hour:
                case Intraday2Hours:
                case Intraday4Hours:
                case Intraday30Minutes:
                    field = Calendar.WEEK_OF_YEAR;
                    break;
                case Daily:
                    field = Calendar.MONTH;
                    break;
                case Weekly:
                case Monthly:
                    field = Calendar.YEAR;
                    break;
                default:
                    break;
            }

            // Check changed
            if (prevDateCalendar.get(field) != currentDateCalendar.get(field)) {

                // We should calculate new
                flag = true;
            }
        }

        return(flag);
    }
}
