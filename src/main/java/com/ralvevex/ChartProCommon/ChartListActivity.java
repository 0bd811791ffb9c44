/*
 * Shows an abstract, editable list of strings that subclasses fill through loadItems and keep in
 * step through the onItemAdded, onItemRemoved and onItemEdited callbacks. The items field and the
 * adapter share one list, so each change to items is followed by a notify call on the adapter. Add
 * and edit both go through showEditDialog, whose OK button hands the EditText to a callback that
 * reads the text. Deletion finds checked rows by looking up the row views the adapter cached while
 * drawing, and a long press opens an action menu that is routed to onItemActionChosen.
 */
package com.ralvevex.ChartProCommon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class ChartListActivity extends BaseAdActivity {

	protected abstract String getScreenTitle();
	protected abstract String getDialogTitle();
	protected abstract int getDeleteMessageId();
	protected abstract boolean canAddItem();
	protected abstract List loadItems();
	protected abstract boolean isItemCheckable(int pos);
	protected abstract void onItemAdded(String item);
	protected abstract void onItemRemoved(int pos);
	protected abstract void onItemEdited(int pos,String item);	
	protected int getMenuId(){return MenuRes.itemListMenu;}
	
	/**
	 * Action 0 opens the edit dialog filled with the item; on OK it replaces the entry, refreshes
	 * the list and then tells the subclass. Other action indices do nothing here.
	 */
	protected void onItemActionChosen(int pos,int action){
		if(action == 0){
			showEditDialog((String)items.get(pos),new View.OnClickListener() {
				public void onClick(View v) {
					final EditText edit = (EditText)v;
					String val = edit.getText().toString();
					items.set(pos,val);
					adapter.notifyDataSetChanged();
					onItemEdited(pos,val);
				}
			});
		}
	}

	/**
	 * Returning -1 turns off the long-press action menu.
	 */
	protected int getItemActionsId(){
		return ArrayResources.itemActions;
	}

	/**
	 * Keeps the last row view drawn for each position so deletion can read its checkbox, and can
	 * paint one highlighted row.
	 */
	public class ItemListAdapter extends ArrayAdapter{
		
		/**
		 * Maps an Integer position to the row View that getView last returned for it.
		 */
		private HashMap viewCache = new HashMap();
		private int highlightPosition;
		private boolean highlightEnabled;
		
		public ItemListAdapter(Context context,List items) {
			this(context,LayoutRes.itemListRow,ViewIds.rowTextId,items);
		}
		
		protected ItemListAdapter(Context context, int resource, int textViewResourceId,List objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		/**
		 * Returns null for a position that has not been drawn yet.
		 */
		public View getItemView(int pos){
			Integer posInt = new Integer(pos);
			return (View)viewCache.get(posInt);
		}
		
		public void setHighlightPosition(int pos){
			highlightPosition = pos;
		}
		
		public boolean isHighlightEnabled(){
			return highlightEnabled;
		}
		
		public void setHighlightEnabled(boolean enabled){
			highlightEnabled = enabled;
		}
		
		protected void cacheView(Integer posInt,View v){
			viewCache.put(posInt,v);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			Integer posInt = new Integer(position);
			// A row view recycled from another position drops that entry and its check.
			if(view != viewCache.get(posInt) && viewCache.values().remove(view)){
				CheckBox cb = (CheckBox)view.findViewById(ViewIds.itemCheckBoxId);
				if(cb != null)
					cb.setChecked(false);
			}
			// Storing after the removal leaves each view under only its current position.
			cacheView(posInt,view);
			
			// With highlighting off the row background is left as the layout set it.
			if(highlightEnabled){
				int drawableId = android.R.color.transparent;
				if(position == highlightPosition)
					drawableId =ColorIds.selectedItemBackground;
				view.setBackgroundResource(drawableId);
			}
			return view;
		}		
	}

	private ListView listView;
	private ItemListAdapter adapter;
	/**
	 * The default createAdapter passes this same list to ArrayAdapter, which shows it directly.
	 */
	private List items;
		
	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutRes.itemListScreen);
		
		ToolbarPanel adsManager = getAdsManager();
		adsManager.setBackVisible(true);
		adsManager.setTitle(getScreenTitle());
		
		items = loadItems();
		adapter = createAdapter(items);
		
		listView = (ListView)findViewById(ViewIds.listViewId);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View rootView, int pos,long id) {
				selectItem(pos);
				
				// For rows that are not checkable, a click toggles the row's checkbox here.
				if(!isItemCheckable(pos)){
					CheckBox cb = (CheckBox)rootView.findViewById(ViewIds.itemCheckBoxId);
					cb.setChecked(!cb.isChecked());
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int pos, long arg3) {
				int actionsId = getItemActionsId();
				// With no action array the long press is not consumed, so false is returned.
				if(actionsId != -1){
					AlertDialog.Builder b = new AlertDialog.Builder(ChartListActivity.this);
					b.setItems(actionsId,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int action) {
							onItemActionChosen(pos,action);
						}
					});
					b.create().show();
					return true;
				}				
				return false;
			}
		});
		
		((Button)findViewById(ViewIds.backButtonId)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}

	protected ItemListAdapter createAdapter(List items){
		return new ItemListAdapter(this,items);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int menuId = getMenuId();
		// A menu id of -1 adds no menu.
		if(menuId != -1)
			getMenuInflater().inflate(menuId,menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == ViewIds.addMenuId){
			showAddDialog();
		}
		else if(id == ViewIds.deleteMenuId){
			AppHelper.showDialog(this,StringIds.deleteTitle,getDeleteMessageId(),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					int count = adapter.getCount();
					// Walks backward so each removal leaves lower indices valid: with rows 1 and 3
					// checked out of 5, row 3 goes first and row 1 is still at index 1. Rows never
					// drawn have no cached view and are skipped, so they are kept.
					for(int i = count -1 ; i >= 0 ; i--){
						View itemView = adapter.getItemView(i);
						if(itemView == null)
							continue;
						
						CheckBox cb = (CheckBox)itemView.findViewById(ViewIds.itemCheckBoxId);
						if(cb.isChecked()){
							items.remove(i);
							onItemRemoved(i);
						}
					}
					adapter.notifyDataSetChanged();
					// Resets the ListView's own checked state to match the shortened list.
					listView.clearChoices();
				}
			});
		}
		
		return super.onOptionsItemSelected(item);
	}

	protected void setBackButtonVisible(boolean visible){
		Button backButton = (Button)findViewById(ViewIds.backButtonId); 
		backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	protected void enableSelectionMode(){
		adapter.setHighlightEnabled(true);
	}
	
	/**
	 * The highlight position is always stored, but rows are redrawn only when highlighting is on.
	 */
	protected void selectItem(int pos){
		listView.setSelection(pos);
		adapter.setHighlightPosition(pos); 
		if(adapter.isHighlightEnabled())
			adapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Cancel just closes the dialog, and the callback runs only on OK.
	 */
	private void showEditDialog(String value,final View.OnClickListener onDialogOk){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		final EditText edit = new EditText(this);
		if(value != null)
			edit.setText(value);
		
		b.setTitle(getDialogTitle());
		b.setView(edit);
		b.setPositiveButton(StringIds.ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				onDialogOk.onClick(edit);
			}
		});
		b.setNegativeButton(StringIds.cancel,null);
		b.create().show();
	}
	
	protected void showAddDialog(){
		showEditDialog(null,new View.OnClickListener() {
			
			public void onClick(View v) {
				// canAddItem is asked when OK is pressed; if it returns false, the typed text is
				// dropped.
				if(canAddItem()){
					final EditText edit = (EditText)v;
					String val = edit.getText().toString();
					items.add(val);
					adapter.notifyDataSetChanged();
					onItemAdded(val);
				}
			}
		});
	}
	
	/**
	 * Refills the adapter in place from a fresh loadItems call, and does nothing before onCreate
	 * has built the adapter.
	 */
	protected void reloadItems(){
		if(adapter != null){
			adapter.clear();
			List list = loadItems();
			Iterator iter = list.iterator();
			while(iter.hasNext())
				adapter.add(iter.next());
			adapter.notifyDataSetInvalidated();
		}
	}	
}
