/*
 * Maps symbol navigation commands to int codes and back.
 */
package com.ralvevex.ChartProCommon.Chart;

public enum SymbolAction {
    NoAction(0),
    PrevSymbol(1),
    NextSymbol(2);

    private int code;
    SymbolAction(int value) {
        code = value;
    }

    /**
     * Codes other than 1 and 2, including 0 and negatives, give NoAction.
     */
    public static SymbolAction fromValue(int code) {
        SymbolAction action = NoAction;
        switch (code) {
            default:
                break;
            case 1:
                action = PrevSymbol;
                break;

            case 2:
                action = NextSymbol;
                break;
        }
        return action;
    }

    public int getCode() {
        return code;
    }
}
