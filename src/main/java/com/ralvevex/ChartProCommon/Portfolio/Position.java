/*
 * Keeps one symbol's holding as a sorted list of transactions and derives cost and profit figures
 * from it. Each constructor, addTransaction, replaceTransactions and applySplit ends in
 * recalculate, which replays the list to rebuild average cost, quantity, cost basis, realized
 * amount and the short flag. The profit methods combine those figures with a live quote. toJson
 * and the JSONObject constructor share the same keys, so a saved position can be rebuilt.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Service.NetworkUtils;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Position {

    private static final String symbolKey = "_symbol";
    private static final String transactionsKey = "_transactions";
    private static final String orderIdKey = "_orderId";

    /**
     * A plus sign is added only above zero: 0 gets none, and a negative value relies on the sign
     * that formatRounded writes.
     */
    public static String formatSignedPercent(double percentage) {
        return (percentage > 0 ? "+" : "") +
            ChartUtils.formatRounded(percentage, 2) + "%";
    }

    public Position(String symbol, Collection transactions) {
        this(symbol, transactions, null);
    }

    public Position(String symbol, Collection transactions, String orderId) {
        this.symbol = symbol;
        this.orderId = orderId;
        setTransactions(transactions);
        recalculate();
    }

    public Position(JSONObject jObject) throws JSONException {
        symbol = jObject.getString(symbolKey);
        // orderId is optional in stored JSON; toJson leaves the key out when orderId is null,
        // because org.json's put removes a key given a null value.
        orderId = jObject.has(orderIdKey) ? jObject.getString(orderIdKey) : null;
        JSONArray transactionArray = jObject.getJSONArray(transactionsKey);
        ArrayList list = new ArrayList();
        for(int i = 0; i < transactionArray.length(); ++i) {
            list.add(new PortfolioTransaction(transactionArray.getJSONObject(i)));
        }
        setTransactions(list);
        recalculate();
    }

    /**
     * Copies into a new list, so the sort never reorders the caller's collection; null gives an
     * empty list. The first transaction acts as the Comparator, so every element must be a
     * PortfolioTransaction.
     */
    private void setTransactions(Collection transactions) {
        if(transactions != null) this.transactions = new ArrayList(transactions);
        else this.transactions = new ArrayList();
        if(this.transactions.size() > 0) {
            Collections.sort(this.transactions, (Comparator)this.transactions.get(0));
        }
    }

    public void addTransaction(PortfolioTransaction transaction) {
        // The list is sorted by time again, so a back-dated entry is replayed in its place.
        transactions.add(transaction);
        setTransactions(transactions);
        recalculate();
    }

    /**
     * Market value minus cost basis plus realized amount: a holding bought for 500, now worth 600,
     * with a 20 cash entry gives 600 - 500 + 20 = 120.
     */
    public double getProfit(SymbolQuote quoteInfo) {
        return getAmount(quoteInfo)-getInitialMoney()+realizedAmount;
    }

    public double getGainPercent(SymbolQuote quoteInfo) {
        int factor = shortPosition ? -1 : 1;
        // For a short position the factor flips the sign of the divisor. Profit 120 on cost basis
        // 500 gives 24.0; a cost basis of 0 is a double division by zero and yields infinity or
        // NaN, not an exception.
        return (getProfit(quoteInfo)*100)/(factor*getInitialMoney());
    }

    /**
     * The first nonzero quantity fixes the direction, and a negative one means short. Trades in
     * that direction add to cost basis and the weighted average; trades against it add their
     * negated invested money to realizedAmount. Zero-quantity cash entries add their price to
     * realizedAmount.
     */
    protected void recalculate() {
        averageCost = 0;
        quantity = 0;
        costBasis = 0;
        realizedAmount = 0;
        shortPosition = false;
        int totalQuantity = 0;
        boolean first = true;
        for(int i = 0; i < transactions.size(); ++i) {
            PortfolioTransaction transaction = (PortfolioTransaction)transactions.get(i);
            if(transaction.getQuantity() != 0) {
                if(first) {
                    shortPosition = transaction.getQuantity() < 0;
                    first = false;
                }
                if(transaction.getQuantity() > 0) {
                    if(!shortPosition) {
                        costBasis += transaction.getInvestedMoney();
                        // Buying 10 at 5 and then 10 at 7 gives (0*0 + 5*10)/10 = 5, then (5*10 +
                        // 7*10)/20 = 6.
                        averageCost = (averageCost*totalQuantity +
                            transaction.getPrice()*transaction.getQuantity()) /
                            (totalQuantity + transaction.getQuantity());
                        totalQuantity += transaction.getQuantity();
                    } else {
                        realizedAmount+= -transaction.getInvestedMoney();
                    }
                }
                else {
                    if(shortPosition) {
                        costBasis += transaction.getInvestedMoney();
                        // The same formula with negative quantities: the signs cancel, so shorting
                        // 10 at 5 gives (5*-10)/(-10) = 5.
                        averageCost = (averageCost*totalQuantity +
                            transaction.getPrice()*transaction.getQuantity()) /
                            (totalQuantity + transaction.getQuantity());
                        totalQuantity += transaction.getQuantity();
                    }
                    else {
                        realizedAmount+= -transaction.getInvestedMoney();
                    }
                }
            }
            else {
                realizedAmount += transaction.getPrice();
            }
            quantity += transaction.getQuantity();
        }
    }

    public double getAmount(SymbolQuote quoteInfo) {
        // The first transaction's lot size applies to the whole position; with no transactions it
        // is 1.
        int lotSize = transactions.size() > 0?
            ((PortfolioTransaction)transactions.get(0)).getLotSize() : 1;
        if(symbolInfo == null) symbolInfo = SymbolDataCache.getInstance()
            .get(symbol);

        double price = 0;
        // With fraction support and a NaN open, a long position (quantity above zero) is priced
        // from low and any other from close; otherwise open is used. A NaN value falls back to
        // parsing the type, sector or name string.
        if(SymbolDetails.hasFractionSupport(symbolInfo) && Double.isNaN(quoteInfo.getOpen())) {
            if(quantity > 0)
                price = !Double.isNaN(quoteInfo.getLow())? quoteInfo.getLow() :
                    NetworkUtils.parseDouble(quoteInfo.getType());
            else price = !Double.isNaN(quoteInfo.getClose())? quoteInfo.getClose() :
                NetworkUtils.parseDouble(quoteInfo.getSector());
        }
        else price = !Double.isNaN(quoteInfo.getOpen())? quoteInfo.getOpen() :
            NetworkUtils.parseDouble(quoteInfo.getName());
        return quantity*lotSize*(price);
    }

    public String formatAverageCost(int fraction) {
        return ChartUtils.formatRounded(averageCost, fraction);
    }

    public double getInitialMoney() {
        return costBasis;
    }

    public String getPositionId() {
        return orderId;
    }

    public double getVolume() {
        return quantity;
    }

    public String quantityString() {
        return Double.toString(quantity);
    }

    public String getSymbol() {
        return symbol;
    }

    public PortfolioTransaction[] getTransactions() {
        return (PortfolioTransaction[])transactions.toArray(
            new PortfolioTransaction[transactions.size()]);
    }

    public void applySplit(double split) {
        for(int i = 0; i < transactions.size(); ++i) {
            ((PortfolioTransaction)transactions.get(i)).setSplit(split);
        }
        recalculate();
    }

    public void replaceTransactions(Collection transactions) {
        setTransactions(transactions);
        recalculate();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jObject = new JSONObject();
        jObject.put(symbolKey, symbol);
        jObject.put(orderIdKey, orderId);
        JSONArray transactionArray = new JSONArray();
        for(int i = 0; i < transactions.size(); ++i) {
            transactionArray.put(((PortfolioTransaction)transactions.get(i)).toObject());
        }
        jObject.put(transactionsKey, transactionArray);
        return jObject;
    }

    private String symbol;
    private String orderId;
    private ArrayList transactions;
    private double averageCost;
    private double quantity;
    private double costBasis;
    private double realizedAmount;
    private boolean shortPosition;
    private SymbolDetails symbolInfo;
}
