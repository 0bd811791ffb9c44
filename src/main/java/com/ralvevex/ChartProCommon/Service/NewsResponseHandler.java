/*
 * News callback whose onNews carries no request id, unlike the request-answering handlers.
 */
package com.ralvevex.ChartProCommon.Service;

/**
 * Receives news items.
 */
public interface NewsResponseHandler extends ResponseHandler {
    void onNews(NewsItem[] items);
}
