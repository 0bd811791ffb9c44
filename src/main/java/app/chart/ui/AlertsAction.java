/*
 * Opens the alert list for a symbol when the banner-ads gate allows it, passing the symbol's code
 * and exchange to ManageAlertList as the "symbol" and "stockExchange" extras; otherwise it opens
 * the alert upsell screen. bindView does nothing.
 */
package app.chart.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralvevex.ChartProCommon.Chart.Alerts.ManageAlertList;
import com.ralvevex.ChartProCommon.Misc.FeatureGate;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import indicators.BaseTradingCallback;

public class AlertsAction extends BaseTradingCallback
{
	@Override
	public void bindView (final View root) { }

	@Override
	public void openAlertList (final Context context, final SymbolDetails symbolDetails)
	{
		if (FeatureGate.getInstance ().isBannerAds ())
		{
			final Intent intent = new Intent (context, ManageAlertList.class);
			intent.putExtra ("symbol", symbolDetails.getCode ());//$NON-NLS-1$
			intent.putExtra ("stockExchange", symbolDetails.getExchange ());//$NON-NLS-1$
			context.startActivity (intent);
		}
		else { FeatureGate.getInstance ().openScreen (context, FeatureGate.ScreenId.Alert); }
	}
}
