package com.ralvevex.ChartProCommon.Service;

/**
 * Asks a broker to close (part of) an open position at the given quote.
 */
public class CloseOrderRequest {
    public String portfolio;
    public String account;
    public String positionId;
    public double volume;
    public SymbolQuote quote;

    public CloseOrderRequest(String portfolio, String account, String positionId, double volume, SymbolQuote quote) {
        this.portfolio = portfolio;
        this.account = account;
        this.positionId = positionId;
        this.volume = volume;
        this.quote = quote;
    }
}
