/*
 * Lists instrument types, each with a display label, and maps free-text labels back to a type.
 */
package com.ralvevex.ChartProCommon.Service;

public enum InstrumentType {
    General(""),
    Coin("Coin"),
    Stock("Stock"),
    Forex("Forex"),
    Future("Future"),
    FutureOption("Future Option"),
    StockOption("Stock Option"),
    Index("Index"),
    CurrencyOption("Currency Option"),
    MMF("Money Market Fund"),
    IndexOption("Index Option"),
    Bond("Bond"),
    ETF("Etf");

    private String label;

    InstrumentType(String label) {
        this.label = label;
    }

    /**
     * The input is lowercased first, so "Stock Option" and "STOCK OPTION" both give StockOption.
     * "fund" is an extra alias for ETF. Unknown text, including General's empty label, gives
     * General. The getLabel value of every constant maps back to that constant, and a null label
     * throws NullPointerException.
     */
    public static InstrumentType fromLabel(String label) {
        switch (label.toLowerCase()) {
            case "future option":
                return FutureOption;
            case "index option":
                return IndexOption;
            case "stock option":
                return StockOption;
            case "currency option":
                return CurrencyOption;
            case "money market fund":
                return MMF;
            case "index":
                return Index;
            case "coin":
                return Coin;
            case "stock":
                return Stock;
            case "forex":
                return Forex;
            case "future":
                return Future;
            case "bond":
                return Bond;
            case "etf":
            case "fund":
                return ETF;

            default:
                return General;
        }
    }

    public String getLabel() {
        return label;
    }
}
