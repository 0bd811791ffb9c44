package com.ralvevex.ChartProCommon.Service;

/**
 * Receives a workspace loaded from the web service.
 */
public interface WorkspaceLoadHandler extends ResponseHandler {
    void onWorkspaceLoaded(int requestId, String workspace);
}
