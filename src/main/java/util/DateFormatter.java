package util;

import app.chart.Timeframe;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and time texts for the chart, chosen by the bar timeframe.
 */
public class DateFormatter {

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Legend text of a bar date: date and time for intraday bars, the date otherwise.
     */
    public static String format(Date date, Timeframe timeframe) {
        return formatFull(date, timeframe);
    }

    /**
     * Short date label: day and month for intraday bars, month and year for monthly bars.
     */
    public static String formatDate(Date date, Timeframe timeframe) {
        if (Timeframe.isIntraday(timeframe)) {
            return format("d MMM", date);
        } else if (timeframe == Timeframe.Monthly) {
            return format("MMM yy", date);
        }
        return format("d MMM yy", date);
    }

    /**
     * Time of day for intraday bars; other bars have no time and get their date label.
     */
    public static String formatTime(Date date, Timeframe timeframe) {
        if (Timeframe.isIntraday(timeframe)) {
            return format("HH:mm", date);
        }
        return formatDate(date, timeframe);
    }

    public static String formatFull(Date date, Timeframe timeframe) {
        if (Timeframe.isIntraday(timeframe)) {
            return format("d MMM yy HH:mm", date);
        } else if (timeframe == Timeframe.Monthly) {
            return format("MMM yyyy", date);
        }
        return format("d MMM yyyy", date);
    }

    /**
     * True when both dates fall on the same calendar day.
     */
    public static boolean isSameDay(Date d1, Date d2, Timeframe timeframe) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
