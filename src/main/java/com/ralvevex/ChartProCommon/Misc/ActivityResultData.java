/*
 * Holds the three values Android passes to an activity result callback (request code, result code
 * and returned Intent) so they can travel as one object. The fields are fixed after construction,
 * and the Intent is stored as given, including null.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.content.Intent;

//##################################################################
// class ActivityResultData
// Wrapper class for activity result data
//##################################################################
public class ActivityResultData {
	
	public ActivityResultData(int requestCode, int resultCode, Intent data) {
	
		this.requestCode=requestCode;
		this.resultCode=resultCode;
		this.data=data;
	}
	
	private int requestCode;
	private int resultCode;
	private Intent data;
	
	public Intent getData() { return data; }
	public int getRequestCode() { return requestCode; }
	public int getResultCode() { return resultCode; }
}
