/*
 * Callback a bundle's alert calls when it fires; evaluateAlerts installs it.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

public interface AlertTriggerListener {
    void onTrigger(IAlert alert);
}
