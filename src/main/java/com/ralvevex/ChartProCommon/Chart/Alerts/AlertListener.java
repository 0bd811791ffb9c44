/*
 * Callback told when an alert changes, for example after a fired alert is removed.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

public interface AlertListener {

    void onAlertChanged(IAlert alert);
}
