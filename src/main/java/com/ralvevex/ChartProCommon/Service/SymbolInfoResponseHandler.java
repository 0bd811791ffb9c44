package com.ralvevex.ChartProCommon.Service;

/**
 * Receives the fundamentals of a symbol.
 */
public interface SymbolInfoResponseHandler extends ResponseHandler {
    void onSymbolInfo(int requestId, SymbolFundamentals info);
}
