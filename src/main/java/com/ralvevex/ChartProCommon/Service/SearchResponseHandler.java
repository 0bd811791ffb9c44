package com.ralvevex.ChartProCommon.Service;

/**
 * Receives the results of a symbol search.
 */
public interface SearchResponseHandler extends ResponseHandler {
    void onSearchResults(int requestId, SearchInfo[] results);
}
