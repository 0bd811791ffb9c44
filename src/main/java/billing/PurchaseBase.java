/*
 * Shared base for the feature offer screens. Subclasses supply the layout, the feature and the
 * texts. onCreate builds the page from them and wires the button to the registry's purchase flow.
 * onResume reads the feature's state again each time the screen comes back, so the label and
 * button follow whatever the flow left behind.
 */
package billing;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ralvevex.ChartPro.R;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.FeatureRegistry;

/**
 * Offer page of one feature: its title, message and state, and a buy button that starts the
 * store's purchase flow.
 */
public abstract class PurchaseBase extends BaseAdActivity {

	protected abstract int getLayoutId();

	protected abstract FeatureRegistry.Feature getFeature();

	protected abstract String getTitleText();

	protected abstract String getMessageText();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate runs.
		setAppName(getClass().getSimpleName());
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		getAdsManager().setTitle(getTitleText());
		getAdsManager().setBackVisible(true);

		((TextView) findViewById(R.id.purchase_message)).setText(Html.fromHtml(getMessageText()));

		findViewById(R.id.purchase_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands this activity to the registry's flow. The outcome is not read here; the
				// next onResume picks it up.
				FeatureRegistry.instance.purchase(PurchaseBase.this, getFeature());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean purchased = FeatureRegistry.instance.isPurchased(getFeature());
		((TextView) findViewById(R.id.purchase_status)).setText(FeatureRegistry.instance.getLabel(getFeature()));
		// Once the feature is purchased the buy button is removed from the layout; otherwise it
		// stays visible.
		findViewById(R.id.purchase_button).setVisibility(purchased ? View.GONE : View.VISIBLE);
	}
}
