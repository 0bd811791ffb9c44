/*
 * Serializable description of one symbol: its code, name, exchange and currency are set once by
 * the constructor, and code, name and currency are read through getters.
 */
package com.ralvevex.ChartProCommon.Service;

import java.io.Serializable;

public class SymbolInfo implements Serializable {
    private String symbol;
    private String name;
    private String exchange;
    private String currency;

    public SymbolInfo(String symbol, String name, String exchange, String currency) {
        this.symbol = symbol;
        this.name = name;
        this.exchange = exchange;
        this.currency = currency;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getCurrency() {
        return currency;
    }

}
