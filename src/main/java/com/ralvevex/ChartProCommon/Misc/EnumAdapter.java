/*
 * Adapter for spinner-style lists that lets the caller choose the text for each item instead of
 * using the item's toString. Both view methods let ArrayAdapter build or recycle the row, then
 * overwrite the TextView with id android.R.id.text1 with a label from the LabelFormatter. The
 * drop-down list uses getDropDownLabel, and the collapsed selected row uses getItemLabel.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class EnumAdapter<T> extends ArrayAdapter<T> {

	private LabelFormatter<T> formatter;

	//---------------------------------------------------------
	// EnumAdapter()
	//---------------------------------------------------------
	@SuppressWarnings("unchecked")
	public EnumAdapter(Context context, int resource, T[] items, LabelFormatter<T> formatter) {
	
		super(context, resource, items);
		this.formatter=formatter;
	}

	//---------------------------------------------------------
	// @getDropDownView
	// ArrayAdapter
	//---------------------------------------------------------
	public View getDropDownView(int position, View convertView,ViewGroup parent) {
		
		View view=super.getDropDownView(position, convertView, parent);
		
		// The row layout passed as resource must contain a TextView with id android.R.id.text1,
		// otherwise textView is null and setText throws.
		TextView textView=(TextView)view.findViewById(android.R.id.text1);
		
		T value=getItem(position);
		
		textView.setText(formatter.getDropDownLabel(value));
		
		return view;
	}
	
	//---------------------------------------------------------
	// @getView
	//---------------------------------------------------------
	public View getView(int position, View convertView,ViewGroup parent) {
		
		View view=super.getView(position, convertView, parent);
		
		TextView textView=(TextView)view.findViewById(android.R.id.text1);
		
		T value=getItem(position);
		
		textView.setText(formatter.getItemLabel(value));
		
		return view;
	}
	

	//##################################################################
	// LabelFormatter
	//##################################################################
	public interface LabelFormatter<T> {

		/**
		 * Implementations receive items straight from the array given to the constructor and
		 * return the text shown for each of the two view kinds.
		 */
		public String getDropDownLabel(T item);
		public String getItemLabel(T item);
	}
}
