package billing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ralvevex.ChartPro.PurchaseScreen;
import com.ralvevex.ChartPro.PurchaseTradingScreen;
import com.ralvevex.ChartPro.R;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.FeatureRegistry;
import com.ralvevex.ChartProCommon.Misc.ScreenMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import provider.TradeStationAuth;

/**
 * Stand-in for the app store's billing service, which cannot be reached here. The store holds no
 * purchases for this user and every purchase flow ends unpaid, so no feature is ever bought
 * through it; the purchase states are the ones stored in "ChartProSettings".
 */
public class BillingClient extends FeatureRegistry {

	//---------------------------------------------------------
	// load()
	//---------------------------------------------------------
	@Override
	public void load() {

		// Stored states first; they also build the FeatureGate.
		loadStates();

		TradeStationAuth.updateMode(Feature.TRADING);
	}

	@Override
	protected List createFeatureList() {

		Context context=ChartApplication.getAppContext();
		List features=new ArrayList();
		features.add(new ScreenMenuItem(context.getString(R.string.advanced_features), context.getString(R.string.advanced_message), Feature.PREMIUM_YEARLY, PurchaseScreen.class, false));
		features.add(new ScreenMenuItem(context.getString(R.string.trading), context.getString(R.string.trading_message), Feature.TRADING, PurchaseTradingScreen.class, false));
		return features;
	}

	@Override
	protected HashMap createKeyMap() {

		HashMap keys=new HashMap();
		keys.put(Feature.PREMIUM_YEARLY, "premiumYearly");
		keys.put(Feature.TRADING, "trading");
		return keys;
	}

	@Override
	public String getLabel(Feature feature) {

		// The store gives no price, so the label tells the state only.
		return ChartApplication.getAppContext().getString(isPurchased(feature) ? R.string.package_purchased : R.string.package_not_purchased);
	}

	@Override
	public void purchase(Activity activity, Feature feature) {

		// The store is not available: the flow ends without a purchase and the state stays unpaid.
		AppHelper.showToastResource(R.string.purchase_unavailable, Toast.LENGTH_LONG);
	}
}
