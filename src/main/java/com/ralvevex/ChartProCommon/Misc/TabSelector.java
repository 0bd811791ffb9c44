/*
 * Makes a set of child views behave as exclusive tabs. Each view given by id becomes clickable,
 * and the selected one gets a black background while the others revert to a default colour taken
 * from the first view's background. A click selects the tab and then notifies the listener,
 * whereas select() called from code only changes the highlight.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

//##################################################################
// TabSelector
//##################################################################
public class TabSelector {

	int selectedColor;
	int defaultColor;
	
	private ViewGroup container;
	private OnSelectionChangedListener listener;
	
	/**
	 * -1 means no tab is selected yet; indices refer to positions in visibleViewIds, not to view
	 * ids.
	 */
	int selectedIndex=-1;
	ArrayList views = new ArrayList();
	
	//---------------------------------------------------------
	// TabSelector()
	//---------------------------------------------------------
	public TabSelector(ViewGroup container, int[] visibleViewIds) {
	
		View view;
		this.container=container;
		
		for(int i=0;i<visibleViewIds.length;i++) {
		
			// Every id must name a view inside container; findViewById returns null otherwise, and
			// setOnClickListener on that entry then throws during construction.
			view=container.findViewById(visibleViewIds[i]);
			views.add(view);
		}
		
		selectedColor=Color.rgb(0,0,0);
		
		Drawable d=null;
		
		// Save the default colour
		if(views.size()>0) {
			
			d=((View)views.get(0)).getBackground();
		}
		
		// If the first view has no background, or one that is not a ColorDrawable, defaultColor
		// keeps its initial value of 0.
		if (d!=null) {

			if (d instanceof ColorDrawable) {
				
				defaultColor=((ColorDrawable)d).getColor();
			}
		}
		
		attachClickListeners();
	}
	
	//---------------------------------------------------------
	// setHighlight()
	//---------------------------------------------------------
	private void setHighlight(int visibleViewIndex, boolean value) {
	
		((View)views.get(visibleViewIndex)).setBackgroundColor(
			value ? selectedColor:defaultColor);
	}	

	//---------------------------------------------------------
	// attachClickListeners()
	//---------------------------------------------------------
	private void attachClickListeners() {
	
		for(int i=0;i<views.size();i++)
		{
			final int index=i;
			
			((View)views.get(i)).setOnClickListener(new View.OnClickListener()
			{
			
				public void onClick(View v)
				{
					select(index);
					
					// Runs even when the clicked tab was already selected, so the listener can
					// receive the same index twice in a row.
					notifySelectionChanged();
				}
			});
		}
	}	

	//---------------------------------------------------------
	// notifySelectionChanged()
	//---------------------------------------------------------
	protected synchronized void notifySelectionChanged() {
		
		// Shares this object's lock with setOnSelectionChangedListener.
		if (listener!=null)
			
			listener.onSelectionChanged(selectedIndex);
	}
	
	//---------------------------------------------------------
	// select()
	//---------------------------------------------------------
	public void select(int visibleViewIndex) {
	
		// Out-of-range indices and the already selected index are ignored; otherwise the old tab
		// loses its highlight before the new one gains it. For example, with three tabs and tab 0
		// selected, select(2) resets tab 0 to defaultColor and paints tab 2.
		if(visibleViewIndex>=0&&visibleViewIndex<views.size())
		{
			if(visibleViewIndex!=selectedIndex)
			{
				if(selectedIndex>=0)
					setHighlight(selectedIndex,false);
				setHighlight(visibleViewIndex,true);
				selectedIndex=visibleViewIndex;
			}
		}
	}	
	
	//---------------------------------------------------------
	// setOnSelectionChangedListener()
	//---------------------------------------------------------
	public synchronized void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
		
		this.listener=listener;
	}
	
	//##################################################################
	// Interface OnSelectionChangedListener
	//##################################################################
	public interface OnSelectionChangedListener {
		
		public void onSelectionChanged(int selectedIndex);
	}
}
