/*
 * Builds the About screen and puts the installed package's version name into the aboutVersion
 * format string.
 */
package com.ralvevex.ChartProCommon;

import android.os.Bundle;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;

/**
 * Shows the app name and version.
 */
public class About extends BaseAdActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setAppName("About");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		getAdsManager().setBackVisible(true);

		// If the package info cannot be read, the version text is left unset. The error is printed
		// and the screen still opens.
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView)findViewById(R.id.aboutVersion)).setText(getString(R.string.aboutVersion, version));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
