/*
 * Pairs each displayed string with an int at the same index, so a selected position maps back to
 * its value through getValue.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.content.Context;
import android.widget.ArrayAdapter;

public class ValueArrayAdapter extends ArrayAdapter{
	private int[] values;
	
	public ValueArrayAdapter(Context context, int resource,
			String[] objects, int[] values) {
		super(context, resource, objects);
		this.values = values;
	}
		
	public int getValue(int index){
		return values[index];
	}
}
