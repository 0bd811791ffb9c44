/*
 * An immutable record of a workspace to save: the owner's email, a time as a long, and the
 * workspace text that WebServiceClient.saveWorkspace splits into chunks.
 */
package com.ralvevex.ChartProCommon.Service;

import java.io.Serializable;

public class WorkspaceSnapshot implements Serializable {
    private String email;
    private long time;
    private String workspace;

    public WorkspaceSnapshot(String email, long time, String workspace) {
        this.email = email;
        this.time = time;
        this.workspace = workspace;
    }

    public String getWorkspace() {
        return workspace;
    }

    public String getEmail() {
        return email;
    }

    public long getTime() {
        return time;
    }
}
