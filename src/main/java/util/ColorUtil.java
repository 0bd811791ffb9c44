package util;

import android.graphics.Color;

/**
 * Colour shades for chart series.
 */
public class ColorUtil {

    /**
     * Adds delta to the red, green and blue parts, each kept within 0-255. A positive delta
     * lightens, a negative one darkens. Alpha is kept.
     */
    public static int adjust(int color, int delta) {
        return Color.argb(Color.alpha(color),
                clamp(Color.red(color) + delta),
                clamp(Color.green(color) + delta),
                clamp(Color.blue(color) + delta));
    }

    /**
     * Keeps the colour and scales its alpha to the given percent: 50 gives half the opacity.
     */
    public static int fade(int color, int percent) {
        return Color.argb(clamp(Color.alpha(color) * percent / 100),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
