/*
 * Shows a house ad's bitmap as the whole screen and saves its id through AppHelper as soon as it
 * is displayed. A tap opens the ad's link, if it has one, and then closes the screen.
 */
package com.ralvevex.ChartProCommon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Service.AdvertismentData;

/**
 * House ad shown full screen: the ad's picture; a tap opens its link and closes the ad.
 */
public class AdsFullScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final AdvertismentData data = getIntent().getParcelableExtra("data");
		ImageView image = new ImageView(this);
		image.setImageBitmap(data.getBitmap());
		setContentView(image);

		// The id is saved when the ad is displayed, not only when it is tapped.
		AppHelper.saveAdsId(this, data.getId());

		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (data.getUrl() != null)
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getUrl())));
				// Closes on every tap, whether or not a link was opened.
				finish();
			}
		});
	}
}
