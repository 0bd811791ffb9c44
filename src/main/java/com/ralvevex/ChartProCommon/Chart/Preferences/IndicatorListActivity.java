/*
 * Shows every registered indicator config in an expandable list grouped by group name, and returns
 * the picked one to the caller. onCreate builds the group map, gives it to IndicatorListAdapter
 * and expands all groups; search text changes filter the adapter and expand again. Tapping a child
 * runs the config through ChartCore's filterConfig and, when that gives a config, finishes with
 * RESULT_OK, the config as JSON text and the copied panel state. Back finishes with
 * RESULT_CANCELED.
 */
package com.ralvevex.ChartProCommon.Chart.Preferences;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.ralvevex.ChartProCommon.ChartApplication;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.MenuRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfigRegistry;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;

import java.util.ArrayList;
import java.util.HashMap;
import core.ChartCore;

public class IndicatorListActivity extends BaseAdActivity {
	
	/**
	 * Maps each group name to an ArrayList of configs; the adapter keeps a reference to this same
	 * map.
	 */
	private HashMap groups;
	private ExpandableListView listView;
	private IndicatorListAdapter adapter;
	
	private void collapseAllGroups(){
		// Bounded by both counts because after filtering the adapter may show fewer groups than
		// the map holds.
		for(int n=0; n < groups.keySet().size() && n < adapter.getGroupCount(); n++){
			listView.collapseGroup(n);
		}
	}
	
	private void expandAllGroups(){
		for(int n=0; n < groups.keySet().size() && n < adapter.getGroupCount(); n++){
			listView.expandGroup(n);
		}
	}
	
	private String groupNameOf(IndicatorConfig config){
		String groupName = config.getGroup();
		// Configs without a group fall into the localized default group.
		if(groupName == null){
			groupName = getResources().getString(StringIds.defaultIndicatorGroup);				
		}
		return groupName;		
	}
	
	/**
	 * Filters the items by the given query and expands all groups.
	 *
	 * @param query
	 */
	private void filterByQuery(String query) {
	    adapter.filter(query);
	    // Filtering invalidates the list, so the groups are expanded again to show every match.
	    expandAllGroups();
	}
	
	@Override
    public void onBackPressed() {
    	// Even a cancelled pick carries the panel state copied from the launching intent.
    	Intent i = PreferenceIntents.copyPanelState(getIntent());
    	setResult(Activity.RESULT_CANCELED, i);
    	finish();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.indicatorList);
		
		ToolbarPanel toolbar = getAdsManager();
		toolbar.setBackVisible(true);
		toolbar.setTitleRes(StringIds.indicatorListTitle);
				
		listView = (ExpandableListView)findViewById(ViewIds.indicatorListView);					
			
		IndicatorConfig []configs = IndicatorConfigRegistry.getInstance().getAllConfigs();
		// Group the configs
		groups = new HashMap();
		for(int n=0; n < configs.length; n++){
			String groupName = groupNameOf(configs[n]);
			// The first config seen for a group name creates its list and later ones append,
			// keeping registry order within each group.
			ArrayList group = (ArrayList)groups.get(groupName);
			if(group == null){
				group = new ArrayList<IndicatorConfig>();
				groups.put(groupName, group);					
			}
			group.add(configs[n]);
		}
				
		adapter = new IndicatorListAdapter(IndicatorListActivity.this, groups);
		listView.setAdapter(adapter);
		
		listView.setOnChildClickListener(
			new ExpandableListView.OnChildClickListener() {								
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					IndicatorConfig newConfig, config = (IndicatorConfig)adapter.getChild(groupPosition, childPosition);
					// When filterConfig gives null, no result is set and the list stays open.
					newConfig = ChartCore.getIndicators().filterConfig(config, true);
					if(newConfig != null){ 
						Intent i = PreferenceIntents.copyPanelState(getIntent());
						
						try{
							// The config travels as JSON text under the IndicatorConfig key that
							// IndicatorConfigEditor also reads; a serialization failure is only
							// logged, so the result can lack the config.
							i.putExtra("IndicatorConfig", newConfig.toObject().toString());
						}catch(Exception e){
							e.printStackTrace();
						}					
						setResult(Activity.RESULT_OK, i);						
						finish();
					}			
					// The click counts as handled whether or not a config was returned.
					return true;
				}
			}
		);
		
		// Groups start expanded so every indicator is visible without tapping headers.
		expandAllGroups();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuRes.indicatorList, menu);
		
		SearchManager sm = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		// The search field is the action view of the menu's search item, shown expanded rather
		// than as an icon.
		SearchView sv = (SearchView)MenuItemCompat.getActionView(menu.findItem(ViewIds.searchItem));		
		sv.setSearchableInfo(sm.getSearchableInfo(getComponentName()));
		sv.setIconifiedByDefault(false);
		sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				filterByQuery(query);
				// Returning false leaves the search view's default handling of the query in place.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				filterByQuery(newText);
				return false;
			}
		});		
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();		
		// Only collapse-all is handled here; every item still goes on to the superclass.
		if(itemId == ViewIds.collapseAllItem){
			collapseAllGroups();
		}
		return super.onOptionsItemSelected(item);
	}
	
	
}
