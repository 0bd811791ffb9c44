package com.ralvevex.ChartProCommon.Service;

/**
 * Told when a workspace was saved on the web service.
 */
public interface WorkspaceSaveHandler extends ResponseHandler {
    void onSaved(int requestId);
}
