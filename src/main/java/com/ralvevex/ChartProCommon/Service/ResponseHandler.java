package com.ralvevex.ChartProCommon.Service;

/**
 * Base of the callbacks that ServiceRequestQueue and SubscriptionHub answer: a request that failed.
 */
public interface ResponseHandler {
    void onError(int requestId, int errorCode, String message);
}
