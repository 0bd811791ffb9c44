/*
 * Adds TradeStation and Alpha Vantage setup handling to the screen's menu and lifecycle hooks. It
 * warns when a US symbol does not use TradeStation while TradeStation is enabled. On resume it
 * starts the TradeStation load once, guarded by a static flag. TradeStation menu entries are
 * hidden when it is disabled, and unhandled items go to the superclass.
 */
package app.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import app.chart.ui.AdsConsentScreen;

import com.ralvevex.ChartPro.PlatformCommon.AlphaVantageSetup;
import com.ralvevex.ChartPro.PlatformCommon.TradeStationSetup;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.FeatureGate;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.SymbolDataCache;

import provider.TradeStationAuth;
import com.ralvevex.ChartPro.R;

public abstract class SetupMenuActivity extends AdsConsentScreen {
    /**
     * Static, so it is shared by every instance and subclass for the life of the process.
     */
    private static boolean tradeStationPrompted;

    @Override
    public void onSymbolChanged(Context context, String str) {
        SymbolDetails findService = SymbolDataCache.getInstance().get(str);
        String describeItem = ChartManager.getInstance().describeItem(findService);
        // The warning needs all three: a "US" description, a data provider other than
        // "TradeStation", and TradeStation enabled; the dialog is keyed "tradeStationNotUsed".
        if (describeItem != null && describeItem.compareTo("US") == 0 && findService.getDataProvider().compareTo("TradeStation") != 0 && TradeStationAuth.isEnabled()) {
            AppHelper.showOptionalDialog((Activity) context, R.string.info, R.string.tradeStationNotUsed, "tradeStationNotUsed", null, true, false);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // Done at most once per process.
        if (!tradeStationPrompted && !FeatureGate.getInstance().hasActivity(getClass()) && TradeStationAuth.isEnabled()) {
            // The flag is set before the load call, so a later resume cannot start it again.
            tradeStationPrompted = true;
            ChartManager.getInstance().whenLoaded("TradeStation", null);
        }
    }

    @Override
    public void onMenuItemSelected(Context context, MenuItem menuItem) {
        // Alpha Vantage setup starts plainly, while TradeStation setup is started for a result
        // with request code 1025.
        if (menuItem.getItemId() == R.id.alphaVantage) {
            context.startActivity(new Intent(context, AlphaVantageSetup.class));
        } else if (menuItem.getItemId() == R.id.tradeStationSetup) {
            ((Activity) context).startActivityForResult(new Intent(context, TradeStationSetup.class), 1025);
        } else {
            super.onMenuItemSelected(context, menuItem);
        }
    }

    @Override
    public void onPrepareMenu(Menu menu) {
        super.onPrepareMenu(menu);
        if (!TradeStationAuth.isEnabled()) {
            MenuItem findItem = menu.findItem(R.id.tradeStationSetup);
            // The null check covers menus that lack the TradeStation item.
            if (findItem != null) {
                findItem.setVisible(false);
            }
        }
    }
}
