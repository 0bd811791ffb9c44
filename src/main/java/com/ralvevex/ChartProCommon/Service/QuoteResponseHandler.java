package com.ralvevex.ChartProCommon.Service;

/**
 * Receives quotes, polled or streamed.
 */
public interface QuoteResponseHandler extends ResponseHandler {
    void onQuotes(SymbolQuote[] quotes);
}
