/*
 * Contract for an alert tied to chart settings. It is Parcelable so it can pass between activities
 * and Comparable so alerts can be ordered. It serializes to JSON through toObject, receives ticks
 * through tickReceived, and reports triggers to the listener set on it.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

import android.os.Parcelable;

import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public interface IAlert extends Parcelable, Comparable<IAlert> {

	ChartSettingsItem getSettings();
	long getLastTickTime();
	void setLastTickTime(long value);
	boolean isActive();
	
	String getName();
	void setName(String name);
	
	AlertBundle getBundle();
	void setBundle(AlertBundle value);
	String getMessage();
	void tickReceived(Date date);
	void setOnAlertTriggerListener(AlertTriggerListener listener);
	
	JSONObject toObject() throws JSONException;
	String getNotificationUri();
}
