/*
 * Checked exception that carries only a message, used for alert failures.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

public class AlertException extends Exception {
    public AlertException(String message) {
        super(message);
    }
}
