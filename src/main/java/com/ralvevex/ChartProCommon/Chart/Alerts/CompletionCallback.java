/*
 * Callback a bundle calls when a one-off run finishes, used to count down completions.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

public interface CompletionCallback {
    void onComplete();
}
