/*
 * Holds one chart vertex as a time and a float value and maps it to and from JSON, with epoch
 * milliseconds under "time" and the value under "val". Its static helpers place a point on screen:
 * interpolateValue gives a bar X for the point's time, and toScreenY gives a Y pixel for its
 * value.
 */
package app.chart.drawing;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.chart.BarData;
import app.chart.PointD;

/**
 * A point on the chart, given by a time and a value
 */
public class ChartPoint {
    private Date time;
    private float value;

    public ChartPoint(Date date, float value) {
        this.time = date;
        this.value = value;
    }

    public static ChartPoint fromJson(JSONObject jo) throws JSONException {
        return new ChartPoint(new Date(jo.getLong("time")), (float) jo.getDouble("val"));
    }

    /**
     * Needs at least one bar. Outside the loaded range the bars are treated as repeating:
     * offsetCnt counts whole first-to-last time spans, and each span adds offsetY. Example: ten
     * bars at X 0 to 90 spaced 10, not contiguous, times 0 to 9000. For time 13500, offsetCnt is 1
     * and offsetY is 100. An index of 13 then maps to bar 3, giving 30 + 100 = 130.
     */
    public static float interpolateValue(ChartPoint toCompute, List<BarData> bars, List<Date> pivots) {
        int index = ChartDrawing.findIndexOfDate(toCompute.time, bars, pivots);
        float value;

        if (index >= 0 && index < bars.size()) // Inside the loaded bars
            value = bars.get(index).getX();
        else { // Outside the loaded bars
            BarData first = bars.get(0);
            float offsetY = bars.get(bars.size() - 1).getX() - first.getX();

            long offsetTime = bars.get(bars.size() - 1).getDate().getTime() - first.getDate().getTime();

            float minValue = 2.1474836E9f;

            for (int i = 0; i < bars.size(); ++i) {
                minValue = Math.min(minValue, bars.get(i).getSpacing());
            }

            if (!first.isContiguous())
                offsetY += minValue;

            final int offsetCnt = (int) Math.floor((double) (toCompute.time.getTime() - first.getDate().getTime()) / offsetTime);

            int closestIdx = index - offsetCnt * bars.size();
            value = bars.get(Math.max(0, Math.min(bars.size() - 1, closestIdx))).getX() + (float) offsetCnt * (offsetY);

            if (first.isContiguous())
                value = index < 0 ? value - minValue : value + minValue;
        }

        return value;
    }

    /**
     * Example: priceScale (300, 50), timeStep 2 and value 60 give 300 - (60 - 50) * 2 = 280, so
     * larger values land higher.
     */
    public static float toScreenY(ChartPoint pt, PointD priceScale, double timeStep) {
        return (float) (priceScale.x - (pt.value - priceScale.y) * timeStep);
    }

    public Date getTime() {
        return time;
    }

    public float getValue() {
        return value;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();

        jo.put("time", time.getTime());
        jo.put("val", value);

        return jo;
    }
}
