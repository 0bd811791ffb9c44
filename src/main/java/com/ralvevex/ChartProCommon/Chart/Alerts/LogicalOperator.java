/*
 * Pairs And and Or with codes 0 and 1; fromCode reverses this, turning any code but 0 into Or.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

public enum LogicalOperator {
    And(0),
    Or(1);

    private int code;

    LogicalOperator(int value) {
        this.code = value;
    }

    public static LogicalOperator fromCode(int value) {
        return value == 0 ? And : Or;
    }

    public int getCode() {
        return this.code;
    }
}
