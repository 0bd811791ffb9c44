/*
 * Lists the kinds of data handled: quotes, news, bar charts, orders and account balance.
 */
package com.ralvevex.ChartProCommon.Service;

public enum DataCategory {
    Quotes,
    News,
    BarChart,
    Orders,
    AccountBalance,
}
