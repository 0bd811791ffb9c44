/*
 * Decides, from the premium yearly purchase and the FeatureGate ad and trial flags, whether a
 * chart action runs, falls back to the TradingBridge answer, or sends the user to an upsell screen
 * or the purchase flow. Purchase state is read from FeatureRegistry.instance on every call, so
 * nothing is cached. The only state kept is the consent form, held between building it and its
 * loaded callback. showConsentForm builds and loads that form, and the form shows itself once
 * loading finishes; choosing ad-free on it starts the same premium purchase as the banner button.
 */
package app.chart.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.FeatureGate;
import com.ralvevex.ChartProCommon.Misc.FeatureRegistry;
import indicators.TradingBridge;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * EU Consent
 */
public abstract class AdsConsentScreen extends TradingBridge
{
	/**
	 * Returned by getFeatureKeys in place of the parent's keys once premium yearly is purchased.
	 */
	private static final String       adsOnlyFeatures[] = {"adsForPremium"};
	/**
	 * Assigned in showConsentForm before load() is called, so the loaded callback finds it
	 * non-null and can show it.
	 */
	private              ConsentForm  consentForm;

	/**
	 * Hides the view and returns null when ads are disabled; otherwise it shows the view and
	 * returns it. Callers must null-check the result before using it.
	 */
	@Override public View setPremiumVisibility (final Activity activity, final int id)
	{
		View                  viewWithPremiumFeature = activity.findViewById (id);
		if (!FeatureGate.getInstance ().isAdsEnabled ())
		{
			viewWithPremiumFeature.setVisibility (View.GONE);
			viewWithPremiumFeature = null;
		}
		else { viewWithPremiumFeature.setVisibility (View.VISIBLE); }
		return viewWithPremiumFeature;
	}

	@Override
	public void addPremiumBanner (final Activity activity, final ViewGroup parent)
	{
		final Context context   = ChartApplication.getAppContext ();
		final boolean isPremium = FeatureRegistry.instance.isPurchased (FeatureRegistry.Feature.PREMIUM_YEARLY);
		final String  title     = context.getString (isPremium ? StringIds.premiumActiveTitle : StringIds.premiumOfferTitle);
		// attachToRoot is true, so inflate returns parent itself, and the findViewById calls below
		// search the whole parent, not just the new banner.
		final View    view      = LayoutInflater.from (parent.getContext ()).inflate (LayoutRes.premiumBanner, parent, true);
		((TextView) view.findViewById (ViewIds.premiumBannerTitle)).setText (title);
		final ImageButton subscribe = view.findViewById (ViewIds.premiumBannerBuyButton);
		// A buyer sees the active title and no buy button; anyone else sees the offer title and a
		// button that starts the purchase flow with the given activity.
		subscribe.setVisibility (isPremium ? View.GONE : View.VISIBLE);
		subscribe.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (final View v)
			{
				FeatureRegistry.instance.purchase (activity, FeatureRegistry.Feature.PREMIUM_YEARLY);
			}
		});
	}

	@Override
	public void exportWorkspace (final Activity activity, final String filePickerAction, final int editRequestCode)
	{
		// Only premium buyers get the file picker; everyone else is sent to the advanced options
		// screen.
		if (FeatureRegistry.instance.isPurchased (FeatureRegistry.Feature.PREMIUM_YEARLY))
		{
			// The picker action comes from the caller, and the chosen file comes back through the
			// activity's result callback under editRequestCode.
			final Intent intent = new Intent (filePickerAction);
			intent.addCategory (Intent.CATEGORY_OPENABLE);
			intent.setType ("text/plain");//$NON-NLS-1$
			intent.putExtra (Intent.EXTRA_TITLE, "workspace.cprodat");//$NON-NLS-1$
			activity.startActivityForResult (intent, editRequestCode);
		}
		else { FeatureGate.getInstance ().openScreen (activity, FeatureGate.ScreenId.AdvancedOptions); }
	}

	/**
	 * EU consent form approval
	 *
	 * @param activity context
	 */
	@Override
	protected void showConsentForm (final Activity activity)
	{
		// Nothing is built or shown while ads are disabled.
		if (FeatureGate.getInstance ().isAdsEnabled ())
		{
			URL privacyUrl = null;
			try { privacyUrl = new URL ("http://app.example/privacy.php5"); }
			catch (final MalformedURLException e) { e.printStackTrace (); }
			// privacyUrl stays null only if the URL constructor threw; in that case the failure is
			// logged and no form is built.
			if (privacyUrl != null)
			{
				this.consentForm = new ConsentForm.Builder (activity, privacyUrl).withListener (new ConsentFormListener ()
				{
					@Override
					public void onConsentFormLoaded ()
					{if (AdsConsentScreen.this.consentForm != null) { AdsConsentScreen.this.consentForm.show (); }}

					@Override
					public void onConsentFormOpened () { }

					// Picking the ad-free option starts the premium yearly purchase; consentStatus
					// is not used here.
					@Override
					public void onConsentFormClosed (final ConsentStatus consentStatus, final Boolean userPrefersAdFree)
					{if (userPrefersAdFree) { FeatureRegistry.instance.purchase (activity, FeatureRegistry.Feature.PREMIUM_YEARLY); }}

					@Override
					public void onConsentFormError (final String errorDescription) { }
				}).withPersonalizedAdsOption ().withNonPersonalizedAdsOption ().withAdFreeOption ().build ();
				// Loading is asynchronous: the form appears from onConsentFormLoaded, and load
				// errors go to the empty error callback without any further handling.
				this.consentForm.load ();
			}
			else { Log.e ("EU consent", "Privacy URL not present"); }
		}
	}

	@Override public String[] getFeatureKeys ()
	{
		return FeatureRegistry.instance.isPurchased (FeatureRegistry.Feature.PREMIUM_YEARLY) ? adsOnlyFeatures : super
				.getFeatureKeys ();
	}

	@Override
	public boolean isThemeAllowed (final Context context, final int index)
	{
		boolean result = true;
		// Theme 0 is always allowed. Any other index needs the trial flag, and when that flag is
		// off the theme upsell screen opens and false is returned, so this check has a UI side
		// effect.
		if (index != 0)
		{
			if (!FeatureGate.getInstance ().isTrialEnabled ())
			{
				FeatureGate.getInstance ().openScreen (context, FeatureGate.ScreenId.ChartTheme);
				result = false;
			}
		}
		return result;
	}

	@Override
	public boolean isPeriodAllowed (final long interval)
	{
		// Buyers may use any interval; for everyone else the parent decides.
		return !FeatureRegistry.instance.isPurchased (FeatureRegistry.Feature.PREMIUM_YEARLY) ? super
				.isPeriodAllowed (interval) : true;
	}
}
