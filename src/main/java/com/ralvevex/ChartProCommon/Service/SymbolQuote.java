/*
 * Holds a serializable quote for one symbol. The descriptive fields are fixed at construction. The
 * prices, volume and date change only through update.
 */
package com.ralvevex.ChartProCommon.Service;

import java.io.Serializable;
import java.util.Date;

public class SymbolQuote implements Serializable {
    private String symbol;
    private String name;
    private String exchange;
    private String type;
    private String sector;
    private String industry;
    private String country;
    private String currency;
    /**
     * Price and volume fields start as NaN rather than 0, so a quote that was never updated is not
     * read as a real zero price.
     */
    private double open = Double.NaN;
    private double high = Double.NaN;
    private double low = Double.NaN;
    private double close = Double.NaN;
    private double volume = Double.NaN;
    private double bid = Double.NaN;
    private double ask = Double.NaN;
    /**
     * Stays null until the first call to update.
     */
    private Date date;

    public SymbolQuote(String symbol, String name, String exchange, String currency) {
        // Descriptive fields that are not supplied default to "N/A", which NetworkUtils.isNa
        // recognises without regard to case.
        this(symbol, name, exchange, currency, "N/A", "N/A", "N/A", "N/A");
    }

    public SymbolQuote(String symbol, String name, String exchange, String currency, String type, String sector, String industry, String country) {
        this.symbol = symbol;
        this.name = name;
        this.exchange = exchange;
        this.currency = currency;
        this.type = type;
        this.sector = sector;
        this.industry = industry;
        this.country = country;
    }

    public String getSector() {
        return sector;
    }

    public String getType() {
        return type;
    }

    public String getIndustry() {
        return industry;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public String getExchange() {
        return exchange;
    }

    public String getCurrency() {
        return currency;
    }

    public double getClose() {
        return close;
    }

    public double getLow() {
        return low;
    }

    public double getBid() {
        return bid;
    }

    public double getAsk() {
        return ask;
    }

    public double getVolume() {
        return volume;
    }

    public double getOpen() {
        return open;
    }

    public Date getDate() {
        return date;
    }

    public double getHigh() {
        return high;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Replaces every price field, the volume and the date in one call, so a caller changing only
     * some values must pass the current values for the others.
     */
    public void update(double open, double high, double low, double close, double volume, double bid, double ask, Date date) {
        this.open = open;
        this.high = high;
        this.low = low;
        this.close = close;
        this.date = date;
        this.volume = volume;
        this.bid = bid;
        this.ask = ask;
    }
}
