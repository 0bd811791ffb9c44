/*
 * Checked exception with a message and optional cause; createIndicator wraps reflection failures
 * in it.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

public class IndicatorException extends Exception {

public IndicatorException(String detailMessage, Throwable throwable) {
super(detailMessage, throwable);
}

public IndicatorException(String detailMessage) {
super(detailMessage);
}
}
