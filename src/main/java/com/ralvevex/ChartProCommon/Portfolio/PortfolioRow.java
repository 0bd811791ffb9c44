package com.ralvevex.ChartProCommon.Portfolio;

import java.io.Serializable;
import java.text.NumberFormat;

public class PortfolioRow implements Serializable
{
    /**
     * These fields are public and can be changed directly, unlike label and detail.
     */
    public double costBasis, marketValue, profitLoss, returnPercent;
    private String label, detail;

    public PortfolioRow(String label, String detail, double marketValue, double costBasis, double profitLoss, double returnPercent) {
        this.label = label;
        this.detail = detail;
        this.marketValue = marketValue;
        this.costBasis = costBasis;
        this.profitLoss = profitLoss;
        this.returnPercent = returnPercent;
    }

    /**
     * NaN becomes an empty string. Otherwise the value is rounded to at most two decimals in the
     * default locale, so 1234.567 becomes "1,234.57" in a US locale.
     */
    public static String formatNumber(double num) {
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);
        return !Double.isNaN(num) ? formatter.format(num) : "";
    }

    /**
     * All fields are primitives or Strings, so the copy does not share any mutable state.
     */
    public PortfolioRow clone() { return new PortfolioRow(label, detail, marketValue, costBasis, profitLoss, returnPercent); }

    public String getDetail() {
        return detail;
    }

    public String getLabel() {
        return label;
    }
}
