/*
 * Builds a zig-zag line of alternating pivots: a pivot follows each new extreme in its direction
 * and flips once price retraces more than the configured deviation percent. Each output element is
 * a ConstantValueBar whose period holds the direction (1 up, -1 down, 0 undecided) and whose value
 * is NaN when the bar brings no new extreme. calculateIndicatorElement finds the last output that
 * holds a value, then extends, reverses or starts the trend. recalculateBars fills the bars
 * between pivots by linear interpolation, and on a reversal it records the confirmed index. That
 * index feeds getMinBarsToInvalidateForUpdate, and tickReceived resets it before recalculating.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.ZigZagIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZigZagIndicator extends IndicatorBase {
    /**
     * Index of the pivot most recently fixed by recalculateBars with recalculate set; tickReceived
     * resets it to 0.
     */
    private int _lastConfirmedBarIndex;
    /**
     * Distance from that pivot to the last calculated index; -1 means nothing has been calculated
     * since the last reset.
     */
    private int _calculatedMinBarsForUpdate;

    public ZigZagIndicator()
    {
        setCalculationDirection(false);
        // -65536 is opaque red (0xFFFF0000)
        setConfig(new ZigZagIndicatorConfig("ZZ", "Zig-Zag", 5.0, -65536, getClass().getName()));
        _lastConfirmedBarIndex = 0;
        _calculatedMinBarsForUpdate = -1;
    }

    /**
     * Used when no earlier output holds a value. Scans bars 0 to index for the overall high and
     * low, then picks the direction whose move into the current bar is larger. With deviation 5
     * and a lowest low of 100, a current high of 106 beats 105 and yields an up pivot. Equal
     * moves, or a move within the deviation, yield NaN with period 0.
     */
    private ConstantValueBar createFirstBar(List<PriceBar> bars, int index)
    {
        double max = bars.get(0).high, min = bars.get(0).low;
        ZigZagIndicatorConfig cfg = (ZigZagIndicatorConfig)getConfig();

        for (int i = 1; i <= index; i++)
        {
            max = Math.max(bars.get(i).high, max);
            min = Math.min(bars.get(i).low, min);
        }

        double maxDelta = bars.get(index).high - min;
        double minDelta = max - bars.get(index).low;
        ConstantValueBar result = null;

        if (maxDelta > minDelta)
        {
            if (bars.get(index).high > min * (1 + cfg.getDeviation() / 100))
            {
                result = new ConstantValueBar(bars.get(index).high, 1, bars.get(index).time);
            }
        }

        if (maxDelta < minDelta)
        {
            if (bars.get(index).low < max * (1 - cfg.getDeviation() / 100))
            {
                result = new ConstantValueBar(bars.get(index).low, -1, bars.get(index).time);
            }
        }

        if (result == null)
        {
            result = new ConstantValueBar(Double.NaN, 0, bars.get(index).time);
        }

        return result;
    }

    private boolean isTrendBroken(PriceBar current, ConstantValueBar previous)
    {
        // An undecided direction can neither break nor extend a trend.
        if (previous.getPeriod() == 0) return false;

        ZigZagIndicatorConfig cfg = (ZigZagIndicatorConfig)getConfig();

        if (previous.getPeriod() > 0)
        {
            // For an up pivot at 200 with deviation 5, any low under 190 breaks the trend.
            return current.low < previous.getValue() * (1 - cfg.getDeviation() / 100);
        }

        return current.high > previous.getValue() * (1 + cfg.getDeviation() / 100);
    }

    private boolean isTrendConfirmed(PriceBar current, ConstantValueBar previous)
    {
        if (previous.getPeriod() == 0) return false;

        if (previous.getPeriod() > 0)
        {
            // A higher high after an up pivot, or a lower low after a down pivot, extends the same
            // leg.
            return current.high > previous.getValue();
        }

        return current.low < previous.getValue();
    }

    private boolean recalculateBars(ConstantValueBar current, int position, List<PriceBar> bars, int length, boolean recalculate)
    {
        // origin stays at position when no computed bar is found, and the interpolation block is
        // then skipped.
        int origin = position;
        double value;
        ConstantValueBar lastPastBar = null, pastBar;

        for (int i = position - 1; i >= 0; i--)
        {
            pastBar = (ConstantValueBar)bars.get(i);

            if (pastBar.isComputed())
            {
                lastPastBar = pastBar;
                origin = i;
                break;
            }
        }

        if (recalculate)
        {
            current.compute();
        }

        if (lastPastBar != null)
        {
            // Linearly interpolate the bars between the last computed pivot and the current one
            double step = (current.getValue() - lastPastBar.close) / (position - origin);

            // With the last computed bar at index 10 closing at 100 and a current value of 108 at
            // index 14, step is 2, so bars 11 to 13 get 102, 104 and 106.
            for (int i = origin + 1; i < position; i++)
            {
                value = lastPastBar.close + (i - origin) * step;
                ((ConstantValueBar)bars.get(i)).setValue(value);
                // Only a reversal marks the filled bars computed. An extension reshapes them but
                // leaves them unmarked, so later backward searches pass over them.
                if (recalculate)
                {
                    ((ConstantValueBar)bars.get(i)).compute();
                }
            }
        }

        if (recalculate)
        {
            _lastConfirmedBarIndex = position;
        }

        // Reports whether an earlier computed bar was found to interpolate from.
        return lastPastBar != null;
    }

    @Override
    protected void initializeCurveNames()
    {
        setCurveNames(new ArrayList<String>(Arrays.asList(getConfig().getRootName())));
    }

    @Override
    protected boolean isArrayCompleted(int index, int length)
    {
        return index >= length;
    }

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> series, List<PriceBar> bars, int index, int period)
    {
        ConstantValueBar result, lastBar = null;
        PriceBar current;
        List<PriceBar> list;
        int lastIndex = -1;

        // The first bar has no history, so it starts undecided.
        if (index == 0)
            return new ConstantValueBar(Double.NaN, 0, bars.get(index).time);

        list = series.get(0).points;

        // Searches the indicator's own earlier output, not the price bars, for the last bar that
        // holds a value.
        for (int i = index - 1; i >= 0; i--)
        {
            if (!Double.isNaN(((ConstantValueBar)list.get(i)).getValue()))
            {
                lastBar = (ConstantValueBar)list.get(i);
                lastIndex = i;
                break;
            }
        }

        current = bars.get(index);

        if (lastBar != null)
        {
            // Extension: the new pivot moves to the current extreme in the same direction, and the
            // bars back to the last computed pivot are re-interpolated toward it without being
            // marked computed.
            if (isTrendConfirmed(current, lastBar))
            {
                double value = lastBar.getPeriod() > 0 ? current.high : current.low;
                result = new ConstantValueBar(value, lastBar.getPeriod(), current.time);
                if (recalculateBars(result, index, list, index, false))
                {
                    result.setValue(value);
                }
            }
            else if (isTrendBroken(current, lastBar))
            {
                // Reversal: the previous pivot and the bars leading to it are marked computed
                // first, then a new pivot in the opposite direction starts at the current extreme.
                recalculateBars(lastBar, lastIndex, list, index, true);
                int direction = lastBar.getPeriod() > 0 ? -1 : 1;
                double value = direction > 0 ? current.high : current.low;

                result = new ConstantValueBar(value, direction, current.time);
                result.setValue(value);
            }
            else
            {
                // With no new extreme and no reversal, the bar carries the direction forward with
                // no value.
                result = new ConstantValueBar(Double.NaN, lastBar.getPeriod(), current.time);
            }
        }
        else
        {
            result = createFirstBar(bars, index);
        }

        // With the last confirmed pivot at 40 and index 47, this is 7.
        _calculatedMinBarsForUpdate = index - _lastConfirmedBarIndex;
        return result;
    }

    @Override
    protected int getFetchLength(int rawLength)
    {
        // The zig-zag fetches no extra history beyond the requested bars.
        return rawLength;
    }

    @Override
    protected int getForwardDirectionMinValue(int precedingElements)
    {
        return 0;
    }

    @Override
    public void setConfig(IndicatorConfig value)
    {
        // Ignores null, other config types, and configs created for another class.
        if (value == null || !(value instanceof ZigZagIndicatorConfig) ||
                value.getInstanceClassName().compareTo(getClass().getName()) != 0)
            return;

        setColor(((ZigZagIndicatorConfig)value).getColor());
        super.setConfig(value);
    }

    @Override
    public int getMinBarsToInvalidateForUpdate()
    {
        // Falls back to 1 when nothing has been calculated or when the current index is itself the
        // confirmed pivot.
        return _calculatedMinBarsForUpdate <= 0 ? 1 : _calculatedMinBarsForUpdate;
    }

    @Override
    public void tickReceived(boolean isIncomplete)
    {
        // Both trackers are reset before calculateData(true) so that values from the previous pass
        // do not carry over.
        _lastConfirmedBarIndex = 0;
        _calculatedMinBarsForUpdate = -1;
        calculateData(true);
    }
}
