package com.ralvevex.ChartProCommon.Service;

/**
 * Receives the app settings record of a settings request.
 */
public interface SettingsResponseHandler extends ResponseHandler {
    void onSettings(int requestId, ApiCredentials settings);
}
