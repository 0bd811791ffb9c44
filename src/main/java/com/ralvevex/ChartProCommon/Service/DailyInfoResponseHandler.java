package com.ralvevex.ChartProCommon.Service;

/**
 * Receives the bar of the current day.
 */
public interface DailyInfoResponseHandler extends ResponseHandler {
    void onDailyInfo(int requestId, PriceBar bar);
}
