package com.ralvevex.ChartProCommon.Misc;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

/**
 * Picks the account the workspace is synced under, through the system account chooser. The
 * choice comes back to the activity's onActivityResult with request code 1002.
 */
public class AccountHelper {

	public static void startAccountPicker(Activity activity) {
		Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null);
		activity.startActivityForResult(intent, 1002);
	}

	/**
	 * The chosen account name, or null when nothing was chosen.
	 */
	public static String getAuthAccount(int resultCode, Intent data, boolean required) {
		return resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
	}
}
