package com.ralvevex.ChartProCommon.Service;

/**
 * Receives the bars of a history or last-bars request.
 */
public interface HistoryResponseHandler extends ResponseHandler {
    void onHistory(int requestId, PriceBar[] bars);
}
