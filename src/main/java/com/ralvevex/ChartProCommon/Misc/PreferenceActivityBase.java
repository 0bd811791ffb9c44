/*
 * Base activity that builds a settings screen by hand inside a LinearLayout instead of using
 * Android's preference framework. A subclass calls initContainer with the id of a LinearLayout in
 * its content view, then addGroupHeader for each category, then addPreference for each item.
 * onCreate must have run first because addGroupHeader uses the inflater set there.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.ViewIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

//##################################################################
// PreferenceActivityBase
//##################################################################
public abstract class PreferenceActivityBase extends BaseAdActivity {

	private HashMap groupsByKey=new HashMap();
	private ArrayList preferences=new ArrayList();
	private LayoutInflater inflater;
	private LinearLayout container;

	//---------------------------------------------------------
	// addPreference()
	//---------------------------------------------------------
	protected void addPreference(PreferenceItem pref, String group) {

		// Without a group, the item goes straight into the top-level container. With a group, that
		// group must already be registered by addGroupHeader, otherwise ll is null and the call
		// throws.
		LinearLayout ll=container;
		
		if (group!=null) {
		
			//Group container
			ll=(LinearLayout)groupsByKey.get(group);
		}
		
		// The fill-width layout parameters are applied to the target container, not to the item,
		// and are set again on every call.
		ll.setLayoutParams(new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.FILL_PARENT,
    			LinearLayout.LayoutParams.WRAP_CONTENT));
		
		ll.addView(pref);
		preferences.add(pref);
	}
	
	//---------------------------------------------------------
	// addGroupHeader()
	// Inflate the preference category layout
	//---------------------------------------------------------
	protected void addGroupHeader(String groupKey, String categoryName) {
	
		// Inflated with container as parent only for layout parameters (attachToRoot false); it is
		// attached below, after the title is set.
		LinearLayout vg = (LinearLayout)inflater.inflate(LayoutRes.preference_category, container, false);
		groupsByKey.put(groupKey, vg);
		
		//Set category name in TextView
		TextView textView = (TextView)vg.findViewById(ViewIds.category_title);
		textView.setText(categoryName);
		
		container.addView(vg);
	}
	//#################################################################
	// listPreferences()
	//#################################################################
	protected Collection listPreferences() {
		
		// Returns the live list in insertion order, not a copy.
		return preferences;
	}
	//=========================================================
	// Virtual Functions
	//=========================================================

	//#################################################################
	// initContainer()
	//#################################################################
	protected void initContainer(int resourceId) {
		
		// findViewById only finds views after setContentView, so call this after the layout is set
		// and before adding headers or items.
		container = (LinearLayout)findViewById(resourceId);
	}

	//#################################################################
	// onCreate()
	//#################################################################
	@Override
	public void onCreate(Bundle bundle) {
		
		super.onCreate(bundle);
		
		
		inflater=LayoutInflater.from(this);
	}
}
