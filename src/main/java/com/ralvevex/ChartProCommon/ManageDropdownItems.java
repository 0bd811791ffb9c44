/*
 * Lists the user's watch lists or portfolios and lets them be added, renamed and removed, which
 * one chosen by the "dropdownType" intent extra (0 or 1). The ChartListActivity base class drives
 * the screen and calls these overrides, and each override forwards to the matching UserDataStore
 * method.
 */
package com.ralvevex.ChartProCommon;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ralvevex.ChartProCommon.Misc.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class ManageDropdownItems extends ChartListActivity {
	// 0: watch lists, 1: portfolios
	private int dropdownType;

	@Override
	protected String getDialogTitle() {
		// Any type other than 0 or 1 gets an empty title, an empty list, and add, edit and remove
		// calls that do nothing.
		switch(dropdownType) {
			case 0: {
				return getResources().getString(StringIds.watchListHint);
			}
			case 1: {
				return getResources().getString(StringIds.portfolioHint);
			}
			default: {
				return "";
			}
		}
	}

	@Override
	protected String getScreenTitle() {
		switch(dropdownType) {
			case 0: {
				return getResources().getString(StringIds.watchListsTitle);
			}
			case 1: {
				return getResources().getString(StringIds.portfoliosTitle);
			}
			default: {
				return "";
			}
		}
	}

	@Override
	protected int getDeleteMessageId() {
		return StringIds.manageDropdownItems;
	}

	@Override
	protected List loadItems() {
		switch(dropdownType) {
			case 0: {
				return UserDataStore.getQuickWatchNames();
			}
			case 1: {
				return UserDataStore.getPortfolioNames();
			}
			default: {
				return new ArrayList();
			}
		}
	}

	@Override
	protected void onItemAdded(String name) {
		switch(dropdownType) {
			case 0: {
				UserDataStore.addQuickWatch(name);
				break;
			}
			case 1: {
				UserDataStore.addPortfolio(name, null);
				break;
			}
		}
	}

	/**
	 * Renaming takes an id while removal takes a position; both are passed to UserDataStore
	 * unchanged.
	 */
	@Override
	protected void onItemEdited(int id, String name) {
		switch(dropdownType) {
			case 0: {
				UserDataStore.renameQuickWatch(id, name);
				break;
			}
			case 1: {
				UserDataStore.renamePortfolio(id, name);
				break;
			}
		}
	}

	@Override
	protected void onItemRemoved(int pos) {
		switch(dropdownType) {
			case 0: {
				UserDataStore.removeQuickWatch(pos);
				break;
			}
			case 1: {
				UserDataStore.removePortfolio(pos);
				break;
			}
		}
	}

	@Override
	protected boolean canAddItem() {
		return true;
	}

	@Override
	protected boolean isItemCheckable(int pos) {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Read before super.onCreate so any callback the base class makes during creation already
		// sees the chosen type. A missing extra means watch lists.
		dropdownType = intent.getIntExtra("dropdownType", 0);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Leaving with an empty list only shows a warning toast. The screen still closes.
	 */
	@Override
	public void onBackPressed() {
		switch (dropdownType) {
			case 0: {
				if (UserDataStore.getQuickWatchNames().isEmpty()) {
					AppHelper.showToastResource(StringIds.noWatchLists, Toast.LENGTH_LONG);
				}
				break;
			}
			case 1: {
				if (UserDataStore.getPortfolioNames().isEmpty()) {
					AppHelper.showToastResource(StringIds.noPortfolios, Toast.LENGTH_LONG);
				}
				break;
			}
		}
		super.onBackPressed();
	}
}
