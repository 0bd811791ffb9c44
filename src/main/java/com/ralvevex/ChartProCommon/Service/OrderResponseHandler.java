package com.ralvevex.ChartProCommon.Service;

import com.ralvevex.ChartProCommon.Portfolio.Order;
import com.ralvevex.ChartProCommon.Portfolio.PortfolioRow;
import com.ralvevex.ChartProCommon.Portfolio.Position;

/**
 * Receives the answers of the broker: accounts, balances, positions, orders, previews and sends, and the streamed order and portfolio updates.
 */
public interface OrderResponseHandler extends ResponseHandler {
    void onCancel(int requestId, boolean success);
    void onClose(int requestId, boolean success);
    void onAccountBalance(int requestId, PortfolioRow balance);
    void onOrders(int requestId, Order[] orders);
    void onPositions(int requestId, Position[] positions);
    void onUserAccounts(int requestId, String[] accounts);
    void onPreview(int requestId, OrderPreview preview);
    void onSend(int requestId, String message);
    void onOrders(Order[] orders);
    void onPortfolioRows(PortfolioRow[] rows);
}
