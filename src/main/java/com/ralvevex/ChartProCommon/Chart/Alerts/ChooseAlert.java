/*
 * Lists every alert from AlertManager.getAlerts and lets the user pick one. The picked alert goes
 * back to the calling activity as the extra "ActivityResult" with RESULT_OK, and the screen
 * closes.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;

public class ChooseAlert extends BaseAdActivity {

	com.ralvevex.ChartProCommon.Chart.Alerts.AlertListAdapter adapter;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutRes.chooseAlert);
		getAdsManager().setBackVisible(true);
		getAdsManager().setTitleRes(StringIds.alertsTitle);
		
		ListView listView = (ListView)findViewById(ViewIds.alertList);
		adapter = new com.ralvevex.ChartProCommon.Chart.Alerts.AlertListAdapter(this,com.ralvevex.ChartProCommon.Chart.Alerts.AlertManager.getAlerts());
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int index, long id) {
				Intent resultData = new Intent();
				// The cast to IAlert, which extends Parcelable, selects the Parcelable overload of
				// putExtra, so the caller can read the alert back with getParcelableExtra.
				resultData.putExtra("ActivityResult",(IAlert)adapter.getItem(index));
				setResult(Activity.RESULT_OK,resultData);
				finish();
			}
		});
	}
}
