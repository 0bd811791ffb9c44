package com.ralvevex.ChartProCommon.Service;

/**
 * What the broker answers to an order preview: a title, the order details and a message (cost,
 * warnings) shown before the order is sent.
 */
public class OrderPreview {
    private String title;
    private String details;
    private String message;

    public OrderPreview(String title, String details, String message) {
        this.title = title;
        this.details = details;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public String getMessage() {
        return message;
    }
}
