/*
 * Settings screen for the TradeStation provider, covering login, logout, account signup, fund
 * transfer, the live or simulated trading choice, and a migration of saved data to TradeStation
 * symbols. Every migration step maps symbols through toTradeStationSymbol, which builds a
 * TradeStation copy of a US symbol. The symbol data cache is rewritten first, then the quick-watch
 * lists and portfolios, the chart settings cache and the alert bundles, each step reading symbols
 * through the shared SymbolDataCache. Each step catches its own errors and returns false, and
 * migrateAll combines the results into one outcome.
 */
package com.ralvevex.ChartPro.PlatformCommon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.ralvevex.ChartPro.R;
import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.Chart.Alerts.AlertBundle;
import com.ralvevex.ChartProCommon.Chart.Alerts.AlertManager;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Portfolio.Position;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.UserDataStore;
import com.ralvevex.ChartProCommon.WorkspaceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import provider.TradeStationAuth;

public class TradeStationSetup extends BaseAdActivity {

    private void migrateAll() {
        // lists are only migrated when the symbol data cache migration succeeded
        boolean success = migrateSymbolDataCache() && migrateLists();
        // The non-short-circuit &= makes migrateCache and migrateAlerts run even after an earlier
        // step failed.
        success &= migrateCache();
        success &= migrateAlerts();
        // On success all alerts are triggered again and the screen finishes with RESULT_OK; on
        // failure it only shows a toast and stays open.
        if (success) {
            AppHelper.showToastResource(2131887098, Toast.LENGTH_LONG);
            AlertManager.triggerAllAlerts();
            saveAndFinish();
        } else {
            AppHelper.showToastResource(2131887096, Toast.LENGTH_LONG);
        }
    }

    /**
     * Rebuilds every alert bundle under the TradeStation code of its symbol, or under the symbol's
     * own code when no copy applies, keeping the same alerts. The new map is saved in one call,
     * and any throwable makes the method return false.
     */
    private static boolean migrateAlerts() {
        boolean success = true;
        try {
            HashMap<String, AlertBundle> bundles = AlertManager.loadAllBundles();
            HashMap<String, AlertBundle> newBundles = new HashMap<>();
            for (String key : bundles.keySet()) {
                SymbolDetails symbolDetails = SymbolDataCache.getInstance().get(key);
                AlertBundle bundle = bundles.get(key);
                SymbolDetails tsDetails = toTradeStationSymbol(symbolDetails);
                String newKey = tsDetails != null ? tsDetails.getCode() : symbolDetails.getCode();
                AlertBundle newBundle = new AlertBundle(AlertManager.getService(), newKey, new SymbolDetails(newKey, symbolDetails), bundle.getAlerts());
                newBundles.put(newKey, newBundle);
            }
            AlertManager.saveAll(newBundles);
        } catch (Throwable ex) {
            ex.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Points each entry of the workspace's cache array at its TradeStation code where one exists,
     * then applies the workspace. A workspace without a cache key counts as success with nothing
     * changed.
     */
    private static boolean migrateCache() {
        boolean success = false;
        JSONObject workspace = WorkspaceManager.getInstance().getWorkspace();
        try {
            if (workspace.has("cache")) {
                JSONArray ja = workspace.getJSONArray("cache");
                JSONArray newCache = new JSONArray();
                for (int i = 0; i < ja.length(); ++i) {
                    ChartSettingsItem item = ChartSettingsItem.fromJSON((JSONObject)ja.get(i));
                    SymbolDetails symbolDetails = SymbolDataCache.getInstance().get(item.symbol);
                    SymbolDetails tsDetails = toTradeStationSymbol(symbolDetails);
                    // Entries whose symbol gets no TradeStation copy keep their old symbol but are
                    // still written to the new array.
                    if (tsDetails != null) {
                        item.symbol = tsDetails.getCode();
                    }
                    newCache.put(item.toJSON());
                }
                workspace.put("cache", newCache);
                WorkspaceManager.getInstance().applyWorkspace(workspace);
            }
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Appends a TradeStation copy after each entry of the symbolDataCache array. The original
     * entries are kept, so later steps can still look symbols up by their old codes. After the
     * workspace is applied, the in-memory SymbolDataCache is reset.
     */
    private static boolean migrateSymbolDataCache() {
        boolean success = false;
        JSONObject workspace = WorkspaceManager.getInstance().getWorkspace();
        try {
            JSONArray oldCache = workspace.has("symbolDataCache") ? workspace.getJSONArray("symbolDataCache") : null;
            if (oldCache != null) {
                JSONArray newCache = new JSONArray();
                ArrayList<String> codes = new ArrayList<>();
                for (int i = 0; i < oldCache.length(); ++i) {
                    SymbolDetails symbolDetails = new SymbolDetails(oldCache.getJSONObject(i));
                    newCache.put(oldCache.getJSONObject(i));
                    SymbolDetails tsDetails = toTradeStationSymbol(symbolDetails);
                    // The codes list stops duplicates: if two old symbols resolve to one
                    // TradeStation code, only the first copy is added.
                    if (tsDetails != null && !codes.contains(tsDetails.getCode())) {
                        newCache.put(tsDetails.toObject());
                        codes.add(tsDetails.getCode());
                    }
                }
                workspace.put("symbolDataCache", newCache);
                WorkspaceManager.getInstance().applyWorkspace(workspace);
                SymbolDataCache.getInstance().reset();
            }
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Replaces each quick-watch symbol with its TradeStation code, or else with the cached
     * symbol's own code. Each portfolio position is replaced by a new position under the
     * TradeStation code holding the same transactions. Lists are saved one by one by index, so a
     * throwable part way leaves the earlier lists saved and returns false.
     */
    public static boolean migrateLists() {
        boolean success;
        try {
            List<String> lists = UserDataStore.getQuickWatchNames();
            for (int i = 0; i < lists.size(); ++i) {
                List<String> symbols = UserDataStore.getQuickWatchSymbols(i);
                List<String> newSymbols = new ArrayList<>();
                for (String symbolCode : symbols) {
                    SymbolDetails symbolDetails = SymbolDataCache.getInstance().get(symbolCode);
                    SymbolDetails tsDetails = toTradeStationSymbol(symbolDetails);
                    if (tsDetails != null) {
                        newSymbols.add(tsDetails.getCode());
                    } else {
                        newSymbols.add(symbolDetails.getCode());
                    }
                }
                UserDataStore.saveQuickWatchSymbols(i, newSymbols);
            }
            List<String> portfolios = UserDataStore.getPortfolioNames();
            for (int i = 0; i < portfolios.size(); ++i) {
                List<Position> positions = UserDataStore.getPortfolioSymbols(i);
                List<Position> newPositions = new ArrayList<>();
                for (Position position : positions) {
                    SymbolDetails symbolDetails = SymbolDataCache.getInstance().get(position.getSymbol());
                    SymbolDetails tsDetails = toTradeStationSymbol(symbolDetails);
                    if (tsDetails != null) {
                        newPositions.add(new Position(tsDetails.getCode(), Arrays.asList(position.getTransactions())));
                    } else {
                        newPositions.add(position);
                    }
                }
                UserDataStore.savePortfolioPositions(i, newPositions);
            }
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            success = false;
        }
        return success;
    }

    // Builds a TradeStation copy of a US symbol from another provider, or returns null
    private static SymbolDetails toTradeStationSymbol(SymbolDetails symbolDetails){
        // Null is returned when the symbol's data provider is already TradeStation, or when
        // ChartManager's describeItem does not give the string US.
        SymbolDetails tsDetails = null;
        boolean usCode = symbolDetails.getDataProvider().compareTo("TradeStation") == 0;
        String countryISO = ChartManager.getInstance().describeItem(symbolDetails);
        if (!usCode) {
            if (countryISO != null && countryISO.compareTo("US") == 0) {
                // A code with exactly three colon-separated parts supplies its third part, so
                // A:B:C yields C; any other code falls back to the default provider code. That
                // value is resolved with the exchange into the new code and is also stored as the
                // copy's TradeStation provider code.
                String[] parts = symbolDetails.getCode().split(":");
                String nasdaqCode = parts.length == 3?parts[2]:symbolDetails.getDefaultProviderCode();
                String newCode = ChartManager.getInstance().resolveValue("TradeStation",
                    nasdaqCode, symbolDetails.getExchange());
                tsDetails = new SymbolDetails(newCode, symbolDetails);
                tsDetails.putProviderCode("TradeStation", nasdaqCode);
                tsDetails.setDataProvider("TradeStation");
            }
        }
        return tsDetails;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.setup_tradestation);
        TradeStationAuth.initIfEnabled();

        View allow = findViewById(R.id.allow);
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allow then finishes through saveAndFinish, which also stores the live or sim
                // choice and sets RESULT_OK.
                ChartManager.getInstance().whenLoaded("TradeStation", null);
                saveAndFinish();
            }
        });
        // Allow and logout are enabled in opposite states of needsLogin.
        allow.setEnabled(TradeStationAuth.needsLogin());

        View logout = findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout finishes directly, without RESULT_OK and without storing the radio
                // choice.
                TradeStationAuth.logout();
                finish();
            }
        });
        logout.setEnabled(!TradeStationAuth.needsLogin());

        View addAccount = findViewById(R.id.add_account);
        addAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TradeStationAuth.openAccountSignup(TradeStationSetup.this);
            }
        });

        View transferFunds = findViewById(R.id.transfer_funds);
        transferFunds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TradeStationAuth.openFundTransfer(TradeStationSetup.this);
            }
        });

        View migrateButton = findViewById(R.id.migrate_data);
        migrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TradeStationSetup.this);
                builder.setTitle(R.string.tradestation_setup);
                builder.setMessage(R.string.tradestation_migrate_message);
                builder.setPositiveButton(2131886183, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Migration runs only after the user confirms the dialog.
                        migrateAll();
                    }
                });
                builder.setNegativeButton(2131886203, null);
                builder.create().show();
            }
        });

        // When live trading is off, the sim radio is checked instead.
        if (TradeStationAuth.isLiveTrading()) {
            RadioButton live = (RadioButton)findViewById(R.id.live);
            live.setChecked(true);
        } else {
            RadioButton sim = (RadioButton)findViewById(R.id.sim);
            sim.setChecked(true);
        }
    }

    @Override
    public void onBackPressed() {
        saveRadioSelection();
        super.onBackPressed();
    }

    private void saveRadioSelection() {
        RadioButton live = (RadioButton)findViewById(R.id.live);
        // Live trading is set from the live radio alone, so an unchecked live radio always means
        // simulated.
        TradeStationAuth.setLiveTrading(live.isChecked());
    }

    private void saveAndFinish() {
        // RESULT_OK is set before finish so that the caller receives it.
        setResult(RESULT_OK);
        saveRadioSelection();
        finish();
    }
}
