/*
 * Keeps an ordered list of items for a list widget and turns each into a SymbolQuoteView whose
 * symbol and tag come from the subclass's symbolOf and tagOf. Quotes passed to updateQuote are
 * cached per symbol and copied into each tracked view with that symbol, and getView replays the
 * cached quote onto new or recycled views. Views returned by getView are remembered, so later
 * quote updates, refreshes and lookups by tag can reach them. Each added item gets an id from an
 * increasing counter keyed by its tag, which getItemId returns; clear empties items, quotes, views
 * and ids together.
 */
package com.ralvevex.ChartProCommon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.ralvevex.ChartProCommon.Misc.PairCallback;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractSymbolListAdapter extends BaseAdapter implements PairCallback {
	public interface OnItemActionListener {
		void onItemClicked(Object item, int position);

		void onMenuAction(Object item, int position);
	}

	/**
	 * Mutable box, so updateQuote can replace the quote for a symbol in place once its entry
	 * exists.
	 */
	private class QuoteHolder {
		public SymbolQuote quoteInfo;
	}

	/**
	 * Items in display order; moveItem, sortItems and onValuesChanged reorder this list.
	 */
	private ArrayList items = new ArrayList();
	private Hashtable quotesBySymbol = new Hashtable();
	/**
	 * Views handed out by getView, each listed once; onValuesChanged swaps entries here by the
	 * same indices it uses for items.
	 */
	private ArrayList views = new ArrayList();
	/**
	 * Maps an item's tag to the id given when it was added, so a second item with the same tag
	 * overwrites the first one's id.
	 */
	private Hashtable positions = new Hashtable();
	/**
	 * Only add changes this counter and clear does not reset it, so ids keep growing across
	 * reloads.
	 */
	private int nextId = 1;
			
	
	/**
	 * Linear search that returns the first item whose tag equals itemTag, or null if none matches;
	 * the listeners bound to views use it to map a view's tag back to its current item.
	 */
	private Object findItem(String itemTag) {
		Object searchResult = null;
		
		for (Object searchItem : this.items) {
			String searchTag = this.tagOf(searchItem);
			if (searchTag.compareTo(itemTag) == 0) {
				searchResult = searchItem;
				break;
			}
		}
		
		return searchResult;
	}
	
	/**
	 * Returns the first tracked view whose tag equals tag, or null if no such view has been built
	 * yet.
	 */
	private SymbolQuoteView findView(String tag) {
		SymbolQuoteView returnVal = null;

		for (int i=0; i<this.views.size(); i++)
			if (((SymbolQuoteView)this.views.get(i)).getTag().equals(tag)) {
				returnVal = (SymbolQuoteView)this.views.get(i);
				break;
			}
		
		return returnVal;
	}

	/**
	 * Asks every tracked view to reload its details; both notify methods call it after informing
	 * observers.
	 */
	private void refreshViews() {
		for (int i=0; i<views.size(); i++)
			((SymbolQuoteView)views.get(i)).loadDetails();
	}
	
	// Swaps the items at the two positions, along with their cached views
	@Override
	public void onValuesChanged(int index1, int index2) {
		Object item1 = this.items.get(index1);
		SymbolQuoteView view1 = null;
		
		if (index1 < this.views.size())
			view1 = (SymbolQuoteView)this.views.get(index1);
		
		this.items.set(index1, this.items.get(index2));
		
		SymbolQuoteView view2 = null;
		if (index2 < this.views.size())
			view2 = (SymbolQuoteView)this.views.get(index2);

		// Views are swapped only when both indices fall inside the views list; otherwise only the
		// items move. Example: with 5 items and 3 views, swapping 1 and 4 swaps the items but
		// leaves the views list unchanged.
		if (view1 != null && view2 != null && index2 < this.views.size())
			this.views.set(index1, this.views.get(index2));
		
		this.items.set(index2, item1);
		
		if (view1 != null && index2 < this.views.size())
			this.views.set(index2, view1);

	}
	
	/**
	 * Appends the item and stores the next id under its tag.
	 */
	public void add(Object item) {
		this.items.add(item);
		this.positions.put(this.tagOf(item), this.nextId++);
	}

	public void clear() {
		this.items.clear();
		this.quotesBySymbol.clear();
		this.views.clear();
		this.positions.clear();
	}
	
	/**
	 * Reloads only the views whose symbol code equals symbolCode exactly.
	 */
	public void refreshViewsFor(String symbolCode) {
		for (SymbolQuoteView view : (ArrayList<SymbolQuoteView>)this.views)
			if (view.getSymbolCode().compareTo(symbolCode) == 0)
				view.loadDetails();
	}

	public int indexOf(Object item) {
		return this.items.indexOf(item);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the tracked view tagged like the item at position, not the item itself, and null
		// if that row has no view yet; getItemAt returns the raw item.
		String tag = this.tagOf(items.get(position));
		SymbolQuoteView view = this.findView(tag);
		return view;
	}

	@Override
	public long getItemId(int position) {
		// Returns -1 for an out-of-range position, otherwise the id stored for the item's tag, so
		// the id follows the item when it moves.
		long returnVal = -1;
		
		if (position >=0 && position < this.items.size()) {
			Object item = items.get(position);
			returnVal = (Integer)this.positions.get(this.tagOf(item));
		}
		
		return returnVal;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Applies any cached quote for the view's symbol, so a new or recycled view shows the
		// latest known quote at once.
		SymbolQuoteView view = this.createItemView(position, convertView, parent);

		if (this.quotesBySymbol.containsKey(view.getSymbolCode())) {
			QuoteHolder holder = (QuoteHolder)this.quotesBySymbol.get(view.getSymbolCode());
			view.setQuoteInfo(holder.quoteInfo);
		}
		
		// A recycled view is already tracked, and this check keeps each view listed once.
		if (!views.contains(view))
			views.add(view);

		return view;
	}

	protected List getItems() {
		return items;
	}
	
	public boolean hasStableIds() {
		return true;
	}

	protected abstract String tagOf(Object item);

	public SymbolQuote getQuoteInfo(String symbol) {
		return (this.quotesBySymbol.containsKey(symbol))?((QuoteHolder)this.quotesBySymbol.get(symbol)).quoteInfo:null;
	}
	
	public Object getItemAt(int position) {
		return this.items.get(position);
	}

	protected abstract String symbolOf(Object item);
	
	/**
	 * Reuses convertView as a SymbolQuoteView when one is given. The tag is set on every call
	 * because a recycled view may have shown another item, and the listeners are rebound to the
	 * new position.
	 */
	protected SymbolQuoteView createItemView(int position, View convertView, ViewGroup parent) {
		SymbolQuoteView view;
		String symbol = this.symbolOf(this.items.get(position));

		if (convertView == null) 
			view = new SymbolQuoteView(parent.getContext(), symbol);
		else {
			view = (SymbolQuoteView)convertView;
			view.setSymbolCode(symbol);
		}
		
		view.setTag(this.tagOf(this.items.get(position)));
		bindListeners(view, position);

		return view;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		refreshViews();
	}
	
	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetChanged();
		refreshViews();
	}
	
	protected Iterator viewIterator() {
		return this.views.iterator();
	}

	public boolean containsItem(Object item) {
		return this.items.contains(item);
	}
	
	/**
	 * The click handler finds the item by the view's tag at click time and passes the list's
	 * position; the menu handler passes the position captured when the listeners were bound.
	 */
	protected void bindListeners(final SymbolQuoteView view, final int position) {
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int groupPosition, long id) {
				notifyItemClicked(findItem(view.getTag()), groupPosition);
			}
		});

		view.setOnItemMenuActionListener(new SymbolQuoteView.OnMenuActionListener() {
			@Override
			public void onMenuAction() {
				notifyMenuAction(findItem(view.getTag()), position);
			}
		});
	}

	public void moveItem(Object item, int shiftValue) {
		if (this.containsItem(item)) {
			int currentPosition = this.indexOf(item);
			// Integer.MAX_VALUE moves the item to the end and Integer.MIN_VALUE to the front;
			// other shifts are relative and clamped to the list. Example: with 5 items and the
			// item at 3, a shift of +4 gives min(7,4)=4, and a shift of -9 gives max(-6,0)=0.
			int newPosition = shiftValue == Integer.MAX_VALUE?(this.items.size() -1):(shiftValue == Integer.MIN_VALUE?0:Math.max(Math.min(shiftValue + currentPosition, this.items.size() -1), 0));
			this.items.remove(currentPosition);
			this.items.add(newPosition, item);
		}
	}

	protected void notifyItemClicked(Object item, int position) {
		if (this.listener != null)
			this.listener.onItemClicked(item, position);
	}

	protected void notifyMenuAction(Object item, int position) {
		if (this.listener !=null)
			this.listener.onMenuAction(item, position);
	}
	
	/**
	 * Drops the item's id and view, then keeps the cached quote only if another remaining item has
	 * the same symbol.
	 */
	public void removeItem(Object item) {
		if (this.containsItem(item)) {
			String symbol = symbolOf(item);
			String tag = tagOf(item);
			this.positions.remove(tag);
			// The view is looked up before the item is removed because getItem needs the item's
			// index.
			SymbolQuoteView view = (SymbolQuoteView)this.getItem(this.items.indexOf(item));
				
			this.views.remove(view);
			this.items.remove(item);

			boolean symbolNotFound = true;

			for (Object itemSearch : this.items)
				if (symbolOf(itemSearch).compareTo(symbol) == 0) {
					symbolNotFound = false;
					break;
				}

			if (symbolNotFound)
				this.quotesBySymbol.remove(symbol);
		}
	}

	/**
	 * Receives item click and menu events; while it is null, notifyItemClicked and
	 * notifyMenuAction do nothing.
	 */
	private OnItemActionListener listener;
	
	public void setListener(OnItemActionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Caches the quote under its symbol and pushes it into each tracked view showing that symbol;
	 * views built later get it in getView.
	 */
	public void updateQuote(SymbolQuote quote) {
		String symbol = quote.getSymbol();

		if (!this.quotesBySymbol.containsKey(symbol))
			this.quotesBySymbol.put(symbol, new QuoteHolder());

		((QuoteHolder)this.quotesBySymbol.get(symbol)).quoteInfo = quote;

		for (SymbolQuoteView view : (ArrayList<SymbolQuoteView>)this.views)
			if (view.getSymbolCode().compareTo(symbol) == 0)
				view.setQuoteInfo(quote);
	}
	
	/**
	 * Orders items by the display name in the SymbolDataCache details for each item's symbol,
	 * reversed when ascending is false, then notifies observers so the views reload.
	 */
	public void sortItems(final boolean ascending) {
		Collections.sort(this.items, new Comparator() {
			@Override
			public int compare(Object object1, Object object2) {
				SymbolDetails s1 = SymbolDataCache.getInstance().get(symbolOf(object1));
				SymbolDetails s2 = SymbolDataCache.getInstance().get(symbolOf(object2));
				return ascending?s1.compareDisplayName(s2):s2.compareDisplayName(s1);
			}
		});

		this.notifyDataSetInvalidated();
	}
}
