/*
 * Shifts each visible curve of an indicator sideways by a bar offset in place: values move to
 * other indices while each slot keeps its own time, and the slots left behind become empty bars.
 * shiftByOffset takes the offset from a moving-average config. It works on the live lists returned
 * by getCurves, so hidden curves are not shifted.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;

public abstract class IndicatorShifter {

    /**
     * Takes values, empty flag and tag from one bar but the time of the slot it will occupy.
     */
    private static PriceBar copyElementWithDate(PriceBar dateReference, PriceBar toBeCopied) {
        return new PriceBar(toBeCopied.open, toBeCopied.high, toBeCopied.low, toBeCopied.close,
                toBeCopied.volume, dateReference.time, toBeCopied.empty, toBeCopied.tag);
    }

    public static void shiftCurves(IndicatorBase cip, int offset) {
        if (offset != 0) {
            for (SeriesSpec series : cip.getCurves()) {
                ArrayList<PriceBar> points = series.points;
                // Negative offsets copy in ascending order and positive ones in descending order,
                // so each source is read before it is overwritten.
                if (offset < 0) {
                    // Shifting values left or to lower indices:
                    for (int i = -offset; i < points.size(); i++) {
                        if ((i + offset) >= 0) {
                            points.set(i + offset, copyElementWithDate(points.get(i + offset), points.get(i)));
                        }
                    }
                } else {
                    // Shifting values right or to higher indices:
                    for (int i = (points.size() - 1) - offset; i >= 0; i--) {
                        if ((i + offset) >= 0) {
                            points.set(i + offset, copyElementWithDate(points.get(i + offset), points.get(i)));
                        }
                    }
                }
                // Example: offset 2 on five points moves values 0 to 2 into slots 2 to 4 and
                // empties 0 and 1; an offset at least the list size empties every point.
                for (int i = 0; i < Math.min(Math.abs(offset), points.size()); i++) {
                    int ind;
                    if (offset > 0) {
                        ind = i;
                    } else {
                        ind = points.size() - 1 - i;
                    }
                    points.set(ind, PriceBar.emptyBar(points.get(ind).time));
                }
            }
        }
    }

    public static void shiftByOffset(IndicatorBase result, MAIndicatorConfig config) {
        int offset = config.getOffset();
        if (offset != 0) {
            shiftCurves(result, offset);
        }
    }
}
