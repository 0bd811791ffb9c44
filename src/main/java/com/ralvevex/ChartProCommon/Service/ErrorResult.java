/*
 * Checkable result that always reports an error and carries the numeric code given at
 * construction.
 */
package com.ralvevex.ChartProCommon.Service;

public class ErrorResult implements Checkable {
    private int errorCode;

    public ErrorResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public boolean isError() {
        return true;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
