/*
 * Background WorkManager job that runs the alert check in AlertManager.runAlertsNow with the
 * application context, then always reports success.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

import android.content.Context;

import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class AlertWorker extends Worker {
	
	public AlertWorker(Context context, WorkerParameters params) {
		super(context,params);
	}
	
	@Override
	public Result doWork() {
		AlertManager.runAlertsNow(getApplicationContext());
		return Result.success();
	}

}
