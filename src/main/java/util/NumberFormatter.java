package util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number texts for the chart: axis ticks, legends and price labels.
 */
public class NumberFormatter {
    /**
     * Decimals used when a caller passes Integer.MIN_VALUE (automatic): up to this many,
     * trailing zeros dropped.
     */
    private static final int AUTO_DECIMALS = 4;

    /**
     * Formats with the given number of decimals, e.g. 12.3456 with 2 gives "12.35". A negative
     * count gives none, and Integer.MIN_VALUE drops trailing zeros ("12.3456", "12.5", "12").
     */
    public static String format(double value, int decimals) {
        StringBuilder pattern = new StringBuilder("0");
        if (decimals == Integer.MIN_VALUE) {
            pattern.append('.');
            for (int i = 0; i < AUTO_DECIMALS; i++) {
                pattern.append('#');
            }
        } else if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * A price with the symbol's fraction digits.
     */
    public static String formatPrice(double price, int fraction) {
        return format(price, fraction);
    }

    /**
     * Rounds a grid step up to 1, 2 or 5 times a power of ten, and to no less than the smallest
     * unit of the given decimals. Example: 0.37 gives 0.5, and 0.0004 with 2 decimals gives 0.01.
     */
    public static double niceStep(double rawStep, int decimals) {
        double min = decimals == Integer.MIN_VALUE ? 0 : Math.pow(10, -Math.max(decimals, 0));
        if (!(rawStep > 0) || Double.isInfinite(rawStep)) {
            return min > 0 ? min : 1;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(rawStep)));
        double fraction = rawStep / magnitude;
        double nice;
        if (fraction <= 1) {
            nice = 1;
        } else if (fraction <= 2) {
            nice = 2;
        } else if (fraction <= 5) {
            nice = 5;
        } else {
            nice = 10;
        }
        return Math.max(nice * magnitude, min);
    }
}
