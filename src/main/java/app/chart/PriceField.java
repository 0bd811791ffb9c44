package app.chart;

import com.ralvevex.ChartProCommon.Service.PriceBar;

/**
 * A value of a price bar. The codes are stored in alert operands and index the alert field
 * arrays.
 */
public enum PriceField {
    Open(0),
    High(1),
    Low(2),
    Close(3),
    Volume(4);

    private int code;

    PriceField(int code) {
        this.code = code;
    }

    /**
     * An unknown index gives Close.
     */
    public static PriceField fromIndex(int index) {
        for (PriceField field : values()) {
            if (field.code == index) {
                return field;
            }
        }
        return Close;
    }

    /**
     * A missing bar (the slot of an empty placeholder bar) gives negative infinity, which the
     * legend shows as "-".
     */
    public static double priceOf(PriceBar bar, PriceField field) {
        if (bar == null) {
            return Double.NEGATIVE_INFINITY;
        }
        switch (field) {
            case Open:
                return bar.open;
            case High:
                return bar.high;
            case Low:
                return bar.low;
            case Volume:
                return bar.volume;
            default:
                return bar.close;
        }
    }

    public int getCode() {
        return code;
    }
}
