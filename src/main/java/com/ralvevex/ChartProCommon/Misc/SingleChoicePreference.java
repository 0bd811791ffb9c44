/*
 * Preference row that lets the user pick one option from a radio-button dialog. values and
 * entries, set together by setOptions, are parallel arrays: entries[i] is the label shown and
 * values[i] is the object returned by getSelectedItem. Choosing OK in the dialog updates
 * selectedIndex and the summary, then notifies the change listener. Cancel closes the dialog
 * without changes.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralvevex.ChartProCommon.StringIds;

//##################################################################
// SingleChoicePreference
//##################################################################
public class SingleChoicePreference extends PreferenceItem {

	/**
	 * Index into both arrays, or -1 for no selection; it starts at 0 without the summary being
	 * set.
	 */
	private int selectedIndex;
	private String[] entries;
	private Object[] values;
	
	//---------------------------------------------------------
	// SingleChoicePreference()
	//---------------------------------------------------------
	public SingleChoicePreference(Context context) {
		
		super(context);
	}


	//---------------------------------------------------------
	// onActivated()
	//---------------------------------------------------------
	@Override
	protected void onActivated() {
		
		// setOptions must have been called before the row is clicked, since the adapter is built
		// from entries.
		final ArrayAdapter adapter = new ArrayAdapter( getContext(),
				android.R.layout.simple_list_item_single_choice, entries);
		
		
		AlertDialog.Builder builder= new AlertDialog.Builder(getContext());
		
		final ListView listView=new ListView(getContext());
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemChecked(selectedIndex, true);
		listView.setSelection(selectedIndex);
		
		builder.setView(listView);
		
		//=================================================================
		// Nested class OnClickListener
		//=================================================================
		DialogInterface.OnClickListener listener2=new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				//Item selected is identified with a check mark
				for(int i=0;i<entries.length;i++) {
					
					// getPosition returns the first equal label, so if two entries share the same
					// text, both map to the first row.
					int pos = adapter.getPosition(entries[i]);
					
					if (listView.isItemChecked(pos)) {
						
						// Stops at the first checked row. If none is checked, the index stays as
						// it was and the listener below still receives the unchanged item.
						setSelectedIndex(i);
						break;
					}
				}
				
				//Notify listeners
				notifyChange(getSelectedItem());
			}
		};
		
		builder.setPositiveButton(StringIds.ok,listener2);
		
		builder.setNegativeButton(StringIds.cancel, null);
		
		AlertDialog	dialog=builder.create();
		dialog.show();
	}


	//---------------------------------------------------------
	// setOptions()
	//---------------------------------------------------------
	public void setOptions(Object[] values, String[] entries) {
		
		this.values=values;
		this.entries=entries;
	}


	//---------------------------------------------------------
	// getSelectedIndex()
	//---------------------------------------------------------
	public int getSelectedIndex() {
		
		return selectedIndex;
	}
	
	//---------------------------------------------------------
	// getSelectedItem()
	//---------------------------------------------------------
	public Object getSelectedItem() {
		
		// Returns null for no selection, otherwise the value at the same index as the shown label.
		if (selectedIndex<0) {
		
			return null;
		}
		
		return values[selectedIndex];
	}
	
	//---------------------------------------------------------
	// setSelectedIndex()
	//---------------------------------------------------------
	public void setSelectedIndex(int index) {
	
		selectedIndex=index;
		
		//Show the selected entry's label as the summary
		if (index>=0) {
		
			// entries must already be set and longer than index.
			setSummary(entries[index]);
		}
		else {
		
			setSummary("");
		}
	}
	
	//---------------------------------------------------------
	// @setSelectedItem
	// Select the given item, or nothing if it is not among the values
	//---------------------------------------------------------
	public void setSelectedItem(Object item) {
		
		int index=-1;
		
		for(int i=0;i<values.length;i++)
		{
			// Matching calls equals on each stored value, so values must hold no null element. For
			// values {5, 10} and item 10, the index becomes 1 and the summary shows entries[1]. An
			// absent item gives -1, an empty summary and a null getSelectedItem.
			if (values[i].equals(item))
			{
				index=i;
				break;
			}
		}
		
		setSelectedIndex(index);
	}
}
