package com.ralvevex.ChartPro.PlatformCommon.Providers;

import android.os.Bundle;

import com.ralvevex.ChartProCommon.Service.NetworkUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import provider.TradeStationAuth;
import provider.TradeStationBroker;

/**
 * Stand-in for the broker's sign-in, a host service, when it is asked for outside the setup
 * screen: besides showing the sign-in page, it asks the host's sign-in address for a code
 * directly and takes the code from the redirect the host answers with, so the login and token
 * storage of TradeStationAuth run without anyone typing in the page.
 */
public class TradeStationLogin extends TradeStationOAuth {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(NetworkUtils.hostUrl(TradeStationBroker.authorizeUrl)
							+ "?redirect_uri=" + URLEncoder.encode(TradeStationBroker.redirectUri, "UTF-8")
							+ "&client_id=" + URLEncoder.encode(TradeStationAuth.getClientId(), "UTF-8")
							+ "&response_type=code").openConnection();
					connection.setInstanceFollowRedirects(false);
					final String location = connection.getHeaderField("Location");
					connection.disconnect();
					if (location != null)
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								handleRedirect(location);
							}
						});
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}
}
