/*
 * Maps stored integer codes to bar intervals, each carrying its length in minutes. fromCode turns
 * a stored code back into a value. isIntraday compares codes against Daily's, so it relies on
 * codes rising with the interval. The same code indexes the localised name array, while toString
 * gives a short fixed label.
 */
package app.chart;

import android.content.Context;

import com.ralvevex.ChartProCommon.ArrayResources;

/**
 * Bar interval of a series. Codes 0-10 follow the declaration order, from the shortest interval
 * to the longest. They are stored in settings and index R.array.compressionNames.
 */
public enum Timeframe {
    Intraday1Minute(0, 1),
    Intraday5Minutes(1, 5),
    Intraday10Minutes(2, 10),
    Intraday15Minutes(3, 15),
    Intraday30Minutes(4, 30),
    Intraday1Hour(5, 60),
    Intraday2Hours(6, 120),
    Intraday4Hours(7, 240),
    /**
     * The longer intervals are also stored in minutes: Daily 1440, Weekly 10080, Monthly 43200.
     */
    Daily(8, 24 * 60),
    Weekly(9, 7 * 24 * 60),
    Monthly(10, 30 * 24 * 60);

    private int code;
    private int minutes;

    Timeframe(int code, int minutes) {
        this.code = code;
        this.minutes = minutes;
    }

    /**
     * An unknown code gives Daily.
     */
    public static Timeframe fromCode(int code) {
        for (Timeframe timeframe : values()) {
            if (timeframe.code == code) {
                return timeframe;
            }
        }
        return Daily;
    }

    public static boolean isIntraday(Timeframe timeframe) {
        // Any code below Daily's 8, that is 0 to 7, counts as intraday. Null gives false instead
        // of failing.
        return timeframe != null && timeframe.code < Daily.code;
    }

    /**
     * Minutes per bar. Monthly counts 30 days.
     */
    public static int minutesOf(Timeframe timeframe) {
        return timeframe.minutes;
    }

    public int getCode() {
        return code;
    }

    public String getDisplayName(Context context) {
        // The code is used as an array index, so the resource array must list its names in code
        // order and hold at least 11 entries.
        return context.getResources().getStringArray(ArrayResources.compressionNames)[code];
    }

    @Override
    public String toString() {
        switch (this) {
            case Intraday1Minute:
                return "1m";
            case Intraday5Minutes:
                return "5m";
            case Intraday10Minutes:
                return "10m";
            case Intraday15Minutes:
                return "15m";
            case Intraday30Minutes:
                return "30m";
            case Intraday1Hour:
                return "1h";
            case Intraday2Hours:
                return "2h";
            case Intraday4Hours:
                return "4h";
            case Weekly:
                return "W";
            case Monthly:
                return "M";
            default:
                // Daily is the only value that reaches the default label.
                return "D";
        }
    }
}
