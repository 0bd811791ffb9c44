/*
 * Comparison operators, each paired with an integer code that fromValue maps back to the constant.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

public enum ComparisonOperator {
    Less(0),
    LessEqual(1),
    Equal(2),
    Greater(3),
    GreaterEqual(4);

    private int value;

    ComparisonOperator(int value) {
        this.value = value;
    }

    public static ComparisonOperator fromValue(int value) {
        switch (value) {
            case 0:
                return Less;
            case 1:
                return LessEqual;
            case 2:
                return Equal;
            case 3:
                return Greater;
            case 4:
                return GreaterEqual;
            default:
                // Any unknown code, for example 7 or -1, falls back to Equal instead of failing.
                return Equal;
        }
    }

    public int getValue() {
        return value;
    }
}
