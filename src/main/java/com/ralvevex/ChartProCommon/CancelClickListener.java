/*
 * Negative-button handler of the changed-workspace dialog; clearing confirmShowing lets a later
 * sync ask again.
 */
package com.ralvevex.ChartProCommon;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	final SyncTask parent;
	
	CancelClickListener(SyncTask parent)
	{
		this.parent = parent;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		parent.parent.confirmShowing = false;
	}
}
