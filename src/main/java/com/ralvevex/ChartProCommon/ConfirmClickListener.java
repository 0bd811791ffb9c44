/*
 * Positive-button handler of the changed-workspace dialog. It makes the downloaded workspace the
 * local one, saves it and tells sync-status listeners, passing on the load request's id as the
 * status.
 */
package com.ralvevex.ChartProCommon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ralvevex.ChartProCommon.Chart.FinancialChart;

import org.json.JSONObject;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	
	final JSONObject remoteWorkspace;
	final SyncTask parent;
	
	ConfirmClickListener(SyncTask parent, JSONObject remoteWorkspace)
	{
		this.parent = parent;
		this.remoteWorkspace = remoteWorkspace;
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		parent.parent.setWorkspace(remoteWorkspace);
		parent.parent.migrateOldVersion(remoteWorkspace);
		parent.parent.applyRefreshInterval(remoteWorkspace);
		Context context = ChartApplication.getAppContext();

		if(null != context)
		{
			// Written straight to preferences rather than through storeWorkspace, so the remote
			// "time" stamp is kept and no save request is sent back.
			SharedPreferences prefs = context.getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("workspace", parent.parent.workspaceJson);
			editor.commit();
		}
		
		FinancialChart.resetCache();
		parent.parent.notifySyncStatusListeners(parent.status);
		// Cleared last, so a later newer reply can raise the dialog again.
		parent.parent.confirmShowing = false;
	}

}
