package com.ralvevex.ChartProCommon.Service;

/**
 * The outcome of a download: an error, or the text or table that came back.
 */
public interface Checkable {
    boolean isError();
}
