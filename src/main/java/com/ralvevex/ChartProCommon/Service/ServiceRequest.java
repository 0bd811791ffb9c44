/*
 * Describes one service call: an id, the kind of request, an untyped payload and the handler that
 * receives the response. It also keeps a count of attempts, which callers raise through
 * incrementAttempts and read back through getAttempts.
 */
package com.ralvevex.ChartProCommon.Service;

public class ServiceRequest {
    private int requestId;
    private RequestType type;
    private Object payload;
    private ResponseHandler callback;
    /**
     * Starts at zero because it is never set in the constructor; nothing in this class resets or
     * caps it.
     */
    private int attempts;

    public enum RequestType {
        NoRequest, SymbolSearch, History, LastBars, DailyInfo, Quotes, News, SymbolInfo, AppSettings, AdsData, SaveWorkspace,
        LoadWorkspace, UserAccounts, Positions, Orders, CancelOrder, PreviewOrder, SendOrder, CloseOrder, AccountBalance, AccountBalanceReg,
        AccountBalanceUnReg, SingleQuote, OrderHistory, OrderStatus
    }

    public ServiceRequest(int requestId, RequestType type, Object payload, ResponseHandler callback) {
        this.requestId = requestId;
        this.type = type;
        this.payload = payload;
        this.callback = callback;
    }

    public Object getPayload() {
        return payload;
    }

    public ResponseHandler getCallback() {
        return callback;
    }

    public int getAttempts() {
        return attempts;
    }

    public int getRequestId() {
        return requestId;
    }

    public RequestType getType() {
        return type;
    }

    public void incrementAttempts() {
        attempts += 1;
    }
}
