/*
 * Non-error Checkable that wraps a response body as plain text, as built for response type 2.
 */
package com.ralvevex.ChartProCommon.Service;

public class TextResult implements Checkable {
    private String text;

    public TextResult(String text) {
        this.text = text;
    }

    @Override
    public boolean isError() {
        return false;
    }

    public String getText() {
        return text;
    }
}
