package variant;

import android.content.Context;
import android.view.View;

import com.ralvevex.ChartProCommon.Service.SymbolDetails;

/**
 * The alerts plug-in: opens the alert list of a symbol.
 */
public interface TradingCallback {
    void bindView(View root);

    void openAlertList(Context context, SymbolDetails symbolDetails);
}
