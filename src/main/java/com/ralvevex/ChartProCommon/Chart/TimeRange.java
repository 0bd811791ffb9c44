/*
 * Lists chart time spans with int codes and turns them into short codes, localised labels and
 * filtered menus. fromValue rebuilds a range from its code. filterIntraday and filterChartRanges
 * keep the allowed members of a fixed list in that list's order. getLabel picks a string from one
 * of two resource arrays, chosen by isAltLabel. OneDay, FiveDays and TenDays count as intraday,
 * while Limit100 and Max sit apart with codes 100 and Integer.MAX_VALUE.
 */
package com.ralvevex.ChartProCommon.Chart;

import android.content.Context;

import com.ralvevex.ChartProCommon.ArrayResources;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.List;

public enum TimeRange {
    Week(0),
    Month(1),
    SixMonths(2),
    Year(3),
    TwoYears(4),
    FiveYears(5),
    OneDay(6),
    FiveDays(7),
    TenDays(8),
    Limit100(100),
    Max(Integer.MAX_VALUE);

    private int value;

    /**
     * Menu orders: the filters return members in these orders, so chartRanges results start with
     * Year when Year is allowed.
     */
    private static final TimeRange[] intradayRanges = {OneDay, FiveDays, TenDays, Month, SixMonths, Year, Limit100, Max};
    private static final TimeRange[] chartRanges = {Year, Week, Month, SixMonths, TwoYears, FiveYears, Limit100, Max};

    TimeRange(int value) {
        this.value = value;
    }

    /**
     * Unknown codes, and 3, fall through to the initial Year.
     */
    public static TimeRange fromValue(int theValue) {
        TimeRange range = Year;
        switch (theValue) {
            default:
                break;

            case 0:
                range = Week;
                break;

            case 1:
                range = Month;
                break;

            case 2:
                range = SixMonths;
                break;

            case 4:
                range = TwoYears;
                break;

            case 5:
                range = FiveYears;
                break;

            case 6:
                range = OneDay;
                break;

            case 7:
                range = FiveDays;
                break;

            case 8:
                range = TenDays;
                break;

            case 100:
                range = Limit100;
                break;

            case Integer.MAX_VALUE:
                range = Max;
                break;
        }
        return range;
    }

    /**
     * Keeps each member of set that also occurs in the second array, in set's order. For example,
     * intradayRanges with {Max, OneDay} yields {OneDay, Max}.
     */
    public static TimeRange[] intersect(TimeRange[] set, TimeRange[] exclusions) {
        List list = new ArrayList<TimeRange>();
        for(TimeRange range : set) {
            for(TimeRange range2: exclusions) {
                if (range == range2) {
                    list.add(range);
                    break;
                }
            }
        }
        return (TimeRange[])list.toArray(new TimeRange[list.size()]);
    }

    public static TimeRange[] filterIntraday(TimeRange[] allowed) {
        return intersect(intradayRanges, allowed);
    }

    public static TimeRange[] filterChartRanges(TimeRange[] allowed) {
        return intersect(chartRanges, allowed);
    }

    /**
     * Week, TwoYears and FiveYears index dailyRangeLabels at 0, 4 and 5. Every other array-based
     * range indexes intradayRangeLabels: OneDay, FiveDays and TenDays at 0 to 2, and Month,
     * SixMonths and Year at 3 to 5, so both arrays need at least six entries. Max and Limit100 use
     * single strings instead.
     */
    public String getLabel(Context context) {
        String range;

        int arrayId = isAltLabel() ? ArrayResources.intradayRangeLabels : ArrayResources.dailyRangeLabels;
        String[] ranges = context.getResources().getStringArray(arrayId);

        switch (value) {

            case 0:
                range = ranges[0];
                break;

            case 1:
                range = ranges[isAltLabel() ? 3 : 1];
                break;

            case 2:
                range = ranges[isAltLabel() ? 4 : 2];
                break;

            case 3:
                range = ranges[isAltLabel() ? 5 : 3];
                break;

            case 4:
                range = ranges[4];
                break;

            case 5:
                range = ranges[5];
                break;

            case Integer.MAX_VALUE:
                range = context.getString(StringIds.rangeMaxLabel);
                break;

            case 6:
                range = ranges[0];
                break;

            case 7:
                range = ranges[1];
                break;

            case 8:
                range = ranges[2];
                break;

            default:
                range = context.getString(StringIds.rangeLimitLabel);
                break;
        }
        return range;
    }

    public int getValue() {
        return value;
    }

    /**
     * True for every member except Week, TwoYears and FiveYears.
     */
    public boolean isAltLabel() {
        return value != Week.value && value != TwoYears.value && value != FiveYears.value;
    }

    public boolean isIntraday() {
        return value == OneDay.value || value == FiveDays.value || value == TenDays.value;
    }

    @Override
    public String toString() {
        // Short codes per range; Limit100 has no case and prints its value, 100.
        String result;

        switch (value) {

            default:
                result = Integer.toString(value);
                break;

            case 0:
                result = "1W";
                break;

            case 1:
                result = "MN";
                break;

            case 2:
                result = "6MN";
                break;

            case 3:
                result = "Y";
                break;

            case 4:
                result = "2Y";
                break;

            case 5:
                result = "5Y";
                break;

            case 6:
                result = "1D";
                break;

            case 7:
                result = "5D";
                break;

            case 8:
                result = "10D";
                break;

            case Integer.MAX_VALUE:
                result = "Max";
                break;
        }
        return result;
    }
}
