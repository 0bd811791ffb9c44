package com.ralvevex.ChartProCommon.Service;

/**
 * Receives the house ads record of an ads request.
 */
public interface AdsResponseHandler extends ResponseHandler {
    void onAdsData(int requestId, AdvertismentData data);
}
