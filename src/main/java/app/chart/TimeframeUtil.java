package app.chart;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar arithmetic on bar periods, in the default time zone. A week starts on Monday.
 */
public class TimeframeUtil {

    /**
     * Start of the bar period holding the date. Intraday bars are counted from midnight, so a
     * 15-minute bar at 10:37 starts at 10:30 and a 4-hour bar at 10:37 starts at 8:00.
     */
    public static Date truncateToPeriod(Date date, Timeframe timeframe) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        if (Timeframe.isIntraday(timeframe)) {
            int minutes = Timeframe.minutesOf(timeframe);
            int minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            minuteOfDay -= minuteOfDay % minutes;
            cal.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
            cal.set(Calendar.MINUTE, minuteOfDay % 60);
            return cal.getTime();
        }

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);

        if (timeframe == Timeframe.Weekly) {
            // Days since Monday: Monday gives 0 and Sunday gives 6.
            int days = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            cal.add(Calendar.DATE, -days);
        } else if (timeframe == Timeframe.Monthly) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }

        return cal.getTime();
    }

    /**
     * Moves the date by n periods; n may be negative. Months step on calendar months.
     */
    public static Date addPeriods(Date date, Timeframe timeframe, int n) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        switch (timeframe) {
            case Daily:
                cal.add(Calendar.DATE, n);
                break;

            case Weekly:
                cal.add(Calendar.DATE, 7 * n);
                break;

            case Monthly:
                cal.add(Calendar.MONTH, n);
                break;

            default:
                cal.add(Calendar.MINUTE, Timeframe.minutesOf(timeframe) * n);
                break;
        }

        return cal.getTime();
    }

    /**
     * Length of one period in milliseconds. Monthly counts 30 days.
     */
    public static long periodMillis(Timeframe timeframe) {
        return Timeframe.minutesOf(timeframe) * 60000L;
    }
}
