/*
 * Serializable snapshot of one order. The constructor sets every field once, and afterwards the
 * getters only return them, since the class has no setters. Total and fees come in as arguments
 * rather than being computed from price and quantity here. An attached quote and an option type
 * travel with the order.
 */
package com.ralvevex.ChartProCommon.Service;

import com.ralvevex.ChartProCommon.Portfolio.AssetType;
import com.ralvevex.ChartProCommon.Portfolio.OrderAction;
import com.ralvevex.ChartProCommon.Portfolio.OrderType;
import com.ralvevex.ChartProCommon.Portfolio.TimeInForce;

import java.io.Serializable;
import java.util.Date;

public class OrderRecord implements Serializable {
    private String account;
    private String symbol;
    private Date time;
    private TimeInForce timeInForce;
    private OrderAction side;
    private OrderType type;
    private double quantity;
    private double price;
    private double total;
    private double fees;
    private String market;
    private SymbolQuote quote;
    private OptionType optionType;
    private AssetType assetType;
    private String note;
    private String status;

    /**
     * The argument order differs from the field order: price comes before quantity, and time,
     * status and quote come last. Adjacent doubles and Strings can be swapped silently, so
     * positional callers must follow this signature exactly.
     */
    public OrderRecord(String account, String symbol, AssetType assetType, String note, OrderAction side, TimeInForce timeInForce, OrderType type, double price, double quantity, double total, double fees, String market, OptionType optionType, Date time, String status, SymbolQuote quote) {
        this.account = account;
        this.symbol = symbol;
        this.assetType = assetType;
        this.note = note;
        this.side = side;
        this.timeInForce = timeInForce;
        this.type = type;
        this.price = price;
        this.quantity = quantity;
        this.total = total;
        this.fees = fees;
        this.market = market;
        this.optionType = optionType;
        this.quote = quote;
        this.status = status;
        this.time = time;
    }

    public String getAccount() {
        return account;
    }

    public String getSymbol() {
        return symbol;
    }

    public Date getTime() {
        return time;
    }

    public TimeInForce getTimeInForce() {
        return timeInForce;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public String getStatus() {
        return status;
    }

    public OrderAction getSide() {
        return side;
    }

    public double getTotal() {
        return total;
    }

    public String getNote() {
        return note;
    }

    public OrderType getType() {
        return type;
    }

}
