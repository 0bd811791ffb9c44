/*
 * Lets the user type a query, sends it through the shared request queue to one provider and lists
 * the answers. Each search records the id the queue returns. onSearchResults moves its work to the
 * UI thread and drops any answer whose id is not the latest. Tapping a row packs that single
 * result into the activity result and closes the screen.
 */
package com.ralvevex.ChartProCommon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.SearchResponseHandler;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;

/**
 * Symbol search. Searches one data provider and returns the picked result as "ActivityResult", a
 * Parcelable[] of SearchInfo. The provider is EXTRA_PROVIDER or EXTRA_DATA_PROVIDER, else the
 * selected one; EXTRA_CODE starts a search at once.
 */
public class AddSymbol extends BaseAdActivity implements SearchResponseHandler {
	public static final String EXTRA_PROVIDER = "provider";
	public static final String EXTRA_CODE = "code";
	public static final String EXTRA_QUICK_WATCH = "quickWatch";
	public static final String EXTRA_DATA_PROVIDER = "dataProvider";

	private SearchInfoAdapter adapter;
	private String provider;
	/**
	 * Id of the newest search, or -1 until the first one is sent.
	 */
	private int searchRequestId = -1;

	private void search(String term) {
		// Blank or whitespace-only terms send nothing. The trimmed term is what goes to the queue.
		if (ChartUtils.isEmpty(term.trim()))
			return;
		// showPurchaseIcon is called when a request goes out; hidePurchaseIcon is called only when
		// the matching answer arrives.
		showPurchaseIcon();
		// Replacing the id makes any answers still pending from earlier searches stale, so they
		// are ignored when they arrive.
		searchRequestId = ServiceRequestQueue.getInstance().symbolSearch(term.trim(), provider, this);
	}

	private void returnResult(SearchInfo result) {
		Intent data = new Intent();
		// The result is wrapped in a one-element Parcelable array under "ActivityResult", which is
		// the shape callers read.
		data.putExtra("ActivityResult", new Parcelable[] {result});
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onSearchResults(final int requestId, final SearchInfo[] results) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the answer to the latest search is shown.
				if (requestId != searchRequestId)
					return;
				hidePurchaseIcon();
				adapter.setResults(results);
				adapter.notifyDataSetChanged();
				// The "no results" label shows only for an answer with zero results and is hidden
				// otherwise.
				findViewById(R.id.noResultsLabel).setVisibility(results.length == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setAppName("AddSymbol");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_symbol);
		getAdsManager().setBackVisible(true);
		getAdsManager().setTitle(getString(StringIds.addSymbol));

		// An explicit provider extra wins. Next comes the data-provider extra, and last the
		// manager's currently selected provider.
		provider = getIntent().getStringExtra(EXTRA_PROVIDER);
		if (provider == null)
			provider = getIntent().getStringExtra(EXTRA_DATA_PROVIDER);
		if (provider == null)
			provider = ChartManager.getInstance().getSelectedName();

		adapter = new SearchInfoAdapter();
		adapter.setLabel(provider);
		ListView results = (ListView)findViewById(R.id.searchResults);
		results.setAdapter(adapter);
		results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				returnResult((SearchInfo)adapter.getItem(position));
			}
		});

		final EditText query = (EditText)findViewById(R.id.searchQuery);
		query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action, such as the keyboard's search key, runs the search. Returning
				// true consumes the event.
				search(query.getText().toString());
				return true;
			}
		});
		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(query.getText().toString());
			}
		});

		// A code passed in is put in the box and searched right away, so results arrive without a
		// tap.
		String code = getIntent().getStringExtra(EXTRA_CODE);
		if (!ChartUtils.isEmpty(code)) {
			query.setText(code);
			search(code);
		}
	}
}
