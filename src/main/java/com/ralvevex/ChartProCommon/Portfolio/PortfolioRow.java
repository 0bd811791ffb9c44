/*
 * Serializable value holding one portfolio line: the provider and account are fixed at
 * construction and readable through getters, while the four numeric fields are open for direct
 * updates.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import java.io.Serializable;
import java.text.NumberFormat;

public class PortfolioRow implements Serializable
{
    /**
     * These fields are public and can be changed directly, unlike dataProvider and account.
     */
    public double cash, amount, profitLoss, returnPercent;
    private String dataProvider, account;

    public PortfolioRow(String dataProvider, String account, double amount, double cash, double profitLoss, double returnPercent) {
        this.dataProvider = dataProvider;
        this.account = account;
        this.amount = amount;
        this.cash = cash;
        this.profitLoss = profitLoss;
        this.returnPercent = returnPercent;
    }

    /**
     * Uses the default locale's grouping and at most two decimals, so 1234.567 shows as "1,234.57"
     * in a US-style locale; NaN gives an empty string. A new formatter is built on each call.
     */
    public static String formatNumber(double num) {
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);
        return !Double.isNaN(num) ? formatter.format(num) : "";
    }

    public PortfolioRow clone() { return new PortfolioRow(dataProvider, account, amount, cash, profitLoss, returnPercent); }

    public String getAccount() {
        return account;
    }

    public String getDataProvider() {
        return dataProvider;
    }
}
