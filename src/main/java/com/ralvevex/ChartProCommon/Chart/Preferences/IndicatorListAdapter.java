/*
 * Backs an expandable list of indicator configs grouped by name and narrows it to a search query.
 * The constructor takes a map from group name to a list of configs; filter rebuilds a filtered map
 * and a sorted list of visible group names. The position-based getters read through those two, so
 * group positions follow the sorted visible names, not the map's key order.
 */
package com.ralvevex.ChartProCommon.Chart.Preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class IndicatorListAdapter extends BaseExpandableListAdapter{

	/**
	 * allGroups holds every group name, sorted once; visibleGroups holds the sorted names now
	 * shown and turns group positions into names.
	 */
	private List<String> visibleGroups, allGroups;
	/**
	 * groups is the caller's unfiltered map, never modified here; filtered maps each visible name
	 * to its matching configs.
	 */
	private HashMap groups, filtered;
	private LayoutInflater inflater;
	
	/*
	 * The group names are the keys and the values are an array list of the configs 
	 */
	public IndicatorListAdapter(Context context, HashMap groups) {								
		this.groups = groups;
		// A separate map, so reassigning filtered leaves groups untouched.
		filtered = new HashMap(this.groups);
		allGroups = new ArrayList();
		allGroups.addAll(groups.keySet());
		Collections.sort(allGroups);
		visibleGroups = new ArrayList(allGroups);
		inflater = LayoutInflater.from(context);
	}
	
	public void filter(String query){
		// Matching is case-insensitive with a fixed locale, e.g. the query "ema" matches the root
		// name "EMA".
		query = query.toLowerCase(Locale.US);
		// An empty query restores every group and config.
		if(query.isEmpty()){
			filtered = new HashMap(groups);
			visibleGroups = new ArrayList(allGroups);
		}else{
			filtered = new HashMap();
			visibleGroups = new ArrayList();
			Iterator i = groups.keySet().iterator();
			while(i.hasNext()){
				String groupName = (String)i.next();
				Iterator ii = ((ArrayList)groups.get(groupName)).iterator();
				ArrayList<IndicatorConfig> matches = new ArrayList();
				while(ii.hasNext()){
					IndicatorConfig ic = (IndicatorConfig)ii.next();
					// A config matches when its root name or description contains the query;
					// groups with no match are dropped from view.
					if(ic.getRootName().toLowerCase(Locale.US).contains(query) || ic.getDescription().toLowerCase(Locale.US).contains(query)){
						matches.add(ic);
					}						
				}					
				if(matches.size() > 0){
					visibleGroups.add(groupName);
					filtered.put(groupName, matches);
				}
			}
			// Map key order is unspecified, so the visible names are sorted again to keep
			// positions alphabetical.
			Collections.sort(visibleGroups);				
		}
		// Old group and child positions no longer apply, so the list view must rebuild.
		notifyDataSetInvalidated();
	}
	
	public Object getChild(int groupPosition, int childPosition) {			
		// Positions are resolved against the current visible names, so they must come from the
		// current filter state.
		return  ((ArrayList)filtered.get(visibleGroups.get(groupPosition))).get(childPosition);			
	}

	public long getChildId(int groupPosition, int childPosition) {			
		// Ids are plain positions that shift after filtering, which matches hasStableIds returning
		// false.
		return childPosition;
	}

	public View getChildView(int groupPosition,
			int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {	
		IndicatorConfig ic = (IndicatorConfig) getChild(groupPosition, childPosition);
		View view = null;
		
		// A recycled row is reused when the list supplies one; a new row is inflated only
		// otherwise.
		if(convertView == null) {
		     view = inflater.inflate(LayoutRes.indicatorListItem, parent, false);
		} else {
		     view = convertView;
		}						
					
		TextView tv = (TextView)view.findViewById(ViewIds.rootNameText);
		tv.setText(ic.getRootName());
		tv = (TextView)view.findViewById(ViewIds.descriptionText);
		tv.setText(ic.getDescription());
		
		return view;
	}

	public int getChildrenCount(int groupPosition) {
		return ((ArrayList)filtered.get(visibleGroups.get(groupPosition))).size();				
	}

	public Object getGroup(int groupPosition) {
		return visibleGroups.get(groupPosition);			
	}

	public int getGroupCount() {
		return visibleGroups.size();			
	}

	public long getGroupId(int groupPosition) {			
		return groupPosition;
	}

	public View getGroupView(int groupPosition,
			boolean isExpanded, View convertView, ViewGroup parent) {
		String groupName = (String)getGroup(groupPosition);
		
		View view = null;						
		if(convertView == null) {
		     view = inflater.inflate(LayoutRes.indicatorListGroup, parent, false);
		} else {
		     view = convertView;
		}
		
		TextView tv = (TextView)view.findViewById(ViewIds.groupNameText);			
		tv.setText(groupName);
		return view;
	}

	public boolean hasStableIds() {			
		return false;
	}

	public boolean isChildSelectable(int groupPosition,
			int childPosition) {
		return true;
	}
}
