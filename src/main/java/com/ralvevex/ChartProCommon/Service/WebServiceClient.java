/*
 * Talks to one HTTP data service by posting named commands with the user key added, and parses the
 * replies through NetworkUtils into Checkable results. Fetching ads and app settings and loading a
 * workspace go through postCommand, which turns any failure into an empty response before parsing.
 * Saving a workspace instead uploads the text as multipart chunks of at most maxChunkSize
 * characters.
 */
package com.ralvevex.ChartProCommon.Service;

import java.util.Hashtable;

public class WebServiceClient {

    private final String serviceUrl;
    private final String userKey;
    private final int maxChunkSize;

    public WebServiceClient() {
        serviceUrl = "http://www.data-service.example/Data/service.php5";
        userKey = "YOUR_USER_KEY";
        // Counts characters of the workspace text, not bytes; getBytes can produce more bytes than
        // characters for non-ASCII text.
        maxChunkSize = 512000;
    }

    protected String postCommand(String command, Hashtable params) {
        // Copies the caller's table so adding command and userKey does not change it; a
        // caller-supplied "command" or "userKey" is overwritten.
        Hashtable adjusteParams = new Hashtable(params);
        adjusteParams.put("command", command);
        adjusteParams.put("userKey", userKey);

        String response;
        try {
            // Any Throwable becomes "", so callers always receive a parse result rather than an
            // exception.
            response = NetworkUtils.download(null, serviceUrl, adjusteParams, true);
        } catch (Throwable ex) {
            ex.printStackTrace();
            response = "";
        }
        return response;
    }

    public Checkable getAds(int lastId) {
        Hashtable params = new Hashtable();
        params.put("lastId", lastId);
        return NetworkUtils.parseResponseWithFormat(postCommand("getAds", params), 2, true, null);
    }

    public Checkable getChartProSettings(String appKey) {
        Hashtable params = new Hashtable();
        params.put("appKey", appKey);
        return NetworkUtils.parseResponseWithFormat(postCommand("getChartProSettings", params), 2, true, null);
    }

    public Checkable loadWorkspace(String email) {
        Hashtable params = new Hashtable();
        params.put("email", email);
        return NetworkUtils.parseResponse(postCommand("loadAndroidWorkspace", params), 2);
    }

    public Checkable saveWorkspace(WorkspaceSnapshot workspaceSnapshot) {
        Checkable saveResult = null;

        String text = workspaceSnapshot.getWorkspace();
        // Example: 1,100,000 characters with 512,000 per chunk give ceil(2.15) = 3 chunks. They
        // cover 0 to 512,000, 512,000 to 1,024,000 and 1,024,000 to 1,100,000, numbered 1 to 3.
        // Empty text gives zero chunks and a null return.
        int totalChunks = (int) Math.ceil(text.length() / (double) maxChunkSize);
        for (int i = 0; i < totalChunks; i++) {
            Hashtable params = new Hashtable();
            params.put("email", workspaceSnapshot.getEmail());
            params.put("time", workspaceSnapshot.getTime());
            params.put("totalChunks", totalChunks);
            params.put("chunkNo", i + 1);
            params.put("command", "saveAndroidWorkspaceChunks");
            // Set here directly because this path does not go through postCommand; exceptions from
            // postMultipart are not caught in this method.
            params.put("userKey", userKey);

            String response = NetworkUtils.postMultipart(serviceUrl, params, "workspace", text.substring(i * maxChunkSize, Math.min(maxChunkSize * (i + 1), text.length())).getBytes());

            saveResult = NetworkUtils.parseResponse(response, 2);
            // Stops at the first chunk whose result reports an error and returns that result;
            // otherwise the last chunk's result is returned.
            if (saveResult.isError()) {
                break;
            }
        }
        return saveResult;
    }
}
