/*
 * Runs on the UI thread when a workspace download arrives. It parses the reply and compares its
 * "time" stamp with the local one. If the remote copy is newer, it asks the user whether to adopt
 * it through the two dialog listeners. In either case it marks the manager synced and records the
 * sync time.
 */
package com.ralvevex.ChartProCommon;

import com.ralvevex.ChartProCommon.Misc.AppHelper;

import org.json.JSONObject;

class SyncTask implements Runnable {

	final WorkspaceManager parent;
	final String response;
	final int status;
	
	SyncTask(WorkspaceManager parent, String response, int status)
	{
		this.parent = parent;
		this.response = response;
		this.status = status;
	}
	@Override
	public void run() {
		try {
			// A reply that is not a JSON object throws here and is only logged, so synced and the
			// sync time stay unchanged.
			JSONObject remoteWorkspace = new JSONObject(response);
			boolean workspaceUpdated;
			
			long localModTime = parent.getModTime(parent.workspace);
			long workspaceModTime  = parent.getModTime(remoteWorkspace);

			// Strictly newer only: an equal stamp, or a remote copy without "time" (read as 0),
			// keeps the local copy.
			if(workspaceModTime > localModTime)
			{
				workspaceUpdated = true;
				// A newer remote copy overrides any local change that was held back before sync,
				// so that change is not pushed.
				parent.syncPending = false;
				
				// Only one dialog at a time; a newer reply that arrives while one is showing is
				// dropped, though the sync still counts as done.
				if(!parent.confirmShowing)
				{
					parent.confirmShowing = true;
					
					AppHelper.showDialogWithNegative(ChartApplication.getAppContext(),
							StringIds.WORKSPACE_CHANGED_TITLE, 
							StringIds.WORKSPACE_CHANGED_MESSAGE, 
							new ConfirmClickListener(this, remoteWorkspace),
							new CancelClickListener(this)
							);
				}
			}
			else
			{
				workspaceUpdated = false;
			}
			
			parent.synced = true;
			parent.saveLastSyncTime(workspaceUpdated);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
