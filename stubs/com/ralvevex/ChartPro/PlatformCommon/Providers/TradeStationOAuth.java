package com.ralvevex.ChartPro.PlatformCommon.Providers;

import android.os.Bundle;

import com.ralvevex.ChartProCommon.Misc.OAuthLoginActivity;
import com.ralvevex.ChartProCommon.Service.NetworkUtils;

import provider.TradeStationAuth;
import provider.TradeStationBroker;

/**
 * Stand-in for the broker's sign-in, a host service: the sign-in page of the broker's host, shown
 * by OAuthLoginActivity, whose authorization code is handed to TradeStationAuth, which trades it
 * for tokens and stores them. The page comes from the host that NetworkUtils.hostUrl names.
 */
public class TradeStationOAuth extends OAuthLoginActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("redirectUri", TradeStationBroker.redirectUri);
		getIntent().putExtra("clientId", TradeStationAuth.getClientId());
		getIntent().putExtra("loginUrl", NetworkUtils.hostUrl(TradeStationBroker.authorizeUrl));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void returnResult(String code) {
		// Only the first code counts.
		if (isFinishing())
			return;
		TradeStationAuth.updateInBackground(code);
		super.returnResult(code);
	}
}
