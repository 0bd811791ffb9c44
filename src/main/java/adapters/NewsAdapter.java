/*
 * Backs a list view with a fixed NewsItem array. getCount, getItem and getView all read that same
 * array, and getView fills either a recycled row or a fresh platform two-line list row with one
 * item's title and date.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.Service.NewsItem;

/**
 * Shows a NewsItem array as two-line rows: the title, and under it the publication date.
 */
public class NewsAdapter extends BaseAdapter {
	private Context context;
	private NewsItem[] items;

	public NewsAdapter(Context context, NewsItem[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null array counts as empty, so the list shows no rows.
		return items != null ? items.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the row's position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds the text1 and text2 views of simple_list_item_2, so it is
		// refilled as is. A new row is inflated with attachToRoot false because the list view adds
		// the row itself.
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);

		((TextView) row.findViewById(android.R.id.text1)).setText(items[position].getTitle());
		((TextView) row.findViewById(android.R.id.text2)).setText(items[position].getPubDate());
		return row;
	}
}
