/*
 * Settings screen for the AlphaVantage data source, where the user either keeps the default key or
 * enters a custom one, and can move symbols from Google codes to AlphaVantage. The radio group
 * decides whether the key field and the get-key button are enabled. The choice is saved only on
 * back press, which also pushes the resulting key into the AlphaVantage provider registered with
 * ChartManager. The migration runs only after the user confirms a dialog; it rewrites symbols in
 * SymbolDataCache and reports the outcome with a toast.
 */
package com.ralvevex.ChartPro.PlatformCommon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.provider.ApiKeyStore;
import provider.AlphaVantageProvider;

import com.ralvevex.ChartPro.R;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.SymbolDataCache;

import java.util.List;

public class AlphaVantageSetup extends BaseAdActivity  {

    private RadioButton defaultKeyRadio;
    private EditText apiKeyInput;
    private Button getKeyButton;
    // symbol code prefixes that are left out of the migration
    private final static String[] skipPrefixes = { "INDEX", "CURRENCY", "IDX"};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_alphavantage);

        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        defaultKeyRadio = (RadioButton)findViewById(R.id.default_key_radio);
        RadioButton customKeyRadio = (RadioButton)findViewById(R.id.custom_key_radio);
        apiKeyInput = (EditText)findViewById(R.id.api_key);
        getKeyButton = (Button)findViewById(R.id.get_api_key);
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the custom-key radio enables the key field and the button that opens the
                // key page in a browser.
                boolean enabled = (checkedId == R.id.custom_key_radio);
                apiKeyInput.setEnabled(enabled);
                getKeyButton.setEnabled(enabled);
            }
        });

        getKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.alphavantage.co/support/#api-key"));
                startActivity(intent);
            }
        });

        Button migrateButton = (Button)findViewById(R.id.migrate_symbols);
        migrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AlphaVantageSetup.this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.migrate_symbols_message);
                // Migration starts only from the positive button; the negative button has no
                // listener, so it just closes the dialog.
                builder.setPositiveButton(2131886183, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        migrateGoogleSymbols();
                    }
                });
                builder.setNegativeButton(2131886203, null);
                builder.create().show();
            }
        });

        // A stored key is shown in the field with the custom radio checked. Checking a radio after
        // the listener is registered lets the listener set the initial enabled state of the field
        // and button.
        String apiKey = ApiKeyStore.readStoredApiKey(this);
        if (apiKey != null) {
            apiKeyInput.setText(apiKey);
            customKeyRadio.setChecked(true);
        } else {
            defaultKeyRadio.setChecked(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Saving before the super call stores the choice and updates the provider before the
        // screen closes.
        saveApiKey();
        super.onBackPressed();
    }
    
    private void saveApiKey() {
        // Null is saved when the default radio is checked; otherwise whatever text is in the field
        // is saved, even if it is empty.
        String apiKey = null;
        if (!defaultKeyRadio.isChecked()) {
            apiKey = apiKeyInput.getText().toString();
        }
        ApiKeyStore.saveApiKey(this, apiKey);
        // The key is read back from ApiKeyStore rather than reused, and handed to the provider
        // that ChartManager finds under the name AlphaVantage.
        String newKey = ApiKeyStore.getApiKey(this);
        AlphaVantageProvider portfolio = (AlphaVantageProvider)ChartManager.getInstance().findPortfolio("AlphaVantage");
        portfolio.setApiKey2(newKey);
    }

    private void migrateGoogleSymbols() {
        List<SymbolDetails> symbols = SymbolDataCache.getInstance().getAll();
        try {
            for (SymbolDetails sym : symbols) {
                String googleCode = sym.getProviderCode("Google");
                // Symbols without a Google code are left untouched.
                if (!ChartUtils.isEmpty(googleCode)) {
                    String symCode = googleCode.toUpperCase();

                    boolean index = false;
                    // The prefixes are tested against the upper-cased code, so a Google code such
                    // as idx123 becomes IDX123 and is skipped.
                    for (String prefix : skipPrefixes) {
                        if (symCode.startsWith(prefix)) {
                            index = true;
                            break;
                        }
                    }
                    if (index) {
                        continue;
                    }

                    sym.putProviderCode("AlphaVantage", symCode);

                    String h = sym.getHistoryDataProvider();
                    String i = sym.getIntradayDataProvider();
                    String q = sym.getQuoteDataProvider();
                    // Each of the history, intraday and quote providers is switched only when it
                    // is exactly Google; any other provider stays as it is.
                    if (h != null && h.compareTo("Google") == 0) {
                        sym.setHistoryDataProvider("AlphaVantage");
                    }
                    if (i != null && i.compareTo("Google") == 0) {
                        sym.setIntradayDataProvider("AlphaVantage");
                    }
                    if (q != null && q.compareTo("Google") == 0) {
                        sym.setQuoteDataProvider("AlphaVantage");
                    }

                    // The workspace is saved after each migrated symbol. If a later symbol throws,
                    // the earlier ones stay migrated and the failure toast is shown.
                    SymbolDataCache.getInstance().saveToWorkspace();
                }
            }
            AppHelper.showToastResource(R.string.migration_complete, Toast.LENGTH_LONG);
        } catch (Throwable ex) {
            ex.printStackTrace();
            AppHelper.showToastResource(R.string.migration_failed, Toast.LENGTH_LONG);
        }
    }

}
